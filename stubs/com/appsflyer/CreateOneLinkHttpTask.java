// Stand-in for the AppsFlyer SDK: the answer to a OneLink request.
package com.appsflyer;

public class CreateOneLinkHttpTask {
    public interface ResponseListener {
        void onResponse(String url);

        void onResponseError(String error);
    }
}
