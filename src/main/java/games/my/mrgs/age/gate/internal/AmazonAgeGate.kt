package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AmazonAgeGate: BaseAgeGate() {
    private val logTag = "MRGSAmazonAgeGate"
    private val packageName = "com.amazon"
    private val platform = MRGSPlatform.AMAZON

    /**
     * The error domain is the vendor prefix, not the app's package name.
     */
    override fun getErrorDomain(): String  = packageName

    override fun getLogTag(): String = logTag

    override fun getPlatform(): MRGSPlatform = platform

    /**
     * Runs on the IO dispatcher so the query stays off the caller's thread.
     */
    override suspend fun fetchAgeRange(context: Context): AgeRangeResponseData = withContext(Dispatchers.IO) {
        // Content URI of the test appstore provider that returns the user age data
        queryAgeRange(context, MRGSPlatform.AMAZON){
            this.scheme("content").authority("amzn_test_appstore").path("getUserAgeData")
        }
    }
}
