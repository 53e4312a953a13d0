/*
 * Holds one user channel's settings, track and category data, and ID and date wrappers. Every
 * property is nullable, so a partly filled payload still builds an instance.
 */
package com.telrator.accuradio.model

data class UserChannelsItem(
	val enable_composer_sep: Boolean? = null,
	val clock_enabled: Boolean? = null,
	val disabled: Boolean? = null,
	val is_favorite: Boolean? = null,
	val keywords: String? = null,
	val spotschedule: String? = null,
	val genres: String? = null,
	val clock: String? = null,
	val artist_sep: Int? = null,
	val editors: List<IdModel>? = null,
	val targetspotid: String? = null,
	val added_channels: List<IdModel>? = null,
	val added_channels_names: List<Any>? = null,
	val description: String? = null,
	val visibility: String? = null,
	val lcount: Int? = null,
	val composer_sep: Int? = null,
	val tracks: Tracks? = null,
	val user: IdModel? = null,
	val accessed: DateModel? = null,
	val noplaymsg: String? = null,
	val categories: Categories? = null,
	val name: String? = null,
	val created: DateModel? = null,
	val uoldid: Int? = null,
	val sweeper_targeting: Boolean? = null,
	val andoid: Int? = null,
	val playable: Boolean? = null,
	val _id: IdModel? = null,
	val oldid: Int? = null,
	val disable_bans: Boolean? = false
)
