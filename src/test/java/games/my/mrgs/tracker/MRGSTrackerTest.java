package games.my.mrgs.tracker;

import android.os.Looper;

import backend.MrgsBackend;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.internal.diagnostics.DiagnosticsMonitor;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MRGSTrackerTest extends MrgsTestBase {

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Each batch sent to the endpoint since the mark: its events that match. */
    private List<List<JSONObject>> batches(int mark, String endpoint, Predicate<JSONObject> match) throws Exception {
        List<List<JSONObject>> batches = new ArrayList<>();
        for (MrgsBackend.Received request : since(mark, endpoint)) {
            if (request.status == 0) {
                continue; // not answered yet
            }
            assertEquals(200, request.status);
            List<JSONObject> events = new ArrayList<>();
            JSONArray array = new JSONArray(request.body);
            for (int i = 0; i < array.length(); i++) {
                if (match.test(array.getJSONObject(i))) {
                    events.add(array.getJSONObject(i));
                }
            }
            if (!events.isEmpty()) {
                batches.add(events);
            }
        }
        return batches;
    }

    private List<JSONObject> all(int mark, String endpoint, Predicate<JSONObject> match) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (List<JSONObject> batch : batches(mark, endpoint, match)) {
            events.addAll(batch);
        }
        return events;
    }

    /** Flushes until the events have reached the server. */
    private void flushUntil(String what, int mark, String endpoint, Predicate<JSONObject> match, int count) throws Exception {
        await(what, () -> {
            MRGSTracker.flush();
            try {
                return all(mark, endpoint, match).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Job 4: twenty events fill a batch; profiles and ad revenue go to their own endpoints on flush. */
    @Test
    public void eventsProfilesAndAdRevenueAreBatchedPerEndpointAndSent() throws Exception {
        String userId = "tracker-" + System.nanoTime();
        MRGSUsers.getInstance().setUserId(userId);
        MRGSTracker.setDefaultEventParameters(map("build", "release", "mode", "ranked"));
        MRGSTracker.flush();
        int mark = backend.received.size();
        String match = "match_end_" + System.nanoTime();

        for (int i = 0; i < 20; i++) {
            MRGSTracker.trackEvent(match, map("kills", i, "mode", "arena"));
        }
        Predicate<JSONObject> ofMatch = e -> match.equals(e.optString("eventName"));
        await("a full batch", () -> {
            try {
                return !batches(mark, "event/custom", ofMatch).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<JSONObject> batch = batches(mark, "event/custom", ofMatch).get(0);
        assertEquals("twenty events make one batch", 20, batch.size());
        for (JSONObject event : batch) {
            assertEquals("arena", event.getString("mode"));
            assertEquals("release", event.getString("build"));
            assertEquals(userId, event.getString("userId"));
            assertEquals(MRGSDevice.getInstance().getOpenUDID(), event.getString("deviceId"));
        }

        MRGSTrackerUserProfile profile = new MRGSTrackerUserProfile();
        profile.setProfileInt1(42);
        MRGSTracker.trackUserProfile(profile);
        MRGSTracker.trackProfile(new TrackerBase() {
            @Override
            public JSONObject toJson() throws org.json.JSONException {
                return new JSONObject().put("rank", "Major").put("xp", 1200);
            }
        });
        MRGSTracker.trackAdRevenue("ironsource", "rewarded", 0.0125, "USD", new HashMap<String, String>() {{
            put("ad_unit", "shop_reward");
            put("placement", "daily_chest");
        }});
        Predicate<JSONObject> ofUser = e -> userId.equals(e.optString("userId"));
        flushUntil("profiles and ad revenue", mark, "event/custom/profile", ofUser, 2);
        flushUntil("ad revenue", mark, "event/adRevenue", ofUser, 1);

        List<JSONObject> profiles = all(mark, "event/custom/profile", ofUser);
        JSONObject first = profiles.get(0).has("rank") ? profiles.get(1) : profiles.get(0);
        JSONObject second = profiles.get(0).has("rank") ? profiles.get(0) : profiles.get(1);
        assertEquals(42, first.getInt("profileInt_1"));
        assertEquals("Major", second.getString("rank"));
        assertEquals(1200, second.getInt("xp"));
        assertTrue(second.getInt("updateTime") > 0);
        JSONObject revenue = all(mark, "event/adRevenue", ofUser).get(0);
        assertEquals("ironsource", revenue.getString("monetizationNetwork"));
        assertEquals("USD", revenue.getString("eventRevenueCurrency"));
        assertEquals(0.0125, revenue.getDouble("eventRevenue"), 1e-9);
        assertEquals("shop_reward", revenue.getString("adUnit"));
        assertEquals("daily_chest", new JSONObject(revenue.getString("customParams")).getString("placement"));
    }

    /** Only the SDK's own stat events (mrgs_...) reach the game's listener, on the main thread. */
    @Test
    public void statEventsOfTheSdkReachTheGamesListener() throws Exception {
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        MRGService.getInstance().setOnStatEventListener((sender, params) ->
                heard.add(new Object[]{sender, params, Looper.myLooper() == Looper.getMainLooper()}));
        int mark = backend.received.size();
        String tag = "t" + System.nanoTime();

        EventTracker.getInstance().trackStat("game_round", map("tag", tag));
        EventTracker.getInstance().trackStat("mrgs_dma_start", map("tag", tag, "consent", "granted"));
        flushUntil("the stat events", mark, "event/stat", e -> e.optString("customParams").contains(tag), 2);
        shadowOf(Looper.getMainLooper()).idle();
        MRGService.getInstance().setOnStatEventListener(null);

        assertEquals(1, heard.size());
        assertEquals("mrgs_dma_start", heard.get(0)[0]);
        Map<?, ?> params = (Map<?, ?>) heard.get(0)[1];
        assertEquals("granted", params.get("consent"));
        assertEquals(tag, params.get("tag"));
        assertEquals(true, heard.get(0)[2]);
    }

    /** A self-diagnostic check that times out while the game runs sends its event. */
    @Test
    public void aFailedSelfDiagnosticCheckSendsItsEvent() throws Exception {
        foreground();
        int mark = backend.received.size();
        DiagnosticsMonitor monitor = new DiagnosticsMonitor(SelfDiagnostics.coreReporter);
        monitor.startCoreInitCheck();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        Predicate<JSONObject> ofCheck = e -> "mrgs_sdk_self_diagnostic".equals(e.optString("customString1"));
        flushUntil("the self-diagnostic event", mark, "event/stat", ofCheck, 1);
        JSONObject event = all(mark, "event/stat", ofCheck).get(0);
        assertEquals("core_initialization", event.getString("customString2"));
        assertEquals("core initialization was not finished", event.getString("customString3"));
        JSONObject core = event.getJSONObject("customParams").getJSONObject("core");
        assertTrue(core.getBoolean("initialization_called"));
        assertEquals(false, core.getBoolean("initialization_finished"));
    }
}
