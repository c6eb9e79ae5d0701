/*
 * Carries one test request as strings. Every field defaults to "No results" and the id defaults to
 * "-1", so the empty constructor gives a placeholder request. It is Parcelable so it can be passed
 * between Android components. writeToParcel and CREATOR.createFromParcel must list all thirteen
 * fields in the same order.
 */
package com.talrorix.labcentral.labapp.labscheduler

import android.os.Parcel
import android.os.Parcelable

data class TestRequest(
    var Id: String = "-1",
    var _projName: String? = "No results",
    var _description: String? = "No results",
    var _status: String? = "No results",
    var _percentComplete: String? = "No results",
    var _statusTime: String? = "No results",
    var _statusDuration: String? = "No results",
    var _cost: String? = "No results",
    var _roles: String? = "No results",
    var _actions: String? = "No results",
    var _engineer: String? = "No results",
    var _state: String? = "No results",
    var _testcell: String? = "No results"
) : Parcelable {
    /**
     * Fields are written by position with no names or count. Adding, removing or reordering one
     * here without the same change in createFromParcel shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(Id)
            writeString(_projName)
            writeString(_description)
            writeString(_status)
            writeString(_percentComplete)
            writeString(_statusTime)
            writeString(_statusDuration)
            writeString(_cost)
            writeString(_roles)
            writeString(_actions)
            writeString(_engineer)
            writeString(_state)
            writeString(_testcell)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TestRequest> {
        override fun createFromParcel(parcel: Parcel): TestRequest {
            // Id is non-null, so the first string in a parcel written above is non-null. The !!
            // throws if the parcel holds a null there.
            return TestRequest(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TestRequest?> {
            return arrayOfNulls(size)
        }
    }
}
