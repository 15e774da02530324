/*
 * Listens for the system download-complete broadcast, looks the finished download up in
 * DownloadManager by its id, and tells a listener whether it succeeded. It also passes the last
 * path segment of the download URI, which serves as the file name. A null intent, another action
 * or a missing listener drops the broadcast. Every other broadcast reaches the listener, with "-1"
 * as the name and false as the result when the lookup gives nothing.
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CompleteDownloadFileReceiver extends BroadcastReceiver {
    public static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
    public static final String TAG = CompleteDownloadFileReceiver.class.getSimpleName();

    private OnCompleteDownloadListener actionListener;

    public CompleteDownloadFileReceiver(@Nullable OnCompleteDownloadListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || actionListener == null) return;
        if (!ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;

        // Defaults reported when the id is missing, no row is found or reading the cursor fails.
        String filename = null;
        boolean isSuccessLoading = false;

        // Получаем id загрузки.
        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // Проверяем id
        if (downloadID > -1) {
            // Создаем запрос и курсор.
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            Cursor cursor = downloadManager.query(query);

            // Any exception while reading columns, such as a missing column index, is logged and
            // leaves the defaults; the cursor is closed in every case.
            try {
                // Пробуем обработать данные из курсора.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Only STATUS_SUCCESSFUL counts; pending, running, paused or failed downloads
                    // all report false.
                    isSuccessLoading = cursor.getInt(index) == DownloadManager.STATUS_SUCCESSFUL;

                    // Имя файла уникальный идентификатор обращения.
                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                    filename = uri.getLastPathSegment();
                }
            } catch (Throwable err) {
                MRGSLog.d(TAG + " could not get file name from cursor");
            } finally {
                cursor.close();
            }
        }

        // Matches the placeholder StartDownloadFileReceiver uses for a missing name.
        if (null == filename) filename = "-1";

        actionListener.onCompleteDownload(isSuccessLoading, filename);
    }

    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean isSuccessful, @NonNull String filename);
    }
}
