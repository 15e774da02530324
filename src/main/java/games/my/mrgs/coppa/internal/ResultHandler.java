package games.my.mrgs.coppa.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import coppa.ShowResultImpl;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

/**
 * Carries the dialog's outcome back to the listeners on the main thread: a finished reason or an
 * error (code and text).
 */
public final class ResultHandler extends ResultReceiver {
    private static final int FINISHED = 1;
    private static final int FAILED = 2;

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    public static void notifyError(ResultHandler handler, MRGSError error) {
        for (MRGSCOPPA.OnShowResultListener listener : handler.listeners) {
            listener.onShowFailed(error);
        }
    }

    public static void notifyFinished(ResultHandler handler, MRGSCOPPAShowResult.Reason reason) {
        MRGSCOPPAShowResult result = new ShowResultImpl(reason);
        for (MRGSCOPPA.OnShowResultListener listener : handler.listeners) {
            listener.onShowFinished(result);
        }
    }

    public static void sendFailure(ResultReceiver receiver, MRGSError error) {
        Bundle data = new Bundle();
        data.putInt("code", error.getErrorCode());
        data.putString("text", error.getErrorText());
        receiver.send(FAILED, data);
    }

    public static void sendResult(ResultReceiver receiver, MRGSCOPPAShowResult.Reason reason) {
        Bundle data = new Bundle();
        data.putString("reason", reason.name());
        receiver.send(FINISHED, data);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (resultCode == FINISHED) {
            notifyFinished(this, MRGSCOPPAShowResult.Reason.valueOf(data.getString("reason")));
        } else {
            notifyError(this, new MRGSError(data.getInt("code"), data.getString("text")));
        }
    }
}
