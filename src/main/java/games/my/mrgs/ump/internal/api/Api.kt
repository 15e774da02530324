/*
 * Decides whether the UMP consent flow should start, first from a compliance JSON cached in shared
 * preferences and, failing that, from a server request. shouldInitializeUmp runs on the IO
 * dispatcher. If the cached read throws, it builds the check URL, adds the stored GDPR hash when
 * one is non-empty, and posts app info through the shared client. The private helpers fill the
 * request builder in this order: URL, JSON body, per-request timeouts, then retry settings.
 */
package games.my.mrgs.ump.internal.api

import android.content.Context
import android.util.Log
import games.my.mrgs.internal.ApiUrlProvider
import games.my.mrgs.internal.GdprHashStore
import games.my.mrgs.internal.api.ExtraHeadersInterceptor
import games.my.mrgs.internal.api.HttpClient
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.Request
import games.my.mrgs.internal.api.RequestTimeouts
import games.my.mrgs.internal.api.RetryConfig
import games.my.mrgs.internal.api.RetryInterceptor2
import games.my.mrgs.internal.api.executeRequest
import games.my.mrgs.internal.api.postJson
import games.my.mrgs.internal.api.retryConfiguration
import games.my.mrgs.internal.api.timeoutConfiguration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import server.AppInfo
import java.util.concurrent.TimeUnit

internal class Api(val hosts: ApiUrlProvider) {

    /**
     * The client has 30-second connect and read timeouts, and configureTimeouts sets separate
     * per-request values for this check.
     */
    private val client: HttpClient = HttpClient.Builder()
        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
        .readTimeout(30000L, TimeUnit.MILLISECONDS)
        .addInterceptor(RetryInterceptor2())
        .addInterceptor(ExtraHeadersInterceptor())
        .build()

    suspend fun shouldInitializeUmp(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            // Stored compliance info takes precedence over the server check
            val compliance = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)
                .getString("latest_compliance", null)
            // A missing key leaves compliance null, so the !! throws and control falls to the
            // server check. Malformed JSON or a missing showUmp field does the same, and only the
            // value 1 yields true.
            JSONObject(compliance!!).getInt("showUmp") == 1
        } catch (readError: Exception) {
            Log.d("MRGService", "Api Couldn't read compliance info, cause: ${readError.message}")
            try {
                val ref = Ref.ObjectRef<String>()
                ref.element = "${hosts.baseUrl}pub/checkUmp.php"
                // The hash goes in as a query parameter only when it is present and non-empty. For
                // example, a hash abc turns the URL into pub/checkUmp.php?gdprHash=abc.
                GdprHashStore.getGdprHashHolder().orElse(null)?.takeIf { it.isNotEmpty() }?.let { ref.element += "?gdprHash=$it" }
                val appInfo = AppInfo.getInstance()
                val result = executeRequest(client) {
                    configureRequest(ref, appInfo, this)
                }

                // The answer comes from response.showUmp. A null body, a missing field or a
                // non-JSON reply throws into the catch below.
                JSONObject(result.body!!)
                    .getJSONObject("response")
                    .getInt("showUmp") == 1
            } catch (e: Exception) {
                Log.d("MRGService", "Api Couldn't check UMP, cause: ${e.message}")
                // When both sources fail, the method answers true, so UMP starts by default.
                true
            }
        }
    }

    /**
     * This runs inside executeRequest's builder block and reads ref after the optional hash has
     * been appended.
     */
    private fun configureRequest(ref: Ref.ObjectRef<String>, appInfo: AppInfo, b: Request.Builder){
        b.url(ref.element)
        b.postJson(MediaType.APPLICATION_JSON) {
          addAppInfo(appInfo, this)
        }
        b.timeoutConfiguration {
            configureTimeouts(this)
        }
        b.retryConfiguration {
          finishRequest(this)
        }
    }

    private fun addAppInfo(appInfo: AppInfo, obj: JSONObject) {
        obj.put("appVersion", appInfo.versionName)
        obj.put("appBuild", appInfo.versionCode)
        obj.put("libVersion", "6.38.4:11443")
    }

    private fun configureTimeouts(builder: RequestTimeouts.Builder){
        builder.connectTimeout(TimeUnit.SECONDS.toMillis(15))
        builder.readTimeout(TimeUnit.SECONDS.toMillis(15))
        builder.writeTimeout(TimeUnit.SECONDS.toMillis(20))
    }

    private fun finishRequest(config: RetryConfig){
        config.disableRetries()
    }

}
