package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * The MRGSMyGames instance: forwards to MyGamesFake until the authentication module installs the
 * MyGames account of the project's settings.
 */
class MyGamesWrapper : MRGSMyGames() {
    @Volatile
    private var base: MRGSMyGames = MyGamesFake()

    fun setBase(base: MRGSMyGames) {
        this.base = base
    }

    /** The current token, or null without a login. */
    val accessToken: MRGSAccessToken? get() = (base as? MyGames)?.accessToken

    /** The current user, or null while unknown. */
    val currentUser: MRGSUser? get() = (base as? MyGames)?.currentUser

    /** The MyGames login page. */
    val host: String get() = (base as? MyGames)?.host ?: MyGames.DEFAULT_LOGIN_PAGE

    override fun login(activity: Activity, callback: MRGSLoginCallback) = base.login(activity, callback)

    override fun login(activity: Activity, permissions: List<String>?, callback: MRGSLoginCallback) =
        base.login(activity, permissions, callback)

    @Deprecated("")
    override fun login(callback: MRGSLoginCallback) = base.login(callback)

    @Deprecated("")
    override fun login(permissions: List<String>?, callback: MRGSLoginCallback) = base.login(permissions, callback)

    override fun logout() = base.logout()

    override fun getSocialId(): String = base.socialId

    override fun isLoggedIn(): Boolean = base.isLoggedIn

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) = base.isLoggedIn(callback)

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) =
        base.setOnExternalLogoutListener(listener)

    override fun getUserAvatar(user: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) =
        base.getUserAvatar(user, width, height, callback)

    override fun getUserAvatar(user: MRGSUser, callback: MRGSAvatarCallback) = base.getUserAvatar(user, callback)

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken?, MRGSError?>) = base.getAccessToken(callback)

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) = base.getCurrentUser(callback)

    override fun openHub() = base.openHub()

    override fun openHub(page: MRGSMyGamesHubPage?) = base.openHub(page)

    override fun openHub(page: MRGSMyGamesHubPage?, network: String?) = base.openHub(page, network)

    override fun setPrimaryNetwork(networkId: String?) = base.setPrimaryNetwork(networkId)

    override fun setOnSubscriptionListener(listener: OnSubscriptionListener?) = base.setOnSubscriptionListener(listener)

    override fun setExcludedNetworks(networks: List<String>?) = base.setExcludedNetworks(networks)

    override fun setHideBrandOccurrences(hide: Boolean) = base.setHideBrandOccurrences(hide)

    override fun shouldIgnoreCachedSession(): Boolean = base.shouldIgnoreCachedSession()

    override fun setIgnoreCachedSession(ignore: Boolean) = base.setIgnoreCachedSession(ignore)

    override fun shouldHideBrandOccurrences(): Boolean = base.shouldHideBrandOccurrences()

    @Deprecated("")
    override fun subscribe(activity: Activity) = base.subscribe(activity)

    @Deprecated("")
    override fun subscribe(activity: Activity, callback: Consumer<MRGSError>?) = base.subscribe(activity, callback)

    @Deprecated("")
    override fun subscribe(activity: Activity, socialId: String?) = base.subscribe(activity, socialId)

    @Deprecated("")
    override fun subscribe(activity: Activity, socialId: String?, callback: Consumer<MRGSError>?) =
        base.subscribe(activity, socialId, callback)

    @Deprecated("")
    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) = base.isSubscribed(callback)
}
