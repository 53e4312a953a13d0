/*
 * Gson-mapped response whose channel_id comes from the JSON key "object"; status defaults to null
 * and the other strings default to empty.
 */
package com.telrator.accuradio.model

import com.google.gson.annotations.SerializedName

data class DeepLinkResponse(

    val status: String? = null,

    val category: String = "",

    @field:SerializedName("object")
    val channel_id: String = "",

    val name: String = "",

    val subobject: String = ""
)
