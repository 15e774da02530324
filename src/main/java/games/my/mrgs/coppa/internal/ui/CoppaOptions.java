package games.my.mrgs.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Locale;

/**
 * What the COPPA dialog shows: the page files (null for the default pages), whether declining the
 * age check restricts the user, and the texts.
 */
public final class CoppaOptions implements Parcelable {
    private String appId;
    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    private boolean restrictEnabled;
    private Localization localization;
    private UiLocalization uiLocalization;

    private CoppaOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    /** A declined age check shows the restrict notice instead of asking for a parent's e-mail. */
    public boolean isMandatory() {
        return restrictEnabled;
    }

    /** Page texts; null when no localization matched. */
    public Localization getPageLocalization() {
        return localization;
    }

    public UiLocalization getUiLocalization() {
        return uiLocalization;
    }

    public String getLanguage() {
        return localization != null ? localization.getLanguage() : "en";
    }

    public Config getConfig() {
        return new Config();
    }

    /** The user's country: the one of the compliance info, else the device's. */
    public static final class Config {
        public String getCountry() {
            ComplianceInfo info = ((GDPR) MRGSGDPR.getInstance()).getComplianceForContext(MRGServiceImpl.getAppContext());
            return info != null && !info.getCountry().isEmpty() ? info.getCountry() : Locale.getDefault().getCountry();
        }
    }

    public static final class Builder {
        private final CoppaOptions options = new CoppaOptions();

        public Builder setAppId(String appId) {
            options.appId = appId;
            return this;
        }

        public Builder setBirthdayFile(String file) {
            options.birthdayFile = file;
            return this;
        }

        public Builder setEmailFile(String file) {
            options.emailFile = file;
            return this;
        }

        public Builder setCheckFile(String file) {
            options.checkFile = file;
            return this;
        }

        public Builder setRestrictFile(String file) {
            options.restrictFile = file;
            return this;
        }

        public Builder setRestrictEnabled(boolean enabled) {
            options.restrictEnabled = enabled;
            return this;
        }

        public Builder setLocalization(Localization localization) {
            options.localization = localization;
            return this;
        }

        public Builder setUiLocalization(UiLocalization localization) {
            options.uiLocalization = localization;
            return this;
        }

        public CoppaOptions build() {
            return options;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(birthdayFile);
        dest.writeString(emailFile);
        dest.writeString(checkFile);
        dest.writeString(restrictFile);
        dest.writeByte((byte) (restrictEnabled ? 1 : 0));
        dest.writeParcelable(localization, flags);
        dest.writeParcelable(uiLocalization, flags);
    }

    public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
        @Override
        public CoppaOptions createFromParcel(Parcel in) {
            CoppaOptions options = new CoppaOptions();
            options.appId = in.readString();
            options.birthdayFile = in.readString();
            options.emailFile = in.readString();
            options.checkFile = in.readString();
            options.restrictFile = in.readString();
            options.restrictEnabled = in.readByte() != 0;
            options.localization = in.readParcelable(Localization.class.getClassLoader());
            options.uiLocalization = in.readParcelable(UiLocalization.class.getClassLoader());
            return options;
        }

        @Override
        public CoppaOptions[] newArray(int size) {
            return new CoppaOptions[size];
        }
    };
}
