/*
 * Implements the whole Google Play Games API as a no-op. Each overridden method logs the call and
 * a not-initialized notice, then returns without doing anything else. No callback passed in is
 * ever invoked, so a caller waiting on showSavedGames, saveGame, login, getAccessToken and the
 * like gets neither a result nor an error. The methods that return values give fixed answers: the
 * SOCIAL_ID constant, false from isLoggedIn, and null for achievements and leaderboards.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSRenvaRen;
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadata;
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadataChange;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Holds no fields, so every instance behaves the same and any of them can serve wherever
 * MRGSGooglePlayGames is expected.
 */
final class GooglePlayGamesFake extends MRGSGooglePlayGames {

    /**
     * Keeps the notice text in one place for every override; it only logs at debug level and
     * throws nothing, so each caller carries on to its return.
     */
    private void reportNotInitialized() {
        MRGSLog.d("MRGSGoogleGames wasn't initialized.");
    }

    @Override
    public void showSavedGames(@NonNull Activity activity,
                               @NonNull MRGSGpgShowSavedGamesParams params,
                               @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback) {
        // The call itself is logged first, then the not-initialized notice, in that order in every
        // override.
        MRGSLog.function();
        // The callback is dropped, so no Status such as FAILED or CANCELED is ever delivered for
        // this request.
        reportNotInitialized();
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity, @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity,
                                  boolean forceReload,
                                  @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback) {
        // forceReload is ignored together with the callback, so both overloads behave the same.
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void loadSavedGame(@NonNull Activity activity,
                              @NonNull String uniqueName,
                              @NonNull MRGSGpgResolutionPolicy resolutionPolicy,
                              @NonNull BiConsumer<MRGSRenvaRen, MRGSError> callback) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void saveGame(@NonNull Activity activity,
                         @NonNull MRGSRenvaRenMetadataChange snapshotChange,
                         @NonNull BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.function();
        // Nothing is written, and the callback never receives true, false or an error, so from the
        // outside this cannot be told apart from a save that never completes.
        reportNotInitialized();
    }

    @Override
    public void recordGameEvent(@NonNull Activity activity,
                                @NonNull PlayerGameEvent playerGameEvent) {
        MRGSLog.function();
        // The event is discarded without any write being attempted.
        reportNotInitialized();
    }

    @Override
    public void recordGameEvents(@NonNull Activity activity,
                                 @NonNull List<PlayerGameEvent> playerGameEvents) {
        MRGSLog.function();
        // An empty list and a full list are handled the same: none of the events is recorded.
        reportNotInitialized();
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        reportNotInitialized();
        // Unlike the other getters, this still returns a usable value, the same SOCIAL_ID constant
        // declared on MRGSGooglePlayGames.
        return SOCIAL_ID;
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // The login callback is never called, so neither onSuccess nor onError follows this call.
        reportNotInitialized();
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void login(@NonNull Activity activity,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void login(@NonNull Activity activity,
                      List<String> scopes,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> result) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        reportNotInitialized();
        // Reports logged out synchronously, whereas the callback overload of isLoggedIn never
        // answers at all.
        return false;
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback result) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int widht, int height, @NonNull MRGSAvatarCallback result) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback result) {
        MRGSLog.function();
        reportNotInitialized();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> result) {
        MRGSLog.function();
        // No token and no error are delivered, so any flow that waits on this result never
        // continues.
        reportNotInitialized();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        reportNotInitialized();
        // Returns null, so callers must check for null before using the achievements object.
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        reportNotInitialized();
        // Also null, with the same check needed by callers.
        return null;
    }
}
