/*
 * Holds the settings used to open the support widget, such as the start page, theme, language,
 * display flags, localization and login credentials. Callers get an instance from newInstance and
 * change it through the setters and addAuthentication. The config can be handed between components
 * as a Parcelable. It starts on the home page with the light theme, both flags off, no
 * credentials, and null text fields and localization.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.Preconditions;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class MRGSMyGamesSupportWidgetConfig implements Parcelable {

    @NonNull
    public static MRGSMyGamesSupportWidgetConfig newInstance() {
        return new MRGSMyGamesSupportWidgetConfig();
    }

    private MRGSMyGamesSupportWidgetPage page = MRGSMyGamesSupportWidgetPage.HOME;
    private String authCode = null;
    private String extraParameters = null;
    private MRGSMyGamesSupport.WidgetTheme theme = MRGSMyGamesSupport.WidgetTheme.LIGHT;
    private String language = null;
    private boolean isFullscreen = false;
    private boolean isShowErrorDialog = false;
    private MRGSMyGamesSupportLocalization localization;
    @NonNull
    private final List<MRGSMyGamesSupport.Credential> credentials;

    private MRGSMyGamesSupportWidgetConfig() {
        credentials = new ArrayList<>();
    }

    @NonNull
    public MRGSMyGamesSupportWidgetPage getPage() {
        return page;
    }

    public void setPage(@NonNull MRGSMyGamesSupportWidgetPage page) {
        Preconditions.requireNonNull(page, "Page cannot be null.");
        this.page = page;
    }

    @Nullable
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(@Nullable String authCode) {
        this.authCode = authCode;
    }

    @Nullable
    public String getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(@Nullable String extraParameters) {
        this.extraParameters = extraParameters;
    }

    @NonNull
    public MRGSMyGamesSupport.WidgetTheme getTheme() {
        return theme;
    }

    public void setTheme(@NonNull MRGSMyGamesSupport.WidgetTheme theme) {
        Preconditions.requireNonNull(theme, "WidgetTheme cannot be null.");
        this.theme = theme;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        isFullscreen = fullscreen;
    }

    public boolean isShowErrorDialog() {
        return isShowErrorDialog;
    }

    public void setShowErrorDialog(boolean showErrorDialog) {
        isShowErrorDialog = showErrorDialog;
    }

    @Nullable
    public MRGSMyGamesSupportLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(@Nullable MRGSMyGamesSupportLocalization localization) {
        this.localization = localization;
    }

    @NonNull
    public List<MRGSMyGamesSupport.Credential> getCredentials() {
        return new ArrayList<>(credentials);
    }

    public void addAuthentication(@NonNull MRGSMyGamesSupport.Credential credentials) {
        Preconditions.requireNonNull(credentials, "Credential cannot be null.");
        // Duplicates are kept, so a credential added twice appears twice in the list.
        this.credentials.add(credentials);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportWidgetConfig{" +
                "page=" + page +
                ", authCode='" + authCode + '\'' +
                ", extraParameters='" + extraParameters + '\'' +
                ", theme=" + theme +
                ", language='" + language + '\'' +
                ", isFullscreen=" + isFullscreen +
                ", isShowErrorDialog=" + isShowErrorDialog +
                ", localization=" + localization +
                ", credentials=" + credentials +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Adding or moving a field
     * on one side but not the other shifts every later read.
     */
    private MRGSMyGamesSupportWidgetConfig(Parcel in) {
        page = in.readParcelable(MRGSMyGamesSupportWidgetPage.class.getClassLoader());
        authCode = in.readString();
        extraParameters = in.readString();
        // The theme travels as its enum ordinal, so both sides must share the same WidgetTheme
        // constant order. Reordering the constants would map a stored value to a different theme.
        theme = MRGSMyGamesSupport.WidgetTheme.values()[in.readInt()];
        language = in.readString();
        // Each boolean is stored as one byte, 1 for true and 0 for false.
        isFullscreen = in.readByte() != 0;
        isShowErrorDialog = in.readByte() != 0;
        // Localization may be null, and a null written by writeParcelable reads back as null here.
        localization = in.readParcelable(MRGSMyGamesSupportLocalization.class.getClassLoader());
        // This builds a fresh list from the typed entries, each restored through the Credential
        // creator.
        credentials = in.createTypedArrayList(MRGSMyGamesSupport.Credential.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(page, flags);
        dest.writeString(authCode);
        dest.writeString(extraParameters);
        dest.writeInt(theme.ordinal());
        dest.writeString(language);
        dest.writeByte((byte) (isFullscreen ? 1 : 0));
        dest.writeByte((byte) (isShowErrorDialog ? 1 : 0));
        dest.writeParcelable(localization, flags);
        // Credentials are written last, matching the final read in the parcel constructor.
        dest.writeTypedList(credentials);
    }

    /**
     * Parcelable requires this creator, which rebuilds configs through the private parcel
     * constructor.
     */
    public static final Creator<MRGSMyGamesSupportWidgetConfig> CREATOR = new Creator<MRGSMyGamesSupportWidgetConfig>() {
        @Override
        public MRGSMyGamesSupportWidgetConfig createFromParcel(Parcel in) {
            return new MRGSMyGamesSupportWidgetConfig(in);
        }

        @Override
        public MRGSMyGamesSupportWidgetConfig[] newArray(int size) {
            return new MRGSMyGamesSupportWidgetConfig[size];
        }
    };
}
