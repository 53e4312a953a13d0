/*
 * Parcels an album as four nullable strings. writeToParcel and createFromParcel must keep the same
 * order, title, cdcover, asin, buyalbum, or the fields come back swapped.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

data class Album(

        val title: String? = null,

        val cdcover: String? = null,

        val asin: String? = null,

        val buyalbum: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(cdcover)
        parcel.writeString(asin)
        parcel.writeString(buyalbum)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Parcelable finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(parcel: Parcel): Album {
            return Album(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Album?> {
            return arrayOfNulls(size)
        }
    }
}
