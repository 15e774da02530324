// Stand-in for the AppsFlyer SDK: the outcome of a purchase validation.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerInAppPurchaseValidationCallback {
    void onInAppPurchaseValidationFinished(Map<String, Object> result);

    void onInAppPurchaseValidationError(Map<String, Object> error);
}
