/*
 * Base for background tasks that produce a string result and report completion to an optional
 * listener once AsyncTask delivers that result in its post-execute step.
 */
package app.request;

import android.os.AsyncTask;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class AsyncJsonTask extends AsyncTask {

    public interface TaskListener {
        void onFinished(@NonNull final AsyncJsonTask source);
    }

    public interface JsonSource {
        JSONObject getJson();

        void deliver(final JSONObject json);
    }

    protected final JsonSource source;

    private TaskListener listener;

    public void setListener(final TaskListener listener) {
        this.listener = listener;
    }

    public AsyncJsonTask(final JsonSource source) {
        this.source = source;
    }

    /**
     * Runs on the main thread and assumes doInBackground returned a String or null.
     */
    @Override
    public void onPostExecute(final Object result) {
        notifyResult((String) result);
    }

    /**
     * Subclasses that override this must call super, or the listener is never told that the task
     * finished.
     */
    @CallSuper
    public void notifyResult(final String result) {
        if (listener != null) {
            listener.onFinished(this);
        }
    }

    /**
     * Scheduling this an async task
     */
    public void executeOn(final ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }
}
