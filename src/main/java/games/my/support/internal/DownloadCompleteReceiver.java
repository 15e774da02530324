/*
 * Turns the system download-complete broadcast into an event for the support web page. It looks up
 * the finished download by id, reads its status and file name, and runs dispatchMrgsEvent in the
 * fragment's WebView with a success or fail payload. The script runs only while the fragment is
 * added and has a WebView.
 */
package games.my.support.internal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import games.my.support.internal.ui.support.v2.SupportWebFragment;

import org.json.JSONObject;

public final class DownloadCompleteReceiver extends BroadcastReceiver {

    public final SupportWebFragment fragment;

    public DownloadCompleteReceiver(final SupportWebFragment supportFragment) {
        this.fragment = supportFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && this.fragment != null && "android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
            final long downloadId = intent.getLongExtra("extra_download_id", -1);
            boolean completed = false;
            String fileName = null;
            if (downloadId > -1) {
                final DownloadManager manager = (DownloadManager) context.getSystemService("download");
                final DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                final Cursor cursor = manager.query(query);
                try {
                    if (cursor.moveToFirst()) {
                        final int columnIndex = cursor.getColumnIndex("status");
                        final int status = cursor.getInt(columnIndex);
                        // 8 is DownloadManager.STATUS_SUCCESSFUL
                        completed = (status == 8);
                        final int uriIndex = cursor.getColumnIndex("uri");
                        final String filePath = cursor.getString(uriIndex);
                        final Uri uri = Uri.parse(filePath);
                        // The last path segment of the download URI becomes the attachment id, so
                        // ".../files/42" gives "42".
                        fileName = uri.getLastPathSegment();
                    }
                } catch (Throwable t) {
                    // The failure is logged and the event still goes out with whatever was read
                    // before it; the file name stays null and falls back to "-1".
                    Logger.logError("p", t, () -> "Couldn't get file name from cursor");
                } finally {
                    cursor.close();
                }
            }
            String attachmentId;
            if (fileName != null) {
                attachmentId = fileName;
            } else {
                attachmentId = "-1";
            }
            String data;
            if (completed) {
                // For example, the name "42" gives "attachment_id": 42, and "a.pdf" gives
                // "attachment_id": "a.pdf".
                data = "{\"type\": \"success\", \"attachment_id\": " + toJsonValue(attachmentId) + "}";
            } else {
                data = "{\"type\": \"fail\", \"attachment_id\": " + toJsonValue(attachmentId) + "}";
            }
            final SupportWebFragment supportFragment = this.fragment;
            if (supportFragment.isAdded() && supportFragment.webView != null) {
                final String jsCode = "javascript:dispatchMrgsEvent('" + "file_download" + "', " + data + ")";
                supportFragment.webView.loadUrl(jsCode);
            }
        }
    }

    private static String toJsonValue(final String value) {
        // Whole integers, with an optional leading minus, are written bare as JSON numbers.
        // Anything else is quoted and escaped by JSONObject.quote, so quotes in a name stay inside
        // the string literal.
        if (value.matches("-?\\d+")) {
            return value;
        }
        return JSONObject.quote(value);
    }
}
