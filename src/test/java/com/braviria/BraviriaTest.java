package com.braviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import backend.BraviriaAdServer;
import com.braviria.ads.AptError;
import com.braviria.internal.mediation.MediationAdapter;
import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The ad SDK as the mediation adapters start it (once per process), against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BraviriaTest {

    /** A key of the SDK's format: version, platform, data and the data's two-digit CRC check. */
    static String appKey(String data) {
        String body = "v01p01" + data;
        CRC32 crc = new CRC32();
        crc.update(body.getBytes(StandardCharsets.UTF_8));
        return body + String.format("%02d", crc.getValue() % 100);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, MrgsHost.await(condition, 15000));
    }

    @Test
    public void initializeStartsSessionFetchesConfigAndSendsEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MrgsHost.startProviders(app);
        // the device's part: the store that installed the app
        Shadows.shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        String key = appKey("tacticool");
        BraviriaAdServer adServer = BraviriaAdServer.start(key);
        adServer.setRemoteConfig(new JSONObject().put("debugRemoteEnabled", true).put("sessionTimeout", 60000));
        Braviria.getInstance().getConfig().setApiHost(adServer.host());
        MediationAdapter adapter = MediationAdapter.newAdapter();

        String wrongCheck = key.substring(0, key.length() - 2) + (key.endsWith("00") ? "01" : "00");
        try {
            adapter.initialize(app, wrongCheck);
            fail("a key with a wrong check passed");
        } catch (AptError e) {
            assertEquals(10006, e.getCode());
        }
        assertFalse(adapter.isInitialized());

        adapter.initialize(app, key);
        await("initialized", adapter::isInitialized);
        await("remote config fetched and saved",
                () -> app.getSharedPreferences("braviria", Context.MODE_PRIVATE).contains("remote_config"));
        assertEquals(key, adServer.received("/config").get(0).json().getString("appKey"));

        ActivityController<TacticoolTestActivity> activity = Robolectric.buildActivity(TacticoolTestActivity.class).setup();
        await("install and session_start events", () -> adServer.received("/event").stream()
                .map(r -> r.json().optJSONObject("event").optString("name"))
                .filter(n -> n.equals("install") || n.equals("session_start")).count() == 2);
        JSONObject event = adServer.received("/event").stream().map(BraviriaAdServer.Received::json)
                .filter(j -> j.optJSONObject("event").optString("name").equals("session_start")).findFirst().get();
        assertEquals("0.2.2", event.getJSONObject("env").getString("sdkVersion"));
        assertTrue(event.getJSONObject("conf").getBoolean("debugRemoteEnabled"));
        activity.pause().stop().destroy();
    }
}
