/*
 * Shows a login web page inside a dialog fragment and hands every navigation decision, error and
 * cancellation to a MyGamesLoginController built from the fragment's arguments. The controller is
 * created in onAttach, so it already exists when onCreateView asks it for the start URL and when
 * the dialog's back handler runs. The WebView gets cookies, JavaScript and DOM storage, and its
 * client shows a progress view between page start and page finish. A back press and an SSL error
 * both notify the controller first and then close the dialog with state loss allowed.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.LoginView;

import res.Ids;
import res.Layouts;
import res.Styles;

public final class MyGamesLoginDialog extends DialogFragment implements LoginView {
    private View progressView;
    private WebView webView;
    private MyGamesLoginController loginController;

    /**
     * Passes this fragment as the controller's LoginView, together with the raw argument bundle.
     */
    private MyGamesLoginController createLoginController(Bundle args) {
        return new MyGamesLoginController(this, args);
    }

    private void configureWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        int sdkVersion = Build.VERSION.SDK_INT;
        CookieManager.getInstance().acceptThirdPartyCookies(webView);

        webView.setWebViewClient(new LoginWebViewClient());
        webView.setWebChromeClient(new ConsoleWebChromeClient());

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Minimum sizes of 1 stop the WebView from enlarging the page's small text.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        // setSafeBrowsingEnabled only exists from API 26, so older devices skip the call instead
        // of failing on a missing method.
        if (sdkVersion >= 26) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void dismiss() {
        // Every dismissal goes through dismissAllowingStateLoss, so web callbacks that arrive
        // after the activity saved its state can still close the dialog without an
        // IllegalStateException.
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built here rather than in onCreateView, because both the view and the dialog's back
        // handler read loginController.
        loginController = createLoginController(getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), Styles.dialogTheme) {
            @Override
            public void onBackPressed() {
                // The controller is told about the cancellation before the fragment closes.
                loginController.dismiss();
                dismiss();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.loginDialog, container);
        webView = (WebView) rootView.findViewById(Ids.webView);
        progressView = rootView.findViewById(Ids.progress);
        // Settings and clients must be in place before loadUrl so that the first page load already
        // uses them.
        configureWebView();
        webView.loadUrl(loginController.getUrl());
        return rootView;
    }

    private class LoginWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The controller's boolean is returned as is, so when it returns true the WebView does
            // not load that URL itself.
            return loginController.tryHandleLogin(url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base call handles the error with its default behaviour. The controller then
            // receives a message carrying the primary error code, for example "ssl error with
            // code: 3", and the dialog closes.
            super.onReceivedSslError(view, handler, error);
            if (loginController != null) {
                String msg = error != null ? "ssl error with code: " + error.getPrimaryError() : "ssl error";
                loginController.handleError(msg);
                dismiss();
            }
        }
    }

    private static class ConsoleWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logs each page console line as level and text, for example "MRGSMyGames Console
            // ERROR - boom", then leaves the result to the default handling.
            MRGSLog.vp("MRGSMyGames Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
