// Stand-in for the AppsFlyer SDK: the kinds of purchase it validates.
package com.appsflyer;

public enum AFPurchaseType {
    SUBSCRIPTION,
    ONE_TIME_PURCHASE
}
