package games.my.support.internal.ui.support.v2;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.support.internal.BackPressFragment;
import games.my.support.internal.DownloadCompleteReceiver;
import games.my.support.internal.DownloadStartReceiver;

/**
 * The widget site in a WebView: back goes back in the site first, and the download receivers pass
 * the download events to the page while the fragment lives.
 */
public final class SupportWebFragment extends BackPressFragment {
    private static final String ARG_URL = "url";

    public WebView webView;
    private DownloadStartReceiver startReceiver;
    private DownloadCompleteReceiver completeReceiver;
    /** Set by the SDK that shows the widget: equips the WebView for the page's downloads and uploads. */
    public static volatile Files files;
    private Files.Upload upload;

    /** The host SDK's handling of the page's files. */
    public interface Files {
        /** Sets the WebView's download listener and file chooser; answers what takes the chooser's result. */
        Upload attach(SupportWebFragment fragment, WebView webView);

        interface Upload {
            void onActivityResult(int requestCode, int resultCode, Intent data);
        }
    }

    public static SupportWebFragment newInstance(String url) {
        SupportWebFragment fragment = new SupportWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        upload = files != null ? files.attach(this, webView) : null;
        webView.loadUrl(requireArguments().getString(ARG_URL));
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        startReceiver = new DownloadStartReceiver(this);
        completeReceiver = new DownloadCompleteReceiver(this);
        int flags = Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_EXPORTED : 0;
        int privateFlags = Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0;
        context.registerReceiver(startReceiver, new IntentFilter("games.my.support.action.DOWNLOAD_START"), privateFlags);
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), flags);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (upload != null) {
            upload.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(startReceiver);
        requireContext().unregisterReceiver(completeReceiver);
        super.onDestroyView();
        webView = null;
    }

    @Override
    public boolean isBackPressConsumed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
