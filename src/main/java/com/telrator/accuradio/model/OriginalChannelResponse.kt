package com.telrator.accuradio.model

import android.os.Parcel
import android.os.Parcelable

/**
 * This data class is used for original models.
 * "Original models" refers to the original channels and custom channels.
 */
data class OriginalChannelResponse constructor(
    val andoid: Int? = null,
    val lcount: Int? = null,
    val visibility: String? = null,
    val added_channels_names: List<String>? = null,
    val name: String? = null,
    val uoldid: Int? = null,
    val description: String? = null,
    val _id: IdModel? = null,
    val user: IdModel? = null,
    val added_channels: List<IdModel?>? = null
): Parcelable {
    /**
     * No file descriptors are written, so no special contents flags apply.
     */
    override fun describeContents() = 0

    /**
     * Write the object state to parcel so we can enjoy cross-activity communication.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        /**
         * Must write data in the same sequence as it is read back from the parcel.
         *
         * Nullable ints and objects are preceded by a flag: 1 if present, 0 if null.
         * The list of channels is preceded by a flag and its size, and each element
         * is preceded by its own presence flag.
         */

        if (andoid != null){
            parcel.writeInt(1)
            parcel.writeInt(andoid)
        } else {
            parcel.writeInt(0)
        }

        if (lcount != null){
            parcel.writeInt(1)
            parcel.writeInt(lcount)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(visibility)
        parcel.writeStringList(added_channels_names)
        parcel.writeString(name)

        if (uoldid != null){
            parcel.writeInt(1)
            parcel.writeInt(uoldid)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(description)

        if (_id != null){
            parcel.writeInt(1)
            _id.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        if (user != null){
            parcel.writeInt(1)
            user.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        if (added_channels != null) {
            parcel.writeInt(1)
            // The size follows the flag so the reader knows how many element entries follow.
            parcel.writeInt(added_channels.size)
            for (channel in added_channels){
                if (channel != null){
                    parcel.writeInt(1)
                    channel.writeToParcel(parcel, 0)
                } else {
                    parcel.writeInt(0)
                }
            }
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Create additional channel objects via parcel.
     */
    class Creator : Parcelable.Creator<OriginalChannelResponse> {
        /**
         * Reads the values back in the order written by writeToParcel.
         */

        override fun createFromParcel(parcel: Parcel): OriginalChannelResponse {

            // A present Int takes two ints, an absent one takes one; andoid = 5 writes 1 then 5.
            val _andoid = if (parcel.readInt() != 0) parcel.readInt() else null
            val _lcount = if (parcel.readInt() != 0) parcel.readInt() else null
            val _visibility = parcel.readString()
            // Pairs with writeStringList, and a null list written comes back as null.
            val _added_channels_names: List<String>? = parcel.createStringArrayList()
            val _name = parcel.readString()
            val _uoldid = if (parcel.readInt() != 0) parcel.readInt() else null
            val _description = parcel.readString()
            // The flag is read before IdModel, so a null _id consumes one int only.
            val _id = if (parcel.readInt() != 0) IdModel.CREATOR.createFromParcel(parcel) else null //_id
            val _user = if (parcel.readInt() != 0) IdModel.CREATOR.createFromParcel(parcel) else null // user
            var _added_channels: MutableList<IdModel?>? = null
            // A zero flag leaves the list null, which stays distinct from an empty list.
            if (parcel.readInt() != 0){
                _added_channels = ArrayList<IdModel?>()
                var i: Int = parcel.readInt()
                // Counts down from the written size; each element's own flag picks IdModel or
                // null.
                while (i != 0){
                    _added_channels.add(
                        if (parcel.readInt() != 0) IdModel.CREATOR.createFromParcel(parcel)
                        else null
                    )
                    i--
                }
            }

            return OriginalChannelResponse(
                _andoid,
                _lcount,
                _visibility,
                _added_channels_names,
                _name,
                _uoldid,
                _description,
                _id,
                _user,
                _added_channels
            )
        }

        override fun newArray(size: Int): Array<OriginalChannelResponse?>? {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OriginalChannelResponse> = Creator()
    }
}
