package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.isSuccess
import java.util.concurrent.locks.ReentrantLock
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

    @Volatile
    private var blockedSince: Long = 0

    /**
     * replay = 1 hands the latest result to late subscribers. Once the 10 extra slots are full,
     * emit suspends and stalls the send loop until subscribers catch up.
     */
    private val readyQueueFlow by lazy {
        MutableSharedFlow<Pair<PreparedMessage, ApiResponse>>(replay = 1, extraBufferCapacity = 10)
    }

    val readyQueue: SharedFlow<Pair<PreparedMessage, ApiResponse>> by lazy { readyQueueFlow.asSharedFlow() }

    private val errorFlow by lazy {
        MutableSharedFlow<Pair<PreparedMessage, ApiException>>(replay = 1, extraBufferCapacity = 10)
    }

    val errors: SharedFlow<Pair<PreparedMessage, ApiException>> by lazy { errorFlow.asSharedFlow() }


    private val blocker = ReentrantLock()
    private val flushBlocker = blocker.newCondition()
    private val flusher = Thread(::startQueueCheck, "BraviriaSendingQueueThread").apply {
        priority = Thread.MIN_PRIORITY
    }

    @Volatile
    private var running = true

    fun startQueueCheck() {

        runBlocking {
            processQueue()
        }
    }

    suspend fun processQueue() {

        if (running && System.currentTimeMillis() - blockedSince >= 15_000) {
            return
        }

        if (!deviceInfo.isConnected()) {

            Logger.NETWORK.i { noInternetMessage() }
            return
        }

        val nextFiles = storage.readAll()

        if (nextFiles.isEmpty()) {
            Logger.NETWORK.i { emptyQueueMessage() }
            return
        }

        // Files are handled one at a time in the order readAll returns them; a failure on one
        // doesn't stop the rest.
        for (fileName in nextFiles) {

            val storedMessage = storage.readFailureMessage(fileName)

            // An unreadable file stays in storage and is skipped again on every pass.
            if (storedMessage == null) {
                Logger.NETWORK.i { readFailureMessage(fileName) }
                continue
            }

            if (storedMessage.failedAttempts > 0) {

                val currentTime = System.currentTimeMillis()
                // Without an explicit interval, the wait grows linearly: after 2 failures a
                // message waits 20 minutes from its last failure time.
                val retryInterval = storedMessage.retryInterval
                        ?: 10.minutes.inWholeMilliseconds * storedMessage.failedAttempts
                val nextSendTime = storedMessage.timestamp + retryInterval

                // Equal times still wait; a message is sent only once nextSendTime is strictly in
                // the past.
                if (nextSendTime >= currentTime) {
                    Logger.NETWORK.i {
                        scheduledMessage(nextSendTime, storedMessage)
                    }
                    continue
                }
            }

            try {
                val sentMessage = sendRequest(storedMessage)

                // A non-success status that reaches this point becomes an exception, so the retry
                // rules in handleFailure apply.
                if (!sentMessage.status.isSuccess()) {
                    throw IllegalStateException("This response should failed before.")
                }

                // Deleted before emitting, so a subscriber that makes emit suspend never leaves
                // the sent file in storage.
                storage.delete(fileName)

                readyQueueFlow.emit(storedMessage to sentMessage)
            } catch (e: Exception) {
                handleFailure(fileName, storedMessage, e)
            }
        }
    }

    private suspend fun handleFailure(fileName: String, storedMessage: PreparedMessage, e: Exception) {

        val error = responseFactory.toApiException(e)

        // Messages with the strict policy are not retried on server errors and rate limits either.
        val retryable = if (storedMessage.strictRetryPolicy) {
            error !is BadRequestException && error !is ConflictException && error !is NotFoundException &&
                    error !is ValidationException && error !is ForbiddenException &&
                    error !is TooManyRequestsException && error !is ServerErrorException &&
                    error !is UnauthorizedException && error !is ParseResponseException
        } else {
            error !is BadRequestException && error !is ConflictException && error !is NotFoundException &&
                    error !is ValidationException && error !is ForbiddenException &&
                    error !is UnauthorizedException && error !is ParseResponseException
        }

        // With maxAttempts 3, the first two failures rewrite the file. The third drops it and
        // reports the error.
        if (retryable) {

            val attempts = storedMessage.failedAttempts + 1

            if (attempts < storedMessage.maxAttempts) {

                // The timestamp is reset to now, so the wait computed in processQueue counts from
                // this failure.
                val modify: PreparedMessageBuilder.() -> Unit = {
                    failedAttempts = attempts
                    timestamp = System.currentTimeMillis()
                }
                val builder = PreparedMessageBuilder(storedMessage)
                builder.modify()
                val failedMessage = PreparedMessage(builder)

                storage.writeMessage(fileName, failedMessage)
                return
            }
        }

        // Reached for non-retryable errors and for exhausted attempts alike; the file is removed
        // before subscribers see the error.
        storage.delete(fileName)

        errorFlow.emit(storedMessage to error)
    }

    @Throws(ApiException::class)
    private suspend fun sendRequest(
            message: PreparedMessage,
            block: HttpRequestBuilder.() -> Unit = {}
    ): ApiResponse {

        try {
            val httpRequest = requestFactory.buildRequest(enricher.prepareForSending(message))

            httpRequest.block()

            val response = HttpStatement(httpRequest, httpClient).execute()

            return responseFactory.validateResponse(message, response)
        } catch (e: Exception) {
            Logger.NETWORK.e(e) { requestErrorMessage() }
            throw responseFactory.toApiException(e)
        }
    }

    suspend fun enqueue(message: PreparedMessage) {

        // Enrichment runs once, before storage; prepareForSending runs again on every send
        // attempt.
        val messageToEnqueue = enricher.enrichRequest(message)

        val enqueued = storage.enqueue(messageToEnqueue)

        // A null result means the message was not stored; this is only logged, never thrown.
        if (enqueued != null) {
            Logger.NETWORK.i { addedMessage(message) }
        } else {
            Logger.NETWORK.e(null) { addFailedMessage(message) }
        }
    }

    private companion object {
        fun requestErrorMessage() = "Couldn't make message request"

        fun noInternetMessage() = "Couldn't send data, cause: no internet connection"

        fun emptyQueueMessage() = "Queue is empty right now."

        fun addFailedMessage(message: PreparedMessage) = "Couldn't add message to queue: $message"

        fun readFailureMessage(fileName: String) = "Couldn't read a message: $fileName."

        fun scheduledMessage(time: Long, message: PreparedMessage) =
                "Message is scheduled for another time($time): $message"

        fun addedMessage(message: PreparedMessage) = "Message was added to queue: $message"
    }
}
