package com.britebex.tacticool.androidtacticoolhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.ShadowGoogleApiAvailabilityLight.class)
public class TacticoolActivityTest {
    private final ExecutorService lookups = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        UnityPlayer.SENT.clear();
        MessageForwardingService.FORWARDED.clear();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
    }

    @After
    public void tearDown() {
        System.clearProperty("vkquality.recommendation");
        lookups.shutdownNow();
    }

    private static Intent launch() {
        return new Intent(RuntimeEnvironment.getApplication(), TacticoolActivity.class).putExtra("unity", "-batch");
    }

    /** Lets the advertising-ID lookup finish, serving the main looper while it binds. */
    private void finishLookup() throws InterruptedException {
        lookups.shutdown();
        while (!lookups.isTerminated()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostsUnityInAWindowWithoutTitleAndWithShortEdgesCutout() {
        TacticoolActivity activity = Robolectric.buildActivity(TacticoolActivity.class, launch()).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity.GetUnityPlayer().getView().getParent(), activity.findViewById(android.R.id.content));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void appliesTheProbeRecommendationAndThePersistedGlesFallback() throws Exception {
        System.setProperty("vkquality.recommendation", "1");
        TacticoolActivity vulkan = Robolectric.buildActivity(TacticoolActivity.class, launch()).setup().get();
        assertEquals("-batch -force-vulkan", vulkan.getIntent().getStringExtra("unity"));
        assertEquals("vulkan", vulkan.GetGraphicsApiOverride());
        assertEquals("RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH", vulkan.GetVkQualityResult());
        assertFalse(vulkan.IsVkQualityFallback());

        // failed starts recorded for this version force GLES on the next launch
        Context app = RuntimeEnvironment.getApplication();
        long version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        app.getSharedPreferences("vkquality", Context.MODE_PRIVATE).edit()
                .putBoolean("force_gles", true).putLong("force_gles_version", version).commit();
        TacticoolActivity gles = Robolectric.buildActivity(TacticoolActivity.class, launch()).setup().get();
        assertEquals("-batch -force-gles", gles.getIntent().getStringExtra("unity"));
        assertEquals("gles", gles.GetGraphicsApiOverride());
        assertTrue(gles.IsVkQualityFallback());
        assertEquals("RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH_FALLBACK", gles.GetVkQualityResult());
    }

    @Test
    public void sendsTheAdvertisingIdWhetherTheCallbackComesBeforeOrAfterTheLookup() throws Exception {
        PlayServicesHost.install(RuntimeEnvironment.getApplication(), "38400000-8cf0-11bd-b23e-10b96e40000d", false);
        ActivityController<TacticoolActivity> before = Robolectric.buildActivity(TacticoolActivity.class, launch()).create();
        before.get().SetAdvertisingIdCallback("Ads", "OnId");
        finishLookup();
        assertEquals("[Ads.OnId(38400000-8cf0-11bd-b23e-10b96e40000d)]", UnityPlayer.SENT.toString());
    }

    @Test
    public void sendsAnEmptyIdAfterTheLookupWhenAdTrackingIsLimited() throws Exception {
        PlayServicesHost.install(RuntimeEnvironment.getApplication(), "38400000-8cf0-11bd-b23e-10b96e40000d", true);
        TacticoolActivity activity = Robolectric.buildActivity(TacticoolActivity.class, launch()).create().get();
        finishLookup();
        assertTrue(UnityPlayer.SENT.isEmpty());
        activity.SetAdvertisingIdCallback("Ads", "OnId");
        assertEquals("[Ads.OnId()]", UnityPlayer.SENT.toString());
    }

    @Test
    public void deliversTheNotificationTypeWhetherTheHandlerComesBeforeOrAfter() {
        Intent open = launch().setAction("notification.open").putExtra("type", "daily_reward");
        ActivityController<TacticoolActivity> controller = Robolectric.buildActivity(TacticoolActivity.class, open).setup();
        assertTrue(UnityPlayer.SENT.isEmpty());
        controller.get().SetNotificationHandler("Push", "OnOpen");
        assertEquals("[Push.OnOpen(daily_reward)]", UnityPlayer.SENT.toString());

        controller.newIntent(new Intent("notification.open").putExtra("type", "clan_war"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("type", "ignored"));
        assertEquals("[Push.OnOpen(daily_reward), Push.OnOpen(clan_war)]", UnityPlayer.SENT.toString());
    }

    @Test
    public void forwardsAMessageIntentToTheFirebaseService() {
        ActivityController<TacticoolActivity> controller = Robolectric.buildActivity(TacticoolActivity.class, launch()).setup();
        controller.newIntent(new Intent().putExtra("from", "sender").putExtra("message_id", "m-1"));
        controller.newIntent(new Intent().putExtra("google.message_id", "m-2"));
        assertEquals(1, MessageForwardingService.FORWARDED.size());
        Intent forwarded = MessageForwardingService.FORWARDED.get(0);
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m-1", forwarded.getStringExtra("message_id"));
    }
}
