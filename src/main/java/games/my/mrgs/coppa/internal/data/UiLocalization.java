package games.my.mrgs.coppa.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Texts of the dialog's own messages (progress, alerts, resend timer). English is the one
 * language held; any other falls back to it.
 */
public final class UiLocalization implements Parcelable {
    private final String language;

    private UiLocalization(String language) {
        this.language = language;
    }

    public static UiLocalization forLanguage(String language) {
        return new UiLocalization(language);
    }

    public String getLoadingText() {
        return "Loading...";
    }

    public String getSendingText() {
        return "Sending...";
    }

    public String getSubmittingText() {
        return "Checking...";
    }

    public String getEmailTitle() {
        return "No confirmation yet";
    }

    public String getEmailMessage() {
        return "Your parent hasn't confirmed yet. Please enter a parent's e-mail again.";
    }

    public String getErrorTitle() {
        return "Error";
    }

    public String getSupportMessage() {
        return "Something went wrong. Please try again later or contact support.";
    }

    public String getVerificationMessage() {
        return "Couldn't send the e-mail. Please check the address and try again.";
    }

    public String getLimitMessage() {
        return "Please enter a valid e-mail address.";
    }

    public String getResendPrefix() {
        return "You can send the e-mail again in";
    }

    public String getMinutesMany() {
        return "minutes";
    }

    public String getMinutesOne() {
        return "1 minute";
    }

    public String getMinutesZero() {
        return "less than a minute";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(language);
    }

    public static final Creator<UiLocalization> CREATOR = new Creator<UiLocalization>() {
        @Override
        public UiLocalization createFromParcel(Parcel in) {
            return forLanguage(in.readString());
        }

        @Override
        public UiLocalization[] newArray(int size) {
            return new UiLocalization[size];
        }
    };
}
