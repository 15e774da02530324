package games.my.mrgs.didomi.internal.api

import android.app.Application
import android.util.Log
import games.my.mrgs.internal.ApiUrlProvider
import games.my.mrgs.internal.api.HttpClient
import games.my.mrgs.internal.api.executeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the MRGS GeoIP lookup for the user's country; Didomi is needed in TCF countries (the EEA
 * and the UK). When the lookup fails, the country counts as a TCF country, so Didomi starts.
 */
internal class Api(private val hosts: ApiUrlProvider) {
    private val client = HttpClient.Builder().build()

    suspend fun isTcfCountry(application: Application, apiKey: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = executeRequest(client) {
                url(hosts.countryUrl)
                get()
            }
            val country = JSONObject(response.body).optString("country")
            Log.d("MRGSDidomi", "Country of the user: $country")
            country.isEmpty() || country.uppercase() in TCF_COUNTRIES
        } catch (e: Exception) {
            Log.d("MRGSDidomi", "Couldn't check the country, cause: ${e.message}")
            true
        }
    }

    private companion object {
        val TCF_COUNTRIES = setOf(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IT", "LT",
            "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK", "GB", "IS", "LI", "NO"
        )
    }
}
