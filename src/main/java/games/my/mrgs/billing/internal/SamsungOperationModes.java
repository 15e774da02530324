/*
 * Converts this library's Samsung operation mode into the Samsung IAP helper's operation mode.
 * Each of the three known modes maps to its matching helper constant.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

public final class SamsungOperationModes {

    SamsungOperationModes() {
    }

    @NonNull
    public static HelperDefine.OperationMode toSamsungOperationMode(@NonNull MRGSSamsungBillingParams.OperationMode operationMode) {
        switch (operationMode) {
            case TEST_FAILURE: return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            case PRODUCTION: return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
            case TEST: return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            // Any mode other than the three handled above throws instead of silently falling back
            // to a default mode.
            default: throw new IllegalArgumentException("Unknown operation mode: " + operationMode.name());
        }
    }
}
