/*
 * Holds a status string and a nullable list of ChannelsItem entries.
 */
package com.telrator.accuradio.model

import java.util.ArrayList

data class ChannelBrowserResponse(

	val status: String? = null,

	val channels: ArrayList<ChannelsItem>? = null
)
