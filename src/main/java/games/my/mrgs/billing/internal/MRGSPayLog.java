package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The trail of billing failures: each entry is logged and kept, and sendToServer sends the trail
 * with the failure to the server's log.
 */
public final class MRGSPayLog {
    private static final MRGSPayLog INSTANCE = new MRGSPayLog();
    private final StringBuilder trail = new StringBuilder();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        String line = "MRGSPayLog " + tag + ": " + message;
        MRGSLog.d(line);
        synchronized (INSTANCE) {
            INSTANCE.trail.append(line).append('\n');
        }
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        log(tag, message + " (" + (product != null ? product.getSku() : "no product") + ")");
    }

    public synchronized void sendToServer(String text) {
        MRGSMap params = new MRGSMap();
        params.put("GET", new MRGSMap("action", "LogToServer"));
        params.put("POST", new MRGSMap("log", "MRGSBilling: " + text + "\n" + trail));
        MRGSMap sendingParams = new MRGSMap("NOT_STORE", true);
        sendingParams.put("log_name", "MRGSPayLog");
        params.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.send(params);
        clear();
    }

    public synchronized void clear() {
        trail.setLength(0);
    }
}
