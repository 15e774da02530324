/*
 * Names a location inside the support widget as a path string. The path comes either from a fixed
 * constant or from a factory that adds an id to a fixed prefix. Instances are created only through
 * these members and the parcel constructor. The path is the only state, and it is written and read
 * as a single string when parceled.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.device.Preconditions;

public final class MRGSMyGamesSupportWidgetPage implements Parcelable {
    public static final MRGSMyGamesSupportWidgetPage HOME = new MRGSMyGamesSupportWidgetPage("/");
    public static final MRGSMyGamesSupportWidgetPage FEEDBACK = new MRGSMyGamesSupportWidgetPage("/feedback/");
    public static final MRGSMyGamesSupportWidgetPage NOTIFICATIONS = new MRGSMyGamesSupportWidgetPage("/notifications/");
    public static final MRGSMyGamesSupportWidgetPage SEARCH = new MRGSMyGamesSupportWidgetPage("/search/");
    public static final MRGSMyGamesSupportWidgetPage TICKETS_LIST = new MRGSMyGamesSupportWidgetPage("/ticket/list/");


    /**
     * Example: category id 12 gives /category/12, with no trailing slash, unlike the fixed
     * constants.
     */
    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeCategoryPath(@NonNull String categoryId) {
        Preconditions.requireNotEmpty(categoryId, "Category id cannot be null or empty.");
        return new MRGSMyGamesSupportWidgetPage("/category/" + categoryId);
    }

    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeArticlePath(@NonNull String articleId) {
        Preconditions.requireNotEmpty(articleId, "Article id cannot be null or empty.");
        return new MRGSMyGamesSupportWidgetPage("/article/" + articleId);
    }

    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeTicketPath(@NonNull String ticketId) {
        // Example: ticket id 42 gives /ticket/view/42.
        Preconditions.requireNotEmpty(ticketId, "Ticked id cannot be null or empty.");
        return new MRGSMyGamesSupportWidgetPage("/ticket/view/" + ticketId);
    }

    /**
     * The path is stored exactly as given, with no leading or trailing slash added.
     */
    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeCustomPath(@NonNull String path) {
        Preconditions.requireNotEmpty(path, "Path cannot be null or empty.");
        return new MRGSMyGamesSupportWidgetPage(path);
    }

    @NonNull
    private final String path;

    private MRGSMyGamesSupportWidgetPage(@NonNull String path) {
        this.path = path;
    }

    private MRGSMyGamesSupportWidgetPage(Parcel in) {
        path = in.readString();
    }

    /**
     * Equality is not overridden, so a page read back from a parcel is a different object from
     * HOME or any other constant with the same path. Compare getPath values rather than
     * references.
     */
    @NonNull
    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesSupportWidgetPage{" +
                "path='" + path + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<MRGSMyGamesSupportWidgetPage> CREATOR = new Creator<MRGSMyGamesSupportWidgetPage>() {
        @Override
        public MRGSMyGamesSupportWidgetPage createFromParcel(Parcel in) {
            return new MRGSMyGamesSupportWidgetPage(in);
        }

        @Override
        public MRGSMyGamesSupportWidgetPage[] newArray(int size) {
            return new MRGSMyGamesSupportWidgetPage[size];
        }
    };
}
