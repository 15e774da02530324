/*
 * Persists the last sign-in outcome and the Google Play user id in the app-private
 * SharedPreferences file "mrgs.google-play-games", fetching the preferences from the context on
 * each access.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class GooglePlayStorage {

    private final Context context;

    GooglePlayStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("mrgs.google-play-games", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to false when nothing has been stored yet, and getGooglePlayUserId falls back to
     * null.
     */
    boolean isLoggedInLastResult() {
        return getPreferences().getBoolean("logged_in_last_result", false);
    }

    @Nullable
    String getGooglePlayUserId() {
        return getPreferences().getString("google_play_user_id", null);
    }

    void setLoggedInLastResult(boolean isLoggedIn) {
        // apply updates the in-memory value at once and writes to disk asynchronously.
        getPreferences().edit().putBoolean("logged_in_last_result", isLoggedIn).apply();
    }

    void setGooglePlayUserId(@NonNull String userId) {
        getPreferences().edit().putString("google_play_user_id", userId).apply();
    }
}
