package games.my.mrgs.advertising;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.internal.MrgsTestBase;

import org.json.JSONObject;
import org.junit.After;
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
    private final List<JSONObject> adverts = new ArrayList<>();

    /** The back end serves the first advert it has, so each test takes its own out again. */
    @After
    public void removeAdverts() {
        adverts.forEach(backend.showcase::removeAdvert);
    }

    private JSONObject advert(String id, int rgb, boolean video) throws Exception {
        JSONObject advert = backend.showcase.addAdvert(id, rgb, video, backend.host());
        adverts.add(advert);
        return advert;
    }

    private static MRGSAdvert.LoadDelegate loadDelegate(List<String> results) {
        return new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                results.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                results.add("error");
            }
        };
    }

    /**
     * Job 3: a video advert made through the factory loads its campaign and files from the back
     * end, can then be shown, queues and sends its impression link, and reports a video closed
     * before its end as skipped.
     */
    @Test
    public void videoAdvertLoadsShowsAndTracks() throws Exception {
        JSONObject campaign = advert("301", 0x0288d1, true);
        foreground();
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        List<String> results = new ArrayList<>();
        advert.setLoadDelegate(loadDelegate(results));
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

    /** Job 3, a static advert: its campaign image loads, and its screen shows that image. */
    @Test
    public void staticAdvertShowsItsImage() throws Exception {
        advert("302", 0x43a047, false);
        ActivityController<PlayableAdsActivity> screen = loadAndShow();
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        Drawable image = ((ImageView) root.getChildAt(0)).getDrawable();
        assertEquals(64, image.getIntrinsicWidth());
        assertEquals(40, image.getIntrinsicHeight());
        screen.pause().stop().destroy();
    }

    /** Job 3, a playable advert whose page comes without a hash: its screen shows the page. */
    @Test
    public void playableAdvertWithoutPageHashShowsItsPage() throws Exception {
        JSONObject campaign = advert("303", 0x8e24aa, true);
        campaign.put("creative_html5_file", campaign.remove("creative_video_file"));
        campaign.remove("creative_video_file_hash");
        ActivityController<PlayableAdsActivity> screen = loadAndShow();
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof WebView);
        screen.pause().stop().destroy();
    }

    /** Loads a new advert of the back end's campaigns, then shows it on its screen. */
    private ActivityController<PlayableAdsActivity> loadAndShow() throws Exception {
        foreground();
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        List<String> results = new ArrayList<>();
        advert.setLoadDelegate(loadDelegate(results));
        advert.loadContent();
        await("advert loaded", () -> !results.isEmpty());
        assertEquals("loaded", results.get(0));

        advert.showContent();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PlayableAdsActivity> screen = Robolectric.buildActivity(PlayableAdsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
