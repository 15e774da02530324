/*
 * Handles ACTION_VIEW links for the My.Games login and hub flow, and closes itself once a link has
 * been handled. onCreate and onNewIntent both pass the intent to handleIntent. If the link has a
 * "content" query parameter, the whole link is saved in private SharedPreferences and the app's
 * launcher activity is started. If it has a "uri" parameter instead, that address is opened in a
 * browser, but only when its host matches the host of the service's base URL. Before opening it, a
 * userId parameter is added when a current user exists.
 */
package games.my.mrgs.authentication.mygames.internal

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.safedk.android.utils.Logger

import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl

internal class MarketLoginActivity : AppCompatActivity() {

    /**
     * Does nothing, and saves nothing, when the package has no launch intent; otherwise the full
     * link is stored under PREFERENCES_OPEN_HUB_URL before the app is started.
     */
    private fun relaunchApp(uri: Uri) {
        val packageName = packageName
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            Log.d(TAG, "Don't find LaunchIntent for package: $packageName.")
            return
        }

        val preferences: SharedPreferences = getSharedPreferences(
            PREFERENCES_SHARED_PREFERENCES,
            MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putString(PREFERENCES_OPEN_HUB_URL, uri.toString())
        editor.apply()

        // setFlags replaces any flags already on the launch intent with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Log.d(TAG, "Start intent: $intent")
        startActivitySafely(this, intent)
    }

    /**
     * Enriches a URI with the current user ID if not already present.
     * 
     * @param uriString URI string to enrich
     * @return Enriched URI string with userId parameter
     */
    private fun enrichUriWithUserId(uriString: String): String {
        return try {
            val uri = Uri.parse(uriString)
            
            // Get current user ID from MRGSUsers
            val currentUserId = MRGSUsers.getInstance().currentUserId
            
            if (currentUserId.isNullOrEmpty()) {
                uriString
            } else {
                // Check if userId is already in URI
                if (uri.getQueryParameter("userId") == null) {
                    // Add userId to URI
                    val enrichedUri = uri.buildUpon()
                        .appendQueryParameter("userId", currentUserId)
                        .build()
                    enrichedUri.toString()
                } else {
                    uriString
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enrich URI with userId", e)
            uriString
        }
    }

    private fun handleIntent(intent: Intent) {
        val action = intent.action
        // Other actions return here before finish() is reached.
        if (Intent.ACTION_VIEW != action) return

        val data = intent.getData()
        Log.d(TAG, "Link data: $data")
        if (data != null) {
            val content: String? = data.getQueryParameter("content")
            val uri: String? = data.getQueryParameter("uri")
            val browser: String? = data.getQueryParameter("browser")

            // "content" takes precedence, so a link carrying both parameters relaunches the app
            // and never reaches the browser branch.
            if (content != null) {
                relaunchApp(data)
            } else if (uri != null) {
                // Only the service's own host gets the redirect, as the user ID goes with it
                val host = Uri.parse((MRGService.getInstance() as MRGServiceImpl).hostConfig.getBaseUrl()).host
                // The hosts are compared as exact strings; anything that differs, including a
                // subdomain, is refused and only logged.
                if (Uri.parse(uri).host == host) {
                    redirectToBrowser(uri, browser)
                } else {
                    Log.w(TAG, "Redirect to $uri refused: only $host is opened")
                }
            } else {
                Log.d(TAG, "No content or uri parameter in intent data.")
            }
        }

        // Runs whether the link was handled, refused or empty, so this activity never stays on
        // screen after a VIEW intent.
        finish()
    }

    private fun redirectToBrowser(uriString: String, browser: String?) {
        // Enrich URI with user ID if present
        val enrichedUri = enrichUriWithUserId(uriString)
        
        Log.d(TAG, "MRGService Start redirect to $enrichedUri, browser: $browser")

        val intent = IntentHelper.createBrowserIntent(Uri.parse(enrichedUri))

        // Records whether a specific browser package was forced, so that a failure can be retried
        // once with the system default instead.
        var browserPackageSet = false
        try {
            if (IntentHelper.isAppInstalled(this, browser)) {
                browserPackageSet = true
                intent.setPackage(browser)
            }

            startActivitySafely(this, intent)
        } catch (e: Exception) {
            // The retry passes the original string, so the userId is added again from scratch
            // rather than twice.
            if (browserPackageSet) {
                // Try again without browser package
                redirectToBrowser(uriString, null)
            } else {
                Log.e(TAG, "No browser found to handle redirect", e)
            }
        }
    }

    //region Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "Start")

        val intent = getIntent()
        handleIntent(intent)
    }

    /**
     * An existing instance that receives a new link goes through the same handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    //endregion

    companion object {
        private const val TAG = "MarketLoginActivity"

        /**
         * Name of the private preferences file and the key under which relaunchApp stores the
         * incoming link.
         */
        private const val PREFERENCES_SHARED_PREFERENCES = "openHubSharedPreferences"
        private const val PREFERENCES_OPEN_HUB_URL = "openHubUri"

        // region Safedk wrappers
        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
