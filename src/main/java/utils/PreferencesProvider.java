package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private preferences of a given name.
 */
public final class PreferencesProvider {
    private PreferencesProvider() {
    }

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
