package locale;

import androidx.core.os.LocaleListCompat;

/**
 * The user's preferred locales, most preferred first. Below Android 7.0 (API 24) the list holds
 * only the default locale.
 */
public final class LocaleListHelper {

    private LocaleListHelper() {}

    public static LocaleListCompat getDefault() {

        return LocaleListCompat.getDefault();
    }
}
