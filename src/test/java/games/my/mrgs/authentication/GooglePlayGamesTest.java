package games.my.mrgs.authentication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.google.android.gms.games.PlayGamesAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSRenvaRen;
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadata;
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadataChange;
import games.my.mrgs.authentication.google.play.internal.ui.MRGSGpgSavedGamesProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games through MRGSGooglePlayGames, installed by its module at start, against the device's account. */
public class GooglePlayGamesTest extends AuthTestBase {
    private MRGSGooglePlayGames games;
    private Activity activity;

    @Before
    public void account() {
        PlayGamesAccount.reset();
        PlayGamesAccount.player = new Player("g-7", "Raven", Uri.parse("https://avatars.localhost/raven.png"));
        PlayGamesAccount.achievements.put("first_win", new Achievement("first_win", "First win", "Win a match", 0, Achievement.STATE_REVEALED));
        PlayGamesAccount.achievements.put("kills_100", new Achievement("kills_100", "Hundred", "Make 100 kills", 100, Achievement.STATE_HIDDEN));
        Leaderboard kills = new Leaderboard("kills", "Kills", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        for (int i = 1; i <= 5; i++) {
            kills.submit("other-" + i, "Other " + i, i * 10);
        }
        PlayGamesAccount.leaderboards.put("kills", kills);
        games = MRGSGooglePlayGames.getInstance();
        activity = foreground().get();
    }

    @Test
    public void signsInAndHandsOnThePlayerTheServerCodeAndGameEvents() throws Exception {
        games.isLoggedIn((loggedIn, error) -> results.add(loggedIn));
        assertEquals(false, next());
        games.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add(user);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, ((MRGSError) next()).getErrorCode());

        games.login(activity, login);
        MRGSCredentials credentials = (MRGSCredentials) next();
        assertEquals("g-7", credentials.getUserId());
        assertEquals("Raven", credentials.getUser().getNickName());
        assertEquals("https://avatars.localhost/raven.png", credentials.getUser().getAvatarUrl());
        assertEquals("tacticool-web.apps.googleusercontent.com",
                PlayGamesAccount.serverAuthCodes.get(credentials.getAccessToken().getAccessToken()));
        assertTrue(games.isLoggedIn());

        games.recordGameEvent(activity, new PlayerGameEvent("match_won"));
        assertEquals("match_won", PlayGamesAccount.uploadedEvents.get(0).getEventName());
    }

    @Test
    public void changesAchievementsAndPagesThroughLeaderboards() throws Exception {
        PlayGamesAccount.signedIn = true;
        MRGSAchievements.MRGSAchievementCallback done = new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String id) {
                results.add(id);
            }

