/*
 * Holds lists of removed tracks and removed artists plus an id, and parcels them through
 * writeToParcel and CREATOR. Each list is written as a presence flag, then its size, then a flag
 * before each element. The id follows with its own flag.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

data class BannedContentResponse(

	val removed_tracks: ArrayList<RemovedTracksItem?>? = null,

	val removed_artists: ArrayList<RemovedArtistItem?>? = null,

	val _id: IdModel? = null
): Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// Layout for the list [track, null] is 1, 2, 1, the track's parcel, 0. A null list writes
		// just 0 and no size.
		if (removed_tracks != null) {
			parcel.writeInt(1)
			parcel.writeInt(removed_tracks.size)
			removed_tracks.forEach {
				if (it != null) {
					parcel.writeInt(1)
					parcel.writeParcelable(it, 0)
				} else {
					parcel.writeInt(0)
				}
			}
		} else {
			parcel.writeInt(0)
		}
		if (removed_artists != null) {
			parcel.writeInt(1)
			parcel.writeInt(removed_artists.size)
			removed_artists.forEach {
				if (it != null) {
					parcel.writeInt(1)
					parcel.writeParcelable(it, 0)
				} else {
					parcel.writeInt(0)
				}
			}
		} else {
			parcel.writeInt(0)
		}
		if (_id != null) {
			parcel.writeInt(1)
			_id.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<BannedContentResponse> {
		override fun createFromParcel(parcel: Parcel): BannedContentResponse {
			return BannedContentResponse(
				if (parcel.readInt() != 0) {
					arrayListOf<RemovedTracksItem?>().apply {
						// When the size is 0 the range 1..0 is empty, so an empty list reads back
						// as an empty ArrayList, not null. Each element's flag chooses between
						// readParcelable and null.
						for (i in 1..parcel.readInt()) {
							add(if (parcel.readInt() != 0) parcel.readParcelable(RemovedTracksItem::class.java.classLoader) else null)
						}
					}
				} else null,
				if (parcel.readInt() != 0) {
					arrayListOf<RemovedArtistItem?>().apply {
						for (i in 1..parcel.readInt()) {
							add(if (parcel.readInt() != 0) parcel.readParcelable(RemovedArtistItem::class.java.classLoader) else null)
						}
					}
				} else null,
				if (parcel.readInt() != 0) IdModel.createFromParcel(parcel) else null
			)
		}

		override fun newArray(size: Int): Array<BannedContentResponse?> {
			return arrayOfNulls(size)
		}
	}
}
