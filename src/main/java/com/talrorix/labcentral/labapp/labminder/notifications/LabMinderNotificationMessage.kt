/*
 * Holds one notification message as nullable strings, with an id that defaults to "-1". It is
 * Parcelable so it can be passed between Android components. writeToParcel and
 * CREATOR.createFromParcel must handle the seven fields in the same order.
 */
package com.talrorix.labcentral.labapp.labminder.notifications

import android.os.Parcel
import android.os.Parcelable

data class LabMinderNotificationMessage(
    var _id: String = "-1",
    var _testCellName: String? = null,
    var _subject: String? = null,
    var _date: String? = null,
    var _type: String? = null,
    var _messageContents: String? = null,
    var _status: String? = null
) : Parcelable {
    /**
     * The write order is the parcel format. createFromParcel reads the fields back by position, so
     * a field that is added or moved must change in both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(_id)
            writeString(_testCellName)
            writeString(_subject)
            writeString(_date)
            writeString(_type)
            writeString(_messageContents)
            writeString(_status)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through the static CREATOR field, and naming the companion CREATOR
     * provides that field.
     */
    companion object CREATOR : Parcelable.Creator<LabMinderNotificationMessage> {
        override fun createFromParcel(parcel: Parcel): LabMinderNotificationMessage {
            return LabMinderNotificationMessage(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<LabMinderNotificationMessage?> {
            return arrayOfNulls(size)
        }
    }
}
