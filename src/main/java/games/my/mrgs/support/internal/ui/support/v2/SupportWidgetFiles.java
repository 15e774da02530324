package games.my.mrgs.support.internal.ui.support.v2;

import android.webkit.WebView;

import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.support.internal.ui.support.v2.SupportWebFragment;

/**
 * The support page's files in the widget screen: a download starts FileDownloaderActivity, and the
 * page's file chooser goes through UploadFileChromeClient, whose result the fragment forwards.
 */
public final class SupportWidgetFiles implements SupportWebFragment.Files {
    private final MRGSMyGamesSupportWidgetConfig widgetConfig;

    public SupportWidgetFiles(MRGSMyGamesSupportWidgetConfig widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    @Override
    public SupportWebFragment.Files.Upload attach(SupportWebFragment fragment, WebView webView) {
        UploadFileChromeClient upload = new UploadFileChromeClient(fragment::startActivityForResult);
        webView.setWebChromeClient(upload);
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
                FileDownloaderActivity.start(fragment.requireContext(), url, userAgent, contentDisposition, mimeType, widgetConfig));
        return upload;
    }
}
