/*
 * Parcelable record of optional strings plus an optional IdModel, passed between Android
 * components. writeToParcel and CREATOR.createFromParcel must keep the same field order, because a
 * parcel has no field names and a mismatch shifts every later read.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

data class Composer(

	val _ns: String? = null,

	val cat: String? = null,

	val display: String? = null,

	val _id: IdModel? = null,

	val value: String? = null
) : Parcelable {

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(_ns)
		parcel.writeString(cat)
		parcel.writeString(display)
		// Presence flag, then the id written inline
		if (_id != null) {
			parcel.writeInt(1)
			_id.writeToParcel(parcel, 0)
		} else {
			parcel.writeInt(0)
		}
		parcel.writeString(value)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Composer> {
		/**
		 * Reads fields in the order writeToParcel wrote them; the IdModel is read only after a
		 * nonzero flag, so a null id leaves no bytes to skip.
		 */
		override fun createFromParcel(parcel: Parcel): Composer {
			return Composer(
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				if (parcel.readInt() != 0) IdModel.CREATOR.createFromParcel(parcel) else null,
				parcel.readString()
			)
		}

		override fun newArray(size: Int): Array<Composer?> {
			return arrayOfNulls(size)
		}
	}
}
