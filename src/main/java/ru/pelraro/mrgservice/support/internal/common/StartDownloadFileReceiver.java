/*
 * Carries a download-start notice inside the process: sendEvent posts the file name through
 * LocalBroadcastManager, and a registered instance of this receiver passes it to its listener.
 * Only intents with the start action reach the listener, and a missing name arrives as "-1".
 */
package ru.pelraro.mrgservice.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StartDownloadFileReceiver extends BroadcastReceiver {
    public static final String ACTION_DOWNLOAD_START = "ru.pelraro.mrgservice.action.DOWNLOAD_START";
    public static final String EXTRA_FILE_ID = "file_id";

    private OnStartDownloadListener actionListener;

    public StartDownloadFileReceiver(@Nullable OnStartDownloadListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager in this process,
     * not receivers registered with the system.
     */
    public static void sendEvent(@NonNull Context context, @NonNull String filename) {
        Intent intent = new Intent(ACTION_DOWNLOAD_START);
        intent.putExtra(EXTRA_FILE_ID, filename);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || actionListener == null) return;
        if (!ACTION_DOWNLOAD_START.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA_FILE_ID);
        // Same "-1" placeholder CompleteDownloadFileReceiver reports when it cannot resolve a
        // name.
        if (null == filename) filename  = "-1";
        actionListener.onStartDownload(filename);
    }

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String filename);
    }
}
