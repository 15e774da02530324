package games.my.support.internal;

import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.support.MGException;

/**
 * Handed to the widget screen, which sends its result when it closes: code 0 closes without an
 * error, any other code comes with the error's message.
 */
public abstract class ErrorResultReceiver extends ResultReceiver {
    public static final String KEY_MESSAGE = "message";

    public ErrorResultReceiver() {
        super(null);
    }

    public abstract void onError(MGException exception);

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        onError(resultCode == 0 ? null : new MGException(resultCode, resultData.getString(KEY_MESSAGE, "")));
    }
}
