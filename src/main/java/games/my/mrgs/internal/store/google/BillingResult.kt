/*
 * Holds a response code and debug message, given directly or read by reflection from a library
 * result object.
 */
package games.my.mrgs.internal.store.google

internal class BillingResult {
    val responseCode: Int
    val debugMessage: String

    constructor(responseCode: Int, debugMessage: String) {
        this.responseCode = responseCode
        this.debugMessage = debugMessage
    }

    /**
     * Throws if either getter is missing or returns another type.
     */
    constructor(obj: Any) {
        responseCode = obj.javaClass.getMethod("getResponseCode").invoke(obj) as Int
        debugMessage = obj.javaClass.getMethod("getDebugMessage").invoke(obj) as String
    }
}
