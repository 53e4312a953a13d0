/*
 * Parcelable wrapper around an optional Long. writeToParcel writes an int flag and then the Long
 * only when it is present, so createFromParcel must read in that same order.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

data class DateModel(

    val date: Long? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Presence flag, then the value
        if (date != null) {
            parcel.writeInt(1)
            parcel.writeLong(date)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DateModel> {
        override fun createFromParcel(parcel: Parcel): DateModel {
            // A flag of 0 gives DateModel(null) without reading a Long; a flag of 1 followed by 5L
            // gives DateModel(5).
            return DateModel(if (parcel.readInt() != 0) parcel.readLong() else null)
        }

        override fun newArray(size: Int): Array<DateModel?> {
            return arrayOfNulls(size)
        }
    }
}
