package games.my.support.provider

import games.my.support.internal.Preconditions

/**
 * Class represents widget credential.
 * */
abstract class MGWidgetCredentialProvider: MGBaseProvider<MGWidgetCredentialProvider.Credential>() {
    /**
     * A class that contains credentials needed to connect to the Widget api.
     *
     * Properties:
     *  - [oauthCode] Auth token.
     * @param oauthCode Auth token.
     */
    data class Credential(
        val oauthCode: String
    ) {
        /**
         * Runs for every instance, including copies, since copy() calls this constructor with the
         * new value.
         */
        init {
            Preconditions.requireWithMessage(oauthCode) { "oauthCode cannot be empty or null" }
        }
    }
}