            @Override
            public void onError(String id, MRGSError error) {
                results.add(error);
            }
        };
        games.getAchievements().unlock("first_win", done);
        assertEquals("first_win", next());
        games.getAchievements().setSteps("kills_100", 40, done);
        assertEquals("kills_100", next());
        games.getAchievements().reveal("no_such", done);
        assertTrue(next() instanceof MRGSError);
        assertEquals(Achievement.STATE_UNLOCKED, PlayGamesAccount.achievements.get("first_win").getState());
        assertEquals(Achievement.STATE_REVEALED, PlayGamesAccount.achievements.get("kills_100").getState());
        assertEquals(40, PlayGamesAccount.achievements.get("kills_100").getCurrentSteps());

        MRGSLeaderBoards boards = games.getLeaderBoards();
        boards.submitScore("kills", 35, new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
            @Override
            public void onSuccess(String id, long score) {
                results.add(score);
            }

            @Override
            public void onError(String id, MRGSError error) {
                results.add(error);
            }
        });
        assertEquals(35L, next());
        MRGSLeaderBoards.MRGSGetScoreListCallback page = new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                StringBuilder s = new StringBuilder();
                for (MRGSScore score : scores) {
                    s.append(score.getRank()).append(':').append(score.getRawScore()).append(' ');
                }
                results.add(s.toString().trim());
            }

            @Override
            public void onError(String id, MRGSError error) {
                results.add(id + " " + error.getErrorText());
            }
        };
        boards.getTopScores("kills", 2, 0, 2, false, page);
        assertEquals("1:50 2:40", next());
        boards.getMoreScores("kills", 2, 0, page);
        assertEquals("3:35 4:30", next());
        boards.getMoreScores("kills", 2, 0, page);
        assertEquals("5:20 6:10", next());
        boards.getTopScores("missing", 2, 0, 2, false, page);
        assertEquals("missing Couldn't download user's scores.", next());
    }

    @Test
    public void savesLoadsAndPicksSavedGamesThroughTheProxyActivity() throws Exception {
        PlayGamesAccount.signedIn = true;
        games.saveGame(activity, MRGSRenvaRenMetadataChange.newBuilder("slot-1", MRGSGpgResolutionPolicy.MOST_RECENTLY_MODIFIED)
                .seContent(new byte[]{1, 2, 3}).setDescription("Level 3").setProgressValue(30).build(), (ok, error) -> results.add(ok));
        assertEquals(true, next());
        games.loadAllSavedGames(activity, (list, error) -> results.add(list));
        MRGSRenvaRenMetadata metadata = ((List<MRGSRenvaRenMetadata>) next()).get(0);
        assertEquals("Level 3", metadata.getDescription());
        assertEquals(30, metadata.getProgressValue());
        games.loadSavedGame(activity, "slot-1", MRGSGpgResolutionPolicy.MOST_RECENTLY_MODIFIED, (game, error) -> results.add(game));
        assertArrayEquals(new byte[]{1, 2, 3}, ((MRGSRenvaRen) next()).getSnapshotContents().readFully());
        games.loadSavedGame(activity, "slot-2", MRGSGpgResolutionPolicy.MOST_RECENTLY_MODIFIED, (game, error) -> results.add(error));
        assertTrue(((MRGSError) next()).getErrorText().contains("26570"));

        games.showSavedGames(activity, MRGSGpgShowSavedGamesParams.newBuilder().setTitle("Saves").build(), results::add);
        await("the proxy activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent proxyIntent = shadowOf(activity).getNextStartedActivity();
        ActivityController<MRGSGpgSavedGamesProxyActivity> controller = Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity.class, proxyIntent).setup();
        MRGSGpgSavedGamesProxyActivity proxy = controller.get();
        ShadowActivity.IntentForResult select = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals("Saves", select.intent.getStringExtra("com.google.android.gms.games.TITLE"));
        shadowOf(proxy).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, PlayGamesAccount.snapshots.get("slot-1").getMetadata()));
        MRGSGpgShowSavedGamesResult picked = (MRGSGpgShowSavedGamesResult) next();
        assertEquals(MRGSGpgShowSavedGamesResult.Status.METADATA, picked.getStatus());
        assertEquals("slot-1", picked.getUniqueName());
        assertTrue(proxy.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(PlayGamesAccount.snapshots.containsKey("slot-2"));
    }

    /** A rotation while the saved games are shown keeps the proxy waiting, and the player's pick still reaches the caller. */
    @Test
    public void savedGamePickSurvivesARotationOfTheProxyActivity() throws Exception {
        PlayGamesAccount.signedIn = true;
        games.saveGame(activity, MRGSRenvaRenMetadataChange.newBuilder("slot-1", MRGSGpgResolutionPolicy.MOST_RECENTLY_MODIFIED)
                .seContent(new byte[]{4}).setDescription("Level 4").build(), (ok, error) -> results.add(ok));
        assertEquals(true, next());
        games.showSavedGames(activity, MRGSGpgShowSavedGamesParams.newBuilder().setTitle("Saves").build(), results::add);
        Intent[] proxyIntent = new Intent[1];
        await("the proxy activity", () -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getBundleExtra("data") != null) {
                proxyIntent[0] = started;
            }
            return proxyIntent[0] != null;
        });
        ActivityController<MRGSGpgSavedGamesProxyActivity> controller = Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity.class, proxyIntent[0]).setup();
        ShadowActivity.IntentForResult select = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        shadowOf(controller.get()).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, PlayGamesAccount.snapshots.get("slot-1").getMetadata()));
        MRGSGpgShowSavedGamesResult picked = (MRGSGpgShowSavedGamesResult) next();
        assertEquals(MRGSGpgShowSavedGamesResult.Status.METADATA, picked.getStatus());
        assertEquals("slot-1", picked.getUniqueName());
        controller.pause().stop().destroy();
    }

    /**
     * The player's avatar: the device's Play services answer ImageManager's load with the image
     * they hold for the avatar's URL, over a file descriptor, and the caller gets it as a bitmap.
     */
    @Test
    public void avatarReachesTheCaller() throws Exception {
        File held = new File(app.getCacheDir(), "raven.png");
        try (FileOutputStream out = new FileOutputStream(held)) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Play services' image loader, played here: the app's ImageManager asks it by broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
                Bundle answer = new Bundle();
                try {
                    if (PlayGamesAccount.player.getIconImageUri().equals(uri)) {
                        answer.putParcelable("com.google.android.gms.extra.fileDescriptor",
                                ParcelFileDescriptor.open(held, ParcelFileDescriptor.MODE_READ_ONLY));
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                ((ResultReceiver) intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver")).send(0, answer);
            }
        }, new IntentFilter("com.google.android.gms.common.images.LOAD_IMAGE"));
        games.login(activity, login);
        MRGSUser user = ((MRGSCredentials) next()).getUser();

        games.getUserAvatar(user, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                results.add(avatar);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals(48, ((Bitmap) next()).getWidth());
    }
}
