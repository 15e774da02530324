/*
 * Models one age-gate analytics event: a random UUID, the event and number codes, and optional
 * error details. Fixed subclasses preset eventId 21 with a given eventNumber, and ErrorEvent uses
 * number 300 plus a domain, code and text. toJson and the JSONObject constructor form the round
 * trip used for local persistence. equals and hashCode compare every field including the UUID, so
 * two separately created events never match.
 */
package games.my.mrgs.age.gate.internal

import org.json.JSONObject
import java.util.UUID

open class AgeGateEvent(
    id: String = UUID.randomUUID().toString(),
    val eventId: Int,
    val eventNumber: Int,
    val errorCode: Int? = null,
    val errorText: String? = null,
    private val domain: String? = null
) {
    /**
     * The UUID is what lets a stored copy match its original when sent events are removed.
     */
    private val eventUuid = id

    /**
     * Reads the shape written by toJson. Domain is neither written nor read, so a rebuilt event
     * always has a null domain. Missing error keys stay null, while a present but non-numeric
     * errorCode becomes 0 through optInt.
     */
    constructor(json: JSONObject): this (
        id = json.getString("id"),
        eventId = json.getInt("eventId"),
        eventNumber = json.getInt("eventNumber"),
        errorCode = if (json.has("errorCode")) json.optInt("errorCode") else null,
        errorText = if (json.has("errorText")) json.optString("errorText") else null
    )

    class ErrorEvent(domain: String, code: Int, errorText: String) : AgeGateEvent(
        eventId = 21,
        eventNumber = 300,
        domain = domain,
        errorCode = code,
        errorText = errorText,
    )

    class Event100 : AgeGateEvent(
        eventId = 21,
        eventNumber = 100
    )

    class Event101 : AgeGateEvent(
        eventId = 21,
        eventNumber = 101
    )

    class Event102 : AgeGateEvent(
        eventId = 21,
        eventNumber = 102
    )

    class Event103 : AgeGateEvent(
        eventId = 21,
        eventNumber = 103
    )

    class Event104 : AgeGateEvent(
        eventId = 21,
        eventNumber = 104
    )

    class Event0 : AgeGateEvent(
        eventId = 21,
        eventNumber = 0
    )

    class Event105 : AgeGateEvent(
        eventId = 21,
        eventNumber = 105
    )

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", eventUuid)
        json.put("eventId", eventId)
        json.put("eventNumber", eventNumber)
        // putOpt skips null values, so absent error fields leave no key.
        json.putOpt("errorCode", errorCode)
        json.putOpt("errorText", errorText)
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison means a subclass instance never equals a base AgeGateEvent with
        // the same fields. Storage removal still matches because both lists it compares come from
        // loadEvents.
        if (javaClass != other?.javaClass) return false

        other as AgeGateEvent

        if (eventId != other.eventId) return false
        if (eventNumber != other.eventNumber) return false
        if (errorCode != other.errorCode) return false
        if (eventUuid != other.eventUuid) return false
        if (domain != other.domain) return false
        if (errorText != other.errorText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventId
        result = 31 * result + eventNumber
        result = 31 * result + (errorCode ?: 0)
        result = 31 * result + eventUuid.hashCode()
        result = 31 * result + (domain?.hashCode() ?: 0)
        result = 31 * result + (errorText?.hashCode() ?: 0)
        return result
    }
}
