package games.my.support.provider

import games.my.support.MGException
import games.my.support.function.Consumer

/**
 * Describes service to perform credential requests.
 * */
interface MGProvider<T> {
    /**
     * Called when an error occurs.
     * @param exception An error.
     * */
    fun onError(exception: MGException)

    /**
     * Called when a credential is requested.
     * @param consumer callback which receives the credential.
     * */
    fun onRequested(consumer: Consumer<T>)
}
