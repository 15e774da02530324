/*
 * Maps product type strings to the integer codes that HuaweiBillingService passes as the price
 * type of a purchase intent request.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

public class ProductTypes {

    private final static String TAG = "r";

    public static int typeToCode(@NonNull String type) {
        switch (type) {
            case "cons":
                return 0;

            case "noncons":
                return 1;

            case "subs":
                return 2;

            // Any type other than the three above is logged and yields -1; a null type would throw
            // NullPointerException from the string switch.
            default:
                MRGSLog.d(TAG + " unknown product type: " + type);
                return -1;
        }
    }
}
