/*
 * Stores outgoing requests through MessageQueue and sends them from a low-priority thread. That
 * thread prepares storage once, then loops forever: it runs processQueue and waits up to ten
 * seconds on a condition that enqueue signals. Each pass stops early when there is no connection
 * or the app has been in the background too long. Within a pass, messages still inside their retry
 * delay are skipped, and the rest are sent. A successful send is deleted and emitted on
 * readyQueue; a failure is rewritten with a higher attempt count, or, when it cannot be retried or
 * has no attempts left, deleted and emitted on errors.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.isSuccess
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking

/**
 * Reads queued messages from the storage and sends them to the remote server.
 */
internal class MessageSendingQueue(

        private val deviceInfo: DeviceInfo,

        private val httpClient: HttpClient,

        private val enricher: InitRequestBuilder,

        private val requestFactory: RequestBuilder,

        private val responseFactory: HttpRequestSender2,

        private val storage: MessageQueue,

        override val coroutineContext: CoroutineContext
) : CoroutineScope {

    /**
     * The time in milliseconds used for the 15-second background cut-off; it is read only when
     * inBackground is true.
     */
    @Volatile
    var backgroundSince: Long = 0

    private val readyQueueFlow by lazy {
        // replay = 1 gives a late collector the most recent result, and up to 10 more items are
        // buffered before emit suspends for a slow collector.
        MutableSharedFlow<Pair<PendingRequest, HttpResponse>>(replay = 1, extraBufferCapacity = 10)
    }

    val readyQueue: SharedFlow<Pair<PendingRequest, HttpResponse>> by lazy { readyQueueFlow.asSharedFlow() }

    private val errorFlow by lazy {
        MutableSharedFlow<Pair<PendingRequest, ApiError>>(replay = 1, extraBufferCapacity = 10)
    }

    val errors: SharedFlow<Pair<PendingRequest, ApiError>> by lazy { errorFlow.asSharedFlow() }


    /**
     * The lock and its condition serve only the timed wait between passes, which enqueue can end
     * early.
     */
    private val blocker = ReentrantLock()
    private val flushBlocker = blocker.newCondition()
    /**
     * Runs startQueueCheck, which loops without returning, so this thread never finishes on its
     * own.
     */
    val thread = Thread(::startQueueCheck, "BraviriaSendingQueueThread").apply {
        priority = Thread.MIN_PRIORITY
    }

    @Volatile
    var inBackground = false

    fun startQueueCheck() {
        // Storage is prepared once, blocking this thread, before the first pass.
        runBlocking { storage.prepareStorageJob()(this) }
        while (true) {
            runBlocking { processQueue() }
            // await returns after 10 000 ms or when enqueue signals. A signal sent while a pass is
            // running finds no waiter, so that message may wait for the next timeout.
            blocker.withLock { flushBlocker.await(QUEUE_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS) }
        }
    }

    suspend fun processQueue() {

        // In the background, passes run only for the first 15 000 ms; for example, backgroundSince
        // 100 000 and a current time of 115 000 skip the pass.
        if (inBackground && System.currentTimeMillis() - backgroundSince >= 15_000) {
            return
        }

        if (!deviceInfo.isConnected()) {

            AdsLogger.NETWORK.info { noInternetMessage() }
            return
        }

        val nextFiles = storage.readAll()

        if (nextFiles.isEmpty()) {
            AdsLogger.NETWORK.info { emptyQueueMessage() }
            return
        }

        for (fileName in nextFiles) {

            val storedMessage = storage.readFailureMessage(fileName)

            if (storedMessage == null) {
                AdsLogger.NETWORK.info { readFailureMessage(fileName) }
                continue
            }

            // A message that has never failed is sent at once; the delay applies only after a
            // failure.
            if (storedMessage.failedAttempts > 0) {

                val currentTime = System.currentTimeMillis()
                // Without an explicit interval, the delay grows linearly: 2 failed attempts mean
                // waiting 20 minutes after lastSendTime.
                val retryInterval = storedMessage.retryInterval
                        ?: 10.minutes.inWholeMilliseconds * storedMessage.failedAttempts
                val nextSendTime = storedMessage.lastSendTime + retryInterval

                // An equal time still counts as too early. The message is only skipped in this
                // pass, not rewritten.
                if (nextSendTime >= currentTime) {
                    AdsLogger.NETWORK.info {
                        scheduledMessage(nextSendTime, storedMessage)
                    }
                    continue
                }
            }

            try {
                val sentMessage = sendRequest(storedMessage)

                // Throwing here sends a non-success status through handleFailure, just like any
                // other error.
                if (!sentMessage.status.isSuccess()) {
                    throw IllegalStateException("This response should failed before.")
                }

                // The file is deleted before the result is emitted, so collectors only see
                // messages that are no longer stored.
                storage.delete(fileName)

                readyQueueFlow.emit(storedMessage to sentMessage)
            } catch (e: Exception) {
                handleFailure(fileName, storedMessage, e)
            }
        }
    }

    private suspend fun handleFailure(fileName: String, storedMessage: PendingRequest, e: Exception) {

        // Bad request, not found, forbidden, unauthorized and ErrorWithCode are final under either
        // policy.
        val error = HttpRequestSender2.toApiException(e)

        // Messages with the strict policy are not retried on server errors and rate limits either.
        val retryable = if (storedMessage.strictRetryPolicy) {
            error !is BadRequestError && error !is ErrorWithCode && error !is NotFoundError &&
                    error !is ForbiddenError && error !is InternalServerError &&
                    error !is CodedMessageException && error !is UnauthorizedError
        } else {
            error !is BadRequestError && error !is ErrorWithCode && error !is NotFoundError &&
                    error !is ForbiddenError && error !is UnauthorizedError
        }

        if (retryable) {

            // Example with maxAttempts 3: after the first and second failures the message is
            // rewritten. The third failure gives 3, which is not below 3, so the message is
            // deleted and reported.
            val attempts = storedMessage.failedAttempts + 1

            if (attempts < storedMessage.maxAttempts) {

                val modify: PendingRequest.() -> Unit = {
                    failedAttempts = attempts
                    lastSendTime = System.currentTimeMillis()
                }
                // Builds a PendingRequest from storedMessage, applies modify to it, then wraps it
                // again to get the value that is stored.
                val builder = PendingRequest(storedMessage)
                builder.modify()
                val failedMessage = PendingRequest(builder)

                // Overwrites the same file, so the next pass sees the new attempt count and
                // lastSendTime for the retry delay.
                storage.writeMessage(fileName, failedMessage)
                return
            }
        }

        // Reached for final errors and for the last allowed attempt alike.
        storage.delete(fileName)

        errorFlow.emit(storedMessage to error)
    }

    @Throws(ApiError::class)
    private suspend fun sendRequest(
            message: PendingRequest,
            block: HttpRequestBuilder.() -> Unit = {}
    ): HttpResponse {

        try {
            // A request id is attached with withRequestId before the request is built.
            val httpRequest = requestFactory.createRequest(InitRequestBuilder.withRequestId(message))

            // The default block does nothing; callers can use it to adjust the request before it
            // runs.
            httpRequest.block()

            val response = HttpStatement(httpRequest, httpClient).execute()

            return responseFactory.sendRequest(message, response).response
        } catch (e: Exception) {
            AdsLogger.NETWORK.error(e) { requestErrorMessage() }
            // Every failure leaves here already converted, and handleFailure converts it again
            // before classifying it.
            throw HttpRequestSender2.toApiException(e)
        }
    }

    suspend fun enqueue(message: PendingRequest) {

        // App data is added before storing, but the log lines below print the message as it was
        // passed in.
        val messageToEnqueue = enricher.applyAppData(message)

        val enqueued = storage.enqueue(messageToEnqueue)
        // Signals whether or not storing succeeded, ending the loop's current wait early.
        blocker.withLock { flushBlocker.signal() }

        // A null result from storage is treated as a failed enqueue and logged as an error.
        if (enqueued != null) {
            AdsLogger.NETWORK.info { addedMessage(message) }
        } else {
            AdsLogger.NETWORK.error(null) { addFailedMessage(message) }
        }
    }

    private companion object {
        const val QUEUE_CHECK_INTERVAL_MS = 10_000L
        fun requestErrorMessage() = "Couldn't make message request"

        fun noInternetMessage() = "Couldn't send data, cause: no internet connection"

        fun emptyQueueMessage() = "Queue is empty right now."

        fun addFailedMessage(message: PendingRequest) = "Couldn't add message to queue: $message"

        fun readFailureMessage(fileName: String) = "Couldn't read a message: $fileName."

        fun scheduledMessage(time: Long, message: PendingRequest) =
                "Message is scheduled for another time($time): $message"

        fun addedMessage(message: PendingRequest) = "Message was added to queue: $message"
    }
}
