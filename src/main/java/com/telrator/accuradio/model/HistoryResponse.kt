/*
 * Wraps a single list of user channel items under the user_channels property.
 */
package com.telrator.accuradio.model

data class HistoryResponse(
    val user_channels: ArrayList<UserChannelsItem>
)
