/*
 * Receives either the parsed result or an MRGSError from an asynchronous request.
 */
package coppa;

import games.my.mrgs.MRGSError;

public interface RequestCallback<T> {
    void onSuccess(T data);
    void onFailure(MRGSError error);
}
