package com.britebex.tacticool.androidtacticoolhelper;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import backend.MrgsBackend;

import games.my.mrgs.MRGService;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/**
 * The body of the launcher (its name doesn't end in Test): the device and the engine start
 * TacticoolActivity, the game's script registers its receivers and starts MRGService against the
 * game's back end (the stand-in on this machine), and each message that the activity sends to
 * Unity is printed by the engine stand-in; the requests the back end received are printed last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.ShadowGoogleApiAvailabilityLight.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        String advertisingId = System.getProperty("advertising.id", java.util.UUID.randomUUID().toString());
        PlayServicesHost.install(RuntimeEnvironment.getApplication(), advertisingId, Boolean.getBoolean("limit.ad.tracking"));
        MrgsHost.startProviders(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), TacticoolActivity.class)
                .setAction(System.getProperty("launch.action", Intent.ACTION_MAIN))
                .putExtra("type", System.getProperty("notification.type"))
                .putExtra("unity", System.getProperty("unity.args"));
        ActivityController<TacticoolActivity> controller = Robolectric.buildActivity(TacticoolActivity.class, launch).setup();
        TacticoolActivity activity = controller.get();
        System.out.println("APP: started " + activity.getClass().getName() + ", unity command line '"
                + activity.getIntent().getStringExtra("unity") + "', graphics " + activity.GetGraphicsApiOverride()
                + " (" + activity.GetVkQualityResult() + ")");
        activity.SetNotificationHandler("Notifications", "OnNotification");
        activity.SetAdvertisingIdCallback("Advertising", "OnAdvertisingId");

        // The game's script starts MRGService against the game's back end on this machine.
        MrgsBackend backend = MrgsHost.backend(RuntimeEnvironment.getApplication());
        backend.putServerData("", new JSONObject().put("motd", "Welcome to Tacticool"));
        MrgsHost.start(RuntimeEnvironment.getApplication());
        MrgsHost.await(() -> !backend.received("applicationRun").isEmpty() && !MrgsHost.serverData.isEmpty(), 20000);
        System.out.println("MRGS: initialized " + MRGService.getInstance().isInitialized()
                + ", server time " + MRGService.getInstance().getServerTime() + ", server data " + MrgsHost.serverData);

        MrgsHost.await(() -> UnityPlayer.SENT.stream().anyMatch(m -> m.startsWith("Advertising.OnAdvertisingId(")), 20000);
        controller.pause().stop().destroy();
        MrgsHost.await(() -> !backend.received("applicationExit").isEmpty(), 10000);
        for (MrgsBackend.Received r : backend.received) {
            System.out.println("MRGS BACKEND: " + r.method + " " + r.path + (r.action != null ? " " + r.action : "") + " -> " + r.status);
        }
    }
}
