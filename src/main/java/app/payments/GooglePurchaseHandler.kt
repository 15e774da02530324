/*
 * Turns the server's validation reply for a Google purchase into a ValidatedPurchase, pairing the
 * reply's transactionId with the purchaseToken from the original request's POST params.
 */
package app.payments

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.utils.requireNotEmpty
import org.json.JSONException
import org.json.JSONObject

class GooglePurchaseHandler: PurchaseHandler {

    @Throws(JSONException::class)
    override fun parse(loadData: String, originalParams: MRGSMap): ValidatedPurchase {
        // JSONObject throws JSONException when loadData is not JSON or has no "response" object.
        val content = JSONObject(loadData).getJSONObject("response")

        val txId = content.optString("transactionId").requireNotEmpty { "Couldn't parse transactionId from response" }
        // The safe cast gives null when the token is absent or not a String.
        val token = (originalParams.getFromPath("POST", "purchaseToken") as? String).requireNotEmpty { "Couldn't parse purchaseToken from request params" }

        return ValidatedPurchase(PaymentSource.GOOGLE, txId, token, content.toString())
    }
}
