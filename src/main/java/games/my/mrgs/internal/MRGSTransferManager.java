package games.my.mrgs.internal;

import android.net.Uri;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.internal.logger.LogStorage;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.Map;

/**
 * The action channel. An action request is a map of GET (with "action"), POST and SENDING_PARAMS.
 * It becomes one JSON POST to the backend's server URL with the GET values in the query, queued in
 * UploadQueue: SEND_NOW goes to the front of the buffer at once, other requests wait for the next
 * pass. NOT_STORE requests are dropped when their send fails; the rest stay buffered until the
 * server answers. The reply is dispatched by its "action" to the upload listeners.
 */
public final class MRGSTransferManager {
    private static volatile LogUploader logUploader;

    private MRGSTransferManager() {
    }

    /**
     * The log uploader answers "LogToServer" replies, so it listens for them on the callback.
     */
    public static synchronized void init(LogStorage logStorage, UploadCallback callback) {
        final LogUploader uploader = new LogUploader(logStorage);
        logUploader = uploader;
        if (callback instanceof MRGServiceImpl) {
            ((MRGServiceImpl) callback).addUploadListener("LogToServer", new UploadCallback() {
                @Override
                public void uploadFinished(String result, MRGSMap params) {
                    uploader.onActionReceived(result, params);
                }

                @Override
                public void uploadFailed(MRGSMap params, String error, MRGSMap allData) {
                }
            });
        }
    }

    public static void onAppStarted() {
        MRGSLog.d("MRGSTransferManager: app started");
    }

    /**
     * Going to the background uploads the session's log, when the file logger kept one.
     */
    public static void onAppStopped() {
        final LogUploader uploader = logUploader;
        if (uploader != null) {
            ThreadUtils.invokeInBackground(uploader::uploadLogFile);
        }
    }

    public static void send(MRGSMap request) {
        Request httpRequest = toRequest(request);
        if (httpRequest == null) {
            return;
        }
        if (Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", "SEND_NOW"))) {
            UploadQueue.enqueue(httpRequest);
        } else {
            UploadQueue.appendToBuffer(httpRequest);
        }
    }

    static Request toRequest(MRGSMap request) {
        Object get = request != null ? request.get("GET") : null;
        if (!(get instanceof MRGSMap) || ((MRGSMap) get).get("action") == null) {
            MRGSLog.error("MRGSTransferManager: a request without GET.action is not sent: " + request);
            return null;
        }
        Uri.Builder url = Uri.parse(((MRGServiceImpl) MRGService.getInstance()).getHostConfig().getServerUrl()).buildUpon();
        for (Map.Entry<Object, Object> e : ((MRGSMap) get).entrySet()) {
            url.appendQueryParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        boolean keep = !Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", "NOT_STORE"));
        return new Request.Builder()
                .url(url.build().toString())
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, request.asJsonString()))
                .followRedirects(keep)
                .build();
    }

    public interface UploadCallback {
        void uploadFinished(String result, MRGSMap params);

        void uploadFailed(MRGSMap params, String error, MRGSMap allData);
    }

    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String message) {
            super(message);
        }
    }
}
