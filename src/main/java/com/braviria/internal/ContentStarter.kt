package com.braviria.internal

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment

/** How the ad screen shows: [immersiveMode] hides the system bars. */
internal class ActivitySettings(val immersiveMode: Boolean) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (immersiveMode) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ActivitySettings> {
        override fun createFromParcel(source: Parcel) = ActivitySettings(source.readInt() == 1)

        override fun newArray(size: Int) = arrayOfNulls<ActivitySettings>(size)
    }
}

/**
 * What BraviriaActivity starts with for one ad: the ad's fragment, the screen settings and the
 * fragment's arguments (the ad's cache directory and whether it grants a reward).
 */
internal class ContentStarter(idBid: String, skippable: Boolean, enabled: Boolean, withOmidSdk: Boolean) {
    val fragmentClass: Class<out Fragment> = AdsFragment::class.java
    val activitySettings = ActivitySettings(immersiveMode = skippable)
    val data = Bundle().apply {
        putString("bid_id", idBid)
        putBoolean("with_reward", enabled)
        putBoolean("with_omid_sdk", withOmidSdk)
    }
}
