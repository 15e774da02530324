/*
 * Wraps a Huawei purchase result and parses its purchase data string once, at construction, which
 * fails with the declared JSONException if the string cannot be parsed. Most getters read the
 * parsed data, while the raw data string and its signature come unchanged from the result object.
 * status folds the raw purchase state into the SDK's transaction status.
 */
package games.my.mrgs.billing.internal

import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.PurchaseResultInfo
import org.json.JSONException

internal class HuaweiTransaction2 @Throws(JSONException::class) internal constructor(
    internal val resultInfo: PurchaseResultInfo
) : Transaction() {

    /**
     * Parsed eagerly, so a malformed string fails construction instead of failing in a later
     * getter.
     */
    private val purchaseData = InAppPurchaseData(resultInfo.inAppPurchaseData)

    override val developerPayload: String?
        get() = purchaseData.developerPayload

    override val purchaseState: Int
        get() = purchaseData.purchaseState

    override val productId3: String
        get() = purchaseData.productId

    override val purchaseTime: Long
        get() = purchaseData.purchaseTime

    override val inAppPurchaseData2: String
        get() = resultInfo.inAppPurchaseData

    override val inAppDataSignature2: String
        get() = resultInfo.inAppDataSignature

    override val status: TransactionStatus
        get() {
            // Raw Huawei purchase states: Int.MIN_VALUE and 3 are still pending, 0 is purchased.
            return when (purchaseData.purchaseState) {
                Int.MIN_VALUE -> TransactionStatus.PENDING
                0 -> TransactionStatus.PURCHASED
                3 -> TransactionStatus.PENDING
                else -> TransactionStatus.FAILED
            }
        }

    override val orderId: String
        get() = purchaseData.orderID

    /**
     * Gives the unmapped state, so callers can tell apart values that status folds together, such
     * as Int.MIN_VALUE and 3, which are both PENDING.
     */
    val rawPurchaseState: Int
        get() = purchaseData.purchaseState

    val purchaseToken4: String
        get() = purchaseData.purchaseToken

    override fun toString(): String {
        return "MRGSBillingTransaction(resultInfo=$resultInfo, purchaseData=$purchaseData)"
    }
}
