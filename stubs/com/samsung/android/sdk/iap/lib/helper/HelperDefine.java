// Stand-in for Samsung IAP's HelperDefine (the Samsung IAP library is not served): the operation modes.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_TEST_FAILURE,
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST
    }
}
