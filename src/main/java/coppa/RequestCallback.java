package coppa;

import games.my.mrgs.MRGSError;

public interface RequestCallback {
    void onSuccess(Object data);
    void onFailure(MRGSError error);
}
