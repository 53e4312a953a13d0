/*
 * Holds a favorite-status reply: status text, a coid, and a favorite flag that may be null.
 */
package com.telrator.accuradio.model

data class FavoriteStatusResponse(
    val status : String,
    val coid : String,
    val is_favorite : Boolean?
)
