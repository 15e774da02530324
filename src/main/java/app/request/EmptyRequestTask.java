/*
 * In the background, delivers null to its source and finishes with a null result, so the listener
 * still fires.
 */
package app.request;

import androidx.annotation.Nullable;

public class EmptyRequestTask extends AsyncJsonTask {

    public EmptyRequestTask(final JsonSource source) {
        super(source);
    }

    public String buildPayload(final Object... objects) {
        // Hands an empty result to the source
        source.deliver(null);
        return null;
    }

    @Nullable
    @Override
    public Object doInBackground(final Object[] objects) {
        return buildPayload(objects);
    }
}
