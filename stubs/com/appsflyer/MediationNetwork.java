// Stand-in for the AppsFlyer SDK: the mediation networks an ad revenue can come through.
package com.appsflyer;

public enum MediationNetwork {
    DIRECT_MONETIZATION_NETWORK,
    YANDEX,
    TOPON_PTE,
    CHARTBOOST,
    FYBER,
    TOPON,
    UNITY,
    IRONSOURCE,
    APPLOVIN_MAX,
    APPODEAL,
    GOOGLE_ADMOB,
    TRADPLUS,
    ADMOST,
    CUSTOM_MEDIATION
}
