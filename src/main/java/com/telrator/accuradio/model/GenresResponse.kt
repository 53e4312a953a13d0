/*
 * Both the collections list and the status default to null when not supplied.
 */
package com.telrator.accuradio.model

data class GenresResponse(
    val collections: List<CollectionsItem>? = null,
    val status: String? = null
)
