/*
 * Runs a billing page in a browser or custom tab, waits for the result, and broadcasts it to the
 * app's own package. `launch` packs the purchase data, the browser package and a fallback receiver
 * into one nested bundle. `onCreate` unpacks that bundle, builds the URL and starts the browser
 * for a result. A returning deeplink, arriving in `onCreate` or `onNewIntent`, is parsed by
 * `tryHandleDeeplink` into `handled`, `responseCode`, `responseMessage` and `purchaseData`, and
 * then the activity finishes. A cancelled browser result finishes it after a delay instead.
 * `onDestroy` reads those fields and sends at most one broadcast.
 */
package games.my.mrgs.billing.internal.mygames

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log

import androidx.core.os.BundleCompat

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.BrowserHelper
import games.my.mrgs.internal.utils.requireNotEmpty

internal class CustomTabActivity : Activity() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a cancel for this activity's own request code is acted on. Other result codes leave
        // the activity open.
        if (REQUEST_CODE == requestCode && resultCode == RESULT_CANCELED && !isFinishing) {
            // The runnable is kept in a field so that `onNewIntent` can remove it from the handler
            // before it runs.
            val finishTask = Runnable { finishAfterResult(requestCode) }
            pendingRunnable = finishTask
            // Delay finishing so that a deeplink delivered to onNewIntent can cancel it
            handler.postDelayed(finishTask, 150)
        }
    }

    /**
     * Becomes true only after the browser or custom tab started. It survives recreation through
     * the saved state. `onDestroy` uses it to decide whether a result must be broadcast.
     */
    private var waitingForResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        MRGSLog.d("MRGSMyGamesBillingCustomTabActivity#onCreate $savedInstanceState")
        super.onCreate(savedInstanceState)
        // Finishing here leaves `waitingForResult` false and `responseCode` at 1, so `onDestroy`
        // broadcasts nothing.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGService", "MRGService is not initialized")
            finishSafely()
            return
        }

        // On recreation the browser is not launched again; only the waiting flag is restored.
        if (savedInstanceState == null) {
            val extra = intent.getBundleExtra(EXTRA_KEY_PARAMS)
            // An intent without the params bundle is treated as a possible redirect deeplink.
            if (extra == null) {
                tryHandleDeeplink(intent)
            } else {
                val dataKey = "$EXTRA_KEY_PARAMS.$EXTRA_KEY_DATA"
                // Keys carry the `EXTRA_KEY_PARAMS` prefix, matching how `launch` writes them. A
                // missing value throws `IllegalArgumentException`.
                val data = requireNotNull(extra.getBundle(dataKey))
                val packageKey = "$EXTRA_KEY_PARAMS.$EXTRA_KEY_BROWSER_PACKAGE"
                val browserPackage = extra.getString(packageKey).requireNotEmpty()
                val fallbackKey = "$EXTRA_KEY_PARAMS.$EXTRA_KEY_FALLBACK"
                val fallback =
                    requireNotNull(BundleCompat.getParcelable(extra, fallbackKey, ResultReceiver::class.java))
                val authUrl =
                    MyGamesAuthHelper.buildAuthUrl(data)
                val uri = Uri.parse(authUrl)
                // The value `browserOnly` opens a plain `ACTION_VIEW` with no package. Any other
                // value is passed as the custom tab's browser package.
                if (browserOnly == browserPackage) {
                    try {
                        MRGSLog.d("MyGamesBilling launch browser $uri")
                        startActivityForResult(Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE)
                    } catch (e: Exception) {
                        MRGSLog.error(
                            "MRGSMyGamesBillingCustomTabActivity couldn't launch browser: $browserPackage",
                            e
                        )
                        // The fallback gets `RESULT_CANCELED` with a null bundle.
                        // `waitingForResult` stays false here, so `onDestroy` sends no broadcast
                        // and the fallback is the only signal.
                        fallback.send(Activity.RESULT_CANCELED, null)
                        finishSafely()
                        return
                    }
                } else {
                    MRGSLog.d("MRGSMyGamesBillingCustomTabActivity try launch custom tab: $uri")
                    if (!BrowserHelper.launchCustomTab(this, uri, REQUEST_CODE, browserPackage)) {
                        MRGSLog.d("MRGSMyGamesBillingCustomTabActivity couldn't launch custom tab: $browserPackage")
                        fallback.send(Activity.RESULT_CANCELED, null)
                        finishSafely()
                        return
                    }
                }
                waitingForResult = true
            }
        } else {
            waitingForResult = savedInstanceState.getBoolean(EXTRA_KEY_WAITING_FOR_RESULT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // `isFinishing` skips destruction caused by recreation, and `resultSent` blocks a second
        // broadcast.
        if (isFinishing && !resultSent) {
            resultSent = true
            // A fresh deeplink instance that parsed code 0 broadcasts even though it never
            // launched a browser. One that parsed code 6 does not.
            if (waitingForResult || responseCode == 0) {
                val intent = Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED")
                // Limiting the broadcast to the app's package keeps it from reaching other apps'
                // receivers.
                intent.setPackage(applicationContext.packageName)
                if (handled) {
                    intent.putExtra(
                        "response_code",
                        responseCode
                    )
                    intent.putExtra(
                        "response_message",
                        responseMessage
                    )
                    intent.putExtra(
                        "inapp_purchase_data",
                        purchaseData
                    )
                } else {
                    // 1: the user closed the billing dialog
                    intent.putExtra(
                        "response_code",
                        1
                    )
                    // Reads the activity's launch intent, which `onNewIntent` does not replace.
                    // `handled` is false here, so `responseCode` is still 1 and this branch runs
                    // only when `waitingForResult` is true. That means the params were present.
                    val packedParams =
                        this.intent.getBundleExtra(EXTRA_KEY_PARAMS)?.getBundle("$EXTRA_KEY_PARAMS.$EXTRA_KEY_DATA")
                    val purchaseParams = requireNotNull(packedParams)
                    val data =
                        BillingHelper.createDataFromBundle(purchaseParams)
                    intent.putExtra(
                        "inapp_purchase_data",
                        data
                    )
                    intent.putExtra(
                        "response_message",
                        "Billing dialog closed."
                    )
                }
                sendBroadcast(intent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        MRGSLog.d("MRGSMyGamesBillingCustomTabActivity#onNewIntent $intent")
        // Stops the delayed finish from the cancelled browser result, so the deeplink's result is
        // the one reported.
        pendingRunnable?.let(handler::removeCallbacks)
        pendingRunnable = null
        super.onNewIntent(intent)
        tryHandleDeeplink(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps a recreated instance aware that it launched the browser, so it still broadcasts
        // when it finishes.
        outState.putBoolean(EXTRA_KEY_WAITING_FOR_RESULT, waitingForResult)
        super.onSaveInstanceState(outState)
    }

    private var pendingRunnable: Runnable? = null

    /**
     * Uses the main looper, so the delayed finish runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set by any `VIEW` deeplink. It switches `onDestroy` from the "dialog closed" result to the
     * parsed one.
     */
    private var handled = false

    /**
     * One-shot guard for the broadcast in `onDestroy`.
     */
    private var resultSent = false

    private var purchaseData: String? = null

    // Billing response code: 0 = OK, 1 = user canceled, 6 = error
    private var responseCode = 1

    /**
     * Stays empty for codes 0 and 1 coming from a deeplink.
     */
    private var responseMessage = ""

    private fun tryHandleDeeplink(intent: Intent) {
        // A non-`VIEW` intent changes no state and does not finish the activity.
        if (Intent.ACTION_VIEW != intent.action) {
            MRGSLog.d("MRGSMyGamesBillingCustomTabActivity#tryHandleDeeplink failed, cause: unknown action")
            return
        }
        handled = true
        MRGSLog.d("MRGSMyGamesBillingCustomTabActivity#tryHandleDeeplink url: ${intent.dataString}")
        val parser = DeeplinkHelper
        val result = parser.parseBillingResult(intent)
        responseCode = result.responseCode
        // A success with null or empty purchase data is downgraded. For example, code 0 with ""
        // becomes 6 with a parse-error message.
        if (result.responseCode == 0) {
            purchaseData = parser.extractPurchaseData(intent)
            if (purchaseData == null || purchaseData?.isEmpty() == true) {
                responseCode = 6
                responseMessage = "Couldn't parse purchase data."
            }
        }
        // Compares the parser's original code, so a 0 downgraded to 6 keeps the parse-error
        // message. Code 1 keeps an empty message.
        if (result.responseCode != 0 &&
            result.responseCode != 1
        ) {
            responseMessage = result.responseMessage
        }
        // The redirect is optional. If starting it fails, the failure is only logged, and the
        // activity finishes either way.
        val uri = parser.buildRedirectUri(intent.dataString)
        if (uri != null) {
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, uri)
                )
            } catch (e: Exception) {
                MRGSLog.d("MRGSMyGamesBillingCustomTabActivity#Redirect to uri: $uri failed, cause: ${e.message}")
            }
        }
        finishSafely()
    }

    /**
     * Only finishes the activity. The broadcast itself is sent from `onDestroy`.
     */
    private fun finishAfterResult(requestCode: Int) {
        MRGSLog.d("MRGSMyGamesBillingCustomTabActivity#onActivityResult with resultCode: $requestCode")
        finishSafely()
    }

    /**
     * Prevents calling `finish` again while already finishing.
     */
    private fun finishSafely() {
        if (!isFinishing) {
            finish()
        }
    }

    companion object {

        @JvmStatic
        fun launch(activity: Activity, browserPackage: String, extraData: Bundle, fallback: ResultReceiver) {
            val extra = Bundle()
            extra.putBundle("$EXTRA_KEY_PARAMS.$EXTRA_KEY_DATA", extraData)
            extra.putString("$EXTRA_KEY_PARAMS.$EXTRA_KEY_BROWSER_PACKAGE", browserPackage)
            extra.putParcelable("$EXTRA_KEY_PARAMS.$EXTRA_KEY_FALLBACK", fallback)
            val intent = Intent(activity, CustomTabActivity::class.java)
            intent.putExtra(EXTRA_KEY_PARAMS, extra)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }

        const val browserOnly = "browser_only"

        private const val EXTRA_KEY_PARAMS = "extra_params"

        private const val EXTRA_KEY_DATA = "data"
        private const val EXTRA_KEY_BROWSER_PACKAGE = "browser_package"
        private const val EXTRA_KEY_FALLBACK = "fallback"

        private const val EXTRA_KEY_WAITING_FOR_RESULT = "extra_key.waiting_for_result"

        /**
         * Shared by both launch paths and by the check in `onActivityResult`.
         */
        private const val REQUEST_CODE = 101
    }
}
