/*
 * Reacts to content-change notifications by re-reading the music stream volume and ringer mode,
 * emitting a VolumeSettingsChange only for values that differ from those stored in the shared Ref
 * holders.
 */
package com.unity3d.ads.core.data.datasource

import android.database.ContentObserver
import android.media.AudioManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.j_2
import kotlinx.coroutines.channels.n_2

internal class VolumeContentObserver(
    private val dataSource: AndroidDynamicDeviceInfoDataSource,
    private val currentVolume: Ref.DoubleRef,
    private val producer: n_2<VolumeSettingsChange>,
    private val currentRingerMode: Ref.IntRef,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)

        val newVolume = dataSource.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Comparing against the shared holder suppresses repeat events when a notification arrives
        // but the volume is unchanged.
        if (newVolume != currentVolume.element) {
            currentVolume.element = newVolume
            j_2.b(producer, VolumeSettingsChange.VolumeChange(newVolume))
        }

        val newRingerMode = dataSource.getRingerMode()
        if (newRingerMode != currentRingerMode.element) {
            currentRingerMode.element = newRingerMode
            // Vibrate and normal modes both report as not muted.
            j_2.b(producer, VolumeSettingsChange.MuteChange(newRingerMode == AudioManager.RINGER_MODE_SILENT))
        }
    }
}
