package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGSError

/**
 * The result of a MyGames e-mail subscription: the error, USER_CANCELED when the user closed the
 * page, or null.
 */
internal class EmailSubscribeCallback(private val callback: (Any?) -> Unit) : CloseAwareConsumer {
    override fun accept(error: MRGSError?) {
        callback(error)
    }
}
