/*
 * Plugs billing into the service lifecycle. init registers this module for "BankCheckReceipt"
 * upload results and prepares the MyGames implementation. It then chooses the base billing held by
 * the BillingWrapper singleton. Later, uploadFinished and uploadFailed turn the server's
 * receipt-check replies into requestSuccess or requestFail calls on that wrapper. onStart forwards
 * to the wrapper, and integration-check requests are tagged as using the MRGS bank.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.brarotor.BillingIntegrationInfo;
import app.brarotor.CheckIntegrationRequest;
import app.brarotor.IntegrationCallback;
import app.brarotor.IntegrationChecker;
import app.brarotor.ServerCheckResults;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.MRGSModule;
import storage.StringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.UploadCallback, IntegrationCallback {

    /**
     * Added with value 1 to every integration-check request this module intercepts.
     */
    private static final String USING_MRGS_BANK_KEY = "is_using_mrgs_bank";


    // initializes the MRGSMyGames billing implementation
    private void initMyGamesBilling() {
        ((MyGamesBillingImpl)MRGSMyGamesBilling.getInstance()).init(new MyGamesBillingImpl2());
    }

    public String getBuild() {
        // Combined by getVersionString as "6.38.4:11443".
        return String.valueOf(11443);
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModule>, MRGSModule> modules, @NonNull Map<String, JSONObject> serverConfig) throws ClassNotFoundException {
        IntegrationChecker.getModule(BillingDiagnostic.class);
        IntegrationChecker.getModule(BillingIntegrationInfo.class).markBillingApiUsed();

        MRGServiceImpl _service = (MRGServiceImpl) service;
        // Registered before any billing work starts, so replies to this upload action reach
        // uploadFinished and uploadFailed below.
        _service.addUploadListener("BankCheckReceipt", this);
        // Runs before the substitution check so that setBase receives an already-initialised
        // MyGames instance. The cast holds because getInstance creates a MyGamesBillingImpl.
        initMyGamesBilling();

        BillingWrapper _instance = (BillingWrapper)MRGSBilling.getInstance();

        // use substitution if set or remain default by configuration.
        if (StringUtils.isNotEmpty(params.getBillingSubstitution())) {
            // Only the value "my-games" switches the base. Any other non-empty substitution leaves
            // the wrapper untouched, and startConnection is not called on this path.
            String useBilling = params.getBillingSubstitution();
            if (useBilling.equals(MRGSMyGamesBilling.BILLING_MY_GAMES)) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
                _instance.setBase(MRGSMyGamesBilling.getInstance());
            }
        }
        else if (!_instance.isInitialised()) {
            // Default path: the base is built from the factory with a transaction handler derived
            // from the modules and server config, then the connection is started.
            MRGSLog.d("MRGSBilling: use default billing behaviour.");
            _instance.setBase(BillingFactory.create(_service.getAppContext(), params, PurchaseTransactionFactory.create(modules, serverConfig)));
            _instance.startConnection();
        }
        else {
            MRGSLog.d("MRGSBilling: already have an initialized billing: " + _instance.getBillingName());
        }

        // Returns true on every path that does not throw.
        return true;
    }

    /**
     * Forwards the activity start to the wrapper without passing the activity.
     */
    @Override
    public void onStart(@NonNull Activity activity) {
        ((BillingWrapper)MRGSBilling.getInstance()).onStart();
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        request.putParam(USING_MRGS_BANK_KEY, 1);
    }

    /**
     * Integration results are ignored.
     */
    @Override
    public void onIntegrationResult(@NonNull ServerCheckResults results) {}

    @Override
    public void uploadFinished(String responseString, MRGSMap dictionary) {
        MRGSLog.d("MRGSBillingModule uploadFinished");
        MRGSMap responseMap = MRGSJson.mapWithString(responseString);

        // An unparsable reply or one without "action" is dropped, and the wrapper is not notified.
        if (responseMap == null || responseMap.valueForKey("action") == null)
        {
            return;
        }

        // for validation stat check only
        Object is_request_stat = dictionary.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
        // A missing PAYMENT_STAT_ONLY counts as false. When present, the value must be a Boolean
        // for the cast to succeed. Stat-only replies stop here without a success or failure
        // callback.
        boolean isStatRequest = is_request_stat != null ? ((boolean)is_request_stat) : false;
        if (isStatRequest)
        {
            return;
        }

        Object errorObj = responseMap.valueForKey("errorText");
        Object sqObj = responseMap.valueForKey("sq");

        String sq = sqObj != null ? sqObj.toString() : "";
        BillingWrapper _instance = (BillingWrapper)MRGSBilling.getInstance();
        if (errorObj != null)
        {
            // A server-reported error becomes ValidationFailed_PurchaseIsInvalid, for example
            // errorText "bad receipt" gives "[SrvAns]bad receipt". sq defaults to "" when absent.
            String desc = "[SrvAns]" + errorObj.toString();
            _instance.requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, desc, sq, dictionary);
            return;
        }

        // The reply is parsed a second time as JSON for ValidationResultV2. Any exception from
        // parsing, from building the result or from requestSuccess itself is reported as
        // InnerError with the same sq.
        try {
            JSONObject responseJson = new JSONObject(responseString);
            ValidationResultV2 validationResult = new ValidationResultV2(responseJson, false);
            _instance.requestSuccess(validationResult, dictionary);
        }
        catch (Exception ex) {
            _instance.requestFail(MRGSBillingError.InnerError, ex.getMessage(), sq, dictionary);
        }
    }

    @Override
    public void uploadFailed(MRGSMap dictionary, String error, MRGSMap extra) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // Any missing level among dictionary, "params" and "GET" returns early, so no failure
        // reaches the wrapper in those cases.
        if (dictionary == null) {
            return;
        }
        MRGSMap params = (MRGSMap) dictionary.valueForKey("params");
        if (params == null) {
            return;
        }
        MRGSMap get = (MRGSMap)params.valueForKey("GET");
        if (get == null) {
            return;
        }
        String action = (String)get.valueForKey("action");
        MRGSPayLog.log("uploadFailed", action + " - " + error);
        // Example: action "A" with a null error gives "[NetProblem] A - unknown".
        String errorDesc = "[NetProblem] " + action + " - ";

        if (error != null)
        {
            errorDesc += error;
        }
        else
        {
            errorDesc += "unknown";
        }

        BillingWrapper _instance = (BillingWrapper)MRGSBilling.getInstance();
        // Reported as ValidationIsPending_ServerUnreachable with a null sq. The extra map is
        // passed, not the request dictionary.
        _instance.requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, errorDesc, null, extra);
    }
}
