package com.moloco.sdk.internal.gpp

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.moloco.sdk.acm.MetricEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.scheduling.Scheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps a cached snapshot and decision for the app's default SharedPreferences and recomputes them
 * when a supported key changes. attach swaps the watched preferences and listener under a lock.
 * refresh rebuilds the snapshot, and only when it differs from the cached one does it update the
 * decision and record a gpp_decode_result metric. current forces a refresh and returns the pair.
 */
internal class CmpPrivacySource(
    private val metrics: MetricsRecorder = MetricsRecorder.instance()
) {
    private val lock = Any()
    private var preferences: SharedPreferences? = null
    private var snapshot: CmpPrivacySnapshot? = null
    /**
     * Returned by current until a refresh with attached preferences has run.
     */
    private var decision = GppDecision(blocksIlrd = false, doNotSell = null, result = "absent")

    /**
     * A null key, which Android sends when the preferences are cleared, also triggers a refresh.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || CmpPrivacySnapshot.SUPPORTED_KEYS.contains(key)) refresh()
    }

    fun attach(context: Context, refreshOnly: Boolean = false) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val changed = synchronized(lock) {
            // Re-attaching the same instance does nothing. Clearing snapshot on a switch
            // guarantees the next refresh recomputes.
            if (preferences === prefs) {
                false
            } else {
                preferences?.unregisterOnSharedPreferenceChangeListener(listener)
                preferences = prefs
                snapshot = null
                prefs.registerOnSharedPreferenceChangeListener(listener)
                true
            }
        }
        // With refreshOnly, the first read is deferred to the IO dispatcher and happens only after
        // a switch; otherwise refresh runs on the caller's thread every time.
        if (refreshOnly) {
            if (changed) CoroutineScope(Scheduler.instance.io).launch {
                // Reads the preferences on the IO dispatcher before refreshing.
                prefs.contains("IABGPP_HDR_GppString")
                refresh()
            }
        } else refresh()
    }

    fun current(): Pair<CmpPrivacySnapshot, GppDecision> {
        refresh()
        return synchronized(lock) {
            (snapshot ?: CmpPrivacySnapshot(null, emptyList(), null)) to decision
        }
    }

    private fun refresh() {
        val result = synchronized(lock) {
            // These returns leave refresh entirely, so no metric is recorded when unattached or
            // unchanged.
            val prefs = preferences ?: return
            val nextSnapshot = CmpPrivacySnapshot.fromPreferences(prefs)
            if (nextSnapshot == snapshot) return
            snapshot = nextSnapshot
            decision = nextSnapshot.toDecision()
            decision.result
        }
        // Recorded outside the lock; runCatching keeps metric failures away from the listener and
        // callers.
        runCatching {
            metrics.record(MetricEvent("gpp_decode_result").withAttribute("result", result))
        }
    }
}
