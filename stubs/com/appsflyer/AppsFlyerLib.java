// Stand-in for the AppsFlyer SDK: keeps what the app gives it (dev key, ids, events, consent, customer user id) and answers from that; its attribution server is not here, so nothing leaves the device.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** An in-app event as logged: its values, with the currency and customer user id of that moment. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;
        public final String currency;
        public final String customerUserId;

        Event(String name, Map<String, Object> values, String currency, String customerUserId) {
            this.name = name;
            this.values = values;
            this.currency = currency;
            this.customerUserId = customerUserId;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> adRevenues = new CopyOnWriteArrayList<>();
    public final List<AFPurchaseDetails> purchases = new CopyOnWriteArrayList<>();
    public volatile String devKey;
    public volatile String host;
    public volatile boolean anonymized;
    public volatile boolean collectOaid;
    public volatile boolean tcfDataCollection;
    public volatile AppsFlyerConsent consent;
    public volatile String uninstallToken;
    public volatile AFLogger.LogLevel logLevel;
    public volatile int sessions;
    public volatile String appInviteOneLink;
    private volatile boolean waitForCustomerUserId;
    private volatile String currency;
    private volatile Map<String, Object> additionalData = new HashMap<>();
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile DeepLinkListener deepLinkListener;
    private volatile Context context;
    private String uid;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        this.context = context.getApplicationContext();
        return this;
    }

    /**
     * A session starts unless the app waits for its customer user id; the conversion data of a
     * device without an attribution source is organic, first launch or not.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (devKey == null || devKey.isEmpty() || !devKey.equals(this.devKey)) {
            listener.onError(41, "No dev key");
            return;
        }
        if (context instanceof Activity && deepLinkListener != null) {
            Uri data = ((Activity) context).getIntent().getData();
            if (data != null) {
                deepLinkListener.onDeepLinking(new DeepLinkResult(data.toString()));
            }
        }
        if (!waitForCustomerUserId) {
            logSession();
            listener.onSuccess();
        }
    }

    private void logSession() {
        SharedPreferences prefs = prefs(context);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        sessions++;
        AppsFlyerConversionListener l = conversionListener;
        if (l != null) {
            Map<String, Object> conversion = new HashMap<>();
            conversion.put("af_status", "Organic");
            conversion.put("is_first_launch", launches == 1);
            l.onConversionDataSuccess(conversion);
        }
    }

    public void setHost(String prefix, String host) {
        this.host = prefix + host;
    }

    public void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
    }

    public void setDebugLog(boolean debug) {
    }

    public void setLogLevel(AFLogger.LogLevel level) {
        logLevel = level;
    }

    public void setCollectOaid(boolean collect) {
        collectOaid = collect;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    /** Ends the wait for the customer user id: the held session is logged now. */
    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        if (waitForCustomerUserId) {
            waitForCustomerUserId = false;
            logSession();
        }
    }

    /** The install's id, made on first use and kept on the device. */
    public synchronized String getAppsFlyerUID(Context context) {
        if (uid == null) {
            SharedPreferences prefs = prefs(context);
            uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
                prefs.edit().putString("uid", uid).apply();
            }
        }
        return uid;
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        events.add(new Event(name, values != null ? new LinkedHashMap<>(values) : new LinkedHashMap<>(), currency,
                AppsFlyerProperties.getInstance().getString("AppUserId")));
    }

    public void setCurrencyCode(String currencyCode) {
        currency = currencyCode;
    }

    public void setAdditionalData(Map<String, Object> data) {
        additionalData = new HashMap<>(data);
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void logAdRevenue(AFAdRevenueData data, Map<String, Object> parameters) {
        Map<String, Object> revenue = new LinkedHashMap<>();
        revenue.put("monetizationNetwork", data.getMonetizationNetwork());
        revenue.put("mediationNetwork", data.getMediationNetwork());
        revenue.put("currency", data.getCurrencyIso4217Code());
        revenue.put("revenue", data.getRevenue());
        if (parameters != null) {
            revenue.putAll(parameters);
        }
        adRevenues.add(revenue);
    }

    public void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consent = consent;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    /** The purchase is kept; with no validation server here, its validation always fails. */
    public void validateAndLogInAppPurchase(AFPurchaseDetails details, Map<String, String> additionalParameters,
                                            AppsFlyerInAppPurchaseValidationCallback callback) {
        purchases.add(details);
        Map<String, Object> error = new HashMap<>();
        error.put("purchase_token", details.getPurchaseToken());
        error.put("error", "no validation server");
        if (additionalParameters != null) {
            error.putAll(additionalParameters);
        }
        callback.onInAppPurchaseValidationError(error);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }
}
