package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import androidx.browser.customtabs.CustomTabsClient
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AccessTokenStorage
import games.my.mrgs.authentication.internal.InternalCredentials
import games.my.mrgs.authentication.internal.MRGSErrors
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * The MyGames account of the project's settings. A login shows MyGames' login page, in a Custom
 * Tab when a browser offers them (and the brand may show), else in a web view dialog; its
 * credentials are kept (AccessTokenStorage) until logout, also across starts. E-mail subscriptions
 * go through the CRM, and a session token confirmed there logs the user in and is reported to the
 * subscription listener. The hub opens in a browser, as does a hub page that a deep link left
 * (checked when the app comes to the foreground).
 */
internal class MyGames(
    private val projectId: String,
    private val settings: MRGSMyGamesAuthParams,
) : MRGSMyGames() {
    private val myGames = MyGamesKt(projectId, settings) { onCredentialChanged() }

    @Volatile
    private var credentials: InternalCredentials? = AccessTokenStorage.getInstance().load()

    @Volatile
    private var primaryNetwork: String? = null

    @Volatile
    private var excludedNetworks: List<String> = emptyList()

    @Volatile
    private var hideBrand = false

    @Volatile
    private var ignoreCachedSession = false

    @Volatile
    private var subscriptionListener: OnSubscriptionListener? = null

    @Volatile
    private var externalLogoutListener: MRGSAuthentication.OnExternalLogoutListener? = null

    init {
        myGames.restoreAndRunSessionTokenChecking()
    }

    val accessToken: MRGSAccessToken? get() = credentials?.accessToken

    val currentUser: MRGSUser? get() = credentials?.user

    /**
     * The login page: on the settings' host (a full URL is taken as the server's root), else on
     * MyGames' own auth server.
     */
    val host: String
        get() {
            val host = settings.host
            return when {
                host.isNullOrEmpty() -> DEFAULT_LOGIN_PAGE
                host.startsWith("http://") || host.startsWith("https://") -> host.trimEnd('/') + LOGIN_PATH
                else -> "https://auth.$host$LOGIN_PATH"
            }
        }

    /** The app came to the foreground: a hub page that a deep link left is opened now. */
    fun onAppStart() {
        if (myGames.hasOpenHubUri) {
            myGames.checkOpenPage(currentUser, accessToken)
        }
    }

    private fun onCredentialChanged() {
        val confirmed = AccessTokenStorage.getInstance().load() ?: return
        credentials = confirmed
        val listener = subscriptionListener ?: return
        ThreadUtils.runOnUiThread { listener.onSubscribed(confirmed) }
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) = login(activity, null, callback)

    override fun login(activity: Activity, permissions: List<String>?, callback: MRGSLoginCallback) {
        val result = object : MRGSLoginCallback {
            override fun onSuccess(result: MRGSCredentials) {
                keep(result)
                callback.onSuccess(result)
            }

            override fun onError(error: MRGSError) = callback.onError(error)
        }
        val locale = MRGSDevice.getInstance().language
        val browser = CustomTabsClient.getPackageName(activity, null)
        if (hideBrand || browser == null) {
            MyGamesLoginController.showWebViewLogin(activity, projectId, settings.clientId, locale, hideBrand,
                settings.isDevEnvironment, primaryNetwork, excludedNetworks, result)
        } else {
            MyGamesLoginController.startCustomTabLogin(activity, projectId, settings.clientId, locale,
                settings.isDevEnvironment, primaryNetwork, excludedNetworks, browser, result)
        }
    }

    @Deprecated("")
    override fun login(callback: MRGSLoginCallback) = login(null, callback)

    @Deprecated("")
    override fun login(permissions: List<String>?, callback: MRGSLoginCallback) {
        val activity = MRGService.getInstance().currentActivity ?: return callback.onError(MRGSErrors.noActivity())
        login(activity, permissions, callback)
    }

    private fun keep(result: MRGSCredentials) {
        val kept = InternalCredentials(SOCIAL_ID).apply {
            accessToken = result.accessToken
            setUser(result.user)
            setUserId(result.user?.userId)
        }
        credentials = kept
        try {
            AccessTokenStorage.getInstance().save(kept)
        } catch (e: Exception) {
            MRGSLog.error("MRGSMyGamesAuth couldn't save the credentials, cause: ", e)
        }
        myGames.checkOpenPage(kept.user, kept.accessToken)
    }

    override fun logout() {
        credentials = null
        AccessTokenStorage.getInstance().clear()
        myGames.refreshSessionToken()
    }

    override fun getSocialId(): String = SOCIAL_ID

    override fun isLoggedIn(): Boolean = credentials != null

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) = callback.accept(isLoggedIn(), null)

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        externalLogoutListener = listener
    }

    override fun getUserAvatar(user: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) =
        callback.onError(MRGSErrors.error("MyGames users have no avatar."))

    override fun getUserAvatar(user: MRGSUser, callback: MRGSAvatarCallback) = getUserAvatar(user, 0, 0, callback)

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        val token = accessToken
        callback.accept(token, if (token == null) MRGSErrors.notLoggedIn() else null)
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        val user = currentUser ?: return callback.onError(MRGSErrors.notLoggedIn())
        callback.onSuccess(user)
    }

    override fun openHub() = openHub(null)

    override fun openHub(page: MRGSMyGamesHubPage?) = openHub(page, null)

    override fun openHub(page: MRGSMyGamesHubPage?, network: String?) =
        myGames.openHub(page, currentUser, accessToken, network, null)

    override fun setPrimaryNetwork(networkId: String?) {
        primaryNetwork = networkId
    }

    override fun setOnSubscriptionListener(listener: OnSubscriptionListener?) {
        subscriptionListener = listener
    }

    override fun setExcludedNetworks(networks: List<String>?) {
        excludedNetworks = networks ?: emptyList()
    }

    override fun setHideBrandOccurrences(hide: Boolean) {
        hideBrand = hide
    }

    override fun shouldIgnoreCachedSession(): Boolean = ignoreCachedSession

    override fun setIgnoreCachedSession(ignore: Boolean) {
        ignoreCachedSession = ignore
    }

    override fun shouldHideBrandOccurrences(): Boolean = hideBrand

    @Deprecated("")
    override fun subscribe(activity: Activity) = subscribe(activity, null, null)

    @Deprecated("")
    override fun subscribe(activity: Activity, callback: Consumer<MRGSError>?) = subscribe(activity, null, callback)

    @Deprecated("")
    override fun subscribe(activity: Activity, socialId: String?) = subscribe(activity, socialId, null)

    /** MyGames' subscriptions are e-mail ones, whatever network is named. */
    @Deprecated("")
    override fun subscribe(activity: Activity, socialId: String?, callback: Consumer<MRGSError>?) =
        myGames.subscribeEmail(activity, null) { callback?.accept(it as MRGSError?) }

    @Deprecated("")
    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) = myGames.isSubscribedToEmail(callback)

    companion object {
        private const val LOGIN_PATH = "/oauth2/login/"
        const val DEFAULT_LOGIN_PAGE = "https://auth.example$LOGIN_PATH"
    }
}
