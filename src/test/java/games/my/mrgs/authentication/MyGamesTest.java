package games.my.mrgs.authentication;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.MarketLoginActivity;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MyGames account through MRGSMyGames, installed by the authentication module, against the back end. */
public class MyGamesTest extends AuthTestBase {
    /** The browser: posts the login form to the page, then follows the redirects while they stay on the back end. */
    private String browse(String url, String form) throws IOException {
        while (url.startsWith("https://" + backend.host() + "/")) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                form = null;
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (status != 302) {
                return url;
            }
            url = location;
        }
        return url;
    }

    @Test
    public void logsInOnTheLoginPageInTheDialogAndOpensTheHubWithTheCredentials() throws Exception {
        String userId = backend.myGames.addUser("raven@mail.localhost", "feather-1", "Raven");
        Activity activity = foreground().get();
        MRGSMyGames myGames = MRGSMyGames.getInstance();
        myGames.login(activity, login);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        WebView webView = dialog.getView().findViewById(res.Ids.webView);
        String end = browse(shadowOf(webView).getLastLoadedUrl(), "login=raven%40mail.localhost&password=feather-1");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, end));

        MRGSCredentials credentials = (MRGSCredentials) next();
        assertEquals(userId, credentials.getUserId());
        assertEquals("Raven", credentials.getUser().getNickName());
        assertTrue(myGames.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("MRGSMyGames"));

        myGames.openHub(MRGSMyGamesHubPage.newsPage("season-7"), "main_menu");
        Map<String, String> visit = visitHub();
        assertEquals(userId, visit.get("mygamesUserId"));
        assertEquals("content=news&news_slug=season-7", visit.get("path"));
        assertEquals(credentials.getAccessToken().getAccessToken(), visit.get("mygamesAccessToken"));
        assertEquals("main_menu", visit.get("placement"));
    }

    @Test
    public void logsInInACustomTabThroughTheRedirectToTheApp() throws Exception {
        String userId = backend.myGames.addUser("rook@mail.localhost", "feather-2", "Rook");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.example.browser"), tabs);

        Activity activity = foreground().get();
        backend.myGames.tokenLifetime = 1;
        MRGSMyGames.getInstance().login(activity, login);
        ActivityController<CustomTabMainActivity> tab = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Intent page = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
        assertEquals("org.example.browser", page.getPackage());
        String end = browse(page.getDataString(), "login=rook%40mail.localhost&password=feather-2");
        assertTrue(end, end.startsWith(app.getPackageName() + "://mygames/pub/mygamesloginsuccess.php?"));

        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(end)));
        MRGSCredentials credentials = (MRGSCredentials) next();
        assertEquals(userId, credentials.getUserId());
        assertTrue(tab.get().isFinishing());
        tab.pause().stop().destroy();

        backend.myGames.tokenLifetime = 3600;
        Thread.sleep(1100);
        MRGSMyGames.getInstance().getAccessToken((token, error) -> results.add(token != null ? token : error));
        MRGSAccessToken renewed = (MRGSAccessToken) next();
        assertTrue(!renewed.getAccessToken().equals(credentials.getAccessToken().getAccessToken()));
        assertTrue(renewed.getExpirationDate() > credentials.getAccessToken().getExpirationDate() + 3000);
    }

    @Test
    public void subscribesAnEmailAndTheConfirmedSessionLogsTheUserIn() throws Exception {
        String userId = backend.myGames.addUser("crow@mail.localhost", "feather-3", "Crow");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        MRGSUsers.getInstance().setUserId("mygames-player-1");
        Activity activity = foreground().get();
        MRGSMyGames myGames = MRGSMyGames.getInstance();
        myGames.setOnSubscriptionListener(results::add);
        List<Object> watched = new CopyOnWriteArrayList<>();
        MRGSCRM.getInstance().setOnSubscribedListener(watched::add);
        myGames.subscribe(activity, (MRGSError error) -> results.add(error));
        await("the subscription page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<MyGamesSubscriptionActivity> page = Robolectric.buildActivity(MyGamesSubscriptionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        WebView webView = page.get().findViewById(mygames.R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();

        Object bridge = shadowOf(webView).getJavascriptInterface("MRGS");
        java.lang.reflect.Method onContinue = bridge.getClass().getDeclaredMethod("onContinuePressed");
        onContinue.setAccessible(true);
        onContinue.invoke(bridge);
        assertTrue(backend.myGames.subscribe(url, "crow@mail.localhost"));
        java.lang.reflect.Method close = bridge.getClass().getDeclaredMethod("closeWindow");
        close.setAccessible(true);
        close.invoke(bridge);
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, ((MRGSError) next()).getErrorCode());
        page.pause().stop().destroy();

        MRGSCredentials credentials = (MRGSCredentials) next();
        assertEquals(userId, credentials.getUser().getUserId());
        myGames.getAccessToken((token, error) -> results.add(token));
        assertEquals(credentials.getAccessToken().getAccessToken(), ((MRGSAccessToken) next()).getAccessToken());
        myGames.isSubscribed((subscribed, error) -> results.add(subscribed));
        assertEquals(true, next());
        await("the subscription watch", () -> !watched.isEmpty());
    }

    @Test
    public void relaysAHubLinkToTheAppWhichOpensThePageOnce() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.getPackageName() + "://market?content=gifts&additional=product_id%3Dpack-5"));
        ActivityController<MarketLoginActivity> relay = Robolectric.buildActivity(MarketLoginActivity.class, link).setup();
        assertTrue(relay.get().isFinishing());
        assertEquals("content=gifts&product_id=pack-5", visitHub().get("path"));
        Intent relaunch = shadowOf(relay.get()).getNextStartedActivity();
        assertEquals(app.getPackageName(), relaunch.getComponent().getPackageName());
        relay.pause().stop().destroy();

        foreground();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMarketLinkOpensOnlyTheServicesOwnPagesWithTheUserId() {
        MRGSUsers.getInstance().setUserId("mygames-player-2");
        String page = "https://" + backend.host() + "/pub/offer.php";
        assertEquals(page + "?userId=mygames-player-2", relayMarketLink(page).getDataString());
        assertNull(relayMarketLink("https://shop.example/pub/offer.php"));
    }

    /** What the market link relay opens for a link to the given page. */
    private Intent relayMarketLink(String page) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://market?uri=" + Uri.encode(page)));
        ActivityController<MarketLoginActivity> relay = Robolectric.buildActivity(MarketLoginActivity.class, link).setup();
        Intent opened = shadowOf(relay.get()).getNextStartedActivity();
        relay.pause().stop().destroy();
        return opened;
    }

    /** Waits for the hub to open in the browser, which loads it: the page the back end accepted. */
    private Map<String, String> visitHub() throws Exception {
        int visits = backend.myGames.hubVisits.size();
        await("the hub", () -> shadowOf(app).peekNextStartedActivity() != null && String.valueOf(shadowOf(app)
                .peekNextStartedActivity().getDataString()).startsWith("https://" + backend.host() + "/pub/mygamesHub.php?"));
        browse(shadowOf(app).getNextStartedActivity().getDataString(), null);
        assertEquals(visits + 1, backend.myGames.hubVisits.size());
        return backend.myGames.hubVisits.get(visits);
    }
}
