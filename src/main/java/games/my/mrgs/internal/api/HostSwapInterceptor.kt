/*
 * Rewrites the host of outgoing requests to a primary or secondary host from HostProvider when
 * swapping is enabled. It then sends the request down the chain and reports any IOException from
 * that call to HostProvider before rethrowing it.
 */
package games.my.mrgs.internal.api

import android.net.Uri
import games.my.mrgs.MRGSLog
import java.io.IOException

internal class HostSwapInterceptor(private val hostProvider: HostProvider = HostProvider.getInstance()) : Interceptor {

    @Throws(IOException::class)
    private fun proceedReportingFailure(chain: Interceptor.Chain, request: Request): HttpResponse {
        // Stays false only when proceed throws, so the catch reports each IOException from the
        // chain and then rethrows it.
        var failure = false
        return try {
            val response = chain.proceed(request)
            failure = true
            response
        } catch (e: IOException) {
            if (!failure) {
                hostProvider.reportHostFailure(request.url.toString(), e)
            }
            throw e
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) {
            throw NullPointerException("Chain is null")
        }
        val requestOriginal = chain.request()
        // With swapping off, the request passes through unchanged and failures are not reported.
        if (!hostProvider.isSwapEnabled()) {
            return chain.proceed(chain.request())
        }
        val originHost = requestOriginal.url.host
        val primaryHost = hostProvider.primaryHost()
        val secondaryHost = hostProvider.secondaryHost()

        // Requests already addressed to either configured host keep their URL.
        if (originHost == primaryHost || originHost == secondaryHost) {
            return proceedReportingFailure(chain, requestOriginal)
        }

        // API project hosts go to the secondary host, and all other hosts go to the primary host.
        val targetHost: String = if (RequestUtils.isApiProject(originHost)) secondaryHost else primaryHost
        val newUrl = try {
            // Replacing the whole authority also drops any port or user info from the original
            // URL.
            Uri.parse(requestOriginal.url.toString())
                .buildUpon()
                .authority(targetHost)
                .build()
                .toString()
        } catch (e: Exception) {
            // If the URL can't be rebuilt, the original request is sent instead.
            MRGSLog.error("HostSwap couldn't change host $originHost to $targetHost")
            return proceedReportingFailure(chain, requestOriginal)
        }

        val newRequest = requestOriginal.newBuilder().url(newUrl).build()
        return proceedReportingFailure(chain, newRequest)
    }
}
