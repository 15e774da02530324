/*
 * Implements the COPPA entry point: it holds the credentials given to setUp, lazily creates the
 * persistent CoppaStorage and decides whether the age-check dialog must be shown.
 * showCoppaFlowIfNeed checks the activity and the credentials, then shouldShowCoppa walks the
 * stored flags and the GDPR compliance state. It then either opens CoppaDialog with options built
 * from the parameters and the bundled localizations, or reports a finished reason. Network
 * requests go through CoppaApi on a background thread, and their results reach callers on the main
 * thread. The API reads appId and secret through providers, so setUp must come before a show call
 * can succeed.
 */
package coppa;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import coppa.ui.CoppaDialog;
import storage.ExecutorUtils;
import storage.IoUtils;
import storage.StringUtils;
import users.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

import coppa.errors.CoppaErrors;
import coppa.api.ApiCallback;
import coppa.api.CoppaApi;
import coppa.api.CoppaApiImpl;
import responses.AuthorizeResponse;
import responses.AgreementsResponse;

public final class CoppaImpl extends MRGSCOPPA {

    /**
     * Built once in the constructor. Its providers call getAppId and getSecret when they are
     * asked, not at construction, so credentials set later by setUp still reach it.
     */
    private final CoppaApi api;
    /**
     * One shared parameters object; showCoppaFlowIfNeed reads its file names and restrict flag
     * each time it builds dialog options.
     */
    private final MRGSCOPPAParameters parameters = new CoppaParametersImpl();

    private @Nullable String appId;
    private @Nullable String secret;
    /**
     * Long-lived listener set by setOnShowResultListener; each show call puts it first in its own
     * listener list, ahead of any per-call callback.
     */
    private @Nullable OnShowResultListener onShowResultListener;

    @Nullable
    private volatile CoppaStorage storage;

    public CoppaImpl() {
        Provider appIdProvider = new AppIdProvider(this);
        Provider secretProvider = new SecretProvider(this);
        // The cast requires the service singleton to be MRGServiceImpl; its host config is handed
        // to the API.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        this.api = new CoppaApiImpl(appIdProvider, secretProvider, service.getHostConfig());
    }

    public void submitEmailsAsync(@NonNull List<String> emails, RequestCallback callback) {
        // Returns at once; the request and the handling of its result run off the calling thread.
        ThreadUtils.invokeInBackground(() -> submitEmails(emails, callback));
    }

