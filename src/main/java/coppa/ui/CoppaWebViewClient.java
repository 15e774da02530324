/*
 * Turns WebView page errors and link taps into calls on a WebErrorListener. A load error becomes
 * an IOException carrying the description and error code. Every URL navigation is cancelled and
 * passed to the listener 128 ms later on the handler's thread.
 */
package coppa.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

class CoppaWebViewClient extends WebViewClient {

    private final WebErrorListener errorListener;
    private final Handler handler;

    CoppaWebViewClient(WebErrorListener errorListener) {
        this(errorListener, new Handler(Looper.getMainLooper()));
    }

    /**
     * The handler can be supplied to control which thread runs the link callbacks and when.
     */
    CoppaWebViewClient(WebErrorListener errorListener, Handler handler) {
        this.errorListener = errorListener;
        this.handler = handler;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The message reads "description (code)".
        IOException exception = new IOException(description + " (" + errorCode + ")");
        errorListener.onLoadError(exception);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        handler.postDelayed(() -> errorListener.onUrlSelected(url), 128);
        // Returning true keeps the WebView on the current page; the listener decides what to open.
        return true;
    }

    public interface WebErrorListener {

        void onLoadError(IOException exception);

        void onUrlSelected(String url);
    }
}
