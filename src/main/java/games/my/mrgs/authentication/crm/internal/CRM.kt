/*
 * Implements the CRM subscription client: it resolves a game user id, gets a hosted subscription
 * URL for Telegram or email, then opens or returns that URL and tracks pending subscriptions
 * through a lazily created SubscriptionWatcher. Public calls launch their work on a private
 * coroutine scope on the Default dispatcher and hand results back to callbacks on the main thread.
 * Email support depends on attachEmailSupport having supplied auth settings and providers; without
 * them the email flow falls back to the server deep-link request, and the session hooks do
 * nothing. The watcher reports confirmed subscriptions through dispatchSubscriptions to whichever
 * listener is registered at that moment.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.safedk.android.utils.Logger
import device.DeviceIdProvider
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthenticationError
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmAuthApi
import games.my.mrgs.authentication.crm.internal.api.CrmServerApiImpl
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLinkRequest
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.MRGSErrors
import games.my.mrgs.authentication.mygames.internal.CloseAwareConsumer
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.Locale
import java.util.UUID
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import webview.WebViewChecker

class CRM(private val projectId: String) : MRGSCRM() {

    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the scope, so later calls
     * still run; every launch in this class goes through this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSCRM"))

    /**
     * Created on first use; building the watcher calls getApi, so the first watcher access also
     * creates the API client.
     */
    private val apiLazy = lazy { createApi(this) }
    private fun getApi(): CrmAuthApi = apiLazy.value

    private val watcherLazy = lazy { createWatcher(this) }
    private fun getWatcher(): SubscriptionWatcher = watcherLazy.value

    /**
     * Read only when the watcher reports subscriptions; if it is null at that moment the report is
     * dropped, not queued.
     */
    @Volatile
    private var subscribedListener: OnSubscribedListener? = null

    // Email subscription support, set by attachEmailSupport().
    @Volatile private var settings: MRGSMyGamesAuthParams? = null
    /**
     * These fields are volatile because attachEmailSupport may write them on one thread while
     * request coroutines read them on Default threads; they are written one by one, so a request
     * racing with an attach call can see a mix of old and new values.
     */
    @Volatile private var accessTokenProvider: (() -> MRGSAccessToken?)? = null
    @Volatile private var currentUserProvider: (() -> MRGSUser?)? = null
    @Volatile private var onSessionToken: ((String) -> Unit)? = null
    @Volatile private var onStartSessionCheck: (() -> Unit)? = null

    /**
     * Calling it again replaces every provider; requests made before the first call see null
     * settings and providers.
     */
    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit,
    ) {
        this.settings = settings
        this.accessTokenProvider = accessTokenProvider
        this.currentUserProvider = currentUserProvider
        this.onSessionToken = onSessionToken
        this.onStartSessionCheck = onStartSessionCheck
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>?, MRGSError?>) {
        // A null id makes resolveUserId fall back to the current MRGSUsers user.
        isSubscribed(null, callback)
    }

    override fun requestSubscriptionUrl(
        params: SubscriptionUrlParams,
        callback: BiConsumer<String?, MRGSError?>,
    ) {
        // Unlike subscribe, this path sends the session token and starts the session check right
        // away, before anyone opens the URL, then registers the watch and returns only the URL;
        // for Telegram the first two steps do nothing.
        scope.launch {
            try {
                val network = params.network
                val result = fetchSubscriptionUrl(network, params.userId, params.email)
                sendSessionToken(network, result)
                runSessionCheck(network)
                startWatch(network, result)
                withContext(Dispatchers.Main) { callback.accept(result.url, null) }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#requestSubscriptionUrl failed, cause: ", e)
                withContext(Dispatchers.Main) { callback.accept(null, e.toMrgsError()) }
            }
        }
    }

    /**
     * Restores the subscription watcher and runs its checks.
     */
    fun restoreAndRunChecking() {
        // Runs on the class scope, so the caller is not blocked while the watcher restores its
        // saved watches.
        scope.launch { getWatcher().restoreAndRun() }
    }

    override fun setOnSubscribedListener(listener: OnSubscribedListener?) {
        MRGSLog.function()
        subscribedListener = listener
    }

    override fun subscribe(activity: Activity, params: SubscribeParams) {
        subscribe(activity, params, null)
    }

    override fun isSubscribed(
        userId: String?,
        callback: BiConsumer<List<MRGSCRMSubscription>?, MRGSError?>,
    ) {
        scope.launch {
            try {
                // Fails with ERROR_USER_ID_REQUIRED when neither the argument nor MRGSUsers has a
                // non-empty id.
                val resolvedUserId = resolveUserId(userId)
                    ?: throw IllegalStateException(ERROR_USER_ID_REQUIRED)
                // The id from the attached current-user provider is sent only when non-empty;
                // without attachEmailSupport it stays null.
                val sezamUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }
                val language = MRGSDevice.getInstance().language
                val result = getApi().requestCrmToken(resolvedUserId, language, sezamUserId)
                // Entries with subscribedAt of zero or less count as not subscribed and are
                // dropped, so a user with no active subscription gets an empty list and a null
                // error.
                val subscriptions = result
                    .filter { it.subscribedAt > 0 }
                    .map { Subscription(it.network, it.subscribedAt) }
                withContext(Dispatchers.Main) { callback.accept(subscriptions, null) }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#isSubscribed failed, cause: ", e)
                // Failures still pass a non-null empty list alongside the error.
                withContext(Dispatchers.Main) { callback.accept(emptyList(), e.toMrgsError()) }
            }
        }
    }

    override fun subscribe(
        activity: Activity,
        params: SubscribeParams,
        consumer: Consumer<MRGSError>?,
    ) {
        scope.launch {
            try {
                val network = params.network
                val result = fetchSubscriptionUrl(network, params.userId, params.email)

                // Opening the page starts activities, so it is switched to the main thread.
                withContext(Dispatchers.Main) {
                    openSubscriptionPage(activity, network, result, consumer)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#subscribe failed, cause: ", e)
                withContext(Dispatchers.Main) { consumer?.accept(e.toMrgsError()) }
            }
        }
    }

    // region Subscription URL requests

    /** Server response for a CRM subscription, normalized across the token and deep-link flows. */
    private data class SubscriptionResult(
        val url: String,
        val userId: String,
        val sessionToken: String?,
        val expiry: Long,
        val cached: Boolean,
    )

    private fun localeTag(): String {
        /**
         * An empty language falls back to English: "en" gives "en_US", "de" gives "de_DE"
         * (uppercased with the default locale), and "" gives "en_US".
         */
        val language = MRGSDevice.getInstance().language!!.ifEmpty { "en" }
        return if (language == "en") "en_US" else language + "_" + language.uppercase(Locale.getDefault())
    }

    private fun resolveHost(params: MRGSMyGamesAuthParams): String {
        val host = params.host
        return if (!host.isNullOrEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
            Uri.parse(host).host!!
        } else {
            val prefix = "account."
            val h = if (host.isNullOrEmpty()) prefix + "service.example" else prefix + host
            if (params.isDevEnvironment) h.replace(prefix, prefix + "dev-") else h
        }
    }

    /** Builds an `/subscription/` URL directly from the current auth params; used for email logins. */
    private fun buildSubscriptionUrl(userId: String, email: String?, sessionToken: String): String? {
        // Returning null here makes fetchSubscriptionUrl use the server deep-link request instead.
        val params = settings ?: return null
        val clientId = params.clientId
        if (clientId.isNullOrEmpty()) return null

        val builder = Uri.parse("https://" + resolveHost(params)).buildUpon()
            .path("/subscription/")
            .appendQueryParameter("client_id", params.clientId)
            .appendQueryParameter("ingame_id", userId)
            .appendQueryParameter("lang", localeTag())
            .appendQueryParameter("country", MRGSDevice.getInstance().country)
            .appendQueryParameter("language", MRGSDevice.getInstance().language)
            .appendQueryParameter("platform", "Android")
            .appendQueryParameter("session_token", sessionToken)

        if (!email.isNullOrEmpty()) builder.appendQueryParameter("email", email)

        // The access token is added only when it is present and AuthUtils.isExpired reports it as
        // not expired.
        val accessToken = accessTokenProvider?.invoke()?.takeUnless(AuthUtils::isExpired)?.accessToken
        if (!accessToken.isNullOrEmpty()) builder.appendQueryParameter("access_token", accessToken)

        return builder.build().toString()
    }

    private fun buildRequest(
        userId: String,
        email: String?,
        sessionToken: String,
        sezamUserId: String?,
    ): SocialDeepLinkRequest {
        val device = MRGSDevice.getInstance()
        // As in buildSubscriptionUrl, an expired token is left out, so the server request then
        // carries a null access token.
        val tokenInfo = accessTokenProvider?.invoke()?.takeUnless(AuthUtils::isExpired)
        return SocialDeepLinkRequest(
            MRGSCRMNetwork.MY_GAMES_EMAIL,
            userId,
            device.language,
            email.takeIf { !it.isNullOrEmpty() },
            tokenInfo?.accessToken,
            device.country,
            device.language,
            "Android",
            sessionToken,
            settings?.host.takeIf { !it.isNullOrEmpty() },
            sezamUserId,
        )
    }

    private suspend fun fetchSocialDeepLink(request: SocialDeepLinkRequest): SubscriptionResult {
        // Server-built results carry the server's expiry and subscribed flag; the flag becomes
        // cached, which makes startWatch skip them.
        val result = getApi().requestSession(request)
        return SubscriptionResult(
            result.url, request.userId, request.sessionToken, result.expiresAt, result.subscribed,
        )
    }

    /**
     * Requests a hosted subscription URL:
     *  - Telegram always goes through the server deep-link endpoint.
     *  - Email prefers a client-built `/subscription/` URL and falls back to the server
     *    deep-link when the auth snapshot is incomplete.
     */
    private suspend fun fetchSubscriptionUrl(
        network: MRGSCRMNetwork,
        userId: String?,
        email: String?,
    ): SubscriptionResult {
        val resolvedUserId = resolveUserId(userId)
            ?: throw IllegalStateException(ERROR_USER_ID_REQUIRED)

        val sezamUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }

        // Telegram sends no session token, so its request carries only the network, user id,
        // language and sezam id.
        if (network == MRGSCRMNetwork.TELEGRAM) {
            val request = SocialDeepLinkRequest(
                MRGSCRMNetwork.TELEGRAM, resolvedUserId, MRGSDevice.getInstance().language,
                sezamUserId = sezamUserId,
            )
            return fetchSocialDeepLink(request)
        }

        // The same token goes into the URL and is later passed to onSessionToken, which ties the
        // web session to this request.
        val sessionToken = newSessionToken(resolvedUserId)
        val requestUrl = buildSubscriptionUrl(resolvedUserId, email, sessionToken)
        if (requestUrl != null) {
            // A client-built URL has expiry 0 and is never marked cached, so startWatch always
            // registers it.
            return SubscriptionResult(requestUrl, resolvedUserId, sessionToken, 0, false)
        }
        return fetchSocialDeepLink(buildRequest(resolvedUserId, email, sessionToken, sezamUserId))
    }

    private suspend fun newSessionToken(userId: String) = buildString {
        // For device id "abc" and user "42" the result is "abc-<uuid>-42"; with no device id it is
        // "<uuid>-42".
        val deviceId = DeviceIdProvider.getDeviceId(MRGSDevice.getInstance())
        if (!deviceId.isNullOrEmpty()) {
            append(deviceId).append('-')
        }
        append(UUID.randomUUID().toString()).append('-').append(userId)
    }

    // endregion

    // region Watcher dispatch

    private fun openSubscriptionPage(
        activity: Activity,
        network: MRGSCRMNetwork,
        result: SubscriptionResult,
        consumer: Consumer<MRGSError>?,
    ) {
        when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                // Opens the link in an external app and starts watching for the subscription.
                try {
                    // The watch starts only after the external app is launched; if launching
                    // throws, nothing is watched and the consumer gets the error instead.
                    activity.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(result.url)))
                    startWatch(network, result)
                    consumer?.accept(null)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSCRM couldn't open subscription url, cause: ", e)
                    consumer?.accept(MRGSErrors.error(e.message))
                }
            }
            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                // Without a usable WebView the page cannot be shown, so the flow stops with an
                // error before any session token is sent.
                if (!WebViewChecker.isAvailable(activity)) {
                    consumer?.accept(MRGSErrors.error("WebView is not available."))
                    return
                }
                MyGamesSubscriptionActivity.start(
                    activity, result.url,
                    object : MyGamesSubscriptionActivity.Callback {
                        // Set once the user has continued on the subscription page.
                        private var continued = false

                        // The session token is sent and the watch started only after the user
                        // continues, so cancelling straight away leaves nothing running.
                        override fun onContinue() {
                            continued = true
                            sendSessionToken(network, result)
                            startWatch(network, result)
                        }

                        override fun onCancel() {
                            // The session check runs only if the user had continued, because
                            // otherwise no session token was ever sent.
                            if (continued) runSessionCheck(network)
                            consumer?.accept(MRGSErrors.cancelled())
                        }

                        override fun onClosed() {
                            if (continued) runSessionCheck(network)
                            // Consumers that implement CloseAwareConsumer receive a closed window
                            // as a USER_CANCELED error; other consumers get null, which is the
                            // same as success.
                            if (consumer is CloseAwareConsumer) {
                                consumer.accept(MRGSError(MRGSAuthenticationError.USER_CANCELED.code, "User close window."))
                            } else {
                                consumer?.accept(null)
                            }
                        }
                    },
                )
            }
        }
    }

    /** Falls back to the current MRGSUsers user if no explicit userId is given. */
    private fun resolveUserId(userId: String?): String? {
        // Empty strings count as missing, so an empty argument falls through to the current user.
        if (!userId.isNullOrEmpty()) return userId
        val current = MRGSUsers.getInstance().currentUserId
        if (!current.isNullOrEmpty()) return current
        return null
    }

    /** Registers [result] with the watcher and launches its check loop; cached results are skipped. */
    private fun startWatch(network: MRGSCRMNetwork, result: SubscriptionResult) {
        // Cached results skip both registration and the check loop.
        if (result.cached) return
        getWatcher().addWatch(network, result.userId, result.expiry)
        // Each call launches another run of the watcher on the class scope.
        scope.launch { getWatcher().run() }
    }

    private fun runSessionCheck(network: MRGSCRMNetwork) {
        // Both session hooks act only for the email network, so Telegram results pass through them
        // unchanged.
        if (network == MRGSCRMNetwork.MY_GAMES_EMAIL) onStartSessionCheck?.invoke()
    }

    private fun sendSessionToken(network: MRGSCRMNetwork, result: SubscriptionResult) {
        if (network == MRGSCRMNetwork.MY_GAMES_EMAIL) result.sessionToken?.let { onSessionToken?.invoke(it) }
    }

    private fun Exception.toMrgsError(): MRGSError = if (this is IllegalStateException && message == ERROR_USER_ID_REQUIRED) {
        MRGSErrors.error(ERROR_USER_ID_REQUIRED)!!
    } else {
        MRGSErrors.error(message)!!
    }

    private companion object {
        @Deprecated("")
        const val ERROR_USER_ID_REQUIRED: String = "userId is required."

        private fun deliverSubscriptions(listener: OnSubscribedListener, list: List<MRGSCRMSubscription>) {
            listener.onSubscribed(list)
        }

        private fun createApi(crm: CRM): CrmServerApiImpl {
            val service = (MRGService.getInstance() as MRGServiceImpl).hostConfig
            return CrmServerApiImpl(crm.projectId, service)
        }

        /**
         * The watcher gets its inputs as functions, so the language, the current user and the
         * listener are read at each check, not once at creation.
         */
        private fun createWatcher(crm: CRM): SubscriptionWatcher = SubscriptionWatcher(
            crm.getApi(),
            { currentLanguage() },
            { currentUserId(crm) },
            { list -> dispatchSubscriptions(crm, list) },
        )

        private fun currentLanguage(): String = MRGSDevice.getInstance().language

        /**
         * Empty ids become null, matching how the request paths treat the sezam user id.
         */
        private fun currentUserId(crm: CRM): String? {
            val user = crm.currentUserProvider?.invoke()
            val userId = user?.userId
            return if (userId != null && userId.isNotEmpty()) userId else null
        }

        private fun dispatchSubscriptions(crm: CRM, subscriptions: List<MRGSCRMSubscription>) {
            val listener = crm.subscribedListener ?: return
            // The listener captured here is still the one called on the UI thread, even if another
            // listener is set before the post runs.
            ThreadUtils.runOnUiThread { deliverSubscriptions(listener, subscriptions) }
        }

        @JvmStatic
        fun Activity.startActivitySafely(intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored and no error is raised.
            if (intent == null) {
                return
            }
            startActivity(intent)
        }
    }
    // endregion
}
