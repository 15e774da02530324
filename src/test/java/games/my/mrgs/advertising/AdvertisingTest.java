package games.my.mrgs.advertising;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdvertisingTest extends MrgsTestBase {

    /**
     * Job 3: a video advert made through the factory loads its campaign and files from the back
     * end, can then be shown, queues and sends its impression link, and reports a video closed
     * before its end as skipped.
     */
    @Test
    public void videoAdvertLoadsShowsAndTracks() throws Exception {
        JSONObject campaign = backend.showcase.addAdvert("301", 0x0288d1, true, backend.host());
        foreground();
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        List<String> results = new ArrayList<>();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                results.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                results.add("error");
            }
        });
        advert.setShowDelegate(skipped -> results.add(skipped ? "skipped" : "finished"));
        assertFalse(advert.canShowContent());

        advert.loadContent();
        await("advert loaded", () -> !results.isEmpty());
        assertEquals("loaded", results.get(0));
        assertTrue(advert.canShowContent());

        advert.showContent();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayableAdsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayableAdsActivity> screen = Robolectric.buildActivity(PlayableAdsActivity.class, intent).setup();
        String impression = campaign.getJSONArray("impressionLinks").getString(0);
        await("impression link sent", () -> backend.showcase.trackingHits.contains(impression.substring(impression.indexOf("/track/"))));

        Dialog dialog = ShadowDialog.getLatestDialog();
        button((ViewGroup) dialog.getWindow().getDecorView()).performClick();
        await("show finished", () -> results.size() == 2);
        assertEquals("skipped", results.get(1));
        assertFalse(advert.canShowContent());
        screen.pause().stop().destroy();
    }
}
