// Stand-in for the AppsFlyer SDK: receives the deep link that opened the app.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
