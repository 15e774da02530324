/*
 * Bundles seven display settings so they can pass between Android components as a Parcelable.
 * writeToParcel writes the values in declaration order, and the Parcel constructor reads them back
 * in that same order, so the two lists must always change together.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable

internal class ShowOptions(
        val projectId: String,
        val fileName: String,
        val publisher: String,
        val backgroundColor: Int,
        val isExternalLinksInWebViewAllowed: Boolean,
        val host: String?,
        val localization: Localization?
) : Parcelable {

    /**
     * The three required strings fail with IllegalStateException if read as null. Host and
     * localization may be null, and the localization is read with its own class's loader.
     */
    constructor(parcel: Parcel) : this(
            checkNotNull(parcel.readString()),
            checkNotNull(parcel.readString()),
            checkNotNull(parcel.readString()),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readParcelable<Localization>(Localization::class.java.classLoader)
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "ShowOptions(projectId='$projectId', fileName='$fileName', publisher='$publisher', host='$host', " +
                "backgroundColor=$backgroundColor, isExternalLinksInWebViewAllowed=$isExternalLinksInWebViewAllowed, " +
                "localization=$localization)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
        parcel.writeString(fileName)
        parcel.writeString(publisher)
        parcel.writeInt(backgroundColor)
        // Stored as a byte, 1 for true and 0 for false; reading treats any non-zero byte as true.
        parcel.writeByte(if (isExternalLinksInWebViewAllowed) 1 else 0)
        parcel.writeString(host)
        parcel.writeParcelable(localization, flags)
    }

    companion object CREATOR : Parcelable.Creator<ShowOptions> {
        override fun createFromParcel(parcel: Parcel): ShowOptions {
            return ShowOptions(parcel)
        }

        override fun newArray(size: Int): Array<ShowOptions?> {
            return arrayOfNulls(size)
        }
    }
}
