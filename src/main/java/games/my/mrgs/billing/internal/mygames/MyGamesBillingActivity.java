/*
 * Shows the payment page in a WebView and collects the page's result through a JavaScript object
 * named MRGSBilling. The outcome goes out as a PURCHASES_UPDATED broadcast limited to the app's
 * own package. On first launch onCreate loads a URL built from the product Bundle; after
 * recreation it restores the bundle, last response code and purchase data instead. Page errors
 * broadcast code 6 or 7 at once. Otherwise onDestroy, when the activity is finishing, sends the
 * stored result, or code 1 with "Billing dialog closed." if nothing was stored. The finishSent
 * flag keeps each instance to one broadcast.
 */
package games.my.mrgs.billing.internal.mygames;

import app.device.BarStyle;
import common.BarStylesKt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.R;
import storage.StringUtils;

/**
 * Shows the MyGames payment page in a WebView and broadcasts the purchase result.
 */

public final class MyGamesBillingActivity extends AppCompatActivity implements MyGamesBillingWebViewClient.WebViewCallback {

    private static final String TAG = MyGamesBillingActivity.class.getSimpleName();

    /**
     * Names the whole product Bundle, both in the starting intent and in saved state; the keys
     * below name entries inside that Bundle.
     */
    static final String PRODUCT_DATA_KEY = "product.data";

    static final String PRODUCT_ID_KEY = "product_id";
    static final String MARKET_URL_KEY = "market_url";
    static final String APP_ID_KEY = "app_id";
    static final String USER_ID_KEY = "user_id";
    static final String DEVELOPER_PAYLOAD_KEY = "developer_payload";
    static final String MYGAMES_AUTH_TOKEN_KEY = "mygames_auth_token";
    static final String DEVICE_ID_KEY = "device_id";
    static final String COUNTRY_KEY = "country";
    static final String LANGUAGE_KEY = "language";
    static final String APP_VERSION_NAME_KEY = "app_version_name";
    static final String APP_VERSION_CODE_KEY = "app_version_code";
    static final String STORE_TITLE_KEY_NAME = "app_store_title_key";
    static final String APPSFLYER_ID_KEY = "app_appsflyer_id";
    static final String PROMO_CODE_KEY = "promo_code";
    static final String STORE_COUNTRY_CODE_KEY = "store_country_code";
    static final String WEB_VIEW_KEY = "webView";
    static final String REDIRECT_URI_KEY = "redirect_uri";
    static final String MARKET_PURCHASE_TOKEN_KEY = "market_purchase_token";

    /**
     * Saved-state keys only; they never appear in the broadcast.
     */
    private static final String LAST_RESPONSE_CODE_KEY = "last_response_code";
    private static final String PURCHASE_DATA_KEY = "purchase_data";

    /**
     * Used when the bundle has no store title or it is empty.
     */
    private static final String DEFAULT_TITLE = "Market | MyGames";

    private Bundle productData;
    private WebView webView;

