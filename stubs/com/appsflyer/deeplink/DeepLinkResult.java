// Stand-in for the AppsFlyer SDK: a deep link that opened the app (the link itself).
package com.appsflyer.deeplink;

public class DeepLinkResult {
    private final String deepLink;

    public DeepLinkResult(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getDeepLink() {
        return deepLink;
    }

    @Override
    public String toString() {
        return "DeepLinkResult{" + deepLink + "}";
    }
}
