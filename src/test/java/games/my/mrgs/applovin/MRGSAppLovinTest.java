package games.my.mrgs.applovin;

import app.brarotor.IntegrationChecker;

import backend.MrgsBackend;

import games.my.mrgs.applovin.internal.AppLovinEventSubscriber;
import games.my.mrgs.applovin.internal.AppLovinIntegrationStatus;
import games.my.mrgs.applovin.internal.AppLovinUtils;
import games.my.mrgs.applovin.internal.FallbackAppLovin;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.tracker.MRGSTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MRGSAppLovinTest extends MrgsTestBase {

    /** The tracker's events of the network that reached the endpoint since the mark. */
    private List<JSONObject> events(int mark, String endpoint, String network) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (MrgsBackend.Received request : since(mark, endpoint)) {
            JSONArray array = request.status == 200 ? new JSONArray(request.body) : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                if (network.equals(array.getJSONObject(i).optString("monetizationNetwork"))) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    private void flushUntil(int mark, String endpoint, String network) throws Exception {
        await(endpoint, () -> {
            MRGSTracker.flush();
            try {
                return !events(mark, endpoint, network).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static String ad(String network, double revenue) throws Exception {
        JSONObject response = new JSONObject().put("latencyMillis", 37).put("isBidding", true)
                .put("mediatedNetwork", new JSONObject().put("name", network));
        return new JSONObject().put("adUnitId", "unit-1").put("adFormat", "REWARDED").put("networkName", network)
                .put("revenue", revenue).put("revenuePrecision", "exact")
                .put("waterfallInfo", new JSONObject().put("name", "default")
                        .put("networkResponses", new JSONArray().put(response))).toString();
    }

    /** Job 1: the module subscribes; loaded and paid revenue from the Unity JSON path reach the tracker. */
    @Test
    public void loadedAndPaidRevenueReachTheTrackerAndTheReport() throws Exception {
        assertTrue(((FallbackAppLovin) MRGSAppLovin.getInstance()).delegate instanceof AppLovinEventSubscriber);
        String network = "net" + System.nanoTime();
        int mark = backend.received.size();

        AppLovinUtils.onAdLoaded(ad(network, 0.02));
        flushUntil(mark, "event/loadedAdRevenue", network);
        JSONObject loaded = events(mark, "event/loadedAdRevenue", network).get(0);
        assertEquals("ApplovinMax", loaded.getString("mediationNetwork"));
        assertEquals(0.02, loaded.getDouble("eventRevenue"), 1e-9);
        assertEquals("rewarded_video", loaded.getString("adType"));
        JSONObject waterfall = new JSONObject(new JSONObject(loaded.getString("customParams")).getString("waterfall"));
        assertEquals(37, waterfall.getJSONArray("network_response_infos").getJSONObject(0).getInt("latency_millis"));

        // Paid revenue from the listener path counts only once the game switches it on.
        MRGSAppLovin.getInstance().enablePaidRevenueListener(false);
        AppLovinUtils.onAdRevenuePaid(ad(network, 0.5));
        MRGSAppLovin.getInstance().enablePaidRevenueListener(true);
        AppLovinUtils.onAdRevenuePaid(ad(network, 0.25));
        flushUntil(mark, "event/adRevenue", network);
        MRGSAppLovin.getInstance().enablePaidRevenueListener(false);
        List<JSONObject> paid = events(mark, "event/adRevenue", network);
        assertEquals(1, paid.size());
        assertEquals(0.25, paid.get(0).getDouble("eventRevenue"), 1e-9);

        String report = IntegrationChecker.getModule(AppLovinIntegrationStatus.class).getIntegrationResult();
        assertTrue(report, report.contains("isImpressionReceived: true") && report.contains("isLoadedAdReceived: true"));
    }
}
