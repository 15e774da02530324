/*
 * Abstract Parcelable contract for share content: title, description and message strings, plus URL
 * and hashtag lists declared non-null.
 */
package games.my.mrgs;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class MRGSShareOptions implements Parcelable {

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getMessage();

    @NonNull
    public abstract List<String> getUrls();

    @NonNull
    public abstract List<String> getHashtags();
}
