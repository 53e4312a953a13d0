/*
 * Pairs a required list of brand items with a status string that may be null.
 */
package com.telrator.accuradio.model

data class GenreListResponse(
    val brands: ArrayList<BrandsItem>, val status: String? = null
)
