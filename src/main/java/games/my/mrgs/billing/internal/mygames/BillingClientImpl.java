/*
 * Implements the MyGames BillingClient with two helpers. PurchaseApiClient answers product queries
 * over HTTP. PurchaseUpdateRegistrar gets the billing callback and is registered in
 * startConnection and unregistered in endConnection. launchPurchaseFlow packs the request into a
 * Bundle and first opens it through CustomTabActivity. It falls back to MyGamesBillingActivity's
 * WebView when no Custom Tabs browser is found or when the launch receiver gets any result. In
 * test mode the "browser_only" value is passed as the package instead of a detected browser.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.BillingCallback;
import games.my.mrgs.billing.internal.BillingRequest2;
import games.my.mrgs.billing.internal.BillingRequest3;
import games.my.mrgs.billing.internal.ProductsCallback;
import games.my.mrgs.internal.BrowserHelper;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.api.HttpClient;
import storage.StringUtils;

final class BillingClientImpl extends BillingClient {

    /**
     * Used only by queryProducts.
     */
    @NonNull
    private final PurchaseApiClient purchaseFlow;

    /**
     * Its registration lasts from startConnection until endConnection.
     */
    @NonNull
    private final PurchaseUpdateRegistrar customTabLauncher;

    BillingClientImpl(@NonNull Context context,
                      @NonNull HttpClient httpClient,
                      @NonNull ApiUrlProvider apiUrlProvider,
                      @NonNull BillingCallback billingCallback) {
        purchaseFlow = new PurchaseApiClient(httpClient, apiUrlProvider);
        customTabLauncher = new PurchaseUpdateRegistrar(context, billingCallback);
    }

    @Override
    public void endConnection() {
        customTabLauncher.unregister();
    }

    @Override
    public void startConnection() {
        customTabLauncher.register();
    }

    @Override
    public void launchPurchaseFlow(@NonNull final Activity activity,
                                   @NonNull final BillingRequest3 billingRequest) {
        // The Bundle ends up with 18 entries: 16 strings, WEB_VIEW_KEY and REDIRECT_URI_KEY.
        final Bundle extra = new Bundle(18);
        extra.putString(MyGamesBillingActivity.PRODUCT_ID_KEY, billingRequest.getProduct().getProductId());
        extra.putString(MyGamesBillingActivity.MARKET_URL_KEY, billingRequest.getProduct().getMarketUrl());
        extra.putString(MyGamesBillingActivity.APP_ID_KEY, billingRequest.getApplicationId());
        extra.putString(MyGamesBillingActivity.USER_ID_KEY, billingRequest.getUserId());
        extra.putString(MyGamesBillingActivity.DEVELOPER_PAYLOAD_KEY, billingRequest.getDeveloperPayload());
        extra.putString(MyGamesBillingActivity.MYGAMES_AUTH_TOKEN_KEY, billingRequest.getTransactionId());
        extra.putString(MyGamesBillingActivity.DEVICE_ID_KEY, billingRequest.getSignature());
        extra.putString(MyGamesBillingActivity.COUNTRY_KEY, billingRequest.getProductType());
        extra.putString(MyGamesBillingActivity.LANGUAGE_KEY, billingRequest.getNonce());
        extra.putString(MyGamesBillingActivity.APP_VERSION_NAME_KEY, billingRequest.getPrice());
        extra.putString(MyGamesBillingActivity.APP_VERSION_CODE_KEY, billingRequest.getTitle());
        extra.putString(MyGamesBillingActivity.STORE_TITLE_KEY_NAME, billingRequest.getPurchaseToken());
        extra.putString(MyGamesBillingActivity.APPSFLYER_ID_KEY, billingRequest.getDescription());
        extra.putString(MyGamesBillingActivity.PROMO_CODE_KEY, billingRequest.getChannel());
        extra.putString(MyGamesBillingActivity.STORE_COUNTRY_CODE_KEY, billingRequest.getServerId());
        extra.putString(MyGamesBillingActivity.MARKET_PURCHASE_TOKEN_KEY, billingRequest.getRegion());
        // 0 for a browser or custom tab, 1 for the WebView fallback.
        extra.putInt(MyGamesBillingActivity.WEB_VIEW_KEY, 0);
        // The redirect scheme comes from BillingHelper, not from the request.
        extra.putString(MyGamesBillingActivity.REDIRECT_URI_KEY, BillingHelper.getRedirectScheme());
        // Test mode skips the browser lookup below and goes straight to CustomTabActivity.
        if (billingRequest.isTestMode()) {
            // The receiver is bound to the main looper, so launchWebView starts the activity on
            // the main thread. Any result sent to it, whatever its resultCode, switches to the
            // WebView.
            CustomTabActivity.launch(activity, "browser_only", extra, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    MRGSLog.d("MyGamesBilling couldn't launch browser");
                    launchWebView(activity, extra);
                }
            });
            return;
        }
        // An empty package name means no installed browser supports Custom Tabs, so the WebView is
        // used at once.
        final String browserPackage = BrowserHelper.findCustomTabsBrowser(activity);
        if (StringUtils.isEmpty(browserPackage)) {
            MRGSLog.d("MyGamesBilling couldn't launch custom tab, cause: couldn't find supported browser");
            launchWebView(activity, extra);
            return;
        }
        MRGSLog.d("MyGamesBilling launch custom tab");
        // The same extra bundle is captured by the receiver, so the fallback gets identical
        // purchase data.
        CustomTabActivity.launch(activity, browserPackage, extra, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                MRGSLog.d("MyGamesBilling couldn't launch custom tab");
                launchWebView(activity, extra);
            }
        });
    }

    /**
     * Changes the shared bundle in place, setting WEB_VIEW_KEY to 1 before MyGamesBillingActivity
     * receives it.
     */
    private void launchWebView(@NonNull Activity activity, @NonNull Bundle extra) {
        extra.putInt(MyGamesBillingActivity.WEB_VIEW_KEY, 1);
        extra.putInt(MyGamesBillingActivity.REDIRECT_URI_KEY, 1);
        MRGSLog.d("MyGamesBilling launch webview");
        MyGamesBillingActivity.start(activity, extra);
    }

    @Override
    public void queryProducts(@NonNull BillingRequest2 skuDetailRequest,
                              @NonNull ProductsCallback.Listener productDetailsCallback) {
        // Hands the request and listener straight to PurchaseApiClient; nothing here touches the
        // purchase flow.
        purchaseFlow.queryProductsAsync(skuDetailRequest, productDetailsCallback);
    }
}
