// Stand-in for the AppsFlyer SDK: the outcome of the start request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String error);
}
