/*
 * Decides whether the GDPR agreement is due, shows it as a dialog and records the answer. The
 * agreed version and the advertising choice are kept in the "mrgsgdpr" shared preferences and
 * compared against the current version from VersionHandler; a stored version below the current one
 * makes the agreement due again. Showing runs showAgreementAtActivity, then ShowAgreementTask
 * (optionally through the COPPA flow), then showAgreementFlow, then showAgreementFromFile. The EU
 * check uses the device locale first and a geo lookup as fallback. The dialog answers through
 * GDPRResultReceiver, and finishAgreement then saves the result, tracks it and notifies the
 * delegate.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.MRGSCOPPAImpl;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.geo.GeoInfo;
import games.my.mrgs.gdpr.internal.tracking.EventTracker;
import games.my.mrgs.gdpr.internal.tracking.EventTrackerImpl;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.internal.ActivityHolder;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.PreferencesUtils;
import games.my.mrgs.utils.StreamUtils;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class MRGSGDPRImpl extends MRGSGDPR implements MRGSGDPR.MRGSGDPRDelegate {

    // Countries where the agreement is required (EU, EEA and the UK).
    private static final String[] EU_COUNTRIES = new String[]{
            "BE", "FR", "DE", "IT", "LU", "NL",
            "DK", "GB", "IE", "GR", "PT", "ES", "AT", "FI", "SE",
            "CY", "CZ", "EE", "HU", "LV", "LT", "MT", "PL",
            "SK", "SI", "BG", "RO", "HR",
            "NO", "LI", "IS"
    };
    /**
     * Built from the application context once. Its getVersion is the current agreement version
     * that finishAgreement, hasAgreedCurrentVersion and setUserHasAcceptedAgreement store or
     * compare against.
     */
    private final VersionHandler versionHandler;
    private final EventTracker eventTracker;
    /**
     * Set by enableAutomaticCOPPAFlow and read by ShowAgreementTask to decide whether the COPPA
     * flow runs before the agreement.
     */
    boolean coppaFlowEnabled;
    /**
     * External delegate, package-private so CoppaResultCallback can report COPPA errors to it;
     * every use checks it for null first.
     */
    MRGSGDPRDelegate delegate;
    /**
     * Last activity given to showAgreementFlow or showDefaultAgreementAtActivity. finishAgreement
     * saves the answer only through it, so while it is null nothing is persisted.
     */
    private Activity activity;
    private String placement;
    /**
     * Country last resolved, from the locale or from the geo lookup; tracking uses the locale
     * while this is still null.
     */
    private String country;
    private String localizationLanguage = "en";
    /**
     * Stored advertising consent, loaded in showDefaultAgreementAtActivity. When true it forces
     * advertising to be allowed in finishAgreement and setUserHasAcceptedAgreement, whatever the
     * dialog returned.
     */
    private boolean advertisingEnabled;
    private boolean withAdvertising = false;
    private boolean firstStart;
    /**
     * When true and the current version is not yet agreed, showAgreementFlow checks the country
     * first; otherwise it shows the agreement with no country check.
     */
    private boolean onlyEU = true;
    private boolean useWebViewForExternalLinks = false;
    /**
     * Packed ARGB color handed to the dialog; each setBackgroundColor overload overwrites it.
     */
    private int backgroundColor = Color.WHITE;

    public MRGSGDPRImpl() {
        versionHandler = new VersionHandler(MRGService.getAppContext());
        eventTracker = new EventTrackerImpl(versionHandler);
    }

    /**
     * Any failure while opening, reading or parsing the bundled list is logged and, like an empty
     * file, yields an empty Optional.
     */
    @NonNull
    static Optional<MRGSList> loadLanguages(@NonNull Context context) {
        try {
            final InputStream is = context.getAssets().open("mrgsgdpr_langs.json");
            final String langs = StreamUtils.readString(is);
            if (!StringUtils.isEmpty(langs)) {
                return Optional.of(MRGSJson.listWithString(langs));
            }
        } catch (Exception err) {
            MRGSLog.error("Can not open gdpr file", err);
        }

        return Optional.empty();
    }

    /**
     * Keeps each entry's non-empty "language" value in file order, and every entry must be a map.
     * A null context throws inside loadLanguages' try block, so it ends as an empty list.
     */
    static List<String> collectLanguages(@Nullable Context context) {
        List<String> result = new ArrayList<>();
        Optional<MRGSList> languages = loadLanguages(context);
        if (languages.isPresent()){
            for (Object rawItem: languages.get()) {
                MRGSMap item = (MRGSMap)rawItem;
                String languageCode = (String) item.get("language", "");
                if (!StringUtils.isEmpty(languageCode)) {
                    result.add(languageCode);
                }
            }
        }
        return result;
    }

    /**
     * False when there is no context or nothing stored.
     */
    private boolean readAdvertisingPreference(Context context) {
        boolean agree = false;

        if (context != null) {
            SharedPreferences prefs = PreferencesUtils.getPreferences(context, "mrgsgdpr");
            agree = prefs.getBoolean("advertising", agree);
        }

        return agree;
    }

    private String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Exact, case-sensitive match against the codes above, so "fr" is not found while "FR" is.
     */
    private boolean isEU(String country) {
        MRGSLog.vp("MRGSGDPR isEU: " + country);
        if (new TreeSet<>(Arrays.asList(EU_COUNTRIES)).contains(country)) {
            return true;
        }

        return false;
    }

    /**
     * True when the current version, read through a VersionHandler for this context, exceeds the
     * stored one. With nothing stored the agreed version is -1, so a current version of 1 shows
     * it; stored 3 against current 3 does not.
     */
    private boolean shouldShowAgreement(Context context) {
        VersionHandler versionHandler = new VersionHandler(context);

        final int version = getAgreedVersion(context);
        return versionHandler.getVersion() > version;
    }

    /**
     * Removes the agreed version and the advertising choice together, so later checks treat the
     * user as never having agreed.
     */
    private void clearPreferences(Context context) {
        if (context != null) {
            PreferencesUtils.getPreferences(context, "mrgsgdpr").edit().clear().apply();
        }
    }

    private void saveAdvertisingPreference(Context context, boolean agree) {
        SharedPreferences prefs = PreferencesUtils.getPreferences(context, "mrgsgdpr");

        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("advertising", agree);
        ed.apply();
    }

    /**
     * Persists only while an activity is remembered; otherwise the choice is dropped.
     */
    private void saveAdvertisingFlag(boolean isAdvertisingEnabled) {
        if (activity != null) {
            saveAdvertisingPreference(activity, isAdvertisingEnabled);
        }
    }

    /**
     * The old value is read before the write, so firstStart becomes true only on the first save;
     * later saves leave it unchanged.
     */
    void saveAgreedVersion(Context context, int version) {
        SharedPreferences prefs = PreferencesUtils.getPreferences(context, "mrgsgdpr");

        SharedPreferences.Editor ed = prefs.edit();
        if (prefs.getInt("version", -1) == -1) {
            setFirstStart(true);
        }

        ed.putInt("version", version);
        ed.apply();
    }

    /**
     * Same rule as saveAdvertisingFlag: without a remembered activity the version is not stored.
     */
    private void saveAgreedVersionForActivity(int version) {
        if (activity != null) {
            saveAgreedVersion(activity, version);
        }
    }

    /**
     * Called from ShowAgreementTask directly or from the COPPA callback. A null activity or file
     * name goes to the delegate as an error, and an up-to-date agreement ends at once with
     * acceptance. Otherwise the country decides whether the dialog appears. placement is stored
     * even when the call then fails.
     */
    final void showAgreementFlow(final Activity activity, final String placement, final String filename) {
        this.placement = placement;
        if (activity == null) {
            MRGSLog.error("showDefaultAgreementAtActivity activity is null");
            if(delegate != null) {
                delegate.errorShowingAgreement();
            }
            return;
        }
        // Remembered before the file-name check so that a later finishAgreement can persist
        // through it.
        this.activity = activity;

        if (filename == null) {
            MRGSLog.error("showDefaultAgreementAtActivity filename is null");
            if(delegate != null) {
                delegate.errorShowingAgreement();
            }
            return;
        }

        // The cast needs MRGSCCPA.from to return the internal implementation. The refresh happens
        // on every call that gets past the null checks, before the version check.
        MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.from(activity);
        ccpa.refresh();

        // Up to date: the delegate gets advertisingEnabled, which stays false unless
        // showDefaultAgreementAtActivity has loaded a stored consent.
        if (!shouldShowAgreement(activity)) {
            MRGSLog.vp("showAgreementAtActivity no need to show agreement");
            if (delegate != null) {
                delegate.userHasAcceptedGDPR(advertisingEnabled);
            }
            return;
        }

        country = getCurrentCountry();
        // Example: a device locale of "DE" shows the dialog at once, while "US" waits for the geo
        // lookup's answer.
        if (onlyEU && !hasAgreedCurrentVersion(activity)) {
            if (isEU(country)) {
                showAgreementFromFile(activity, filename);
            } else {
                // The callback overwrites country, so later tracking reports the geo result rather
                // than the locale.
                GeoRequest.fetch(new Consumer<GeoInfo>() {
                    @Override
                    public void accept(GeoInfo gdprInfo) {
                        if (gdprInfo != null) {
                            country = gdprInfo.getCountry();
                            if (isEU(country)) {
                                showAgreementFromFile(activity, filename);
                            } else if (delegate != null) {
                                // Outside the EU nothing is shown or stored; the delegate simply
                                // hears acceptance without advertising.
                                delegate.userHasAcceptedGDPR(false);
                            }
                        } else {
                            // Country could not be resolved: show the agreement anyway.
                            showAgreementFromFile(activity, filename);
                        }
                    }
                });
            }
        } else {
            showAgreementFromFile(activity, filename);
        }
    }

    /**
     * Shows the dialog only for a live activity. A missing or finishing activity, or any throwable
     * inside the try block, is reported to the delegate as an error. The receiver's handler is
     * bound to the main looper, so the answer arrives on the main thread.
     */
    private void showAgreementFromFile(Activity activity, final String filename) {
        if (activity != null && !activity.isFinishing()) {
            try {
                Handler threadHandler = new Handler(Looper.getMainLooper());

                AgreementDialog.Params args = new AgreementDialog.Params();
                args.setPlacement(this.placement);
                args.setFileName(filename);
                args.setBackgroundColor(this.backgroundColor);
                args.setResultReceiver(new GDPRResultReceiver(threadHandler));
                args.setLanguage(this.localizationLanguage);
                args.setUseWebView(this.useWebViewForExternalLinks);
                AgreementDialog.show(activity, args);
                // Tracked only after show returned without throwing.
                eventTracker.trackShown(placement);
            } catch (Throwable th) {
                MRGSLog.error("showAgreementFromFile can not read input stream");
                if (delegate != null) {
                    delegate.errorShowingAgreement();
                }
            }
        } else {
            if (delegate != null) {
                delegate.errorShowingAgreement();
            }
        }
    }

    /**
     * Saves the advertising choice and the current version through the remembered activity, tracks
     * the acceptance, then tells the delegate. Example: with advertisingEnabled true, a dialog
     * answer of false is still saved and reported as true.
     */
    private void finishAgreement(boolean allowAdvertising, boolean acceptedByUser) {
        allowAdvertising = advertisingEnabled ? true : allowAdvertising;
        saveAdvertisingFlag(allowAdvertising);
        saveAgreedVersionForActivity(versionHandler.getVersion());

        // country stays null until some flow resolved it, so the device locale is used then.
        eventTracker.trackAccepted(placement, acceptedByUser, country != null ? country : getCurrentCountry(), allowAdvertising);

        if (delegate != null) {
            delegate.userHasAcceptedGDPR(allowAdvertising);
        } else {
            MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
        }
    }

    /**
     * With a null callback nothing happens at all. It answers false when the agreement is up to
     * date. When the agreement is due, it answers true if checkGdpr is off or the version was
     * already agreed, and otherwise defers to checkIfUserGetsUnderGDPR. Each true answer is
     * tracked as shown.
     */
    @Override
    public void shouldShowGDPR(final Activity activity, final String placement, final boolean checkGdpr, final MRGSGDPRAsyncStatus callback) {
        if (callback != null) {
            ActivityHolder.set(activity);

            MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.from(activity);
            ccpa.refresh();
            if (shouldShowAgreement(activity)) {
                if (checkGdpr && !hasAgreedCurrentVersion(activity)) {
                    // Wraps the caller's callback so that a positive async answer is tracked
                    // before being passed on.
                    MRGSGDPRAsyncStatus externalCallback = new MRGSGDPRAsyncStatus() {
                        @Override
                        public void onAsyncStatus(boolean shouldShow) {
                            if (shouldShow) {
                                eventTracker.trackShown(placement);
                            }
                            callback.onAsyncStatus(shouldShow);
                        }
                    };
                    checkIfUserGetsUnderGDPR(activity, placement, externalCallback);
                } else {
                    eventTracker.trackShown(placement);
                    callback.onAsyncStatus(true);
                }
            } else {
                callback.onAsyncStatus(false);
            }
        }
    }

    /**
     * Answers true at once for an EU locale. Otherwise it asks GeoRequest and answers by the
     * returned country, or true when no geo info comes back. With a null callback only the
     * activity is recorded. onlyEU plays no part here.
     */
    @Override
    public void checkIfUserGetsUnderGDPR(@NonNull final Activity activity, @NonNull final String placement, final MRGSGDPRAsyncStatus callback) {
        ActivityHolder.set(activity);
        if (callback != null) {
            MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.from(activity);
            ccpa.refresh();
            country = getCurrentCountry();
            if (isEU(country)) {
                callback.onAsyncStatus(true);
            } else {
                GeoRequest.fetch(new Consumer<GeoInfo>() {
                    @Override
                    public void accept(GeoInfo gdprInfo) {
                        if (gdprInfo != null) {
                            country = gdprInfo.getCountry();
                            callback.onAsyncStatus(isEU(country));
                        } else {
                            callback.onAsyncStatus(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only sets the flag and configures the COPPA singleton; the COPPA screen itself is started
     * from ShowAgreementTask.
     */
    @Override
    public void enableAutomaticCOPPAFlow(String appId, String token) {
        coppaFlowEnabled = true;
        MRGSCOPPA.getInstance().setUp(appId, token);
    }

    /**
     * Reached from GDPRResultReceiver on any non-OK result and forwarded to the external delegate.
     */
    @Override
    public void errorShowingAgreement() {
        MRGSLog.error("MRGSGDPR Error showing dialog");
        if (delegate != null) {
            delegate.errorShowingAgreement();
        } else {
            MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
        }
    }

    @Override
    public int getAgreedVersion(Context context) {
        // -1 stands for no stored version or no context.
        int version = -1;

        if (context != null) {
            SharedPreferences prefs = PreferencesUtils.getPreferences(context, "mrgsgdpr");
            version = prefs.getInt("version", version);
        }

        return version;
    }

    /**
     * Compares against the handler built at construction, while shouldShowAgreement builds one
     * from the given context.
     */
    boolean hasAgreedCurrentVersion(Context context) {
        int version = getAgreedVersion(context);
        return version >= versionHandler.getVersion();
    }

    @Override
    public int getAgreementTime(Context context) {
        return new VersionHandler(context).getAgreementTime();
    }

    @Override
    public int getCurrentCCPAUserPreference(Activity activity) {
        return MRGSCCPA.from(activity).getUserPreference();
    }

    @Override
    public List<String> getSupportedLocalizations(@Nullable Context context) {
        return collectLanguages(context);
    }

    boolean isFirstStart() {
        MRGSLog.vp("GDPRVersionHandler isFirstStart: " + firstStart);
        return firstStart;
    }

    @Override
    public void onlyEU(boolean only) {
        onlyEU = only;
    }

    @Override
    public void openLinkInWebView(Context context, String link, String title) {
        MRGSWebViewActivity.open(context, link, title);
    }

    /**
     * Only resets the event tracker; no stored preference is touched.
     */
    public void resetAgreementStatusForPreviousPlacement() {
        eventTracker.reset();
    }

    /**
     * CCPA and COPPA are each reset only when their singleton is the internal implementation. The
     * GDPR preferences are then cleared, which makes the agreement due again.
     */
    @Override
    public void resetModule(Context context) {
        MRGSCCPA ccpa = MRGSCCPA.getInstance();
        if (ccpa instanceof MRGSCCPAImpl) {
            MRGSCCPAImpl ccpaImpl = (MRGSCCPAImpl) ccpa;
            ccpaImpl.clean();
        }

        MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        if (coppa instanceof MRGSCOPPAImpl) {
            MRGSCOPPAImpl coppaImpl = (MRGSCOPPAImpl) coppa;
            coppaImpl.reset();
        }

        clearPreferences(context);
    }

    @Override
    public void setBackgroundColor(int r, int g, int b) {
        // Color.rgb gives a fully opaque color from 0 to 255 components.
        backgroundColor = Color.rgb(r, g, b);
    }

    @Override
    public void setDelegate(MRGSGDPRDelegate delegate) {
        this.delegate = delegate;
    }

    public void setFirstStart(boolean isFirstStart) {
        MRGSLog.vp("GDPRVersionHandler setFirstStart: " + isFirstStart);
        this.firstStart = isFirstStart;
    }

    @Override
    public void setLocalizationLanguage(String language) {
        // Takes effect on the next dialog shown; the value is not checked against
        // getSupportedLocalizations.
        this.localizationLanguage = language;
    }

    @Override
    public void setUseWebViewForExternalLinks(boolean use) {
        this.useWebViewForExternalLinks = use;
    }

    @Override
    public void setUserChangedCCPAPreferences(Activity activity, int preference) {
        MRGSCCPA.from(activity).setUserPreference(preference);
    }

    /**
     * Records an answer given outside the dialog. It saves and tracks only when the agreement is
     * due and userAction is true; otherwise only placement changes. The delegate is not called
     * here.
     */
    @Override
    public void setUserHasAcceptedAgreement(Context context,
                                            boolean allowAdvertising,
                                            boolean userAction,
                                            @Nullable String host) {
        this.placement = host;
        // A stored advertising consent overrides a false argument, as in finishAgreement.
        allowAdvertising = advertisingEnabled ? true : allowAdvertising;
        if (shouldShowAgreement(context)) {
            if (userAction) {
                saveAdvertisingPreference(context, allowAdvertising);
                saveAgreedVersion(context, versionHandler.getVersion());
                eventTracker.trackAccepted(host, true, country != null ? country : getCurrentCountry(), allowAdvertising);
            }
        }
    }

    @Override
    public boolean shouldShowCCPAButton(Activity activity) {
        MRGSCCPA ccpa = MRGSCCPA.from(activity);
        // True when the stored preference equals 1 or the CCPA module reports itself applicable.
        return ccpa.getUserPreference() == 1 || ccpa.isApplicable();
    }

    /**
     * Posts the work to the UI thread, so the COPPA step, the dialog and the delegate calls all
     * happen after this method returns.
     */
    @Override
    public void showAgreementAtActivity(Activity activity, String placement, String filename) {
        ActivityHolder.set(activity);
        ShowAgreementTask task = new ShowAgreementTask(this, activity, placement, filename);
        ThreadUtils.runOnUiThread(task);
    }

    /**
     * Picks one of the bundled agreement files from the stored state and passes it to
     * showAgreementAtActivity. For a null activity the error is logged and reported only when a
     * delegate is set.
     */
    @Override
    public void showDefaultAgreementAtActivity(Activity activity, String placement) {
        if (activity == null) {
            if(delegate != null) {
                MRGSLog.error("showDefaultAgreementAtActivity activity is null");
                delegate.errorShowingAgreement();
            }
            return;
        }

        ActivityHolder.set(activity);

        this.activity = activity;

        final int version = getAgreedVersion(activity);

        // Loaded here and kept in the field for the flow that follows.
        advertisingEnabled = readAdvertisingPreference(activity);
        VersionHandler versionHandler = new VersionHandler(activity.getApplicationContext());
        // An update means a version was stored before and is now behind; a first run with -1 is
        // never an update.
        boolean withUpdate = version != -1 && versionHandler.getVersion() > version;
        final String filename;
        // Example: with withAdvertising on, stored version 2, current 3 and no stored consent,
        // this gives "mrgsgdpr_update_advertising.html"; with consent stored it gives
        // "mrgsgdpr_update.html"; on a first run it gives "mrgsgdpr_advertising.html".
        if (withAdvertising) {
            if (withUpdate) {
                filename = advertisingEnabled ? "mrgsgdpr_update.html" : "mrgsgdpr_update_advertising.html";
            } else {
                filename = "mrgsgdpr_advertising.html";
            }
        } else {
            filename = withUpdate ? "mrgsgdpr_update.html" : "mrgsgdpr.html";
        }
        showAgreementAtActivity(activity, placement, filename);
    }

    /**
     * Delegate method reached from the dialog's receiver; the acceptance is recorded as a user
     * action.
     */
    @Override
    public void userHasAcceptedGDPR(boolean allowAdvertising) {
        MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR advertising: " + allowAdvertising);
        finishAgreement(allowAdvertising, true);
    }

    @Override
    public void withAdvertising(boolean advertising) {
        // Only changes which file showDefaultAgreementAtActivity picks.
        withAdvertising = advertising;
    }

    @Override
    public void setBackgroundColor(float r, float g, float b) {
        // Alpha 1.0 rounds to 255, so the color is opaque.
        setBackgroundColor(r, g, b, 1.0f);
    }

    @Override
    public void setBackgroundColor(float r, float g, float b, float a) {
        // Components are in [0, 1]; packed as ARGB.
        int ri = (int) (255 * r + 0.5f);
        int gi = (int) (255 * g + 0.5f);
        int bi = (int) (255 * b + 0.5f);
        int ai = (int) (255 * a + 0.5f);
        // Example: r=1, g=0.5, b=0, a=1 give 255, 128, 0 and 255, which pack to 0xFFFF8000. For
        // components in range the bytes do not overlap, so the order of the or-terms does not
        // matter.
        backgroundColor = gi << 8 | bi | ri << 16 | ai << 24;
    }

    /**
     * RESULT_OK becomes an acceptance, with advertising read from the extra (false when there is
     * no bundle or no extra); any other code becomes an error.
     */
    private final class GDPRResultReceiver extends ResultReceiver {
        public GDPRResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                boolean allowAdvertising = resultData != null ?
                        resultData.getBoolean("ADVERTISING_ACCEPT_RESULT", false) : false;
                userHasAcceptedGDPR(allowAdvertising);
            } else {
                errorShowingAgreement();
            }
        }

    }
}
