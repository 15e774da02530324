package app.bitmap;

import android.util.Patterns;

/**
 * Utility class to check if a string represents a web URL, using
 * {@link Patterns#WEB_URL}.
 */
public abstract class WebUrlUtils {

    public static boolean isWebUrl(String url) {
        // The whole string must match, not just a substring. A null url throws
        // NullPointerException.
        return Patterns.WEB_URL.matcher(url).matches();
    }
}
