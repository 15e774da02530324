package games.my.mrgs.support;

import backend.SupportApi;

import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.notifications.internal.MRGSGNotificationClickHandlerActivity;
import games.my.mrgs.support.internal.ui.support.v2.FileDownloaderActivity;
import games.my.support.MGSupport;
import games.my.support.internal.ActivityLifecycleTracker;
import games.my.support.internal.ActivityTrackerHolder;
import games.my.support.internal.LifecycleState;
import games.my.support.internal.ui.support.v2.SupportActivity;
import games.my.support.internal.ui.support.v2.SupportWebFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MRGSMyGamesSupportTest extends MrgsTestBase {
    private final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();

    private String newUser() {
        String userId = "player-" + System.nanoTime();
        MRGSUsers.getInstance().setUserId(userId);
        return userId;
    }

    /** Job 1: the loader starts the module, which initializes MGSupport and follows the users. */
    @Test
    public void moduleStartsTheSupportCoreWhichFollowsTheUsersAndActivities() throws Exception {
        Activity activity = foreground().get();
        assertTrue(MGSupport.getInstance().isInitialized());
        ActivityLifecycleTracker tracker = (ActivityLifecycleTracker) ActivityTrackerHolder.getInstance();
        assertEquals(activity, tracker.activity);
        assertEquals(LifecycleState.ON_RESUME, tracker.state);

        support.setCustomUserId(null);
        String userId = newUser();
        assertEquals("a service user change reaches the core", userId, MGSupport.getInstance().getUserId());
        support.setCustomUserId("custom-7");
        assertEquals("custom-7", support.getCustomUserId());
        assertEquals("the custom id comes first", "custom-7", MGSupport.getInstance().getUserId());
        support.setCustomUserId(null);
        MRGSUsers.getInstance().logoutCurrentUser();
        assertNull(MGSupport.getInstance().getUserId());
    }

    /** Job 3: the unread count comes from the ticket API, then new answers come on the user's Centrifugo channel (wss on the support host). */
    @Test
    public void newTicketAnswersReachTheNotificationListener() throws Exception {
        List<Integer> heard = new CopyOnWriteArrayList<>();
        support.setSupportNotificationListener(heard::add);
        String userId = "player-" + System.nanoTime();
        backend.support.unread.put(userId, 2);
        MRGSUsers.getInstance().setUserId(userId);
        await("the count from the ticket API", () -> heard.contains(2));

        String channel = "support#" + userId;
        await("the subscription", () -> backend.centrifugo.subscribers.containsKey(channel));
        backend.centrifugo.publish(channel, new JSONObject().put("type", "ticket_answer").put("unread", 3));
        await("the new answer", () -> heard.contains(3));
        List<Integer> counts = new ArrayList<>();
        support.checkTickets((count, error) -> counts.add(count));
        await("the count", () -> counts.size() == 1);
        assertEquals(3, (int) counts.get(0));

        MRGSUsers.getInstance().logoutCurrentUser();
        await("the tracking to stop", () -> backend.centrifugo.subscribers.get(channel).isEmpty());
    }

    /** Job 4: account deletion is asked for and cancelled with the server's ticket, with the error codes. */
    @Test
    public void accountDeletionIsRequestedAndCancelled() throws Exception {
        MRGSUsers.getInstance().logoutCurrentUser();
        List<Object> results = new CopyOnWriteArrayList<>();
        support.requestAccountDeletion((ticket, error) -> results.add(error));
        support.cancelAccountDeletionRequest(5, results::add);
        assertEquals(MRGSMyGamesSupport.ERROR_USER_NOT_SET, ((MRGSError) results.get(0)).getErrorCode());
        assertEquals(MRGSMyGamesSupport.ERROR_USER_NOT_SET, ((MRGSError) results.get(1)).getErrorCode());

        String userId = newUser();
        AtomicReference<MRGSMyGamesSupportTicket> ticket = new AtomicReference<>();
        support.requestAccountDeletion((t, error) -> ticket.set(t));
        await("the deletion ticket", () -> ticket.get() != null);
        assertEquals(backend.support.deletionTickets.get(userId).getLong("id"), ticket.get().getId());
        assertEquals("pl***", ticket.get().getMask());
        assertEquals(30L * 24 * 3600 * 1000, ticket.get().getCancelUntil() - ticket.get().getCreatedAt());

        results.clear();
        support.cancelAccountDeletionRequest(0, results::add);
        support.cancelAccountDeletionRequest(ticket.get().getId() + 1, results::add);
        await("the unknown ticket's answer", () -> results.size() == 2);
        assertEquals(MRGSMyGamesSupport.INVALID_PARAMS, ((MRGSError) results.get(0)).getErrorCode());
        assertEquals(MRGSMyGamesSupport.TICKET_NOT_FOUND, ((MRGSError) results.get(1)).getErrorCode());

        results.clear();
        support.cancelAccountDeletionRequest(ticket.get().getId(), results::add);
        await("the cancellation", () -> results.size() == 1);
        assertNull(results.get(0));
        assertNull(backend.support.deletionTickets.get(userId));
    }

    /** A refused deletion or cancel request (HTTP 400) answers with the request error, and the next request is sent. */
    @Test
    public void refusedAccountDeletionAnswersAndTheNextRequestIsSent() throws Exception {
        String userId = newUser();
        List<Object> results = new CopyOnWriteArrayList<>();
        backend.failNext("support/deleteProfile", 400);
        support.requestAccountDeletion((ticket, error) -> results.add(error));
        await("the refusal", () -> results.size() == 1);
        assertEquals(MRGSMyGamesSupport.NETWORK_ERROR, ((MRGSError) results.get(0)).getErrorCode());

        AtomicReference<MRGSMyGamesSupportTicket> ticket = new AtomicReference<>();
        support.requestAccountDeletion((t, error) -> ticket.set(t));
        await("the deletion ticket", () -> ticket.get() != null);
        assertEquals(backend.support.deletionTickets.get(userId).getLong("id"), ticket.get().getId());

        backend.failNext("support/cancelProfileDeletion", 400);
        support.cancelAccountDeletionRequest(ticket.get().getId(), results::add);
        await("the cancel's refusal", () -> results.size() == 2);
        assertEquals(MRGSMyGamesSupport.NETWORK_ERROR, ((MRGSError) results.get(1)).getErrorCode());
    }

    /** Jobs 2 and 5: the widget opens on its page signed in with the auth code, and reports its closing; offline it fails. */
    @Test
    public void widgetOpensSignedInOnItsPageAndReportsClosing() throws Exception {
        Activity activity = foreground().get();
        String userId = newUser();
        MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
        config.setPage(MRGSMyGamesSupportWidgetPage.makeTicketPath("7"));
        config.setTheme(MRGSMyGamesSupport.WidgetTheme.DARK);
        config.setLanguage("de");
        config.addAuthentication(new MRGSMyGamesSupport.Credential(MRGSMyGamesSupport.Credential.SocialNetwork.FACEBOOK, "fb-token"));
        List<Object> closed = new CopyOnWriteArrayList<>();
        support.show(activity, config, closed::add);

        Intent started = awaitStarted(activity);
        String url = started.getStringExtra("games.my.support.extra.URL");
        assertTrue(url, url.startsWith("https://" + backend.host() + "/ticket/view/7?"));
        JSONObject auth = null;
        for (backend.MrgsBackend.Received r : backend.received(SupportApi.AUTH_ACTION)) {
            auth = r.json().getJSONObject("POST").has("lang") ? r.json().getJSONObject("POST") : auth;
        }
        assertEquals("de", auth.getString("lang"));
        assertEquals("dark-default", auth.getString("theme"));
        assertEquals("fb", auth.getJSONArray("authenticatedNetworks").getJSONObject(0).getString("network"));
        String code = Uri.parse(url).getQueryParameter("code");
        assertEquals("the widget signs in with the user's code", userId, backend.support.issued.get(code));

        assertEquals(url, closeWidget(started));
        await("the closing", () -> closed.size() == 1);
        assertNull(closed.get(0));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        support.show(activity, closed::add);
        assertEquals(MRGSMyGamesSupport.NETWORK_ERROR, ((MRGSError) closed.get(1)).getErrorCode());
    }

    /** Job 6: a download from the page goes through FileDownloaderActivity into the page's events; a picked file reaches the page's upload. */
    @Test
    public void pageFilesAreDownloadedAndUploaded() throws Exception {
        Activity activity = foreground().get();
        newUser();
        support.show(activity);
        ActivityController<SupportActivity> screen = Robolectric.buildActivity(SupportActivity.class, awaitStarted(activity)).setup();
        WebView webView = ((SupportWebFragment) screen.get().getSupportFragmentManager().getFragments().get(0)).webView;

        String file = "https://" + backend.host() + "/files/77";
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "widget", "attachment; filename=log.txt", "text/plain", 3);
        Intent downloader = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(FileDownloaderActivity.class.getName(), downloader.getComponent().getClassName());
        Robolectric.buildActivity(FileDownloaderActivity.class, downloader).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"start\", \"attachment_id\": 77})",
                shadowOf(webView).getLastLoadedUrl());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(file, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dispatchMrgsEvent('file_download', {\"type\": \"success\", \"attachment_id\": 77})",
                shadowOf(webView).getLastLoadedUrl());

        List<Uri[]> uploaded = new ArrayList<>();
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uploaded::add, null));
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals("content://media/7", uploaded.get(0)[0].toString());
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    /** Job 5: a tap on a support push (its click activity over the game, which comes back to the front) opens the widget on the page it names. */
    @Test
    public void supportPushOpensTheWidgetPageItNames() throws Exception {
        ActivityController<TacticoolTestActivity> game = foreground();
        newUser();
        Intent tap = new Intent(app, MRGSGNotificationClickHandlerActivity.class)
                .putExtra("MRGSNotificationId", 42)
                .putExtra("MRGSNotificationDeveloperPayload", new JSONObject().put("ref", "support")
                        .put("url", "https://" + backend.host() + "/ticket/view/42").toString());
        game.pause();
        ActivityController<MRGSGNotificationClickHandlerActivity> click =
                Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, tap).setup().pause();
        game.resume();
        click.stop().destroy();

        String url = closeWidget(awaitStarted(game.get()));
        assertTrue(url, url.startsWith("https://" + backend.host() + "/ticket/view/42?"));
    }

    /** Shows the widget screen that was started and closes it; the address its WebView loaded. */
    private String closeWidget(Intent started) {
        ActivityController<SupportActivity> screen = Robolectric.buildActivity(SupportActivity.class, started).setup();
        WebView webView = ((SupportWebFragment) screen.get().getSupportFragmentManager().getFragments().get(0)).webView;
        String loaded = shadowOf(webView).getLastLoadedUrl();
        screen.get().finish();
        screen.pause().stop().destroy();
        return loaded;
    }

    private Intent awaitStarted(Activity activity) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        await("the widget screen", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && SupportActivity.class.getName().equals(next.getComponent().getClassName())) {
                started.set(next);
            }
            return started.get() != null;
        });
        assertNotNull(started.get());
        return started.get();
    }
}
