package games.my.mrgs;

import backend.MrgsBackend;

import games.my.mrgs.internal.MrgsTestBase;

import mrgs.metrics.MetricsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MRGSMetricsTest extends MrgsTestBase {
    /** A purchase that the game's server has seen; its payload goes out with the device's ids. */
    static final class ServerPurchase extends MRGSPurchaseEvent.ServerPurchaseEvent {
        private final String payload;
        boolean prepared;

        ServerPurchase(String payload) {
            this.payload = payload;
        }

        @Override public void prepare() { prepared = true; }
        @Override public String getPayload() { return payload; }
        @Override public MRGSMap getTransferData() { return new MRGSMap(); }
    }

    /** The metrics of this code that one request carried. */
    private static List<JSONObject> sent(MrgsBackend.Received request, String code) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray events = new JSONArray(request.body);
        for (int i = 0; i < events.length(); i++) {
            if (code.equals(events.getJSONObject(i).optString("metricCode"))) {
                list.add(events.getJSONObject(i));
            }
        }
        return list;
    }

    private MrgsBackend.Received firstBatchOf(int mark, String code) {
        for (MrgsBackend.Received request : since(mark, "event/metrics/add")) {
            try {
                if (request.status != 0 && !sent(request, code).isEmpty()) {
                    return request;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Job 3: metrics wait in the queue until five are stored, then go in one batch with the device ids. */
    @Test
    public void metricsGoInBatchesOfFiveAndPurchasesGoWithDeviceIds() throws Exception {
        String userId = "metrics-" + System.nanoTime();
        MRGSUsers.getInstance().setUserId(userId);
        MetricsManager.getInstance().flush();
        String code = "squad_win_" + System.nanoTime();
        int mark = backend.received.size();

        for (int i = 1; i <= 5; i++) {
            MRGSMetrics.addMetric(code, i, 2, 3);
        }
        await("the metrics batch", () -> firstBatchOf(mark, code) != null);
        MrgsBackend.Received batch = firstBatchOf(mark, code);
        assertEquals(200, batch.status);
        List<JSONObject> metrics = sent(batch, code);
        assertEquals("all five in one batch", 5, metrics.size());
        String deviceId = MRGSDevice.getInstance().getOpenUDID();
        for (int i = 0; i < 5; i++) {
            JSONObject metric = metrics.get(i);
            assertEquals(i + 1, metric.getInt("value"));
            assertEquals(2, metric.getInt("level"));
            assertEquals(3, metric.getInt("objectId"));
            assertEquals(userId, metric.getString("userId"));
            assertEquals(deviceId, metric.getString("deviceId"));
        }

        ServerPurchase purchase = new ServerPurchase("{\"orderId\":\"GPA.3312-5501\",\"productId\":\"gold_1200\"}");
        MRGSMetrics.addPurchase(purchase);
        assertTrue(purchase.prepared);
        await("the purchase record", () -> !since(mark, "payments/android/add").isEmpty()
                && since(mark, "payments/android/add").get(0).status != 0);
        MrgsBackend.Received record = since(mark, "payments/android/add").get(0);
        assertEquals(200, record.status);
        JSONObject json = record.json();
        assertEquals(purchase.getPayload(), json.getString("payload"));
        assertEquals(userId, json.getString("userId"));
        assertEquals(deviceId, json.getString("deviceId"));
        assertEquals(MRGSDevice.getInstance().getCountry(), json.getString("country"));
    }

    /** Job 3: a metric that waits in the queue goes out with the time it was tracked, not the time of the batch. */
    @Test
    public void queuedMetricKeepsTheTimeItWasTracked() throws Exception {
        MetricsManager.getInstance().flush();
        String code = "squad_loss_" + System.nanoTime();
        int mark = backend.received.size();

        long tracked = System.currentTimeMillis() / 1000;
        MRGSMetrics.addMetric(code, 1, 0, 0);
        Thread.sleep(2500);
        for (int i = 2; i <= 5; i++) {
            MRGSMetrics.addMetric(code, i, 0, 0);
        }
        await("the metrics batch", () -> firstBatchOf(mark, code) != null);
        List<JSONObject> metrics = sent(firstBatchOf(mark, code), code);
        assertEquals(5, metrics.size());
        assertEquals(1, metrics.get(0).getInt("value"));
        assertTrue(metrics.get(0).getLong("eventTime") <= tracked + 1);
    }
}
