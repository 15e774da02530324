/*
 * Loads, reloads, releases and discards media for a MediaSource. The load, reload and release
 * calls report through a LoadCallback. fetchMedia and prepareRequest instead return an Object and
 * take an extra N5.c_2 argument.
 */
package io.bidmachine.rendering;

import io.bidmachine.rendering.model.MediaRequest;
import io.bidmachine.rendering.model.MediaSource;
import io.bidmachine.util.AdError;
import io.bidmachine.util.Callback;

public interface MediaLoader {
    void discardResult(Object result);

    Object fetchMedia(MediaSource mediaSource, Object extra, N5.c_2 continuation);

    void loadMedia(MediaSource mediaSource, Object extra, LoadCallback loadCallback);

    Object prepareRequest(MediaRequest mediaRequest, Object extra, N5.c_2 continuation);

    void reloadMedia(MediaSource mediaSource, Object extra, LoadCallback loadCallback);

    void releaseMedia(MediaSource mediaSource, Object extra, LoadCallback loadCallback);

    /**
     * Declares onSuccess again with an Object result and adds onFailure, which carries an AdError.
     */
    public interface LoadCallback extends Callback {
        void onFailure(AdError error);

        @Override
        void onSuccess(Object result);
    }
}
