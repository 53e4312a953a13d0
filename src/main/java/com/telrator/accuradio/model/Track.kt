/*
 * Describes one playable item, either a song or an ad, with nullable fields and derived flags, and
 * lets Android pass it between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order. Each nested object, and
 * the duration, is preceded by an int flag: 1 when the value is present and 0 when it is null.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

data class Track(
        val _ns: String? = null,
        val artist: Artist? = null,
        val album: Album? = null,
        val ad_type: String? = null,
        val composer: Composer? = null,
        val fn: String? = null,
        val track_artist: String? = null,
        val title: String? = null,
        var duration: Double? = null,
        val secondary: String? = null,
        var _id: IdModel? = null,
        val primary: String? = null,
        val ad_source: String? = null,
        val fn_as: String? = null,
        val fn_ar: String? = null
) : Parcelable {

	val isUnpaid: Boolean get() = "unpaid" == ad_type

	/**
	 * isPaid is the exact negation of isUnpaid, so a null ad_type counts as paid.
	 */
	val isPaid: Boolean get() = "unpaid" != ad_type

	/**
	 * Any non-null ad_type marks the track as an ad, as does one of five fixed titles even when
	 * ad_type is null.
	 */
	val isAd: Boolean
		get() = "adswizz" == title || "runspot" == title || "sweeper" == title || "targetspot" == title || "adman" == title || ad_type != null

	@get:JvmName("getImageUrl")
	val imageUrl: String?
		get() {
			// An ad's cdcover is returned as is; other tracks get the covers path prefixed, and none
			// without a cover.
			return if (isAd) {
				album?.cdcover
			} else album?.cdcover?.let { "https://www.accuradio.com/static/images/covers155$it" }
		}

	/**
	 * No file descriptors are written, so the content flags are 0.
	 */
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(_ns)
		if (artist != null) {
			parcel.writeInt(1)
			artist.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
		if (album != null) {
			parcel.writeInt(1)
			album.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
		parcel.writeString(ad_type)
		if (composer != null) {
			parcel.writeInt(1)
			composer.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
		parcel.writeString(fn)
		parcel.writeString(track_artist)
		parcel.writeString(title)
		// The flag lets a null duration survive the round trip, since a primitive double cannot
		// hold null.
		if (duration != null) {
			parcel.writeInt(1)
			parcel.writeDouble(duration!!)
		} else {
			parcel.writeInt(0)
		}
		parcel.writeString(secondary)
		if (_id != null) {
			parcel.writeInt(1)
			_id!!.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
		parcel.writeString(primary)
		parcel.writeString(ad_source)
		parcel.writeString(fn_as)
		parcel.writeString(fn_ar)
	}

	companion object CREATOR : Parcelable.Creator<Track> {
		override fun createFromParcel(parcel: Parcel): Track {
			val ns = parcel.readString()
			// Reading must mirror writeToParcel: a nonzero flag means the nested object follows,
			// and otherwise nothing was written for it.
			val artist: Artist? = if (parcel.readInt() != 0) {
				Artist.CREATOR.createFromParcel(parcel)
			} else {
				null
			}
			val album: Album? = if (parcel.readInt() != 0) {
				Album.CREATOR.createFromParcel(parcel)
			} else {
				null
			}
			val adType = parcel.readString()
			val composer: Composer? = if (parcel.readInt() != 0) {
				Composer.CREATOR.createFromParcel(parcel)
			} else {
				null
			}
			val fn = parcel.readString()
			val trackArtist = parcel.readString()
			val title = parcel.readString()
			val duration: Double? = if (parcel.readInt() != 0) {
				parcel.readDouble()
			} else {
				null
			}
			val secondary = parcel.readString()
			val id: IdModel? = if (parcel.readInt() != 0) {
				IdModel.CREATOR.createFromParcel(parcel)
			} else {
				null
			}
			val primary = parcel.readString()
			val adSource = parcel.readString()
			val fnAs = parcel.readString()
			val fnAr = parcel.readString()
			// The arguments go in constructor order, which matches the read order.
			return Track(ns, artist, album, adType, composer, fn, trackArtist, title, duration, secondary, id, primary, adSource, fnAs, fnAr)
		}

		/**
		 * Returns an empty array of the requested size, as the Parcelable.Creator contract
		 * requires.
		 */
		override fun newArray(size: Int): Array<Track?> {
			return arrayOfNulls(size)
		}
	}
}
