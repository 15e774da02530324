/*
 * Wraps an SSLContext for the TLS protocol and sends every socket creation and cipher-suite query
 * to that context's socket factory. One shared instance is built lazily under a lock and handed
 * out through getInstance. getInstance checks CipherUtils first and returns null if the check is
 * enforced or if building the instance throws.
 */
package games.my.mrgs.internal.api

import android.util.Log
import games.my.mrgs.CipherUtils
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlin.LazyThreadSafetyMode

// Socket factory whose TLS context uses the platform's default trust managers
class NoSslTrustingFactory private constructor() : SSLSocketFactory() {
    /**
     * Passing null for all three init arguments makes the provider use its default key managers,
     * trust managers and SecureRandom.
     */
    private val sslContext = SSLContext.getInstance("TLS").also {
        it.init(null, null, null)
    }

    /**
     * This overload layers TLS over a socket that is already connected, and autoClose decides
     * whether closing the TLS socket also closes that socket.
     */
    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean):
        Socket = sslContext.socketFactory.createSocket(socket, host, port, autoClose)

    override fun getDefaultCipherSuites(): Array<String> =
        sslContext.socketFactory.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> =
        sslContext.socketFactory.supportedCipherSuites

    override fun createSocket(host: String?, port: Int): Socket =
        sslContext.socketFactory.createSocket(host, port)

    override fun createSocket(
        host: String?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int
    ): Socket = sslContext.socketFactory.createSocket(host, port, localAddress, localPort)

    override fun createSocket(address: InetAddress?, port: Int): Socket =
        sslContext.socketFactory.createSocket(address, port)

    override fun createSocket(
        address: InetAddress?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int
    ): Socket = sslContext.socketFactory.createSocket(address, port, localAddress, localPort)

    companion object {
        // With SYNCHRONIZED, the factory is built at most once across threads, and if construction
        // throws, nothing is cached, so the next access tries again.
        private val LAZY_INSTANCE = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NoSslTrustingFactory() }

        private val singleInstance: NoSslTrustingFactory
            get() = LAZY_INSTANCE.value

        // Returns null when the check is enforced or the factory can't be created
        @JvmStatic
        fun getInstance(): NoSslTrustingFactory? {
            var instance: NoSslTrustingFactory? = null
            try {
                // The shared instance is only touched when the check is not enforced, so while it
                // is enforced the factory is never built.
                if (!CipherUtils.isSslCheckEnforced()) {
                    instance = singleInstance
                }
            } catch (e: Exception) {
                // Failures from CipherUtils and from building the SSLContext both end here,
                // leaving instance null for the caller.
                Log.e("MRGService", "Couldn't create NoSslTrustingFactory", e)
            }
            return instance
        }
    }
}
