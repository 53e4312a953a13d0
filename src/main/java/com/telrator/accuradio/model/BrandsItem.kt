/*
 * A brand entry whose fields are all nullable, with order a String rather than Brand's Int.
 */
package com.telrator.accuradio.model

data class BrandsItem(

	val image: Int? = null,

	val channelCount: Int? = null,

	val param: String? = null,

	val name: String? = null,

	val _id: IdModel? = null,

	val order: String? = null
)
