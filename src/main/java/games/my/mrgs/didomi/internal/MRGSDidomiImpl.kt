/*
 * Wraps the Didomi SDK singleton behind the MRGSDidomi API: status queries go straight to Didomi,
 * and most of them turn exceptions into false or null. setup stores the application and
 * parameters, then initializeDidomi arms an optional timeout job and an optional country-check job
 * before calling Didomi.initialize. Both jobs run in one coroutine scope, and their fields are
 * read and cleared under the lock on this instance. Whichever fires first (timeout, or a non-TCF
 * country answer) cancels the other and reports a skip to consentNotifier and the user listener.
 * Didomi becoming ready cancels both. setup must run before any re-initialization, because
 * onReInitialize reuses the values that setup stored.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.api.Api
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.internal.MRGServiceImpl
import storage.ExecutorUtils
import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.events.ReadyEvent
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.CurrentUserStatus
import io.didomi.sdk.models.UserStatus
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class MRGSDidomiImpl : MRGSDidomi() {

    /**
     * SupervisorJob keeps a failed or cancelled child job from cancelling the scope, so the
     * timeout and country-check jobs can be cancelled independently and new ones launched later.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                CoroutineName("MRGSDidomi")
    )

    private val didomi = Didomi.getInstance()
    /**
     * The API client takes its host configuration from the MRGService instance, cast to
     * MRGServiceImpl when this object is constructed.
     */
    private val api = Api((MRGService.getInstance() as MRGServiceImpl).hostConfig)

    /**
     * The re-initializer calls back into onReInitialize, which reuses the application and
     * parameters saved by setup.
     */
    private val autoReInitializer = AutoReInitializer(didomi, ::onReInitialize)
    private val consentNotifier = ConsentNotifier(didomi)
    private val stateHandler = StateHandler(didomi)

    private var application: Application? = null
    private var initializeParameters: DidomiInitializeParameters? = null
    /**
     * Seconds; a value of zero or below disables the timeout in startInitTimeout, for example the
     * default 0.
     */
    private var initTimeout = 0
    private var checkCountryBeforeInit = false
    private var onDidomiListener: DidomiListenerAdapter? = null
    /**
     * Each job field is non-null only while its coroutine is pending. A null value tells the
     * competing job that it has been superseded.
     */
    private var initTimeoutJob: Job? = null
    private var countryCheckJob: Job? = null

    init {
        // Once Didomi is ready, the pending timeout and country check are no longer needed.
        didomi.addEventListener(object : io.didomi.sdk.events.EventListener() {

            // Because this listener is registered once, cancellation happens only on the first
            // ready event. Later jobs rely on their own isReady checks.
            private val readyHandled = AtomicBoolean(false)

            override fun ready(event: ReadyEvent) {
                if (readyHandled.compareAndSet(false, true)) {
                    synchronized(this@MRGSDidomiImpl) {
                        initTimeoutJob?.let {
                            it.cancel()
                            Log.d("MRGSDidomi", "Init timeout canceled")
                            initTimeoutJob = null
                        }
                        countryCheckJob?.let {
                            it.cancel()
                            Log.d("MRGSDidomi", "Country checking canceled")
                            countryCheckJob = null
                        }
                    }
                }
            }
        })
        didomi.addEventListener(autoReInitializer)
        didomi.addEventListener(stateHandler)
        didomi.addEventListener(consentNotifier)
        // This adapter feeds consentNotifier and stays registered permanently, separate from the
        // optional user adapter managed by setOnDidomiListener.
        didomi.addEventListener(DidomiListenerAdapter(didomi, consentNotifier))
    }

    override fun addEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.addEventListener(listener)
    }

    override fun enableFirebaseConsentSetting(enable: Boolean) {
        consentNotifier.setFirebaseConsentEnabled(enable)
    }

    @Suppress("CheckInternal")
    override fun getCurrentUserStatus(): CurrentUserStatus? {
        MRGSLog.function()
        return try {
            didomi.getCurrentUserStatus()
        } catch (exception: Exception) {
            MRGSLog.d("MRGSDidomi#getCurrentUserStatus failed, cause: $exception")
            null
        }
    }

    @Suppress("CheckInternal")
    override fun getUserStatus(): UserStatus? {
        MRGSLog.function()
        return try {
            didomi.getUserStatus()
        } catch (exception: Exception) {
            MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $exception")
            null
        }
    }

    @Suppress("CheckInternal")
    override fun hasAcceptedAdvertising(): Boolean {
        MRGSLog.function()
        // When consent is not required, advertising counts as accepted. This also applies when the
        // check itself failed, because isConsentRequired maps exceptions to false.
        if (!isConsentRequired) {
            return true
        }
        return try {
            didomi.getUserStatus().purposes.isPurposeAccepted("cookies")
        } catch (exception: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $exception")
            false
        }
    }

    @Suppress("CheckInternal")
    override fun hasAcceptedAgreement(): Boolean {
        MRGSLog.function()
        // Unlike the other queries, this has no try block, so a Didomi exception reaches the
        // caller.
        return didomi.hasAcceptedAgreement()
    }

    @Suppress("CheckInternal")
    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        MRGSLog.function()
        if (!isConsentRequired) {
            return true
        }
        return try {
            val purposes = didomi.getUserStatus().purposes
            // hasAcceptedAdvertising re-reads the status and the consent requirement itself. The
            // result is true only if "cookies", "create_ads_profile" and "select_personalized_ads"
            // are all accepted.
            hasAcceptedAdvertising() && purposes.isPurposeAccepted("create_ads_profile")
                    && purposes.isPurposeAccepted("select_personalized_ads")
        } catch (exception: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $exception")
            false
        }
    }

    @Suppress("CheckInternal")
    override fun isConsentRequired(): Boolean {
        MRGSLog.function()
        return try {
            didomi.isConsentRequired()
        } catch (exception: Exception) {
            MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $exception")
            false
        }
    }

    override fun removeEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.removeEventListener(listener)
    }

    override fun reset() {
        didomi.reset()
    }

    override fun setAutoReInitialize(enable: Boolean) {
        MRGSLog.d("MRGSDidomi#setAutoReInitialize: $enable")
        autoReInitializer.setEnabled(enable)
    }

    override fun setCheckCountryBeforeInit(enable: Boolean) {
        Log.d("MRGSDidomi", "#setCheckCountryBeforeInit: $enable")
        checkCountryBeforeInit = enable
    }

    override fun setInitTimeout(timeoutSec: Int) {
        Log.d("MRGSDidomi", "#setInitTimeout: $timeoutSec")
        initTimeout = timeoutSec
    }

    override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
        MRGSLog.function()
        // Unregisters any earlier adapter first, so at most one user listener is attached. Passing
        // null only unregisters it.
        onDidomiListener?.let(didomi::removeEventListener)
        onDidomiListener = if (null != listener) {
            DidomiListenerAdapter(didomi, listener).also(didomi::addEventListener)
        } else {
            null
        }
    }

    override fun setup(context: Context, apiKey: String) {
        MRGSLog.function()
        // Only an empty key is rejected; a blank key such as " " passes.
        require(apiKey.length > 0) { "Didomi apiKey cannot be null or empty." }
        setup(context, DidomiInitializeParameters(apiKey))
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        MRGSLog.function()
        return try {
            didomi.shouldUserStatusBeCollected()
        } catch (exception: Exception) {
            MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $exception")
            false
        }
    }

    override fun showNotice(activity: Activity) {
        MRGSLog.function()
        // The smart cast sends this call to the FragmentActivity overload, not back into this
        // method.
        if (activity is FragmentActivity) {
            showNotice(activity)
            return
        }
        // Plain activities get a proxy activity instead, shown only after Didomi is ready and only
        // if user status should be collected.
        didomi.onReadySafe {
            if (didomi.shouldUserStatusBeCollected()) {
                ProxyNoticeActivity.show(activity)
            }
        }

    }

    override fun showNotice(activity: FragmentActivity) {
        MRGSLog.function()
        ExecutorUtils.runOnMainThread {
            try {
                // Runs on the main thread; failures are logged rather than thrown to the caller.
                didomi.setupUI(activity)
            } catch (e: Exception) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: ${e.message}", e)
            }
        }
    }

    override fun showPreferences(activity: Activity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: FragmentActivity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: Activity, views: Views?) {
        MRGSLog.function()
        if (activity is FragmentActivity) {
            showPreferences(activity, views)
            return
        }
        didomi.onReadySafe {
            ProxyPreferenceActivity.show(activity, views?.originalView)
        }
    }

    override fun setup(context: Context, params: DidomiInitializeParameters) {
        MRGSLog.function()
        // Only the first context is kept; later setup calls reuse that application but replace the
        // parameters.
        if (application == null) {
            application = context.applicationContext as Application
        }
        initializeParameters = params
        initializeDidomi(application!!, params)
    }

    override fun showPreferences(activity: FragmentActivity, views: Views?) {
        MRGSLog.function()
        didomi.onReadySafe {
            ExecutorUtils.runOnMainThread {
                try {
                    didomi.showPreferences(activity, views?.originalView)
                } catch (exception: Exception) {
                    MRGSLog.error("MRGSDidomi#showPreferences failed, cause: ${exception.message}", exception)
                }
            }
        }
    }

    fun onReInitialize() {
        try {
            // If setup never ran, casting the null fields throws, and the catch logs the
            // re-initialization as skipped.
            this.initializeDidomi(application as Application, initializeParameters as DidomiInitializeParameters)
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: " + e.message)
        }
    }

    fun refreshState() {
        stateHandler.refresh()
    }

    fun initializeDidomi(application: Application, params: DidomiInitializeParameters) {
        try {
            Log.d("MRGSDidomi", "Starting initialization")
            // The timeout and country check are armed before initialize. If Didomi is already
            // ready, both return without launching anything.
            startInitTimeout()
            checkCountry(application, params)
            didomi.initialize(application, params)
        } catch (e: Exception) {
            Log.e("MRGSDidomi", "Couldn't initialize Didomi cause: ${e.message}", e)
        }
    }

    // Asks the backend whether the user's country requires TCF consent; if not, initialization is skipped.
    private fun checkCountry(application: Application, parameters: DidomiInitializeParameters) {
        // This unlocked check avoids taking the lock in the common case. The same condition is
        // checked again under the lock, because another thread may have launched a job in between.
        if (didomi.isReady() || !checkCountryBeforeInit || countryCheckJob != null) {
            return
        }
        synchronized(this) {
            if (didomi.isReady() || !checkCountryBeforeInit || countryCheckJob != null) {
                return
            }
            Log.d("MRGSDidomi", "Starting country checking")
            countryCheckJob = scope.launch {
                // If the ready listener or the timeout cancelled this job during the request,
                // isActive is false and the answer is dropped.
                val isTcfCountry = api.isTcfCountry(application, parameters.apiKey)
                if (isActive) {
                    onCountryChecked(isTcfCountry)
                }
            }
        }
    }

    private fun onCountryChecked(isTcfCountry: Boolean) {
        // A TCF country lets initialization continue, and the timeout stays armed. Cleared
        // outside the lock, so a later initializeDidomi may start a new check.
        if (isTcfCountry) {
            countryCheckJob = null
            Log.d("MRGSDidomi", "Couldn't stop Didomi init by country, cause: Didomi should be initialized.")
            return
        }
        synchronized(this) {
            // Once Didomi is ready, a non-TCF answer is too late to skip anything, so only the
            // field is cleared.
            if (didomi.isReady()) {
                countryCheckJob = null
                Log.d("MRGSDidomi", "Couldn't stop Didomi init by country, cause: Didomi is ready now.")
                return
            }
            // Null when the timeout already took over and cancelled this check.
            if (countryCheckJob == null) {
                return
            }
            countryCheckJob = null
            Log.d("MRGSDidomi", "Check country trigger was reached.")
            // The country check has won, so the pending timeout is cancelled to prevent a second
            // skip report with TIMEOUT.
            initTimeoutJob?.let {
                it.cancel()
                initTimeoutJob = null
            }
        }
        // Notifications are sent outside the lock, so listener code never runs while this instance
        // is locked. consentNotifier is informed inline; the user listener is called through
        // ExecutorUtils.execute.
        consentNotifier.onInitializationSkipped(InitializationSkipReason.NOT_TCF_COUNTRY)
        ExecutorUtils.execute {
            onDidomiListener?.onInitializationSkipped(InitializationSkipReason.NOT_TCF_COUNTRY)
        }
    }

    // Skips initialization if Didomi is not ready within the configured number of seconds.
    private fun startInitTimeout() {
        // initTimeout is written without the lock by setInitTimeout, so it is read again after the
        // lock is acquired.
        var timeout = initTimeout
        if (didomi.isReady() || timeout <= 0 || initTimeoutJob != null) {
            return
        }
        synchronized(this) {
            timeout = initTimeout
            if (didomi.isReady() || timeout <= 0 || initTimeoutJob != null) {
                return
            }
            Log.d("MRGSDidomi", "Starting initialization timeout: $timeout")
            initTimeoutJob = scope.launch {
                // Converts seconds to milliseconds, for example an initTimeout of 5 gives a delay
                // of 5000 ms.
                delay(TimeUnit.SECONDS.toMillis(timeout.toLong()))
                onInitTimeout()
            }
        }
    }

    /**
     * Runs on the scope's Default dispatcher after the delay. Cancelling the job during the delay
     * prevents it from running at all.
     */
    private fun onInitTimeout() {
        synchronized(this) {
            if (didomi.isReady()) {
                initTimeoutJob = null
                Log.d("MRGSDidomi", "Couldn't stop Didomi init by timeout, cause: Didomi is ready now.")
                return
            }
            // Null when the country check already took over and cancelled the timeout.
            if (initTimeoutJob == null) {
                return
            }
            initTimeoutJob = null
            Log.d("MRGSDidomi", "Init timeout trigger was reached.")
            // The timeout has won, so the country check is cancelled. Its isActive check then
            // drops any later answer.
            countryCheckJob?.let {
                it.cancel()
                countryCheckJob = null
            }
        }
        // Mirrors the country-check path, but reports TIMEOUT as the skip reason.
        consentNotifier.onInitializationSkipped(InitializationSkipReason.TIMEOUT)
        ExecutorUtils.execute {
            onDidomiListener?.onInitializationSkipped(InitializationSkipReason.TIMEOUT)
        }
    }
}
