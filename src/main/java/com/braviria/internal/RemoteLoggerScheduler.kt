/*
 * Background thread that runs its Runnable repeatedly, first after a start delay and then after
 * each loop delay, both 3 units of `delayUnit`. wakeUp signals the condition to end the current
 * wait early. terminate sets the flag and signals, so the loop exits when it next checks the flag.
 */
package com.braviria.internal

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class RemoteLoggerScheduler(runnable: Runnable, val delayUnit: TimeUnit) :
  Thread(runnable, "RemoteLoggerScheduler") {
  val startDelay: Long = 3
  val loopDelay: Long = 3
  val terminated = AtomicBoolean(false)
  val started = AtomicBoolean(false)
  val lock: ReentrantLock = ReentrantLock()
  val condition: Condition = lock.newCondition()

  fun wakeUp() {
    if (!terminated.get()) {
      try {
        lock.lock()
        condition.signal()
        lock.unlock()
      } catch (e: Exception) {
        AdsLogger.CORE.error(e) { "JobThread signal failed" }
      }
    }
  }

  fun terminate() {
    terminated.set(true)
    try {
      lock.lock()
      condition.signal()
      lock.unlock()
    } catch (e: Exception) {
      AdsLogger.CORE.error(e) { "JobThread terminate failed" }
    }
  }

  override fun run() {
    while (!terminated.get()) {
      lock.lock()
      try {
        if (started.compareAndSet(false, true)) {
          // The start delay is used only on the first pass; if terminate signals during it, the
          // runnable still runs once.
          condition.await(startDelay, delayUnit)
        }
        super.run()
        condition.await(loopDelay, delayUnit)
      } catch (ex: InterruptedException) {
        // An interrupted wait also triggers a run of the runnable.
        super.run()
      } finally {
        lock.unlock()
      }
    }
  }
}
