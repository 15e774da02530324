/*
 * Stands in for MRGSMyGames with an implementation that does no login, hub or subscription work.
 * Each method logs the call and a "wasn't initialized" message, either directly or through
 * isLoggedIn(). Queries return fixed answers: false for login and cached-session state, and
 * "mygames" as the social id. Most callbacks are never invoked. Only isSubscribed,
 * isLoggedIn(callback) and the two subscribe overloads that take a callback report back, with
 * false or an error.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.MRGSErrors
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

internal class MyGamesFake : MRGSMyGames() {
    /**
     * Set by setHideBrandOccurrences and returned by shouldHideBrandOccurrences, so that one
     * setting round-trips even here; nothing else is stored.
     */
    private var hideBrandOccurrences = false

    private fun logNotInitialized() {
        MRGSLog.d("MRGSMyGames wasn't initialized.")
    }

    /**
     * The callback is not called, so a caller waiting on it receives neither a token nor an error.
     */
    override fun getAccessToken(
            callback: BiConsumer<MRGSAccessToken?, MRGSError?>) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        logNotInitialized()
    }

    /**
     * Returns the same identifier whether or not anything was initialized.
     */
    override fun getSocialId(): String {
        MRGSLog.function()
        logNotInitialized()
        return "mygames"
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun isLoggedIn(): Boolean {
        MRGSLog.function()
        logNotInitialized()
        // Fixed value; isLoggedIn(callback) passes it on.
        return false
    }

    /**
     * Calls back synchronously, before logging, with false and a not-initialized error, so callers
     * receive an answer straight away.
     */
    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        MRGSLog.function()
        callback.accept(false, MRGSErrors.create("MRGSMyGames wasn't initialized."))
        logNotInitialized()
    }

    /**
     * The callback is not invoked, and the same is true of every login overload below.
     */
    override fun login(callback: MRGSLoginCallback) {
        MRGSLog.function()
        logNotInitialized()
    }

    /**
     * No session exists, so there is nothing to clear.
     */
    override fun logout() {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun openHub() {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun setExcludedNetworks(networks: List<String>?) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun setHideBrandOccurrences(hide: Boolean) {
        MRGSLog.function()
        // Stored before logging, unlike the other setters, which drop their argument.
        hideBrandOccurrences = hide
        logNotInitialized()
    }

    override fun setIgnoreCachedSession(ignore: Boolean) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun setOnSubscriptionListener(listener: OnSubscriptionListener?) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun setPrimaryNetwork(network: String?) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        MRGSLog.function()
        logNotInitialized()
        return hideBrandOccurrences
    }

    override fun shouldIgnoreCachedSession(): Boolean {
        MRGSLog.function()
        logNotInitialized()
        // Always false; the value passed to setIgnoreCachedSession is discarded.
        return false
    }

    override fun subscribe(activity: Activity) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun getUserAvatar(
            info: MRGSUser,
            width: Int,
            height: Int,
            callback: MRGSAvatarCallback
    ) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) {
        // Reports isLoggedIn() with a null error, so this overload calls back with false and no
        // error, unlike isSubscribed.
        callback.accept(isLoggedIn(), null)
    }

    override fun login(
            scopes: List<String>?,
            callback: MRGSLoginCallback
    ) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        MRGSLog.function()
        logNotInitialized()
    }

    /**
     * With a null callback only logging happens; otherwise the callback receives the
     * not-initialized error synchronously.
     */
    override fun subscribe(
            activity: Activity,
            callback: Consumer<MRGSError>?
    ) {
        MRGSLog.function()
        callback?.accept(MRGSErrors.create("MRGSMyGames wasn't initialized."))
        logNotInitialized()
    }


    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun openHub(page: MRGSMyGamesHubPage?, context: String?) {
        MRGSLog.function()
        logNotInitialized()
    }

    /**
     * This overload has no callback, so the caller is told nothing.
     */
    override fun subscribe(activity: Activity, packageId: String?) {
        MRGSLog.function()
        logNotInitialized()
    }

    override fun login(activity: Activity, scopes: List<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        logNotInitialized()
    }

    /**
     * Gives the same error as the two-argument overload that takes a callback; packageId is
     * ignored.
     */
    override fun subscribe(
            activity: Activity,
            packageId: String?,
            callback: Consumer<MRGSError>?
    ) {
        MRGSLog.function()
        callback?.accept(MRGSErrors.create("MRGSMyGames wasn't initialized."))
        logNotInitialized()
    }
}