    private void submitEmails(@NonNull final List<String> emails, final RequestCallback callback) {
        api.submitEmails(emails, new ApiCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                handleEmails(data);
            }

            @Override
            public void onFailure(Exception error) {
                if (callback != null) {
                    // Any API exception becomes an MRGSError with code 4 and the exception's
                    // message, posted to the main thread. With a null callback both outcomes are
                    // dropped.
                    final MRGSError mrgsError = new MRGSError(4, error.getMessage());
                    ExecutorUtils.runOnMainThread(() -> callback.onFailure(mrgsError));
                }
            }

            private void handleEmails(JSONArray data) {
                if (callback != null) {
                    // Parsing happens on the worker thread; only the finished AgreementsResponse
                    // is posted to the main thread.
                    final AgreementsResponse response = AgreementsResponse.fromJson(data);
                    ExecutorUtils.runOnMainThread(() -> callback.onSuccess(response));
                }
            }
        });
    }

    /**
     * Returns a map from language to the Localization parsed from the bundled asset. A missing,
     * unreadable or empty asset is logged and yields an empty map. A single malformed entry is
     * logged and skipped, so the other languages still load. Entries for the same language
     * overwrite earlier ones.
     */
    private Map<String, Localization> loadLocalizations(Context context) {
        Map<String, Localization> localizations = new HashMap<>();

        try {
            InputStream inputStream = context.getAssets().open("coppa/mrgscoppa_langs.json");
            String string = IoUtils.readToString(inputStream);

            if (StringUtils.isEmpty(string)) {
                throw new IllegalStateException("coppa/mrgscoppa_langs.json is broken.");
            }

            JSONArray langs = new JSONArray(string);

            for (int i = 0; i < langs.length(); i++) {
                try {
                    JSONObject json = langs.getJSONObject(i);
                    Localization localization = new Localization(json);
                    localizations.put(localization.getLanguage(), localization);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: coppa/mrgscoppa_langs.json", e);
        }

        return localizations;
    }

    /**
     * Synchronized so concurrent first calls create only one CoppaStorage; later calls do nothing,
     * so the first context passed is the one kept. That context is also registered with the
     * service.
     */
    private synchronized void initStorage(Context context) {
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            this.storage = new CoppaStorage(context);
        }
    }

    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    /**
     * Answers from stored flags alone, with no network call. Because hasProceeded is checked
     * first, a user who went through the email step counts as underage even if the adult flag is
     * also set; with neither flag set the answer is UNKNOWN.
     */
    @NonNull
    @Override
    public MRGSCOPPAUserUnderage isUnderage(@NonNull Context context) {
        initStorage(context);

        if (storage == null) {
            return MRGSCOPPAUserUnderage.UNKNOWN;
        }

        if (storage.hasProceeded()) return MRGSCOPPAUserUnderage.TRUE;

        if (storage.isAdultAccepted()) return MRGSCOPPAUserUnderage.FALSE;

        return MRGSCOPPAUserUnderage.UNKNOWN;
    }

    @Nullable
    public String getSecret() {
        return secret;
    }

    @Nullable
    public CoppaStorage getStorage() {
        return storage;
    }

    /**
     * Asks GDPR compliance for this appId and reports true when the user falls under COPPA or
     * Brazil's LGPD. A null compliance result counts as neither, so the callback gets false.
     */
    public void checkUnderCoppa(@NonNull Context context, Consumer<Boolean> callback) {
        GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
        gdpr.checkCompliance(context, appId, complianceInfo -> {
            boolean complianceStatus;
            boolean underCOPPA = complianceInfo != null && complianceInfo.getUnderCOPPA();
            boolean underBrazilLGPD = complianceInfo != null && complianceInfo.getUnderBrazilLGPD();

            complianceStatus = underCOPPA || underBrazilLGPD;

            Log.d(TAG, "isUnderCOPPA: " + complianceStatus);

            callback.accept(complianceStatus);
        });
    }

    /**
     * Wipes every stored COPPA preference; it does nothing if storage has not been created yet.
     */
    public void clearStorage() {
        if (storage != null) {
            storage.clear();
        }
    }

    // callback on main thread
    public void authorizeAsync(String email, String country, RequestCallback callback) {
        ThreadUtils.invokeInBackground(() -> authorize(email, country, callback));
    }

    /**
     * Replaces any earlier listener, and null removes it. Only show calls started afterwards see
     * the change, since each call copies the listener into its own list.
     */
    @Override
    public void setOnShowResultListener(@Nullable OnShowResultListener listener) {
        this.onShowResultListener = listener;
    }

    /**
     * Works like submitEmails: a failure becomes MRGSError code 4, a success is parsed into an
     * AuthorizeResponse, and either one is posted to the main thread only when a callback was
     * given.
     */
    private void authorize(String email, String country, final RequestCallback callback) {
        api.authorize(email, country, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                handleAuthorization(data);
            }

            @Override
            public void onFailure(Exception error) {
                if (callback != null) {
                    final MRGSError mrgsError = new MRGSError(4, error.getMessage());
                    ExecutorUtils.runOnMainThread(() -> callback.onFailure(mrgsError));
                }
            }

            private void handleAuthorization(JSONObject data) {
                if (callback != null) {
                    final AuthorizeResponse response = AuthorizeResponse.fromJson(data);
                    ExecutorUtils.runOnMainThread(() -> callback.onSuccess(response));
                }
            }
        });
    }

    /**
     * Stores the credentials without checking them. showCoppaFlowIfNeed rejects null or empty
     * values later, and the API providers read them on demand.
     */
    @Override
    public void setUp(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity context) {
        showCoppaFlowIfNeed(context, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@Nullable Activity context, @Nullable OnShowResultCallback callback) {
        // Listeners for this one call: the global listener if one is set, then the caller's
        // callback wrapped in a ShowResultAdapter. Both are reached through a single
        // ResultHandler.
        List<OnShowResultListener> listeners = new ArrayList<>();

        if (onShowResultListener != null) {
            listeners.add(onShowResultListener);
        }

        if (callback != null) {
            listeners.add(new ShowResultAdapter(callback));
        }

        final ResultHandler resultHandler = new ResultHandler(listeners);

        // A null activity is reported through the handler before storage is touched, so the failed
        // call creates no state.
        if (context == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");

            ResultHandler.notifyError(resultHandler, CoppaErrors.activityIsNull());
            return;
        }

        // Storage is created from the application context before the credentials check, so
        // isUnderage and getStorage have storage even when this call then fails for missing
        // credentials.
        initStorage(context.getApplicationContext());

        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(secret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");

            ResultHandler.notifyError(resultHandler, CoppaErrors.credentialsMissing());
            return;
        }

        // shouldShowCoppa may answer at once or later from a GDPR callback; in both cases the
        // handler gets either the dialog or a finished reason.
        shouldShowCoppa(context, (shouldShow, reason) -> {

            if (shouldShow) {

                GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
                MRGSGDPRAgreement agreement = gdpr.getAgreement(context);
                ComplianceInfo info = gdpr.getComplianceForActivity(context);

                Log.d("COPPA", "agreement: " + agreement);

                // Localizations are reloaded from the assets on every show; nothing is cached.
                Map<String, Localization> localizations = loadLocalizations(context);

                String language = "";

                if ((info != null && info.getUnderBrazilLGPD()) && localizations.containsKey("")) {
                    language = "";
                } else if (agreement.getRegulation() == MRGSGDPRRegulation.PIPA && localizations.containsKey("")) {
                    language = "";
                }

                Localization localization = localizations.get(language);
                UiLocalization uiLocalization = UiLocalization.forLanguage(language);

                // The parameter values are read out at this point, so later changes to the
                // parameters object do not reach a dialog that is already open.
                CoppaDialog.show(context,
                        CoppaOptions.builder()
                                .setAppId(appId)
                                .setBirthdayFile(parameters.getBirthdayFile())
                                .setEmailFile(parameters.getEmailFile())
                                .setCheckFile(parameters.getCheckFile())
                                .setRestrictFile(parameters.getRestrictFile())
                                .setRestrictEnabled(parameters.isRestrictEnabled())
                                .setLocalization(localization)
                                .setUiLocalization(uiLocalization)
                                .build(), resultHandler);

            } else {
                // No dialog: the reason chosen by shouldShowCoppa, such as USER_OVERAGED, is
                // reported as a finished result.
                ResultHandler.notifyFinished(resultHandler, reason);
            }
        });
    }

    /**
     * The checks run in a fixed order and the first match decides. Missing storage gives
     * false/UNKNOWN, an accepted adult gives false/USER_OVERAGED and saved emails give true. A
     * user who already proceeded is shown the dialog again only on a GDPR version or publisher
     * update, and an accepted agreement gives false/AGREEMENT_ACCEPTED. Otherwise the COPPA/LGPD
     * scope check decides; for example, a first-time user outside that scope gets false with
     * OUTSIDE_SCOPE_COPPA.
     */
    private void shouldShowCoppa(@NonNull Context context, BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> callback) {
        if (storage == null) {
            Log.d(TAG, " " + "shouldShowCoppaInternal: WARNING!!! Storage is null");

            callback.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        if (storage.isAdultAccepted()) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }

        if (storage.hasEmails()) {
            callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        GDPR gdpr = (GDPR) MRGSGDPR.getInstance();

        if (storage.hasProceeded()) {
            // The compliance result itself is not read here; the update checks run only once
            // checkCompliance has called back.
            gdpr.checkCompliance(context, appId, complianceInfo -> {
                if (gdpr.hasVersionUpdate(context) || gdpr.hasPublisherUpdate(context)) {
                    callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
                } else {
                    callback.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
                }
            });
            return;
        }

        if (gdpr.hasAcceptedAgreement(context)) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
            return;
        }

        checkUnderCoppa(context, isUnderCoppa -> {
            if (isUnderCoppa) {
                callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            } else {
                callback.accept(false, MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
            }
        });
    }
}
