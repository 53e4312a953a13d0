/*
 * Describes a removed artist; every field is nullable with a null default, and @Parcelize
 * generates the Parcelable implementation.
 */
package com.telrator.accuradio.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RemovedArtistItem(

	val artistcat: String? = null,
	val _ns: String? = null,
	val artistdisplay: String? = null,
	val _id: IdModel? = null,
	val oldid: Int? = null
):Parcelable
