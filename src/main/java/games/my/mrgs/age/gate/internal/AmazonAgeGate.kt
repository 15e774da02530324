/*
 * Fetches the age range on Amazon devices by passing the platform and a content URI builder block
 * to a shared query helper.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AmazonAgeGate: BaseAgeGate() {
    override val logTag = "MRGSAmazonAgeGate"
    override val errorDomain = "com.amazon"
    override val platform = MRGSPlatform.AMAZON

    /**
     * Switches to Dispatchers.IO because a content provider query blocks the calling thread.
     */
    override suspend fun fetchAgeRange(context: Context): AgeRangeResponseData = withContext(Dispatchers.IO) {
        // Content URI of the test appstore provider that returns the user age data
        context.queryAgeRageOrException(MRGSPlatform.AMAZON) {
            this.scheme("content").authority("amzn_test_appstore").path("getUserAgeData")
        }
    }
}
