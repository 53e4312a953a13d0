/*
 * Wraps an optional id string that Gson fills from the "$oid" key, and makes it Parcelable by
 * writing and reading that one string.
 */
package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The backslash stops Kotlin from reading $oid as a string template.
 */
data class IdModel(@SerializedName("\$oid") val oid: String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(oid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IdModel> {
        override fun createFromParcel(parcel: Parcel): IdModel {
            // Reads back the single string written by writeToParcel, so both sides must stay in
            // step.
            return IdModel(parcel.readString())
        }

        override fun newArray(size: Int): Array<IdModel?> {
            return arrayOfNulls(size)
        }
    }
}
