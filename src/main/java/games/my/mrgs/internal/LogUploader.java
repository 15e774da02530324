/*
 * Uploads the log storage's file to the server as a LogToServer request, one upload at a time.
 * uploadLogFile reads the file, hands the request to MRGSTransferManager and then sets sending;
 * while sending is set, further calls return at once. onActionReceived clears the flag when a
 * LogToServer action arrives and its SENDING_PARAMS log_name is a String that hasLog accepts.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.logger.LogStorage;
import games.my.mrgs.utils.MRGSJson;
import storage.FileStorage;

import java.io.File;
import java.io.IOException;

public final class LogUploader {
    private final LogStorage logger;
    private boolean sending = false;

    public LogUploader(LogStorage logStorage) {
        this.logger = logStorage;
    }

    public void onActionReceived(String request, MRGSMap headers) {
        if (logger == null) {
            return;
        }

        MRGSMap body = MRGSJson.mapWithString(request);
        if (body == null) {
            return;
        }

        if (body.valueForKey("action") == null) {
            return;
        }

        if (!"LogToServer".equals(body.valueForKey("action").toString())) {
            return;
        }

        Object name = headers.getFromPath("SENDING_PARAMS", "log_name");
        if (name instanceof String && logger.hasLog(name.toString())) {
            sending = false;
        }
    }

    public synchronized void uploadLogFile() {
        if (logger == null || sending) {
            return;
        }

        File file = logger.getFile();
        if (file == null) {
            return;
        }

        try {
            String data = FileStorage.readString(file);
            MRGSTransferManager.send(LogRequest.create(file.getName(), data));
            // Set only after send returns, so if reading the file throws, the flag stays false and
            // the next call tries again.
            sending = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static class LogRequest extends MapRequest {
        private LogRequest() {
            mGet.put("action", "LogToServer");
        }

        public static MRGSMap create(String name, String log) {
            MapRequest r = new LogRequest();
            r.mPost.put("log", log);
            r.mSendingParams.put("NOT_STORE", true);
            r.mSendingParams.put("log_name", name);
            return r.build();
        }
    }
}
