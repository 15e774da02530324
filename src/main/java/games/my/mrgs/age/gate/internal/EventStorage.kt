/*
 * Persists unsent events as a set of JSON strings under one key in a preferences file. Every
 * change rewrites the whole set. Adding merges new events into the loaded list, while removing
 * reloads, filters by equality and saves with merge off. Methods lock the instance, and the lock
 * is reentrant, so storeEvents can call loadEvents while holding it.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import org.json.JSONObject

class EventStorage {

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun getPreferences(context: Context) =
        context.getSharedPreferences("mrgs.age.gate",0)

    @Synchronized
    fun loadEvents(context: Context): MutableList<AgeGateEvent> {
        val events = mutableListOf<AgeGateEvent>()
        val eventsJson = getPreferences(context)
            .getStringSet("unsent_events", setOf())
        eventsJson?.forEach { eventJson ->
            try {
                // An unreadable entry is logged and skipped, and the next store drops it, since
                // only parsed events are written back.
                events.add(AgeGateEvent(JSONObject(eventJson)))
            } catch (e: Exception) {
                MRGSLog.error("MRGSAgeGate couldn't read cached event: $eventJson", e)
            }
        }
        return events
    }

    @Synchronized
    fun removeEvents(context: Context, events: List<AgeGateEvent>) {
        val filteredEvents = loadEvents(context).apply {
            this.removeAll(events)
        }
        storeEvents(context, filteredEvents, merge = false)
    }

    fun saveEvent(context: Context, event: AgeGateEvent, merge: Boolean = true) {
        storeEvents(context, listOf(event), merge)
    }

    @Synchronized
    fun storeEvents(context: Context, events: List<AgeGateEvent>, merge: Boolean) {
        val eventsToSave =
            if (merge) loadEvents(context).apply { addAll(events) } else events.toMutableSet()
        // Identical JSON strings collapse in the set, but each event's UUID keeps separate events
        // distinct.
        val eventsJson = mutableSetOf<String>()
        eventsToSave.forEach { event ->
            val json = event.toJson()
            eventsJson.add(json.toString())
        }
        getPreferences(context).edit().apply {
            putStringSet("unsent_events", eventsJson)
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            apply()
        }
    }
}
