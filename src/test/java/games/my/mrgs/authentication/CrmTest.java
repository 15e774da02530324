package games.my.mrgs.authentication;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;
import games.my.mrgs.authentication.crm.MRGSCRMSubscription;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CRM subscriptions through MRGSCRM, installed by the authentication module, against the back end. */
public class CrmTest extends AuthTestBase {
    @Test
    public void subscribesThroughTelegramWatchesTheSubscriptionAndReportsIt() throws Exception {
        Activity activity = foreground().get();
        MRGSCRM crm = MRGSCRM.getInstance();
        crm.setOnSubscribedListener(results::add);
        crm.subscribe(activity, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.TELEGRAM).setUserId("crm-user-1").build(),
                (MRGSError error) -> results.add(error == null ? "opened" : error));
        assertEquals("opened", next());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull("the watch is kept", MRGSUtils.getString("games.my.mrgs.auth.crm.subscription_watches", null));

        assertTrue(backend.crm.follow(view.getDataString()));
        List<MRGSCRMSubscription> subscribed = (List<MRGSCRMSubscription>) next();
        assertEquals(MRGSCRMNetwork.TELEGRAM, subscribed.get(0).getNetwork());

        crm.isSubscribed("crm-user-1", (list, error) -> results.add(list));
        List<MRGSCRMSubscription> list = (List<MRGSCRMSubscription>) next();
        assertEquals(1, list.size());
        assertEquals(MRGSCRMNetwork.TELEGRAM, list.get(0).getNetwork());
        assertTrue(list.get(0).getSubscribedAt() > 0);

        crm.requestSubscriptionUrl(MRGSCRM.SubscriptionUrlParams.newBuilder(MRGSCRMNetwork.TELEGRAM).setUserId("crm-user-2").build(),
                (url, error) -> results.add(url != null ? url : error));
        assertTrue(((String) next()).startsWith("https://" + backend.host() + "/crm/telegram?start="));
    }

    @Test
    public void subscribesAnEmailOnTheSubscriptionPageAndReportsItWhenConfirmed() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        backend.myGames.addUser("raven@mail.localhost", "feather", "Raven");
        Activity activity = foreground().get();
        MRGSCRM crm = MRGSCRM.getInstance();
        crm.setOnSubscribedListener(results::add);
        crm.subscribe(activity, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).setUserId("crm-user-3")
                .setEmail("raven@mail.localhost").build(), (MRGSError error) -> results.add(error == null ? "closed" : error));
        await("the subscription page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<MyGamesSubscriptionActivity> page = Robolectric.buildActivity(MyGamesSubscriptionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        WebView webView = page.get().findViewById(mygames.R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://localhost/subscription/?client_id=tacticool-mygames&ingame_id=crm-user-3"));

        Object bridge = shadowOf(webView).getJavascriptInterface("MRGS");
        for (String call : new String[]{"onContinuePressed", "closeWindow"}) {
            java.lang.reflect.Method m = bridge.getClass().getDeclaredMethod(call);
            m.setAccessible(true);
            m.invoke(bridge);
        }
        assertEquals("closed", next());
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();

        assertTrue(backend.myGames.subscribe(url, "raven@mail.localhost"));
        List<MRGSCRMSubscription> subscribed = (List<MRGSCRMSubscription>) next();
        assertEquals(MRGSCRMNetwork.MY_GAMES_EMAIL, subscribed.get(0).getNetwork());
    }
}
