/*
 * Wraps an optional list of SectionsItem, which defaults to null.
 */
package com.telrator.accuradio.model

data class Data(

	val sections: List<SectionsItem>? = null
)
