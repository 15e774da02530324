package storage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a Parcelable back from the bytes of a marshalled Parcel.
 */
public final class ParcelableUtils {
    private ParcelableUtils() {
    }

    public static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
