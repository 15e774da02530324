package games.my.mrgs.billing.internal.mygames

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

/**
 * Reads the link that the market page opens when a purchase in the browser ends
 * (BillingHelper.getRedirectScheme()): its query carries the page's result (status, detail) and
 * the purchase (productId, marketPurchaseToken, developerPayload, ...), as the WebView page hands
 * them to MyGamesBillingActivity, and may name a redirectUri to open afterwards.
 */
internal object DeeplinkHelper {

    private const val REDIRECT_URI = "redirectUri"

    private fun resultJson(intent: Intent): String? {
        val uri = intent.data ?: return null
        val json = JSONObject()
        for (name in uri.queryParameterNames) {
            if (name != REDIRECT_URI) {
                json.put(name, uri.getQueryParameter(name))
            }
        }
        return if (json.has("status")) json.toString() else null
    }

    fun parseBillingResult(intent: Intent): BillingResult = BillingHelper.purchaseResult(resultJson(intent))

    fun extractPurchaseData(intent: Intent): String? {
        val uri = intent.data ?: return null
        val productData = Bundle()
        productData.putString("product_id", uri.getQueryParameter("productId"))
        productData.putString("market_purchase_token", uri.getQueryParameter("marketPurchaseToken"))
        productData.putString("developer_payload", uri.getQueryParameter("developerPayload"))
        return BillingHelper.createPurchaseResultJson(productData, resultJson(intent))
    }

    fun buildRedirectUri(data: String?): Uri? {
        val redirect = data?.let { Uri.parse(it).getQueryParameter(REDIRECT_URI) }
        return if (redirect.isNullOrEmpty()) null else Uri.parse(redirect)
    }
}
