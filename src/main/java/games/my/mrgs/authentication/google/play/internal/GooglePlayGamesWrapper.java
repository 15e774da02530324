/*
 * Forwards every MRGSGooglePlayGames call unchanged to a replaceable delegate, so one object can
 * be handed out before the real implementation exists. The delegate starts as a
 * GooglePlayGamesFake. setBase swaps it, and the module's init calls setBase with a
 * GooglePlayGamesImpl after casting MRGSGooglePlayGames.getInstance() to this class. Each call
 * reads the delegate at the moment it runs, so calls made before setBase reach the fake and later
 * calls reach the installed implementation. Nothing given to one delegate, such as a listener, and
 * nothing returned by one is carried over when the delegate changes.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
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

public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames
{
    /**
     * This is the current target of every forwarded call. It starts as the fake so that calls have
     * a target before the module has initialised.
     */
    private MRGSGooglePlayGames delegate = new GooglePlayGamesFake();

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback)
    {
        delegate.getAccessToken(callback);
    }

    /**
     * The returned object comes from whichever delegate is current, so a reference kept across
     * setBase still belongs to the old delegate.
     */
    @Override
    public MRGSAchievements getAchievements()
    {
        return delegate.getAchievements();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback)
    {
        delegate.getCurrentUser(callback);
    }

    /**
     * As with getAchievements, the returned object belongs to the delegate that is current at the
     * time of the call.
     */
    @Override
    public MRGSLeaderBoards getLeaderBoards()
    {
        return delegate.getLeaderBoards();
    }

    @Override
    @NonNull
    public String getSocialId()
    {
        return delegate.getSocialId();
    }

    @Override
    public boolean isLoggedIn()
    {
        return delegate.isLoggedIn();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback loginCallback)
    {
        delegate.login(loginCallback);
    }

    @Override
    public void loadSavedGame(@NonNull Activity activity, @NonNull String fileName, @NonNull MRGSGpgResolutionPolicy conflictPolicy, @NonNull BiConsumer<MRGSRenvaRen, MRGSError> callback)
    {
        delegate.loadSavedGame(activity, fileName, conflictPolicy, callback);
    }

    @Override
    public void recordGameEvent(@NonNull Activity activity, @NonNull PlayerGameEvent gameEvent)
    {
        delegate.recordGameEvent(activity, gameEvent);
    }

    @Override
    public void recordGameEvents(@NonNull Activity activity, @NonNull List<PlayerGameEvent> gameEvents)
    {
        delegate.recordGameEvents(activity, gameEvents);
    }

    @Override
    public void saveGame(@NonNull Activity activity, @NonNull MRGSRenvaRenMetadataChange metaDataChange, @NonNull BiConsumer<Boolean, MRGSError> callback)
    {
        delegate.saveGame(activity, metaDataChange, callback);
    }

    /**
     * Installs the implementation that all later calls go to. There is no check or handover, so
     * state held by the previous delegate, such as an external logout listener, is dropped and
     * must be set again.
     */
    public void setBase(@NonNull MRGSGooglePlayGames googlePlayGames)
    {
        this.delegate = googlePlayGames;
    }

    /**
     * The listener is stored only in the current delegate, not in this wrapper, so it does not
     * survive a later setBase.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener)
    {
        delegate.setOnExternalLogoutListener(listener);
    }

    @Override
    public void showSavedGames(@NonNull Activity activity, @NonNull MRGSGpgShowSavedGamesParams params, @NonNull Consumer<MRGSGpgShowSavedGamesResult> listener)
    {
        delegate.showSavedGames(activity, params, listener);
    }

    @Override
    public void logout()
    {
        delegate.logout();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback)
    {
        delegate.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback)
    {
        delegate.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback)
    {
        delegate.isLoggedIn(callback);
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity, @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback)
    {
        delegate.loadAllSavedGames(activity, callback);
    }

    /**
     * The boolean is passed through as given, and its meaning is left to the delegate.
     */
    @Override
    public void loadAllSavedGames(@NonNull Activity activity, boolean error, @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback)
    {
        delegate.loadAllSavedGames(activity, error, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback loginCallback)
    {
        delegate.login(activity, loginCallback);
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback loginCallback)
    {
        delegate.login(scopes, loginCallback);
    }

    @Override
    public void login(@NonNull Activity activity, List<String> scopes, @NonNull MRGSLoginCallback loginCallback)
    {
        delegate.login(activity, scopes, loginCallback);
    }
}
