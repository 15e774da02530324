/*
 * Holds the embedded support widget's settings (target page, optional auth code, fullscreen flag
 * and optional localization) and carries them across Parcel boundaries. writeToParcel and the
 * private Parcel constructor must keep the same field order: page, authCode, one byte for
 * isFullscreen, then localization. CREATOR hands incoming parcels to that constructor.
 */
package games.my.support

import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat

/**
 * The object for setup embedded support screen.
 */
class MGSupportWidgetConfig() : Parcelable {

    /**
     * The !! makes a parcel whose page slot holds null fail here. writeToParcel writes page from a
     * non-null property.
     */
    private constructor(parcel: Parcel) : this() {
        page = ParcelCompat.readParcelable(
            parcel,
            MGSupportWidgetPage::class.java.classLoader,
            MGSupportWidgetPage::class.java
        )!!
        authCode = parcel.readString()
        // Any non-zero byte reads as true, and writeToParcel stores 1 or 0.
        isFullscreen = parcel.readByte() != 0.toByte()
        // Localization may be null on both sides, so it is read without a null check.
        localization = ParcelCompat.readParcelable(
            parcel,
            MGSupportLocalization::class.java.classLoader,
            MGSupportLocalization::class.java
        )
    }

    /** target page */
    var page = MGSupportWidgetPage.HOME

    /** nullable user auth token */
    var authCode: String? = null

    /** should widget be fullscreen */
    var isFullscreen = false

    /** nullable localization config */
    var localization: MGSupportLocalization? = null

    override fun toString() = "MGSupportWidgetConfig{" +
            "page=" + page +
            ", authCode='" + authCode + '\''.toString() +
            ", isFullscreen=" + isFullscreen +
            ", localization=" + localization +
            '}'.toString()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeParcelable(page, flags)
            writeString(authCode)
            writeByte(if (isFullscreen) 1 else 0)
            writeParcelable(localization, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MGSupportWidgetConfig> = object : Parcelable.Creator<MGSupportWidgetConfig> {
            override fun createFromParcel(parcel: Parcel): MGSupportWidgetConfig {
                return MGSupportWidgetConfig(parcel)
            }

            override fun newArray(size: Int): Array<MGSupportWidgetConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
