package games.my.support.provider

import games.my.support.internal.Preconditions

/**
 * Class represents centrifuge credential.
 * */
abstract class MGCentrifugeCredentialProvider : MGBaseProvider<MGCentrifugeCredentialProvider.Credential>() {
    /**
     * A class that contains centrifuge credentials.
     *
     * Properties:
     *  - [requestToken] Token valid per request.
     *  - [centrifugeToken] Token for Centrifuge authorization.
     * @param requestToken Token valid per request.
     * @param centrifugeToken Token for Centrifuge authorization.
     */
    data class Credential(
        val requestToken: String,
        val centrifugeToken: String
    ) {
        /**
         * These checks run for every instance, including ones made by copy(), because a data class
         * copy goes through the primary constructor.
         */
        init {
            Preconditions.requireWithMessage(requestToken) { "requestToken cannot be empty or null" }
            Preconditions.requireWithMessage(centrifugeToken) { "centrifugeToken cannot be empty or null" }
        }
    }
}
