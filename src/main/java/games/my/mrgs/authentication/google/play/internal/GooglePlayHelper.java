/*
 * Holds stateless helpers for Google Play Games sign-in: choosing configuration from either a
 * prebuilt params object or a JSON settings block, loading the current player through
 * PlayersClient, turning a Player into an MRGSUser, and drawing a Drawable into a Bitmap.
 * fetchCurrentPlayer reports asynchronously through a callback that receives either a player with
 * a null exception or a null player with an exception.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Map;

import storage.StringUtils;

import org.json.JSONObject;

abstract class GooglePlayHelper {

    /**
     * A params object stored under its class key wins over JSON parsing, even if its value is
     * null. A missing "GoogleGames" entry yields null, and a value of another type throws
     * ClassCastException.
     */
    static MRGSGooglePlayGamesParams resolveParams(@NonNull Map sdkSettings, @NonNull Map mrgsSettings) {
        if(sdkSettings.containsKey(MRGSGooglePlayGamesParams.class))
            return (MRGSGooglePlayGamesParams) sdkSettings.get(MRGSGooglePlayGamesParams.class);

        return GooglePlayHelper.parseParams((JSONObject) mrgsSettings.get("GoogleGames"));
    }

    // Helper method to fetch current player, handling force refresh logic
    public static void fetchCurrentPlayer(@NonNull PlayersClient playersClient, boolean forceRefreshPlayerData, @NonNull BiConsumer<Player, Exception> callback) {
        // The forced branch never recurses, so a null player from the normal call triggers at most
        // one forced reload before an error is reported.
        if (forceRefreshPlayerData) {
            playersClient.getCurrentPlayer(true/*forceReload*/)
                .addOnSuccessListener((AnnotatedData<Player> playerData) -> {
                    // Forced reload wraps the player in AnnotatedData, so either the wrapper or
                    // its content being null counts as failure.
                    if (playerData != null && playerData.get() != null) {
                        callback.accept(playerData.get(), null);
                    } else {
                        callback.accept(null, new Exception("Google Play Games: Player data is null even after force refresh"));
                    }
                }).addOnFailureListener(e -> callback.accept(null, e));
        } else {
            playersClient.getCurrentPlayer()
                .addOnSuccessListener((Player player) -> {
                    if (player != null) {
                        callback.accept(player, null);
                    } else {
                        // A null player from the non-forced call retries with forced reload
                        // instead of failing.
                        fetchCurrentPlayer(playersClient, true/*forceRefreshPlayerData*/, callback);
                    }
                }).addOnFailureListener(e -> callback.accept(null, e));
        }
    }

    static MRGSGooglePlayGamesParams parseParams(JSONObject object) {
        // Returns null unless the block exists and "enable" is true; a missing clientId passes
        // optString's empty-string default.
        if (object != null && object.optBoolean("enable", false)) {
            return MRGSGooglePlayGamesParams.init(object.optString("clientId"));
        } else {
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's existing bitmap rather than drawing a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // A width or height of zero or less would make createBitmap fail, so such drawables render
        // into 1x1 instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // 1x1 bitmap for drawables without an intrinsic size
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas so draw fills the whole bitmap; this changes the drawable's
        // own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static @NonNull MRGSUser toAuthUser(@NonNull Player player) {
        String iconUrl = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        String hiResUrl = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";
        // Prefers the high-resolution image; with neither URI present the avatar URL is the empty
        // string.
        String photoUrl = StringUtils.isNotEmpty(hiResUrl) ? hiResUrl : iconUrl;

        return AuthUser.builder(player.getPlayerId(), "google_play_games")
            .displayName(player.getDisplayName())
            .avatarUrl(photoUrl)
            .build();

    }
}
