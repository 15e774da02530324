/*
 * Runs the agreement-consent flow for a project. `setup` stores the project id, sets up CCPA
 * preferences and COPPA, and starts a compliance update. `showAgreement` then moves to an
 * executor, may run the COPPA flow first, fetches compliance (falling back to the cached copy) and
 * picks a show reason. For a reason other than NONE it resolves the agreement file and
 * localization and shows a dialog fragment, whose answer is written to both `ComplianceCenter` and
 * `ConsentStore`. The shared state is `projectId`, the default `showParams` and `onShowListener`,
 * which gets every outcome next to any per-call callback. `showAgreement`, `shouldShowAgreement`
 * and `onAgreementAccepted` throw until `setup` has run.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log
import ccpa.CcpaPreferences
import consent.ConsentStore
import coppa.CoppaImpl
import app.gdpr.GdprDialogFragment
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import privacy.CcpaConsent
import storage.ExecutorUtils
import storage.IoUtils

class GDPR : MRGSGDPR() {
    /**
     * Set to true only at the end of a successful `setup`. Any later `setup` call, even with
     * another project id, returns early and changes nothing.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Receives each success or error that the per-call callbacks receive. When null, only the
     * callback hears the outcome.
     */
    private var onShowListener: MRGSGDPR.OnShowListener? = null
    /**
     * Defaults filled by the public setters. They are used directly when `showAgreement` gets null
     * params, and copied before per-call overrides in `showDefaultAgreement`.
     */
    private val showParams = MRGSGDPRShowParams()

    /**
     * Written by `setup` and also overwritten by `showDefaultAgreement` with its appId. Several
     * paths read it with `!!`, which throws if neither has run.
     */
    private var projectId: String? = null

    /**
     * Wanted language for `showDefaultAgreement`. A language that is missing from the assets falls
     * back to the "en" entry.
     */
    private var localizationLanguage = "en"

    /**
     * Passed on as `isForGDPRArea`. When false, a user who never accepted always gets INITIAL,
     * whatever their region.
     */
    private var onlyEUEnabled = true

    /**
     * Records that `setPublisherUpdateFile` was called, even with null. Without it,
     * `showDefaultAgreement` reuses the agreement file as the publisher update file.
     */
    private var publisherUpdateFileSet = false

    /**
     * The same instance is handed to `ComplianceCenter`. This class also writes to it directly:
     * the version before each dialog, and the consent after acceptance.
     */
    private val consentStore: ConsentStore = ConsentStore()

    private val complianceCenter: ComplianceCenter = ComplianceCenter(ComplianceStorage(), consentStore)

    /**
     * Precondition guard for entry points that need `projectId` from `setup`. It throws on the
     * caller's thread.
     */
    private fun ensureInitialized() {
        if (initialized.get().not()) {
            throw IllegalStateException("Setup must be called before call this method")
        }
    }

    private fun showAgreementInternal(
        activity: Activity,
        options: MRGSGDPRShowParams,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        // Uses the stored `projectId` (`!!` throws if it is unset) and the shared `onlyEUEnabled`.
        // The options are carried untouched to `handleShowReason`.
        resolveShowReason(activity, this.projectId!!, onlyEUEnabled) { reason, agreement ->
            handleShowReason(activity, callback, options, reason, agreement)
        }
    }

    private fun prepareShowOptions(
        activity: Activity,
        options: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement?,
        compliance: ComplianceInfo?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // The file depends on the options, the reason, the agreement and whether the agreement was
        // already accepted. So the same options can give different files on first show and on
        // update.
        val fileName = GdprFileResolver.resolveShowFile(
            options, reason, agreement,
            complianceCenter.isAgreementAccepted(activity)
        )

        // Without a file no dialog can open. The error goes to both the listener and the callback,
        // and the flow stops.
        if (fileName.isNullOrEmpty()) {
            val msg = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $msg")
            val error = MRGSError(-1, msg)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }

        // A localization given in the options wins. Otherwise one is picked from the list read out
        // of the assets; that list may be empty if the asset can't be read.
        var localization = options.localization
        if (localization == null) {
            localization = GdprFileResolver.findLocalization(getLocalizations(activity))
        }

        // The cast assumes the service singleton is `MRGServiceImpl`; any other type throws
        // `ClassCastException` here. A default host becomes null, so `ShowOptions` only carries a
        // custom host.
        val config = (MRGService.getInstance() as MRGServiceImpl).getHostConfig()
        val url = if (config.isDefaultHost) null else config.getHost()

        // With no compliance info the publisher is the empty string, not null.
        val publisher = compliance?.publisher ?: ""
        val projectId = this.projectId!!
        val backgroundColor = options.backgroundColor
        val isExternalLinksInWebViewAllowed = options.isExternalLinksInWebViewAllowed
        // The public localization is converted to the internal type through its JSON form. A null
        // localization stays null.
        val localizationForInternal = localization?.let { Localization(it.toJson()) }
        val showOptions = ShowOptions(
            projectId,
            fileName,
            publisher,
            backgroundColor,
            isExternalLinksInWebViewAllowed,
            url,
            localizationForInternal
        )

        displayAgreementDialog(activity, showOptions, compliance, callback)
    }

    private fun resolveShowReason(
        context: Context,
        projectId: String,
        isForGDPRArea: Boolean,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>
    ) {
        checkCompliance(context, projectId, Consumer { compliance ->
            determineShowReason(context, callback, isForGDPRArea, compliance)
        })
    }

    /**
     * Final step before the UI. It either shows the dialog or reports exactly one error to the
     * listener and the callback.
     */
    private fun displayAgreementDialog(
        activity: Activity,
        options: ShowOptions,
        compliance: ComplianceInfo?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // Don't continue if activity is closing
        if (activity.isFinishing || activity.isDestroyed) {
            // A fragment can't be attached to an activity that is finishing or destroyed, so this
            // is reported as an error rather than thrown.
            val msg = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", msg)
            val error = MRGSError(-1, msg)
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }
        try {
            // Checks the resolved asset file before anything is saved. Any exception from here to
            // the `show` call lands in the catch below and is reported as an error.
            with(GdprFileResolver) { activity.requireAssetFile(options.fileName) }
            val projectId = options.projectId
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisher = compliance?.publisher
            // The agreement version is saved to the consent store before the dialog opens, so it
            // is kept even if the user cancels.
            consentStore.save(projectId, agreementVersion)
            Log.d("MRGSGDPR", "#show dialog with options: $options")
            GdprDialogFragment.show(activity, options, object : GDPRDialogResultReceiver() {
                override fun onDialogResult(accepted: Boolean, withAdvertising: Boolean) {
                    Log.d("MRGSGDPR", "MRGSGDPDialog#onAgreementAccepte: isAccepted: $accepted, withAdvertising: $withAdvertising")
                    if (accepted) {
                        // Read before `setAgreedVersion`, so it reflects the earlier state.
                        // Example: a user who accepted before and now declines advertising is
                        // still stored with true.
                        val acceptedWithAdvertising =
                            withAdvertising || complianceCenter.isAgreementAccepted(activity)
                        complianceCenter.setAgreedVersion(
                            activity, agreementVersion,
                            publisher,
                            acceptedWithAdvertising
                        )
                        // Uses the compliance country when known, else the device locale's
                        // country, such as "DE" for a German default locale.
                        val country = compliance?.country ?: Locale.getDefault().country
                        consentStore.saveConsent(
                            projectId, agreementVersion, country,
                            acceptedWithAdvertising
                        )

                        val reason = MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED
                        // Read after `setAgreedVersion`, so the result carries the values just
                        // stored.
                        val acceptedAgreement = getAcceptedAgreement(activity)
                        val result = ShowResultData(reason, acceptedAgreement)
                        onShowListener?.onAgreementAccepted(result)
                        callback?.accept(result, null)
                    } else {
                        // Declining is reported as an error with code -1, not as a result with a
                        // reason.
                        val error = MRGSError(-1, "Canceled")
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            })
        } catch (e: Exception) {
            // Errors from the asset check, the consent store or showing the fragment all end here.
            // None of them is rethrown.
            Log.e("MRGSGDPR", "#showAgreement failed, cause: ${e.message}", e)
            val error = MRGSError(-1, "Couldn't showAgreement cause: ${e.message}")
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
        }
    }

    private fun showAgreementWithCoppa(
        params: MRGSGDPRShowParams?,
        activity: Activity,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // Null params mean the shared defaults. The COPPA flag is read from the params actually
        // used, so per-call params can turn the COPPA step off.
        val appliedParams = params ?: showParams
        if (appliedParams.isAutomaticCOPPAFlowEnabled) {
            // The agreement is only shown after COPPA finishes without error. A COPPA error ends
            // the flow and is sent to the listener and the callback.
            MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { resultCOPPA, error ->
                if (error == null) {
                    Log.d("MRGSGDPR", "Received COPPA result - $resultCOPPA")
                    showAgreementInternal(activity, appliedParams, callback)
                } else {
                    Log.d("MRGSGDPR", "Received COPPA error - $error")
                    onShowListener?.onAgreementError(error)
                    callback?.accept(null, error)
                }
            }
        } else {
            showAgreementInternal(activity, appliedParams, callback)
        }
    }

    private fun showAgreementAtActivityWithCoppa(activity: Activity, appId: String, agreementFile: String) {
        // Unlike `showAgreementWithCoppa`, this always reads the flag from the shared defaults. It
        // has no callback, so outcomes reach only the listener.
        if (showParams.isAutomaticCOPPAFlowEnabled) {
            MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { resultCOPPA, error ->
                if (error == null) {
                    Log.d("MRGSGDPR", "Received COPPA result - $resultCOPPA")
                    showDefaultAgreement(activity, appId, agreementFile)
                } else {
                    Log.d("MRGSGDPR", "Received COPPA error - $error")
                    onShowListener?.onAgreementError(error)
                }
            }
        } else {
            showDefaultAgreement(activity, appId, agreementFile)
        }
    }

    private fun showDefaultAgreement(activity: Activity?, appId: String, agreementFile: String) {
        // The project id is replaced before the null check, so even a failed call changes it for
        // later calls.
        this.projectId = appId
        if (activity == null) {
            val errorMessage = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $errorMessage")
            onShowListener?.onAgreementError(MRGSError(-1, errorMessage))
            return
        }
        // The instance is created with this activity before any later no-argument `getInstance`
        // use.
        CcpaPreferences.getInstance(activity)
        val availableLocales = getLocalizations(activity)
        val localizationMap = HashMap<String, MRGSGDPRLocalization>()
        // Entries are keyed by language, so a duplicate language keeps the last entry. Example:
        // wanted "de" that is missing gives the "en" entry; if "en" is missing too the result is
        // null, and `prepareShowOptions` picks one later.
        for (localization in availableLocales) {
            val language = localization.language
            localizationMap[language] = localization
        }
        val requestedLocalization = localizationMap[localizationLanguage]
        val localizationEN = localizationMap["en"]
        val selectedLocalization = requestedLocalization ?: localizationEN

        // A copy, so the per-call file and localization overrides never change the shared
        // defaults.
        val params = showParams.copy()
        params.initialAgreementFile = agreementFile
        params.updateAgreementFile = agreementFile

        // When no publisher file was ever set, all three files are the same agreement file.
        params.publisherUpdateFile = if (publisherUpdateFileSet) showParams.publisherUpdateFile else agreementFile
        params.localization = selectedLocalization
        showAgreementInternal(activity, params, null)
    }

    private fun handleShowReason(
        activity: Activity,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?,
        options: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement?
    ) {
        // NONE never opens a dialog. It is still reported as success: NO_AGREEMENT_UPDATES if an
        // agreement was accepted before, otherwise NOT_COMPLIANT.
        if (reason === MRGSGDPRShowReason.NONE) {
            val showResultData: ShowResultData
            if (hasAcceptedAgreement(activity)) {
                showResultData = ShowResultData(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: All up-to-date.")
            } else {
                showResultData = ShowResultData(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
            }
            onShowListener?.onAgreementAccepted(showResultData)
            callback?.accept(showResultData, null)
        } else {
            // Reads the stored compliance again, not the value checked during reason resolution.
            val compliance = complianceCenter.getStoredCompliance(activity)
            Log.d("MRGSGDPR", "#showAgreement with reason: $reason and compliance: $compliance")
            prepareShowOptions(activity, options, reason, agreement, compliance, callback)
        }
    }

    /**
     * Does not need `setup`. Missing input only logs and returns, and the callback is never
     * called.
     */
    override fun checkIfUserGetsUnderGDPR(activity: Activity?, projectId: String?, callback: MRGSGDPR.MRGSGDPRAsyncStatus?) {
        MRGServiceImpl.setAppContext(activity)
        if (activity == null || projectId == null || projectId.isEmpty()) {
            Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR failed, cause: activity - $activity, project - $projectId")
            return
        }
        CcpaPreferences.getInstance(activity)
        if (callback != null) {
            // With no callback, no compliance request is made at all.
            checkCompliance(activity, projectId, Consumer { compliance ->
                Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $compliance")
                // Unknown compliance (null) counts as under GDPR, so it reports true.
                callback.onAsyncStatus(compliance == null || compliance.underGDPR)
            })
        }
    }

    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        // Turns the flag on in the shared defaults. It affects `showAgreement` calls with null
        // params and every `showAgreementAtActivity` call.
        showParams.setAutomaticCOPPAFlowEnabled(true)
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        return complianceCenter.getAcceptedAgreement(context)
    }

    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    override fun getAgreementTime(context: Context): Int {
        val timestamp = complianceCenter.getAgreedTimestamp(context)
        return timestamp.toInt()
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        // Getting the instance with the activity also creates it if needed.
        val preferences = CcpaPreferences.getInstance(activity)
        return preferences.preference
    }

    /**
     * Never throws. A missing, empty or unparseable asset gives an empty list, and each bad array
     * entry is skipped on its own while the rest are kept.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val result = mutableListOf<MRGSGDPRLocalization>()
        try {
            val localizationsInfo = context.assets.open("mrgsgdpr_langs.json")
            val content = IoUtils.readToString(localizationsInfo)
            if (content.isNullOrEmpty()) {
                throw IllegalStateException("Localization json is empty.")
            }
            val array = JSONArray(content)
            for (i in 0 until array.length()) {
                try {
                    val jsonObject = array.getJSONObject(i)
                    result.add(MRGSGDPRLocalization(jsonObject))
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "Couldn't parse localization, cause: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't open localizations: mrgsgdpr_langs.json", e)
        }
        return result
    }

    override fun getSupportedLocalizations(context: Context): List<String> {
        val result = mutableListOf<String>()
        // Entries with an empty language code are left out. Example: languages ["en", "", "fr"]
        // give ["en", "fr"].
        for (localization in getLocalizations(context)) {
            if (localization.language.isNotEmpty()) {
                result.add(localization.language)
            }
        }
        return result
    }

    fun hasAcceptedAgreement(context: Context): Boolean {
        // Used by `handleShowReason` to choose between NO_AGREEMENT_UPDATES and NOT_COMPLIANT.
        return complianceCenter.hasAgreedVersion(context)
    }

    override fun onAgreementAccepted(context: Context, accepted: Boolean) {
        // Requires `setup`. The boolean is passed to `acceptCurrentAgreement` together with the
        // stored project id.
        ensureInitialized()
        val projectId = this.projectId!!
        complianceCenter.acceptCurrentAgreement(context, projectId, accepted)
    }

    override fun onlyEU(enabled: Boolean) {
        // Only read when a show reason is resolved. `shouldShowGDPR` takes its own flag instead.
        onlyEUEnabled = enabled
    }

    override fun openLinkInWebView(context: Context, link: String?, title: String) {
        MRGSWebViewActivity.open(context, title, link)
    }

    override fun resetModule(context: Context) {
        // Each store is cleared only when the singleton is the expected implementation type. The
        // consent store is left alone; `resetConsentStore` clears it.
        val preferences = CcpaPreferences.getInstance()
        if (preferences is CcpaConsent) {
            preferences.clear(context)
        }
        val coppa = MRGSCOPPA.getInstance()
        if (coppa is CoppaImpl) {
            coppa.clearStorage()
        }
        complianceCenter.clearAgreement(context)
    }

    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        showParams.setBackgroundColor(red, green, blue)
    }

    override fun setDelegate(delegate: MRGSGDPR.MRGSGDPRDelegate?) {
        // A delegate is wrapped in an adapter. This replaces any earlier listener, and null
        // removes it.
        setOnShowListener(if (delegate != null) ShowListenerAdapter(delegate) else null)
    }

    override fun setLocalizationLanguage(language: String?) {
        // Null or empty resets the language to "en".
        localizationLanguage = if (language.isNullOrEmpty()) "en" else language
    }

    override fun setOnShowListener(listener: MRGSGDPR.OnShowListener?) {
        onShowListener = listener
    }

    override fun setPublisherUpdateFile(filePath: String?) {
        // The flag is set even for a null path, so a null path is then copied in place of the
        // agreement file.
        publisherUpdateFileSet = true
        showParams.setPublisherUpdateFile(filePath)
    }

    override fun setUseWebViewForExternalLinks(useWebView: Boolean) {
        showParams.setUseWebViewForExternalLinks(useWebView)
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        CcpaPreferences.getInstance(activity).setPreference(preference)
    }

    /**
     * Nothing is stored when accepted is false. The language doesn't change what is stored.
     */
    override fun setUserHasAcceptedAgreement(
        context: Context,
        accepted: Boolean,
        withAdvertising: Boolean,
        language: String
    ) {
        // Unlike `onAgreementAccepted`, this does not need `setup`. An unset project id is passed
        // as the empty string.
        if (accepted) {
            complianceCenter.acceptCurrentAgreement(context, projectId ?: "", withAdvertising)
        }
    }

    override fun setup(context: Context, projectId: String, projectSecret: String) {
        // The arguments are checked before the initialized check, so bad arguments throw even
        // after a successful `setup`.
        require(projectId.isNotEmpty()) {
            "ProjectId cannot be null or empty"
        }
        require(projectSecret.isNotEmpty()) {
            "ProjectSecret cannot be null or empty"
        }
        if (initialized.get()) {
            return
        }
        // The order matters: app context, CCPA preferences, COPPA setup and compliance update must
        // all finish before the flag is set. If any step throws, the module stays uninitialized
        // and `setup` can be called again.
        this.projectId = projectId
        MRGServiceImpl.setAppContext(context)
        CcpaPreferences.getInstance(context)
        val coppa = MRGSCOPPA.getInstance()
        coppa.setUp(projectId, projectSecret)
        complianceCenter.updateCompliance(context, projectId)
        initialized.set(true)
    }

    override fun shouldShowAgreement(activity: Activity, callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>) {
        // The reason and agreement go straight to the caller. No dialog is shown.
        ensureInitialized()
        resolveShowReason(activity, this.projectId!!, onlyEUEnabled, callback)
    }

    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val preferences: CcpaPreferences = CcpaPreferences.getInstance(activity)
        // The button shows when the stored preference is 1 or when the preferences ask for it.
        return (preferences.preference == 1 || preferences.shouldShowButton())
    }

    /**
     * Does not need `setup`. It uses the given appId and checkEu instead of the stored project id
     * and `onlyEUEnabled`. With a null callback nothing is checked.
     */
    override fun shouldShowGDPR(activity: Activity, appId: String, checkEu: Boolean, callback: MRGSGDPR.MRGSGDPRAsyncStatus?) {
        MRGServiceImpl.setAppContext(activity)
        CcpaPreferences.getInstance(activity)
        if (callback != null) {
            resolveShowReason(activity, appId, checkEu) { showReason, agreement ->
                notifyShouldShow(callback, showReason, agreement)
            }
        }
    }

    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    /**
     * Returns at once. The COPPA step and the show run on an executor, and appId replaces the
     * stored project id there.
     */
    override fun showAgreementAtActivity(activity: Activity, filePath: String, appId: String) {
        MRGServiceImpl.setAppContext(activity)
        ExecutorUtils.execute { showAgreementAtActivityWithCoppa(activity, appId, filePath) }
    }

    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        // Null is rejected here too, before the empty file path is passed on.
        if (activity == null) {
            val errorMessage = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $errorMessage")
            onShowListener?.onAgreementError(MRGSError(-1, errorMessage))
            return
        }
        MRGServiceImpl.setAppContext(activity)
        // An empty file path is passed as the agreement file, so file choice is left to
        // `GdprFileResolver`.
        showAgreementAtActivity(activity, "", appId)
    }

    /**
     * On each app start, compliance is fetched again unless it is already known.
     */
    fun handleAppStart() {
        // Does nothing until `setup` or a default-agreement show has set a project id.
        val projectId = projectId ?: return
        complianceCenter.updateCompliance(MRGServiceImpl.getAppContext(), projectId)
    }

    // Public internal compliance methods
    fun getAgreement(context: Context) = complianceCenter.getAgreement(context)

    /**
     * Returns the cached compliance only. No request is made.
     */
    fun getComplianceForActivity(activity: Activity) = complianceCenter.getStoredCompliance(activity)

    fun getComplianceForContext(context: Context) = complianceCenter.getStoredCompliance(context)

    override fun withAdvertising(enabled: Boolean) {
        showParams.withAdvertising(enabled)
    }

    /**
     * Same check that makes `determineShowReason` return VERSION_UPDATE.
     */
    fun hasVersionUpdate(context: Context) = complianceCenter.hasNewAgreementVersion(context)

    /**
     * Same check that makes `determineShowReason` return PUBLISHER_UPDATE. It takes priority over
     * a version update.
     */
    fun hasPublisherUpdate(context: Context) = complianceCenter.hasNewPublisher(context)

    fun resetConsentStore() {
        // Clears only the consent records. The agreement state in `ComplianceCenter` stays, and
        // `resetModule` does not call this.
        consentStore.clear()
    }

    override fun setBackgroundColor(r: Float, g: Float, b: Float) {
        // Alpha is fixed at fully opaque, 1.0.
        showParams.setBackgroundColor(r, g, b, 1.0f)
    }

    override fun setBackgroundColor(r: Float, g: Float, b: Float, a: Float) {
        showParams.setBackgroundColor(r, g, b, a)
    }

    override fun showAgreement(activity: Activity, callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        showAgreement(activity, null, callback)
    }

    override fun showAgreement(activity: Activity, options: MRGSGDPRShowParams?) {
        showAgreement(activity, options, null)
    }

    override fun showAgreement(
        activity: Activity,
        options: MRGSGDPRShowParams?,
        callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // Runs on the caller's thread, so a missing `setup` throws right away. The rest, including
        // COPPA, runs on the executor.
        ensureInitialized()
        ExecutorUtils.execute { showAgreementWithCoppa(options, activity, callback) }
    }

    fun checkCompliance(
        context: Context,
        projectId: String,
        callback: Consumer<ComplianceInfo?>
    ) {
        // Fresh compliance wins and the cache is the fallback. The callback can still get null.
        // Errors are logged and never passed to the callback.
        complianceCenter.updateCompliance(context, projectId) { compliance, error ->
            if (error != null) {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: ${error.message}", error)
            }
            var result = compliance
            if (result == null) {
                Log.w("MRGSGDPR", "Couldn't get compliance info from the internet. Looking for cache.")
                result = complianceCenter.getStoredCompliance(context)
                if (result == null) {
                    Log.w("MRGSGDPR", "Couldn't get compliance info from the cache.")
                }
            }
            Log.d("MRGSGDPR", "#checkCompliance result: $result")
            callback.accept(result)
        }
    }

    fun checkComplianceAsync(
        context: Context,
        projectId: String,
        callback: Function2<Boolean, Exception?, Unit>
    ) {
        // Success needs both no error and a non-null result. There is no cache fallback.
        complianceCenter.updateCompliance(context, projectId) { compliance, error ->
            val success = error == null && compliance != null
            callback(success, error)
        }
    }

    // Decides whether the agreement has to be shown and for which reason.
    private fun determineShowReason(
        context: Context,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>,
        isForGDPRArea: Boolean,
        compliance: ComplianceInfo?
    ) {
        // For users who accepted before, a known publisher change beats a version change, and
        // unknown compliance (null) gives NONE. For users who never accepted: no region check
        // gives INITIAL. Known compliance with neither GDPR nor PIPA gives NONE. Anything else,
        // including null compliance, gives INITIAL.
        val hasAccepted = complianceCenter.hasAgreedVersion(context)
        if (hasAccepted) {
            Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")
            if (compliance == null) {
                val reason = MRGSGDPRShowReason.NONE
                callback.accept(reason, null)
                Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                return
            }
            // For users who accepted before, the agreement is built from the fetched compliance,
            // not from `complianceCenter.getAgreement`.
            val agreement = ComplianceAgreement(compliance)
            val hasPublisherUpdate = complianceCenter.hasNewPublisher(context)
            if (hasPublisherUpdate) {
                Log.d("MRGSGDPR", "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                callback.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                return
            }
            val hasAgreementUpdate = complianceCenter.hasNewAgreementVersion(context)
            if (hasAgreementUpdate) {
                val reason = MRGSGDPRShowReason.VERSION_UPDATE
                callback.accept(reason, agreement)
                Log.d("MRGSGDPR", "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                return
            }
            callback.accept(MRGSGDPRShowReason.NONE, null)
            Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
            return
        }
        Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")
        // Loaded before the branches, so it is passed on even with NONE.
        val agreement = complianceCenter.getAgreement(context)
        if (!isForGDPRArea) {
            Log.d("MRGSGDPR", "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
            callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
        } else if (compliance != null && !compliance.underGDPR && !compliance.underPIPA) {
            Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
            callback.accept(MRGSGDPRShowReason.NONE, agreement)
        } else {
            Log.d("MRGSGDPR", "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
            callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
        }
    }

    private fun notifyShouldShow(
        callback: MRGSGDPR.MRGSGDPRAsyncStatus,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement?
    ) {
        Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
        // Only the reason matters here: anything but NONE reports true, and the agreement is only
        // logged.
        callback.onAsyncStatus(reason !== MRGSGDPRShowReason.NONE)
    }
}