    /**
     * -1 is the "no result yet" sentinel; the restore path derives hasResult from it.
     */
    private int lastResponseCode = -1;
    private String purchaseData;
    private boolean hasResult;
    /**
     * Set before the first broadcast, so onDestroy and the error callbacks send at most one per
     * instance. It is not saved and starts false after recreation.
     */
    private boolean finishSent;

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().acceptThirdPartyCookies(webView);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new MyGamesBillingWebViewClient(this));
        webView.setWebChromeClient(new MyGamesBillingChromeClient());
        // Page script reaches mrgsMarketPaymentCallback and openUrl through the object named
        // MRGSBilling.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BarStyle barStyle = BarStyle.of(BarStylesKt.currentDeviceStyle());
        BarStylesKt.applyBarStyle(this, barStyle);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);

        configureWebView();

        // Only a first launch loads the URL; the restore path does not reload the page.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            productData = intent.getBundleExtra(PRODUCT_DATA_KEY);
            // An empty bundle is treated as missing, because the URL and the closed-dialog result
            // are both built from it.
            if (productData == null || productData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            String url = MyGamesAuthHelper.buildAuthUrl(productData);
            MRGSLog.d("MyGamesBilling " + url);

            webView.loadUrl(url);
        } else {
            productData = savedInstanceState.getBundle(PRODUCT_DATA_KEY);
            lastResponseCode = savedInstanceState.getInt(LAST_RESPONSE_CODE_KEY);
            purchaseData = savedInstanceState.getString(PURCHASE_DATA_KEY);
            // For example, a saved code of 5 restores hasResult as true, while a saved -1 restores
            // it as false.
            hasResult = lastResponseCode != -1;
        }

        setupToolbar(getStoreTitle(productData));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a real finish reports. A destroy for a configuration change sends nothing, and the
        // recreated instance reports later.
        if (isFinishing()) {
            final Intent intent = createPurchasesIntent();
            if (!finishSent) {
                finishSent = true;
                if (hasResult) {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    // With no stored result the user left the page. This is reported as code 1,
                    // with purchase data rebuilt from the request bundle.
                    intent.putExtra("response_code", 1);
                    intent.putExtra("inapp_purchase_data", BillingHelper.createDataFromBundle(productData));
                    intent.putExtra("response_message", "Billing dialog closed.");
                }
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBundle(PRODUCT_DATA_KEY, productData);
        outState.putInt(LAST_RESPONSE_CODE_KEY, lastResponseCode);
        outState.putString(PURCHASE_DATA_KEY, purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The close icon finishes the activity, so onDestroy sends the closed-dialog result unless
        // a code was stored.
        finish();
        return true;
    }

    private void setupToolbar(@NonNull final String title) {
        setTitle(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    static void start(@NonNull Context context,
                      @NonNull Bundle productData) {
        Intent intent = new Intent(context, MyGamesBillingActivity.class);
        intent.putExtra(PRODUCT_DATA_KEY, productData);
        safedkStartActivity(context, intent);
    }

    @NonNull
    private String getStoreTitle(Bundle data) {
        final String storeTitleKey = data != null ? data.getString(STORE_TITLE_KEY_NAME) : null;
        return StringUtils.isEmpty(storeTitleKey) ? DEFAULT_TITLE : storeTitleKey;
    }

    @NonNull
    private Intent createPurchasesIntent() {
        Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    private class BillingResultListener {

        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String result) {
            MRGSLog.d("BillingResultListener#callback: " + result);
            // For example: code 0 followed by 5 keeps 0; code 1 followed by 5 stores 5; codes
            // other than 0, 1 and 5 change nothing.
            final BillingResult billingResult = BillingHelper.purchaseResult(result);
            final int billingResponseCode = billingResult.getResponseCode();
            // 0 and 1 close the page; 5 is stored unless a code 0 was already received.
            if (billingResponseCode == 0
                    || billingResponseCode == 1) {
                hasResult = true;
                lastResponseCode = billingResponseCode;
                purchaseData = BillingHelper.createPurchaseResultJson(productData, result);
                // The page may report more than once, so finish is called only if the activity is
                // not already finishing.
                if (!isFinishing()) {
                    finish();
                }
            } else if (billingResult.getResponseCode() == 5 && lastResponseCode != 0) {
                hasResult = true;
                lastResponseCode = 5;
                purchaseData = BillingHelper.createPurchaseResultJson(productData, result);
            }
        }

        @JavascriptInterface
        public void openUrl(String url) {
            MRGSLog.d("BillingResultListener#openUrl: " + url);
            // The page asks for a URL to be opened outside the WebView, such as a QR-code payment
            // link.
            onQrCodeUrl(url);
        }
    }

    @Override
    public void onErrorPageReached() {
        // Broadcasts code 6 directly; finishSent then stops onDestroy from adding the
        // closed-dialog result.
        if (!finishSent) {
            finishSent = true;
            Intent intent = createPurchasesIntent();
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onLoadError(int errorCode, @NonNull CharSequence description) {
        if (!finishSent) {
            finishSent = true;
            Intent intent = createPurchasesIntent();
            // Code 7 carries the WebView's own error code and description in the message.
            intent.putExtra("response_code", 7);
            intent.putExtra("response_message",
                    "WebView failed to load page, errorCode: " + errorCode + ", description: " + description);
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onQrCodeUrl(@NonNull String url) {
        // With no app to handle the URL, startActivity throws ActivityNotFoundException; it is
        // caught here and a dialog is shown instead.
        try {
            Intent qrCodeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            safedkStartActivity(this, qrCodeIntent);
        } catch (Exception ex) {
            MRGSLog.error("MRGSMyGamesBillingActivity, couldn't open browser: " + ex.getMessage(), ex);
            new androidx.appcompat.app.AlertDialog.Builder(MyGamesBillingActivity.this)
                    .setTitle(R.string.mrg_billing_browser_not_found_title)
                    .setMessage(R.string.mrg_billing_browser_not_found_message)
                    .setPositiveButton(R.string.mrg_billing_browser_not_found_ok, MyGamesBillingActivity::dismissDialog).create().show();
        }
    }

    /**
     * Matches DialogInterface.OnClickListener, so it can be passed as a method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
