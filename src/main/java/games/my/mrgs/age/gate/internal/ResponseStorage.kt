/*
 * Serializes the latest age-range response to JSON and keeps it under last_response, in the same
 * preferences file as the event store, replacing any earlier response.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import org.json.JSONObject

class ResponseStorage {

    fun saveResponse(context: Context, response: MRGSAgeRangeResponse) {
        context.getSharedPreferences("mrgs.age.gate", 0)
            .edit().apply {
                putString("last_response", Serializer.serialize(response))
                apply()
            }
    }

    companion object Serializer {
        fun serialize(response: MRGSAgeRangeResponse): String {
            val json = JSONObject()
            // The status is stored by enum name and null fields are omitted, so a response with no
            // values serializes to just the legalStatus key.
            json.put("legalStatus", response.userLegalStatus.name)
            response.installId?.let { json.put("installId", it) }
            response.userId?.let { json.put("userId", it) }
            response.ageLower?.let { json.put("ageLower", it) }
            response.ageUpper?.let { json.put("ageUpper", it) }
            response.mostRecentApprovalDate?.let { json.put("mostRecentApprovalDate", it) }
            return json.toString()
        }
    }
}
