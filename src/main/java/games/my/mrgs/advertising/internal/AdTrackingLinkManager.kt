/*
 * Keeps a persisted list of advertising tracking URLs and requests each one over HTTP until it
 * succeeds or has failed too often. Callers add links, and resume enables sending. Restoring and
 * every send pass run on one background thread, so a restore submitted first finishes before later
 * passes. The link list is shared across threads under its own lock, and four atomic flags gate
 * pausing, one-time loading, overlapping sends and re-sends.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.ExtraHeadersInterceptor as RequestInterceptor
import games.my.mrgs.internal.api.HttpClient as ApiClient
import games.my.mrgs.internal.api.Request as ApiRequest
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AdTrackingLinkManager private constructor() {
	private val sending = AtomicBoolean(false)
	/**
	 * Starts paused, so nothing is sent until resume is called.
	 */
	private val paused = AtomicBoolean(true)
	/**
	 * Never reset, so stored links are restored at most once per instance.
	 */
	private val loading = AtomicBoolean(false)
	/**
	 * Set by addLinks so that a finishing pass schedules another one, which sends links added
	 * while it ran.
	 */
	private val pendingSave = AtomicBoolean(false)

	private val storage = LinkStorage()
	private val executor: ExecutorService = Executors.newSingleThreadExecutor()
	/**
	 * Shared between caller threads and the executor; compound operations lock on the list itself.
	 */
	private val links = Collections.synchronizedList(mutableListOf<TrackingLink>())!!
	private val apiClient = ApiClient.Builder()
		.connectTimeout(30, TimeUnit.SECONDS)
		.readTimeout(30, TimeUnit.SECONDS)
		.addInterceptor(RequestInterceptor())
		.build()

	private fun restoreLinks(context: Context) {
		synchronized(links) {
			val storedLinks = storage.load(context)
			MRGSLog.d("MRGSAdvertising(LinkManager) restored links: " + storedLinks.size)
			links.addAll(storedLinks)
		}
	}

	private fun sendLinks(context: Context) {
		// Works on a snapshot, so links added during this pass wait for the next one.
		val target = LinkedBlockingQueue<TrackingLink>()
		synchronized(links) {
			MRGSLog.d("MRGSAdvertising(LinkManager) ready links: " + links.size)
			target.addAll(links)
		}
		do {
			// Checked before every request, so a pause stops the pass after the current link, and
			// unsent links stay in the list.
			if (paused.get()) {
				break
			}
			if (target.isEmpty()) {
				break
			}
			MRGSLog.d("MRGSAdvertising(LinkManager) running links: " + target.size)
			val link = target.poll()
			try {
				MRGSLog.d("MRGSAdvertising(LinkManager) next links: " + link.link)
				val response = apiClient.newCall(ApiRequest.Builder()
					.url(link.link)
					.addHeader("Accept", "application/json")
					.build())
					.execute()
				if (response.isSuccessful) {
					links.remove(link)
				} else if (0 != response.code) {
					throw IOException("code: " + response.code + ", message: " + response.message)
				}
			} catch (e: Exception) {
				MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $e")
				// A link is dropped and reported once it has failed more than 10 times.
				if (link != null && link.attempts.incrementAndGet() > 10) {
					links.remove(link)
					trackError(link, e.message ?: "Unknown io exception.")
				}
			}
		} while (true)
		// Persists the list after removals, then clears sending before the pendingSave check so
		// that the rescheduled send isn't rejected by the sending flag.
		saveLinks(context)
		sending.set(false)
		if (pendingSave.compareAndSet(true, false)) {
			scheduleSend(context)
		}
	}

	private fun saveLinks(context: Context) {
		val start = System.currentTimeMillis()
		synchronized(links) {
			MRGSLog.d("MRGSAdvertising(LinkManager) save links: " + links.size)
			storage.save(context, links)
		}
		MRGSLog.d("MRGSAdvertising(LinkManager) save ended: " + (System.currentTimeMillis() - start) + "ms")
	}

	private fun trackError(link: TrackingLink, errorMessage: String) {
		MRGSTracker.trackEvent("advertising_tracking_error",
			mapOf(
				"customString1" to "advertising_tracking_error",
				"customParams" to mapOf("link" to link.link, "errorMessage" to errorMessage)
			))
	}

	/**
	 * Links are not deduplicated: the same URL added twice becomes two entries, and each is
	 * requested.
	 */
	fun addLinks(context: Context, links: List<String>) {
		MRGSLog.d("MRGSAdvertising(LinkManager) add links: " + links.size)
		for (link in links) {
			this.links.add(TrackingLink(link))
		}
		pendingSave.set(true)
		scheduleSend(context.applicationContext)
	}

	fun resume(context: Context) {
		paused.set(false)
		scheduleSend(context.applicationContext)
	}

	fun pause(context: Context) {
		paused.set(true)
		// Saves on the caller's thread, not on the executor.
		saveLinks(context.applicationContext)
	}

	fun loadLinks(context: Context) {
		if (loading.compareAndSet(false, true)) {
			executor.submit {
				restoreLinks(context)
			}
		}
	}

	fun scheduleSend(context: Context) {
		// Three guards in order: nothing to send, paused, or a pass already running. getAndSet
		// both tests and claims the sending flag, so only one pass is queued at a time.
		if (links.isEmpty()) return
		if (paused.get()) return
		if (sending.getAndSet(true)) return
		executor.submit { sendLinks(context) }
	}

	/**
	 * A single process-wide instance, created on first access.
	 */
	companion object {
		@JvmStatic
		val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdTrackingLinkManager() }
	}
}
