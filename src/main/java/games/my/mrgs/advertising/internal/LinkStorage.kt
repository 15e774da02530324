package games.my.mrgs.advertising.internal

import android.content.Context
import org.json.JSONArray

/**
 * Keeps the unsent tracking links in the preferences "MRGSAdvertising", as a JSON array.
 */
class LinkStorage {
    fun load(context: Context): List<TrackingLink> {
        val json = prefs(context).getString("MRGSAdvertisingTrackingLinks", null) ?: return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { TrackingLink(array.getString(it)) }
    }

    fun save(context: Context, links: List<TrackingLink>) {
        val array = JSONArray()
        links.forEach { array.put(it.link) }
        prefs(context).edit().putString("MRGSAdvertisingTrackingLinks", array.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("MRGSAdvertising", Context.MODE_PRIVATE)
}
