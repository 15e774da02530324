// Stand-in for HMS Core's Status: a code, its message and, for a flow the user must go through, the
// intent that starts it.
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

public class Status {
    public static final Status SUCCESS = new Status(0, "success", null);

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;

    public Status(int statusCode, String statusMessage, Intent resolutionIntent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolutionIntent = resolutionIntent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Intent getResolutionIntent() {
        return resolutionIntent;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public boolean hasResolution() {
        return resolutionIntent != null;
    }
}
