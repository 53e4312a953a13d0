/*
 * Describes a removed track through nested artist, album, composer and id models; all fields
 * default to null, and @Parcelize supplies Parcelable support.
 */
package com.telrator.accuradio.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RemovedTracksItem (

	val duration: Double? = null,
	val artist: Artist? = null,
	val album: Album? = null,
	val track_id: IdModel? = null,
	val composer: Composer? = null,
	val fn: String? = null,
	val track_artist: String? = null,
	val _id: IdModel? = null,
	val title: String? = null,
	val oldid: Int? = null
): Parcelable
