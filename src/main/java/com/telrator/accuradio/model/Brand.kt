/*
 * A brand with its channel ids, text fields, sort order (default 0) and public flag (default
 * true).
 */
package com.telrator.accuradio.model

data class Brand(

	val channels: List<IdModel>? = null,

	val param: String? = null,

	val name: String? = null,

	val description: String? = null,

	val _id: IdModel? = null,

	val order: Int = 0,

	val public: Boolean = true
)
