/*
 * Acts as an invisible go-between that starts another activity for a result and sends that result
 * back through a ResultReceiver. The companion's launch packs the target intent and the receiver
 * into one "data" bundle extra and starts this activity; onCreate unpacks them and starts the
 * target through resultLauncher, whose callback goes to deliverResult. The finished flag is shared
 * by deliverResult and onDestroy, so the receiver is called at most once.
 */
package games.my.mrgs.authentication.google.play.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import com.safedk.android.utils.Logger
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import java.util.concurrent.atomic.AtomicBoolean

class MRGSGpgSavedGamesProxyActivity : AppCompatActivity() {

    private var launchData: Bundle? = null
    private var resultReceiver: ResultReceiver? = null

    // Guards against delivering the result more than once.
    private val finished = AtomicBoolean(false)

    /**
     * This is registered as a field initializer, which meets the activity-result API's rule that
     * registration happens before the activity is STARTED.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        deliverResult(this, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MRGSLog.d("MRGSGpgSavedGamesProxyActivity#onCreate")

        // If the activity closes here, resultReceiver is still null, so onDestroy sends nothing.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGSGpgSavedGamesProxyActivity", "MRGService is not initialized yet")
            finish()
            return
        }

        // When the activity is recreated it returns here, so the target intent is not launched a
        // second time.
        if (savedInstanceState != null) {
            resultReceiver = intent?.getBundleExtra("data")?.let {
                BundleCompat.getParcelable(it, "result_receiver", ResultReceiver::class.java)
            }
            return
        } else {
            launchData = intent?.getBundleExtra("data")
        }

        val bundle = launchData
        if (bundle == null || bundle.isEmpty()) {
            MRGSLog.error(
                "MRGSGpgSavedGamesProxyActivity extra data cannot be null or empty."
            )
            finish()
            return
        }

        val intentToLaunch = BundleCompat.getParcelable(bundle, "intent_to_launch", Intent::class.java)
        if (intentToLaunch == null) {
            MRGSLog.error(
                "MRGSGpgSavedGamesProxyActivity intentToLaunch cannot be null."
            )
            finish()
            return
        }

        resultReceiver = BundleCompat.getParcelable(bundle, "result_receiver", ResultReceiver::class.java)
        if (resultReceiver == null) {
            MRGSLog.error(
                "MRGSGpgSavedGamesProxyActivity resultReceiver cannot be null."
            )
            finish()
            return
        }

        resultLauncher.launch(intentToLaunch)
    }

    override fun onDestroy() {
        super.onDestroy()

        // This is reached only if deliverResult has not already claimed the flag and the activity
        // is not being recreated; the receiver then gets RESULT_CANCELED with no data.
        if (!isChangingConfigurations && finished.compareAndSet(false, true)) {
            MRGSLog.error(
                "MRGSGpgSavedGamesProxyActivity#onDestroy"
            )
            resultReceiver?.send(Activity.RESULT_CANCELED, null)
        }
    }

    private fun deliverResult(
        activity: MRGSGpgSavedGamesProxyActivity,
        result: ActivityResult
    ) {
        // The flag is set before finish(), so the onDestroy that follows fails its compareAndSet
        // and sends no second, cancelled result. result.data may be null when the target returned
        // no intent.
        if (activity.finished.compareAndSet(false, true)) {
            val data = Bundle()
            data.putParcelable("data", result.data)
            activity.resultReceiver?.send(result.resultCode, data)
            activity.finish()
        }
    }

    companion object Launcher {
        /**
         * This logs a fixed line through Logger, then starts the intent; a null intent is still
         * logged but never started.
         */
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }

        /**
         * The keys set here must match the ones onCreate reads, or the proxy logs an error and
         * finishes.
         */
        fun launch(
            context: Context,
            intentToLaunch: Intent,
            resultReceiver: ResultReceiver
        ) {
            val proxyIntent = Intent(context, MRGSGpgSavedGamesProxyActivity::class.java)

            val data = Bundle()
            data.putParcelable("intent_to_launch", intentToLaunch)
            data.putParcelable("result_receiver", resultReceiver)

            proxyIntent.putExtra("data", data)
            startActivityLogged(context, proxyIntent)
        }
    }
}
