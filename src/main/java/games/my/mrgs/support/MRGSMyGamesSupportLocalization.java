package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The game's own texts for the widget's error dialog; an empty text keeps the built-in one.
 */
public final class MRGSMyGamesSupportLocalization implements Parcelable {
    private final String errorDialogTitle;
    private final String errorDialogMessage;
    private final String errorDialogButton;

    public MRGSMyGamesSupportLocalization(String errorDialogTitle, String errorDialogMessage, String errorDialogButton) {
        this.errorDialogTitle = errorDialogTitle;
        this.errorDialogMessage = errorDialogMessage;
        this.errorDialogButton = errorDialogButton;
    }

    private MRGSMyGamesSupportLocalization(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public String getErrorDialogTitle() {
        return errorDialogTitle;
    }

    public String getErrorDialogMessage() {
        return errorDialogMessage;
    }

    public String getErrorDialogButton() {
        return errorDialogButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorDialogTitle);
        dest.writeString(errorDialogMessage);
        dest.writeString(errorDialogButton);
    }

    public static final Creator<MRGSMyGamesSupportLocalization> CREATOR = new Creator<MRGSMyGamesSupportLocalization>() {
        @Override
        public MRGSMyGamesSupportLocalization createFromParcel(Parcel in) {
            return new MRGSMyGamesSupportLocalization(in);
        }

        @Override
        public MRGSMyGamesSupportLocalization[] newArray(int size) {
            return new MRGSMyGamesSupportLocalization[size];
        }
    };
}
