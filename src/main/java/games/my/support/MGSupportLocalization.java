package games.my.support;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.support.internal.LocalizationCreator;

/**
 * The game's texts for the widget screen, carried in the widget config.
 */
public final class MGSupportLocalization implements Parcelable {
    public static final Parcelable.Creator CREATOR = new LocalizationCreator();

    public MGSupportLocalization(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
