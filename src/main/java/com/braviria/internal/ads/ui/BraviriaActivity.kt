/*
 * Hosts a single fragment whose class name and arguments arrive in the launching intent's "extras"
 * bundle, in a hardware-accelerated, cutout-aware window. onCreate guards against a failing super
 * call, an uninitialized Braviria instance and bad extras, finishing the activity in each case.
 * Only the super failure is reported back, through a ResultReceiver read from the same "data"
 * bundle that becomes the fragment's arguments. onWindowFocusChanged reapplies immersive mode from
 * the extras each time focus returns.
 */
package com.braviria.internal.ads.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ActivityError
import com.braviria.internal.ActivitySettings
import com.braviria.internal.AdsLogger
import com.braviria.internal.AppUtils

internal class BraviriaActivity : AppCompatActivity(R.layout.braviria_activity_layout) {

    /**
     * Lazy, so the intent is read only when a failure needs reporting; null when the extras, the
     * data bundle or the receiver is absent.
     */
    private val callback: ResultReceiver? by lazy { getCallback(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
        } catch (ex: Exception) {
            AdsLogger.ADS.error(ex) { "Couldn't call super#onCreate in BraviriaActivity" }
            // Result code 3 carries the exception, wrapped in ActivityError, under "error".
            callback?.send(3, Bundle().apply {
                putSerializable("error", ActivityError(ex))
            })
            finish()
            return
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        )

        if (!Braviria.instance.isInitialized) {
            finish()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Skipped when the fragment manager already holds fragments, as after recreation, so the
        // fragment is not added twice.
        if (supportFragmentManager.fragments.isEmpty()) {
            try {
                val extras = intent.getBundleExtra("extras")
                    ?: throw IllegalStateException("Extras cannot be null")
                val typeName = extras.getString("fragment")
                    ?: throw IllegalStateException("Fragment cannot be null")
                // An unknown class name throws ClassNotFoundException, which the catch below logs
                // before finishing.
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(typeName) as Class<out Fragment>

                val arguments = extras.getBundle("data")
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.content_frame, type, arguments)
                    .commit()
            } catch (ex: Exception) {
                AdsLogger.ADS.error(ex) { START_ERROR_MESSAGE }
                finish()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain; settings that are absent or not ActivitySettings leave
        // the window unchanged.
        if (hasFocus) {
            intent.getBundleExtra("extras")?.let { extras ->
                val activitySettings =
                    extras.getParcelable<Parcelable>("activity_settings") as? ActivitySettings
                activitySettings?.let {
                    AppUtils.applyImmersiveMode(window, it.immersiveMode)
                }
            }
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0

        private const val START_ERROR_MESSAGE = "Couldn't start BraviriaActivity"

        private fun getCallback(context: BraviriaActivity): ResultReceiver? {
            // Any exception while reading the bundles yields null, so callers simply skip
            // reporting.
            return try {
                context.intent.getBundleExtra("extras")
                    ?.getBundle("data")
                    ?.let { BundleCompat.getParcelable(it, "callback", ResultReceiver::class.java) }
            } catch (ignored: Exception) {
                null
            }
        }
    }
}
