/*
 * Parcelable creator that rebuilds MGSupportLocalization through its Parcel constructor and
 * allocates typed arrays of the requested size.
 */
package games.my.support.internal;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.support.MGSupportLocalization;

@SuppressWarnings("SpellCheckingInspection")
public final class LocalizationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel in) {
        return new MGSupportLocalization(in);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new MGSupportLocalization[size];
    }
}
