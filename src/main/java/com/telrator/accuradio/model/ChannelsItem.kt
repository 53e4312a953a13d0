/*
 * Immutable channel entry with every field nullable and defaulted, so absent values stay null.
 */
package com.telrator.accuradio.model

/**
 * disable_bans alone defaults to false rather than null.
 */
data class ChannelsItem(

    val name: String? = null,

    val description: String? = null,

    val _id: IdModel? = null,

    val id: IdModel? = null,

    val oldid: Int? = null,

    val uoldid: Int? = null,

    val isSection: Boolean? = null,

    val first_artist: String? = null,

    val andoid: Int? = null,

    val is_user_channel: Boolean? = null,

    val disable_bans: Boolean? = false
)
