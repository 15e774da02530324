/*
 * Bridges a Huawei IAP resolution to the billing module, with no screen of its own. start() puts a
 * StatusFix into an intent and launches this activity; onCreate reads it back and calls
 * startResolution with request code 100. When the Huawei screen returns, onActivityResult reads
 * the response code and PurchaseResultInfo from the result intent, hands both to the HuaweiBilling
 * instance reached through MRGSBilling, then finishes. The StatusFix is kept in a field and in the
 * saved state, so a recreated activity does not start the flow again but still waits for the
 * result.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

/**
 * Starts the resolution of a Huawei IAP status and passes the purchase result
 * back to the Huawei billing.
 */
public class HuaweiBillingProxyActivity extends Activity {

    private static final String logTag = HuaweiBillingProxyActivity.class.getSimpleName();

    /**
     * Used both as the intent extra name and as the saved-state key.
     */
    private static final String RESOLUTION_KEY = "resolution";
    /**
     * Any other Huawei response code, or a resultCode other than RESULT_OK, is only logged; the
     * parsed result is still forwarded.
     */
    private static final int SUCCESS_CODE = 0;
    /**
     * onActivityResult ignores results that carry any other request code, apart from finishing.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Kept only so onSaveInstanceState can write it back; it stays null if onCreate finishes
     * early.
     */
    private StatusFix resolution;

    public static void start(@NonNull Context context,
                             @NonNull StatusFix resolution) {
        final Intent intent = new Intent(context, HuaweiBillingProxyActivity.class);
        intent.putExtra(RESOLUTION_KEY, resolution);
        safedkStartActivity(context, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            final int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
            if (resultCode != RESULT_OK || responseCode != SUCCESS_CODE) {
                MRGSLog.vp(logTag + " Activity finished with resultCode "
                        + resultCode + " and billing's responseCode: " + responseCode);
            }
            // The cast chain requires MRGSBilling's instance to be a BillingWrapper whose base is
            // HuaweiBilling.
            final PurchaseResultInfo purchaseResult =
                    Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            ((HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase()).onPurchaseResult(responseCode, purchaseResult);
        } else {
            MRGSLog.vp(logTag + " Got onActivityResult with wrong requestCode: "
                    + requestCode + "; skipping...");
        }
        // Runs for any request code, so the proxy closes after the first result it receives.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first launch starts the resolution; after recreation the Huawei screen is already
        // showing and its result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            final Intent rIntent = getIntent();
            final StatusFix resolution =
                    rIntent != null ? rIntent.getParcelableExtra(RESOLUTION_KEY) : null;
            if (resolution == null) {
                MRGSLog.d(logTag + " billing resolution is missing from intent.");
                finish();
                return;
            }
            MRGSLog.vp(logTag + " Launching Huawei Store billing flow");
            this.resolution = resolution;
            try {
                resolution.startResolution(this, REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(logTag + " Got exception while trying to start a purchase flow: " + e);
                ((HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase()).onPurchaseResult(-1, (PurchaseResultInfo) null);
                finish();
            }
            return;
        }
        final StatusFix resolution = savedInstanceState.getParcelable(RESOLUTION_KEY);
        if (resolution == null) {
            MRGSLog.d(logTag + " billing resolution is missing from saved instance state.");
            finish();
            return;
        }
        MRGSLog.vp(logTag + " Launching Play Store billing flow from savedInstanceState");
        this.resolution = resolution;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(RESOLUTION_KEY, resolution);
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
