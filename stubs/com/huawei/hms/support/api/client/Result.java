// Stand-in for HMS Core's Result (com.huawei.hms.support.api.client): a result with its status.
package com.huawei.hms.support.api.client;

public class Result {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
