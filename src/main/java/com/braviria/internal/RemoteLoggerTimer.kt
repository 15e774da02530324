/*
 * Owns at most one RemoteLoggerScheduler running the job: start does nothing while one exists, and
 * stop or close terminates it so a later start can launch a fresh one.
 */
package com.braviria.internal

import java.io.Closeable
import java.util.concurrent.TimeUnit

internal class RemoteLoggerTimer(
  private val job: Runnable,
  private val delayUnit: TimeUnit
) : Closeable {

  @Volatile
  var thread: RemoteLoggerScheduler? = null

  fun start() {
    if (thread != null)
      return
    synchronized(this) {
      if (thread != null)
        return
      val newThread = RemoteLoggerScheduler(
        runnable = job,
        delayUnit = delayUnit
      )
      newThread.start()
      thread = newThread
    }
  }

  @Synchronized
  fun stop() {
    thread?.let {
      it.terminate()
      thread = null
    }
  }

  override fun close() {
    stop()
  }
}
