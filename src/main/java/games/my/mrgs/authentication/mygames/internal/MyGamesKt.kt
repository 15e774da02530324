/*
 * Runs session-token checks on a background coroutine scope, registers email support with the CRM
 * wrapper, and builds signed hub URLs that it opens in a browser. A hub request is gathered into a
 * sorted map, serialized as key=value pairs, hashed with a decoded salt and the app secret, and
 * launched once the device id arrives by callback. A pending hub link kept in private preferences
 * is consumed by checkOpenPage, which sets an atomic flag so only one caller opens it at a time.
 * startHubActivity then clears the stored link and the flag after a successful start, or clears
 * only the flag on failure.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import app.device.DeviceUtils
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.Identifiers
import games.my.mrgs.MRGSUtils
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.CRMWrapper
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.UrlUtils
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.EncodedStrings
import games.my.mrgs.utils.optional.BiConsumer
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import server.AppInfo

internal class MyGamesKt(
    private val projectId: String,
    private val settings: MRGSMyGamesAuthParams,
    onCredentialChanged: (String) -> Unit
) {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here, and the
     * IO dispatcher takes the blocking work off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
                + CoroutineName("MRGSMyGamesAuth")
    )

    private val serverApi: ServerApi = ServerApiImp(
        projectId,
        (MRGService.getInstance() as MRGServiceImpl).hostConfig
    )
    /**
     * authHost is passed as a lambda, so the manager reads the host from settings each time it
     * needs it.
     */
    private val tokenManager: SessionTokenManager = SessionTokenManager(
        serverApi,
        { authHost },
        onCredentialChanged
    )
    /**
     * Set while a stored hub link is being opened, so concurrent checkOpenPage calls cannot open
     * the same link twice.
     */
    private val hubOpenPending = AtomicBoolean(false)

    /**
     * The getters read the token and user from the MRGSMyGames singleton at call time. The
     * callbacks let the CRM side push a new token and restart checking.
     */
    init {

        (MRGSCRM.getInstance() as CRMWrapper).attachEmailSupport(
            settings,
            { (MRGSMyGames.getInstance() as MyGamesWrapper).accessToken },
            { (MRGSMyGames.getInstance() as MyGamesWrapper).currentUser },
            { token ->
                updateAccessToken(token)
            },
            ::runSessionTokenChecking,
        )
    }

    /**
     * Every call launches a new coroutine; nothing here merges overlapping calls.
     */
    fun runSessionTokenChecking() {
        scope.launch {
            tokenManager.runChecking()
        }
    }

    fun restoreAndRunSessionTokenChecking() {
        scope.launch {
            tokenManager.restoreAndRunChecking()
        }
    }

    fun updateAccessToken(token: String?) {
        tokenManager.updateAccessToken(token)
    }

    fun refreshSessionToken() {
        tokenManager.refreshSessionToken()
    }

    fun subscribeEmail(activity: Activity, email: String?, callback: (param: Any?) -> Unit) {
        val params =
            MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).setEmail(email)
                .build()
        MRGSCRM.getInstance().subscribe(
            activity,
            params,
            EmailSubscribeCallback(callback)
        )
    }

    /**
     * getQueryParameter decodes values. For example, content=news with additional=a%3D1%26b%3D2
     * yields additional "a=1&b=2", so the params become {content=news, a=1, b=2}. A key named
     * content inside additional would overwrite the first one.
     */
    fun checkOpenPage(user: MRGSUser?, token: MRGSAccessToken?) {
        try {
            val settings = preferences ?: return
            val openHubUri = openHubUri ?: return
            // Only the caller that flips the flag from false to true goes on. The flag stays set
            // until startHubActivity or a failure branch clears it.
            if (hubOpenPending.compareAndSet(false, true)) {
                val uri = Uri.parse(openHubUri)
                val content = uri.getQueryParameter("content")
                val additional = uri.getQueryParameter("additional")
                val browser = uri.getQueryParameter("browser")

                MRGSLog.d("MyGamesKt#checkExistOpenPage get page: $content, additional: $additional, browser: $browser")
                if (content != null) {
                    val params = mutableMapOf("content" to content)
                    additional?.let { parseQuery(it, params) }
                    openHub(MRGSMyGamesHubPage.customPage(params), user, token, null, browser)
                } else {
                    // A link without content cannot name a page, so the flag is released and the
                    // stored link is dropped for good.
                    hubOpenPending.set(false)
                    settings.edit {
                        remove("openHubUri")
                    }
                }
            }
        } catch (e: NullPointerException) {
            // Only the flag is released and the stored link is kept, so a later call can try
            // again.
            hubOpenPending.set(false)
            MRGSLog.d("MyGamesKt#checkExistOpenPage can't get page: $e")
        }
    }

    /**
     * Accepts decoded "a=1&b=2" as well as still-encoded "a%3D1%26b%3D2". A piece with no '=' or a
     * leading '=' is skipped. The value runs from the first '=', so "k=v=w" maps k to "v=w". A
     * repeated key keeps its last value.
     */
    private fun parseQuery(query: String, dest: MutableMap<String, String>) {
        val strings = query.trim().let {
            if (it.contains('&')) {
                it.split('&')
            } else {
                it.replace("%3D", "=").split("%26")
            }
        }
        for (string in strings) {
            val index = string.indexOf('=')
            if (index > 0) {
                dest[string.substring(0, index)] = string.substring(index + 1)
            }
        }
    }

    private val authHost: String
        get() {
            val host = settings.host
            if (host != null && host.isNotEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
                return Uri.parse(host).host!!
            }
            val authHost = if (host != null && host.isNotEmpty()) {
                "account.$host"
            } else {
                "account.my.games"
            }
            if (settings.isDevEnvironment) {
                return authHost.replace("account.", "account.dev-")
            }
            return authHost
        }

    /**
     * Looked up on every access. It is null when no app context is available, and then
     * checkOpenPage returns at once.
     */
    private val preferences: SharedPreferences? get() = MRGService.getAppContext()?.getSharedPreferences("openHubSharedPreferences", Context.MODE_PRIVATE)

    /**
     * A stored empty string counts as no link.
     */
    private val openHubUri: String? get() {
            preferences?.let {
                val uri = it.getString("openHubUri", null)
                if (uri != null && uri.isNotEmpty()) {
                    return uri
                }
            }

            return null
        }

    val hasOpenHubUri: Boolean get() = openHubUri != null

    /**
     * The reply is true if any returned subscription belongs to the email network.
     */
    fun isSubscribedToEmail(callback: BiConsumer<Boolean, MRGSError?>) {
        MRGSCRM.getInstance().isSubscribed { subscriptions, error ->
            notifyEmailSubscription(callback, subscriptions, error)
        }
    }

    /**
     * Opens MyGames Hub. Creating request parameters and calculating hash.
     * [page] Page type to open. Depends on the type, there are sets of parameters [MRGSMyGamesHubPage]
     * [user] MyGames user data
     * [token] access token
     * [packageName] Set a friendly package name of the browser application. Else it will be started system browser app.
     */
    fun openHub(
        page: MRGSMyGamesHubPage?,
        user: MRGSUser?,
        token: MRGSAccessToken?,
        placement: String? = null,
        packageName: String? = null
    ) {
        // Keys sort without regard to case, so the query and its hash always come out in one fixed
        // key order. Keys that differ only in case share a single entry.
        val params = TreeMap<String, String> { s1, s2 ->
            s1.compareTo(s2, true)
        }

        // timestamp
        params["t"] = MRGSUtils.currentTimeSeconds().toString()
        params["platform"] = "Android"

        // cookie
        System.getProperty("mrgs.mygames.operdev")?.let {
            if (it.isNotEmpty()) {
                params["cookie"] = it
            }
        }

        // project info
        val info = AppInfo.getInstance()
        params["appId"] = info.getAppId()
        // optional
        info.getVersionName()?.let {
            if (it.isNotEmpty()) {
                params["appVersion"] = UrlUtils.urlEncode(it)
            }
        }
        info.getVersionCode()?.let {
            if (it.isNotEmpty()) {
                params["appBuild"] = it
            }
        }

        // operator
        MRGSUsers.getInstance().run {
            // optional
            currentUserId?.let {
                if (it.isNotEmpty()) {
                    params["userId"] = it
                }
            }
            nickname?.let {
                if (it.isNotEmpty()) {
                    params["nickname"] = UrlUtils.urlEncode(it)
                }
            }
        }

        // device
        val device = MRGSDevice.getInstance()
        device.run {
            country?.let {
                if (it.isNotEmpty()) {
                    params["country"] = it
                }
            }
            language.let {
                if (it != null && it.isNotEmpty()) {
                    params["language"] = it
                }
            }
        }

        // optional AppsFlyer id
        (MRGService.getInstance() as MRGServiceImpl).identifier2?.let {
            if (it.isNotEmpty()) {
                params["appsflyerId"] = it
            }
        }

        // Page params are joined as name=value with '&', skipping empty names or values. The whole
        // string is then Uri.encode'd so it travels as a single path value. For example,
        // {content=news, id=7} becomes "content%3Dnews%26id%3D7". Their order follows the map that
        // toMap returns.
        page?.let { p ->
            var query = ""
            for ((name, value) in p.params.toMap()) {
                if (name!!.isNotEmpty() && value.toString().isNotEmpty()) {
                    if (query.isNotEmpty()) {
                        query += "&"
                    }
                    query = query.plus(name).plus("=").plus(value)
                }
            }
            if (query.isNotEmpty()) {
                params["path"] = Uri.encode(query)
            }
        }

        // optional placement parameter
        placement?.let {
            if (it.isNotEmpty()) {
                params["placement"] = UrlUtils.urlEncode(it)
            }
        }

        user?.let {
            it.userId?.let { id ->
                if (id.isNotEmpty()) {
                    params["mygamesUserId"] = id
                }
            }
        }

        // An expired token is left out, so the hub gets only the user id.
        if (token != null && !AuthUtils.isExpired(token)) {
            params["mygamesAccessToken"] = token.accessToken
        }

        // Идентификатор страны пользователя в сторе
        DeviceUtils.getGoogleCountryCode()?.let {
            if (it.isNotEmpty()) {
                params["storeCountryCode"] = it
            }
        }

        // optional custom host
        settings.host?.let {
            // A full URL is reduced to its hostname. For a bare name such as example.org, the
            // parsed host is null, the !! throws, and the raw value is kept.
            if (it.isNotEmpty()) {
                var host = it

                try {
                    host = Uri.parse(it).host!!
                } catch (e: java.lang.Exception) {
                    // do nothing
                }

                params["host"] = host
            }
        }

        // Add optional device id
        device.getOpenUDID { deviceId ->
            params["deviceId"] = deviceId
            var query = ""

            for (entry in params.entries) {
                if (query.isNotEmpty()) {
                    query += "&"
                }
                query = query.plus(entry.key).plus("=").plus(entry.value)
            }
            // The hash input is the query, the decoded salt and the app secret, joined by '&'. Its
            // result is appended as the final hash parameter, outside the sorted order.
            val hash = Identifiers.hash("$query&${EncodedStrings.decodeString(EncodedStrings.hashSalt)}&${AppInfo.getInstance().getAppKey()}")
            val api = (MRGService.getInstance() as MRGServiceImpl).hostConfig
            startHubActivity("${api.getBaseUrl()}pub/mygamesHub.php?$query&hash=$hash", packageName)
        }
    }

    /**
     * A named browser is used only if it is installed. If that browser cannot handle the intent,
     * the method calls itself once with a null package, so the system default browser takes over.
     */
    private fun startHubActivity(url: String, packageName: String?) {
        val context = MRGService.getAppContext()
        val intent = IntentHelper.createBrowserIntent(Uri.parse(url))
        var withFriendlyPackage = false
        try {
            // the query holds the access token, so only the address part is logged
            MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub: ${url.substringBefore('?')}")
            if (IntentHelper.isAppInstalled(context!!, packageName)) {
                withFriendlyPackage = true
                intent.setPackage(packageName)
            }
            context.startActivity(intent)

            // The stored link is removed only when this open came from checkOpenPage. A direct
            // openHub call leaves any stored link in place.
            if (hubOpenPending.get()) {
                preferences?.edit {
                    remove("openHubUri")
                }
                hubOpenPending.set(false)
            }
        } catch (exception: ActivityNotFoundException) {
            if (withFriendlyPackage) {
                startHubActivity(url, null)
            } else {
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", exception)
            }
            // Released on every failure. After a successful retry this is harmless, because the
            // retry has already cleared the flag.
            hubOpenPending.set(false)
        }
    }

    /**
     * Any error is passed through unchanged, even when a matching subscription was found.
     */
    private fun notifyEmailSubscription(
        callback: BiConsumer<Boolean, MRGSError?>,
        subscriptions: MutableList<MRGSCRMSubscription>,
        errors: MRGSError?
    ) {
        var isSubscribed = false
        if (subscriptions.isNotEmpty()) {
            for (subscription in subscriptions) {
                if (subscription.network == MRGSCRMNetwork.MY_GAMES_EMAIL) {
                    isSubscribed = true
                    break
                }
            }
        }
        callback.accept(isSubscribed, errors)
    }
}
