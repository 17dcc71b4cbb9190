package com.galtavex.xmct.entity

import android.os.Parcel
import android.os.Parcelable

/** Step-reward limits, in the server's unit. */
class CoopConf(val firstLimit: Int = 0, val secondLimit: Int = 0) : Parcelable {
    /**
     * The write order must match the read order in createFromParcel: firstLimit, then secondLimit.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(firstLimit)
        dest.writeInt(secondLimit)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR so that the class exposes the static CREATOR field that Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<CoopConf> {
        /**
         * Kotlin evaluates arguments left to right, so the first readInt becomes firstLimit.
         */
        override fun createFromParcel(source: Parcel) = CoopConf(source.readInt(), source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<CoopConf>(size)
    }
}

/** The reward [friendDiffReward] is still open for [validCondition] more valid friends. */
class InviteData(
    val income: Long = 0,
    val newCoopConf: CoopConf? = null,
    val friendDiffReward: Int = 0,
    val validCondition: Int = 0
)
