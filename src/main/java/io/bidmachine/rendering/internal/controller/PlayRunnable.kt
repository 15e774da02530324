/*
 * Task that starts playback by casting its target to Playback and calling play; other target types
 * make the cast throw.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Playback
import io.bidmachine.rendering.internal.Task2
import kotlinx.coroutines.CoroutineScope

internal class PlayRunnable(
    private val target: Any,
    private val scope: CoroutineScope,
) : Task2 {

    override fun onRun() {
        (target as Playback).play()
    }
}
