/*
 * Forwards the download-start broadcast to the support web page as a "start" file_download event.
 * The intent's file_id becomes attachment_id, or -1 when it is missing. The script runs only while
 * the fragment is added and has a WebView.
 */
package games.my.support.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.support.internal.ui.support.v2.SupportWebFragment;

import org.json.JSONObject;

public final class DownloadStartReceiver extends BroadcastReceiver {

    public static final int DEFAULT_CODE = 0;
    public final SupportWebFragment fragment;

    public DownloadStartReceiver(final SupportWebFragment supportFragment) {
        this.fragment = supportFragment;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent != null && this.fragment != null && "games.my.support.action.DOWNLOAD_START".equals(intent.getAction())) {
            final String fileId = intent.getStringExtra("file_id");
            final String attachmentId;
            if (fileId != null) {
                attachmentId = fileId;
            } else {
                attachmentId = "-1";
            }
            final SupportWebFragment webFragment = this.fragment;
            if (webFragment.isAdded() && webFragment.webView != null) {
                // Same encoding as the completion receiver: "17" becomes the number 17, while
                // "a.pdf" becomes the quoted string "a.pdf".
                final String data = "{\"type\": \"start\", \"attachment_id\": " + toJsonValue(attachmentId) + "}";
                final String jsCode = "javascript:dispatchMrgsEvent('" + "file_download" + "', " + data + ")";
                webFragment.webView.loadUrl(jsCode);
            }
        }
    }

    private static String toJsonValue(final String value) {
        if (value.matches("-?\\d+")) {
            return value;
        }
        return JSONObject.quote(value);
    }
}
