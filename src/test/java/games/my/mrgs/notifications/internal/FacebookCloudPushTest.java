package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import bid.StartParams;

import com.facebook.FacebookSdk;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Facebook cloud build: the notifications module started for the platform FACEBOOK_CLOUD takes
 * app.facebook.cloud.FacebookCloudLogin as its push provider. The gaming services SDK is the real
 * one; it logs in by asking the cloud host (the daemon app, another process) with DAEMON_REQUEST
 * broadcasts, and the test plays that host on a thread of its own, as FacebookCloudBillingTest does.
 */
public class FacebookCloudPushTest extends MrgsTestBase {
    private final HandlerThread hostThread = new HandlerThread("cloud host");
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final String player = "1000" + System.nanoTime();

    /** The cloud host: its environment is ready, and its login is the player's. */
    private final BroadcastReceiver host = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent request) {
            requests.add(request.getStringExtra("type"));
            JSONObject answer = new JSONObject();
            try {
                answer.put("requestID", request.getStringExtra("requestID"));
                if ("getAccessToken".equals(request.getStringExtra("type"))) {
                    answer.put("success", new JSONObject().put("accessToken", "cloud-token-" + player)
                            .put("appID", FacebookSdk.getApplicationId()).put("userID", player)
                            .put("daemonPackageName", context.getPackageName()));
                } else {
                    answer.put("success", new JSONObject());
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            context.sendBroadcast(new Intent("com.facebook.gamingservices.DAEMON_RESPONSE").putExtra("returnPayload", answer.toString()));
        }
    };

    @Before
    public void cloudHostRuns() throws Exception {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("1000000000001");
            FacebookSdk.setClientToken("cloud-client-token");
            FacebookSdk.sdkInitialize(app);
        }
        // the SDK's receiver of answers is one per process, registered with the first test's application
        java.lang.reflect.Field receiver = com.facebook.gamingservices.cloudgaming.DaemonReceiver.class.getDeclaredField("single_instance");
        receiver.setAccessible(true);
        receiver.set(null, null);
        hostThread.start();
        app.registerReceiver(host, new IntentFilter("com.facebook.gamingservices.DAEMON_REQUEST"), null,
                new Handler(hostThread.getLooper()), Context.RECEIVER_EXPORTED);
    }

    /** The module comes back as the launcher started it, for the tests after this one. */
    @After
    public void hostLeaves() {
        app.unregisterReceiver(host);
        hostThread.quitSafely();
        PushNotificationsManager.initialize(app, StartParams.getInstance().getParams(), PushNotificationsService.class, null);
    }

    /** Job: the cloud login gives the push token, the player's Facebook user ID, and it reaches the server. */
    @Test
    public void thePushTokenIsTheCloudLoginsUser() throws Exception {
        MRGServiceParams game = StartParams.getInstance().getParams();
        MRGServiceParams cloud = MRGServiceParams.init(game.getAppId(), game.getAppSecret(), MRGSPlatform.FACEBOOK_CLOUD);
        cloud.setPushIcon(game.getPushIcon());
        cloud.setPushIconLarge(game.getPushIconLarge());
        assertTrue(PushNotificationsManager.initialize(app, cloud, PushNotificationsService.class, null));
        assertEquals(List.of("isEnvReady", "getAccessToken"), requests);

        MRGSUsers.getInstance().setUserId("cloud-player");
        foreground();
        await("the cloud token", () -> backend.push.tokens.containsValue(player));
        assertEquals(player, MRGSPushNotificationHandler.getToken());
    }
}
