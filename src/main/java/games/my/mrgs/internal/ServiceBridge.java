/*
 * Static entry points that make sure the service's stats handle exists. ensureService casts the
 * MRGService singleton to MRGServiceImpl and returns initStats(). Each on* method calls it,
 * discards the handle and does not read its arguments.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGService;

import java.util.List;

public abstract class ServiceBridge {

    public static AnalyticsHandle ensureService() {
        return ((MRGServiceImpl)MRGService.getInstance()).initStats();
    }

    public static void onItems(int size, List items) {
        ensureService();
    }

    public static void onPurchase(String transaction, int first, int second, int third) {
        ensureService();
    }

    public static void onLogin(String service, String id, String region) {
        ensureService();
    }

    public static void onLevelUp(int level, int first, int second, int third) {
        ensureService();
    }

    public static void onReceive(Context context, Intent intent) {
        ensureService();
    }

    public static void onScreen(String screen) {
        ensureService();
    }
}
