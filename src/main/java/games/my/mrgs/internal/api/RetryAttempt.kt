/*
 * Bundles a request with its last response or throwable for retry delay functions.
 */
package games.my.mrgs.internal.api

internal class RetryAttempt(private val request: Request, private val response: HttpResponse?, private val throwable: Throwable?)
