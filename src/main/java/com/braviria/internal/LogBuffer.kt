package com.braviria.internal

import android.util.Log
import com.braviria.internal.logger.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

private const val LIMIT = 250
internal class LogBuffer(
	private val sender: MessageSendingQueue,
) : LoggerBackend(), DiAware {

	/**
	 * Null means not yet decided. Logging then counts as enabled and the buffer keeps only the
	 * newest LIMIT entries.
	 */
	@Volatile
	var enabled: Boolean? = null
	val pending = mutableListOf<LogRecord>()
	val timer = RemoteLoggerTimer(::flush, TimeUnit.MINUTES)

	override val di: DiComponent
		get() = ComponentProvider.getComponent()

	override fun isEnabled(): Boolean {
		return enabled == null || enabled == true
	}

	override fun setEnabled(enabled: Boolean) {}

	override fun log(
		tag: Logger.Tag,
		level: Logger.Level,
		message: String,
		optionalParams: Long?
	) {
		// skip messages that mention the /debug path
		if (!message.contains("/debug")) {
			addEntry(
				"[$tag] $level $message",
				optionalParams ?: System.currentTimeMillis()
			)
		}
	}

	override fun log(tag: Logger.Tag, message: String, exception: Throwable?) {
		// skip messages that mention the /debug path
		if (!message.contains("/debug")) {
			addEntry(
				"[$tag] ${Logger.Level.ERROR} $message :stacktrace[${
					Log.getStackTraceString(exception)
				}]",
				System.currentTimeMillis()
			)
		}
	}

	private fun addEntry(message: String, timestamp: Long) {
		val full = synchronized(pending) {
			// While undecided, the oldest entry is dropped so the buffer holds at most LIMIT
			// entries.
			if (pending.size >= LIMIT && enabled == null) {
				pending.removeAt(0)
			}
			pending.add(LogRecord(timestamp, message))
			pending.size >= LIMIT
		}
		// Once enabled, a full buffer wakes the timer thread to flush early. The thread flushes under
		// its own lock, so it is woken outside the buffer's lock.
		if (full && enabled == true) {
			timer.thread?.wakeUp()
		}
	}

	fun flush() {
		// Entries are taken under the lock, so delivery runs without holding it.
		val copy = synchronized(pending) {
			val copy = pending.toMutableList()
			pending.clear()
			copy
		}

		if (copy.isNotEmpty()) {
			val message = ConfigRequestFactory.create(copy)
			sender.launch { sender.enqueue(message) }
		}
	}
}
