/*
 * Holds a sum and a total, both defaulting to zero.
 */
package com.telrator.accuradio.model

data class CommunityModel(

	val sum: Int = 0,

	val total: Int = 0
)
