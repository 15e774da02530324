/*
 * Watches the billing WebView's navigation and loading and reports three outcomes through
 * WebViewCallback. A navigation to either error-page prefix reports onErrorPageReached, a URL
 * containing the QR host reports onQrCodeUrl, and a page whose body contains "net::ERR" reports
 * onLoadError. onReceivedError stores the last error in two fields. When a page becomes visible,
 * its body HTML is fetched by JavaScript and checked, and the stored error is passed along.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

final class MyGamesBillingWebViewClient extends WebViewClient {
    /*package*/ interface WebViewCallback {
        void onQrCodeUrl(@NonNull String link);
        void onErrorPageReached();
        void onLoadError(int code, @NonNull CharSequence description);
    }

    /**
     * Text whose presence in the page body counts as a load error.
     */
    private static final String NET_ERR_PREFIX = "net::ERR";
    private static final String UNKNOWN = "unknown";
    private static final String ERROR_PAGE_URL = "https://billing.example/pub/400.html";
    private static final String ERROR_PAGE_DEV_URL = "https://billing-dev.example/pub/400.html";
    private static final String QR_HOST = "qr.nspk.ru";

    private final WebViewCallback callback;

    /**
     * Hold the last recorded error until the next one overwrites it; while they are still null,
     * handleBodyHtml reports Integer.MIN_VALUE and "unknown".
     */
    private Integer lastErrorCode = null;
    private String lastErrorDescription = null;

    MyGamesBillingWebViewClient(@NonNull WebViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // The body check runs only for a non-null view that is attached to a window; otherwise the
        // page is not inspected.
        if (view != null && view.isAttachedToWindow()) {
            checkPageForError(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Null error or request parts are replaced by Integer.MIN_VALUE and "unknown", so
        // recordError always gets non-null text.
        final int errorCode = error != null ? error.getErrorCode() : Integer.MIN_VALUE;
        final String errorDescription = error != null
                ? (error.getDescription() != null
                        ? error.getDescription().toString()
                        : UNKNOWN)
                : UNKNOWN;
        final String failingUrl = request != null
                ? (request.getUrl() != null
                        ? request.getUrl().toString()
                        : UNKNOWN)
                : UNKNOWN;

        recordError(errorCode, errorDescription, failingUrl);
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + error.toString());
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL and hands it to the callback; all
        // other URLs load normally. The error-page test runs first, so a URL matching both tests
        // reports only onErrorPageReached.
        if(url != null && ( url.startsWith(ERROR_PAGE_URL) || url.startsWith(ERROR_PAGE_DEV_URL) ) )  {
            callback.onErrorPageReached();
            return true;
        }
        if(url != null && url.contains(QR_HOST)) {
            callback.onQrCodeUrl(url);
            return true;
        }
        return false;
    }

    private void checkPageForError(@NonNull WebView view) {
        try {
            // evaluateJavascript delivers the result as a JSON-encoded string, so handleBodyHtml
            // searches escaped text; "net::ERR" contains nothing that escaping changes.
            final String js = "(function() { return document.body.innerHTML; })();";
            view.evaluateJavascript(js, this::handleBodyHtml);
        } catch (Throwable throwable) {
            MRGSLog.error("MyGamesBillingWebViewClient#evaluateJavascript failed, cause: ", throwable);
        }
    }

    private void handleBodyHtml(String html) {
        if(html.contains(NET_ERR_PREFIX)) {
            final int code = this.lastErrorCode != null ? this.lastErrorCode : Integer.MIN_VALUE;
            final String description = this.lastErrorDescription != null ? this.lastErrorDescription : UNKNOWN;
            callback.onLoadError(code, description);
        }
    }


    private void recordError(int errorCode, @NonNull String errorDescription, @NonNull String failingUrl) {
        final String code = "errorCode: " + errorCode + ", " +
                "errorDescription: " + errorDescription + ", " +
                "failingUrl: " + failingUrl;
        MRGSLog.d("MyGamesBillingWebViewClient#onReceivedError, code: " + code);
        this.lastErrorCode = errorCode;
        // The stored description includes the failing URL; e.g. description "x" on URL "u" is
        // stored as "errorDescription: x, failingUrl: u".
        this.lastErrorDescription = "errorDescription: " + errorDescription + ", " +
                "failingUrl: " + failingUrl;
    }

}
