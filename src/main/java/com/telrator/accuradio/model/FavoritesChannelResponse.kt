/*
 * Carries a mutable list of user channel items plus an optional status string.
 */
package com.telrator.accuradio.model

data class FavoritesChannelResponse(
    var channels: ArrayList<UserChannelsItem>,
    var status: String? = null
)
