/*
 * Holds an artist record and turns it into an Android Parcel and back. writeToParcel writes the
 * three strings, then a 1/0 presence flag before the nested id and before the number. CREATOR
 * reads them in that same order.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

data class Artist(

        val artistcat: String? = null,

        val _ns: String? = null,

        val artistdisplay: String? = null,

        val _id: IdModel? = null,

        val oldid: Int? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(artistcat)
        parcel.writeString(_ns)
        parcel.writeString(artistdisplay)
        // The flag lets the reader tell a missing id from a present one: null writes only 0, so
        // createFromParcel skips IdModel.createFromParcel.
        if (_id != null) {
            parcel.writeInt(1)
            _id.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (oldid != null) {
            parcel.writeInt(1)
            parcel.writeInt(oldid)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Artist> {
        override fun createFromParcel(parcel: Parcel): Artist {
            // Arguments are evaluated left to right, so each read takes the fields in the exact
            // order writeToParcel wrote them.
            return Artist(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) IdModel.createFromParcel(parcel) else null,
                    if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<Artist?> {
            return arrayOfNulls(size)
        }
    }
}
