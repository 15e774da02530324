/*
 * Implements the MRGSUmp consent API on top of the Google UMP SDK's ConsentInformation. setup
 * checks the AdMob application ID in the manifest, stores the consent information and application
 * context on its first call, and launches runSetup in a supervisor coroutine scope. The query
 * methods only read the stored consent information and, where it gives no clear answer, the IABTCF
 * strings in default shared preferences. Form completions from showNotice and showPreferences feed
 * onConsentChanged, which emits FINISHED on the core bus, records metrics, enables Firebase
 * Analytics at most once and notifies the listener dispatcher. reset cancels setupJob and clears
 * the shared state.
 */
package games.my.mrgs.ump.internal

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.didomi.internal.AcceptanceLevel
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpListener
import games.my.mrgs.ump.MRGSUmpSetupParams
import games.my.mrgs.ump.internal.api.Api
import games.my.mrgs.utils.optional.Consumer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class UmpImpl : MRGSUmp() {

    /**
     * This is set only when setup first creates consentInformation. Readers check
     * consentInformation != null before touching it, because reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Volatile
    lateinit var context: Context

    @Volatile
    var setupParams: MRGSUmpSetupParams? = null

    /**
     * This stays null until the first setup. Every query method logs a warning and returns false
     * while it is null.
     */
    @Volatile
    var consentInformation: ConsentInformation? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so a later setup
     * can still launch on it.
     */
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSUmp"),
    )
    val mutex = Mutex()

    var setupJob: Job? = null // стартап асинхронный, нужен handle, чтобы погасить его на reset().
    val setupInProgress = AtomicBoolean(false)

    // включение сбора Firebase Analytics делается не больше одного раза
    val firebaseConsentApplied = AtomicBoolean(false)

    val listenerState = UmpListenerDispatcher()

    val setupState = AtomicReference(SetupState.NONE)

    /**
     * This is built eagerly at construction, so MRGService's instance must already be an
     * MRGServiceImpl or the cast throws ClassCastException.
     */
    val apiClient = Api(hosts = (MRGService.getInstance() as MRGServiceImpl).getHostConfig())

    /**
     * lazy delays building the buffer until the first metric is recorded.
     */
    val tracker = lazy { createTracker() }

    fun createTracker(): UmpMetricBuffer {
        return UmpMetricBuffer()
    }

    override fun hasAcceptedAdvertising(): Boolean {
        Log.d("MRGService", "[MRGSUmp] #hasAcceptedAdvertising")
        if (consentInformation == null) {
            Log.w(
                "MRGService",
                "[MRGSUmp] #hasAcceptedAdvertising returned incorrect data cause: UMP wasn't initialized",
            )
        }
        // NOT_REQUIRED means consent is not needed, so advertising is reported as accepted without
        // checking TCF data.
        if (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return true
        }
        // fallback: purpose #1 (GDPR IABTCF) — только когда UMP вообще настроен
        if (consentInformation != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val purposeConsent = prefs.getString("IABTCF_PurposeConsents", "").orEmpty()
            // This is the same test as isPurposeConsented(1). "1010" gives true, and an empty
            // string gives false.
            return purposeConsent.isNotEmpty() && purposeConsent[0] == '1'
        }
        return false
    }

    override fun hasAcceptedAgreement(): Boolean {
        Log.d("MRGService", "[MRGSUmp] #hasAcceptedAgreement")
        if (consentInformation == null) {
            Log.w(
                "MRGService",
                "[MRGSUmp] #hasAcceptedAgreement returned incorrect data cause: UMP wasn't initialized",
            )
        }
        // Only OBTAINED counts here. NOT_REQUIRED, REQUIRED, UNKNOWN and null all give false,
        // unlike the advertising checks, where NOT_REQUIRED gives true.
        return consentInformation?.consentStatus == ConsentInformation.ConsentStatus.OBTAINED
    }

    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        Log.d("MRGService", "[MRGSUmp] #hasAcceptedPersonalizedAdvertising")
        if (consentInformation == null) {
            Log.w(
                "MRGService",
                "[MRGSUmp] #hasAcceptedPersonalizedAdvertising returned incorrect data cause: UMP wasn't initialized",
            )
        }
        if (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return true
        }
        // fallback: purpose #1/#3/#4 (GDPR IABTCF) — только когда UMP вообще настроен
        val ctx = when (consentInformation != null) {
            true -> context
            else -> null
        }
        // Purposes 1, 3 and 4 must all be '1'. "1011" passes all three, while "1101" fails on
        // purpose 3.
        return ctx != null &&
            ctx.isPurposeConsented(1) &&
            ctx.isPurposeConsented(3) &&
            ctx.isPurposeConsented(4)
    }

    /**
     * Only REQUIRED returns true. An uninitialized UMP gives false.
     */
    override fun isPrivacyOptionsRequired(): Boolean {
        Log.d("MRGService", "[MRGSUmp] #isPrivacyOptionsRequired")
        if (consentInformation == null) {
            Log.w(
                "MRGService",
                "[MRGSUmp] #hasAcceptedAgreement returned incorrect data cause: UMP wasn't initialized",
            )
        }
        // здесь не блокируемся: просто читаем поле consentInformation
        return consentInformation?.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /**
     * consentInformation and context are kept, and only the UMP-stored consent is wiped, so the
     * next setup reuses the same ConsentInformation. firebaseConsentApplied is not cleared, so
     * Firebase Analytics is not enabled a second time after a reset.
     */
    override fun reset() {
        Log.d("MRGService", "[MRGSUmp] #reset")
        // погасить идущий стартап, потом полностью обнулить все state-ы
        setupJob?.cancel()
        setupJob = null
        setupState.set(SetupState.NONE)
        consentInformation?.reset()
        listenerState.ready = false
        listenerState.consentStatusReceived = false
        listenerState.initializationSkipReason = null
        setupParams = null
    }

    override fun setOnUmpListener(listener: MRGSUmpListener?) {
        Log.d("MRGService", "[MRGSUmp] #setOnUmpListener: $listener")
        // здесь не блокируемся: просто замена ссылки в state
        listenerState.setListener(listener)
    }

    override fun setup(activity: Activity, setupParams: MRGSUmpSetupParams) {
        Log.d("MRGService", "[MRGSUmp] #setup")
        // A missing or blank APPLICATION_ID throws IllegalStateException to the caller. A known
        // placeholder only logs a warning. An unreadable ApplicationInfo is logged and ignored.
        try {
            val app = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA,
            )
            val metaData = app.metaData
            if (metaData == null || !metaData.containsKey("com.google.android.gms.ads.APPLICATION_ID")) {
                throw IllegalStateException(
                    "Missing AdMob Application ID in AndroidManifest.xml. Add <meta-data android:name=\"com.google.android.gms.ads.APPLICATION_ID\" android:value=\"YOUR_ADMOB_APP_ID\"/> inside the <application> tag.",
                )
            }
            val appId = metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
            if (appId.isNullOrBlank()) {
                throw IllegalStateException(
                    "android:name=\"com.google.android.gms.ads.APPLICATION_ID\" in AndroidManifest.xml cannot be empty.",
                )
            }
            if (appId == "YOUR_ADMOB_APP_ID" || appId == "ca-app-pub-xxxxxxxxxxxxxxxx~yyyyyyyyyy") {
                Log.w(
                    "MRGService",
                    "[MRGSUmp] android:name=\"com.google.android.gms.ads.APPLICATION_ID\" is still set to example placeholder.",
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(
                "MRGService",
                "[MRGSUmp] Could not access ApplicationInfo to verify android:name=\"com.google.android.gms.ads.APPLICATION_ID\", cause: $e",
            )
        }

        // Only ConsentSetupParams from the builder are accepted. Any other subclass throws before
        // consentInformation or context is set.
        if (setupParams !is ConsentSetupParams) {
            throw IllegalArgumentException("Use MRGSUmpSetupParams#newBuilder() to create an instance.")
        }
        // The first call gets ConsentInformation from the activity and stores it together with the
        // application context, which outlives the activity. Later calls reuse both.
        val consentInformation = this.consentInformation
            ?: UserMessagingPlatform.getConsentInformation(activity).also {
                this.context = activity.applicationContext
                this.consentInformation = it
            }
        // setup returns at once. The consent work runs asynchronously in runSetup on
        // Dispatchers.Default.
        scope.launch { runSetup(scope, setupParams, consentInformation, activity) }
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        Log.d("MRGService", "[MRGSUmp] #shouldUserStatusBeCollected")
        if (consentInformation == null) {
            Log.w(
                "MRGService",
                "[MRGSUmp] #shouldUserStatusBeCollected returned incorrect data cause: UMP wasn't initialized",
            )
        }
        // здесь не блокируемся: просто читаем поле consentInformation
        return consentInformation?.consentStatus ==
            ConsentInformation.ConsentStatus.REQUIRED
    }

    override fun showNotice(activity: Activity, callback: Consumer<MRGSError?>) {
        Log.d("MRGService", "[MRGSUmp] #showNotice")
        // The status is sampled on the main thread before the form loads, so the completion can
        // tell that consent was REQUIRED and has just been obtained.
        ThreadUtils.runOnUiThread {
            // здесь не блокируемся: читаем status и запускаем показ только на Main
            val wasStatusRequired =
                consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
                onNoticeCompleted(wasStatusRequired, callback, error)
            }
        }
    }

    override fun showPreferences(activity: Activity, callback: Consumer<MRGSError?>) {
        Log.d("MRGService", "[MRGSUmp] #showPreferences")
        ThreadUtils.runOnUiThread {
            // здесь не блокируемся: запускаем показ на Main, состояние меняется в колбэке
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
                onPreferencesCompleted(callback, error)
            }
        }
    }

    /**
     * Consent handling runs only when there is no error and the status was REQUIRED before the
     * form, so an unneeded form records nothing. The caller's callback receives null on success,
     * or the FormError mapped to an MRGSError under the com.google domain.
     */
    fun onNoticeCompleted(wasStatusRequired: Boolean, callback: Consumer<MRGSError?>, error: FormError?) {
        Log.d("MRGService", "[MRGSUmp] #showNotice completed $error")
        if (error == null && wasStatusRequired) {
            // consent только что получен — считаем метрику и сразу уведомляем слушатель
            tracker.value.recordMetric(0)
            onConsentChanged(true)
        }
        callback.accept(error?.let { MRGSError("com.google", it.errorCode, it.message) })
    }

    fun onPreferencesCompleted(callback: Consumer<MRGSError?>, error: FormError?) {
        Log.d("MRGService", "[MRGSUmp] #showPreferences completed $error")
        // Unlike the notice path, every successful close of the privacy options form records
        // metrics 0 and 9 and reruns onConsentChanged, whatever the previous status was.
        if (error == null) {
            tracker.value.apply {
                recordMetric(0)
                recordMetric(9)
            }
            // форма закрылась — сразу уведомляем слушатель
            onConsentChanged(true)
        }
        callback.accept(error?.let { MRGSError("com.google", it.errorCode, it.message) })
    }

    // реакция на полученное согласие: шина, метрики, Firebase Analytics и слушатель
    fun onConsentChanged(reportMetrics: Boolean) {
        // Without consentInformation nothing happens. This guard also ensures that context is
        // initialized before it is read below.
        val info = consentInformation ?: run {
            return
        }
        Log.d("MRGService", "[MRGSUmp] #onConsentChanged: ${info.consentStatus}")
        // согласие ещё не получено
        if (info.consentStatus == ConsentInformation.ConsentStatus.UNKNOWN ||
            info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
        ) {
            return
        }
        // FINISHED is emitted for OBTAINED and NOT_REQUIRED alike, whether or not metrics are
        // reported.
        CoreDelegates.consentStatuses.tryEmit(ConsentStatus.FINISHED)
        if (reportMetrics) {
            val tracker = tracker.value
            val ctx = context
            tracker.recordMetric(1)
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val allSettings = arrayOf(
                "IABTCF_PurposeConsents",
                "IABTCF_PurposeLegitimateInterests",
                "IABTCF_VendorConsents",
                "IABTCF_VendorLegitimateInterests",
            ).map { prefs.getString(it, "").orEmpty() }
            // The four TCF strings decide the level. Only '1's give ACCEPTED_ALL, only '0's give
            // DECLINED_ALL, and a mix gives PARTIAL. For example, "111" plus three empty strings
            // gives ACCEPTED_ALL, because empty strings contain neither character, while "110"
            // gives PARTIAL.
            val acceptanceLevel = if (allSettings.any(String::isNotEmpty)) {
                val containsDeclined = allSettings.any { it.contains('0') }
                val containsAccepted = allSettings.any { it.contains('1') }
                when {
                    !containsDeclined && containsAccepted -> AcceptanceLevel.ACCEPTED_ALL
                    containsDeclined && !containsAccepted -> AcceptanceLevel.DECLINED_ALL
                    else -> AcceptanceLevel.PARTIAL
                }
            } else {
                // все строки TCF пустые
                AcceptanceLevel.DECLINED_ALL
            }
            when (acceptanceLevel) {
                AcceptanceLevel.ACCEPTED_ALL -> tracker.recordMetric(2)
                AcceptanceLevel.DECLINED_ALL -> tracker.recordMetric(3)
                AcceptanceLevel.PARTIAL -> tracker.recordMetric(4)
            }
            // Metrics 6, 7 and 8 are added independently for purposes 1, 3 and 4, on top of one of
            // 2, 3 or 4 for the overall level.
            if (ctx.isPurposeConsented(1)) {
                tracker.recordMetric(6)
            }
            if (ctx.isPurposeConsented(3)) {
                tracker.recordMetric(7)
            }
            if (ctx.isPurposeConsented(4)) {
                tracker.recordMetric(8)
            }
        }
        // This runs only when setup params exist and enable the Firebase consent setting. reset
        // clears setupParams, so nothing is enabled until setup runs again.
        setupParams?.takeIf(MRGSUmpSetupParams::isFirebaseConsentSettingEnabled)?.let {
            // включаем сбор Firebase Analytics через reflection, один раз
            val canApply = firebaseConsentApplied.compareAndSet(false, true)
            // compareAndSet lets only the first caller across threads enter. The flag stays set
            // even if the reflection call below fails.
            if (canApply) {
                val ctx = context
                try {
                    // Both Firebase Analytics calls are looked up by name, so a missing class or
                    // method only produces a warning log and does not stop the rest of
                    // onConsentChanged.
                    val firebaseAnalytics = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                        .getMethod("getInstance", Context::class.java)
                        .invoke(null, ctx)
                    Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                        .getMethod("setAnalyticsCollectionEnabled", Boolean::class.javaPrimitiveType)
                        .invoke(firebaseAnalytics, true)
                    Log.d("MRGService", "[MRGSUmp] FirebaseAnalytics#setAnalyticsCollectionEnabled was called via reflection")
                } catch (t: Throwable) {
                    Log.w("MRGService", "[MRGSUmp] FirebaseAnalytics#setAnalyticsCollectionEnabled via reflection failed, cause: $t")
                }
            }
        }
        // The listener is notified last, after the bus, metrics and Firebase steps, and only on
        // paths that passed the status check.
        listenerState.onConsentStatusReceived()
    }
}
