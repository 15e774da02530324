/*
 * Turns ad lifecycle and playback callbacks into configured event tasks and runs them off the main
 * thread. Each callback calls dispatchEvent, which looks up the event's config and either sends
 * its task buckets directly or first lets the processor return the buckets to use. Buckets run one
 * after another and are gated by the state-group controller. Within a bucket, the before tasks run
 * first, then the main tasks, then the after tasks. launchTasks wraps every step as a lazy
 * coroutine that resumes only when its listener calls complete, so each task must report
 * completion for the chain to go on.
 */
package io.bidmachine.rendering.internal.event

import io.bidmachine.rendering.internal.CoroutineDispatchers
import io.bidmachine.rendering.internal.EventTask
import io.bidmachine.rendering.internal.groups.StateGroupController
import io.bidmachine.rendering.model.AdState
import io.bidmachine.rendering.model.EventConfig
import io.bidmachine.rendering.model.EventTaskBucketParams
import io.bidmachine.rendering.model.EventTaskParams
import io.bidmachine.rendering.model.EventType
import io.bidmachine.rendering.model.ExecutionMode
import io.bidmachine.util.ClassCaster
import io.bidmachine.util.SystemComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Dispatches events for one ad source; a null or missing config for an event type means that event
 * does nothing.
 */
internal class EventDispatcher(
    private val sourceName: String,
    private val stateGroupController: StateGroupController,
    private val eventCallbackProcessor: EventCallbackProcessor,
    private val coroutineScope: CoroutineScope,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val eventConfigMap: Map<EventType, EventConfig>?,
) : ViewEventTracker {

    fun dispatchEvent(
        eventType: EventType,
        data: Any? = null,
        extraParams: List<Any?>? = null,
    ) {
        // The config lookup and branch choice run on the main dispatcher, and task execution later
        // moves to the io dispatcher.
        coroutineScope.launch(coroutineDispatchers.main()) {
            val eventConfig = eventConfigMap?.get(eventType) ?: return@launch
            val buckets = eventConfig.eventTaskBucketParamsList()
            val serverEventId = eventConfig.serverEventId()

            // With no server event id, the configured buckets are sent as they are; otherwise the
            // processor decides which buckets to send, through the callback.
            if (serverEventId.isNullOrBlank()) {
                sendBucketsSequentially(buckets, eventType, extraParams)
            } else {
                eventCallbackProcessor.dispatchEventWithResult(
                    eventConfigId = serverEventId,
                    eventType = eventType,
                    data = ClassCaster.toEventData(data),
                    buckets = buckets,
                    callback = BucketsCallback(eventType, buckets, extraParams),
                )
            }
        }
    }

    // Sends the buckets returned by the processor, or the configured ones when it returns none.
    inner class BucketsCallback(
        private val eventType: EventType,
        private val baseBuckets: List<EventTaskBucketParams>,
        private val extraParams: List<Any?>?,
    ) : (List<EventTaskBucketParams>?) -> Unit {
        /**
         * Only a null result falls back to the configured buckets; an empty list sends nothing.
         */
        override fun invoke(originalBuckets: List<EventTaskBucketParams>?) {
            val resultBuckets = originalBuckets ?: baseBuckets
            sendBucketsSequentially(resultBuckets, eventType, extraParams)
        }
    }

    /**
     * The listener is completed only after the bucket's before, main and after tasks have all
     * finished, which keeps the next bucket waiting until then.
     */
    private fun dispatchBucketIfAllowed(
        bucket: EventTaskBucketParams,
        eventType: EventType,
        extraParams: List<Any?>?,
        listener: EventTask.Listener
    ) {
        val isGroupAllowed = stateGroupController.isAllowed(bucket.stateGroup())
        if (isGroupAllowed) {
            runProcessSequence(bucket, eventType, extraParams) { listener.complete() }
        } else {
            // The bucket's state group is not allowed, so the bucket is skipped.
            listener.complete()
        }
    }

    private fun sendBucketsSequentially(
        buckets: List<EventTaskBucketParams>,
        eventType: EventType,
        extraParams: List<Any?>?
    ) {
        // Each bucket becomes one task, so under Sequence mode a bucket starts only after the
        // previous one calls complete.
        val tasks = buckets.map { bucket ->
            EventTask { listener ->
                dispatchBucketIfAllowed(bucket, eventType, extraParams, listener)
            }
        }
        // No callback is needed once every bucket is done, so an empty lambda is passed.
        launchTasks(ExecutionMode.Sequence, tasks) {}
    }

    private fun runProcessSequence(
        bucket: EventTaskBucketParams,
        eventType: EventType,
        extraParams: List<Any?>?,
        function: () -> Unit
    ) {
        // The three steps run in sequence: beforeTasks, then tasks, then afterTasks. The function
        // is called after the last step completes.
        launchTasks(
            ExecutionMode.Sequence,
            listOf(
                EventTask { listener -> runSecondBucketParallel(bucket, eventType, extraParams, listener) },
                EventTask { listener -> runThirdBucketParallel(bucket, eventType, extraParams, listener) },
                EventTask { listener -> runFirstBucketParallel(bucket, eventType, extraParams, listener) }
            ),
            function
        )
    }

    /**
     * Before and after tasks always run in parallel, while the main tasks use the bucket's own
     * execution mode.
     */
    private fun runFirstBucketParallel(
        bucket: EventTaskBucketParams,
        eventType: EventType,
        extraParams: List<Any?>?,
        listener: EventTask.Listener,
    ) {
        sendTasks(bucket.afterTasks(), ExecutionMode.Parallel, eventType, extraParams) { listener.complete() }
    }

    private fun runSecondBucketParallel(
        bucket: EventTaskBucketParams,
        eventType: EventType,
        extraParams: List<Any?>?,
        listener: EventTask.Listener,
    ) {
        sendTasks(bucket.beforeTasks(), ExecutionMode.Parallel, eventType, extraParams) { listener.complete() }
    }

    /**
     * tasksExecutionMode may be null, and launchTasks then completes without running the tasks.
     */
    private fun runThirdBucketParallel(
        bucket: EventTaskBucketParams,
        eventType: EventType,
        extraParams: List<Any?>?,
        listener: EventTask.Listener
    ) {
        sendTasks(bucket.tasks(), bucket.tasksExecutionMode(), eventType, extraParams) { listener.complete() }
    }

    /**
     * An empty task list still calls onComplete, because awaiting zero deferreds or looping over
     * none ends at once.
     */
    private fun sendTasks(
        tasks: List<EventTaskParams>,
        executionMode: ExecutionMode?,
        eventType: EventType,
        extraParams: List<Any?>?,
        onComplete: () -> Unit
    ) {
        val taskList = tasks.map { task ->
            EventTask { listener ->
                dispatchTask(eventType, task, extraParams, listener)
            }
        }
        launchTasks(executionMode, taskList, onComplete)
    }

    private fun dispatchTask(
        eventType: EventType,
        params: EventTaskParams,
        extraParams: List<Any?>?,
        listener: EventTask.Listener,
    ) {
        // The task counts as done only when the processor invokes onComplete; if it never does,
        // the enclosing step never finishes.
        eventCallbackProcessor.dispatchEvent(
            eventType = eventType,
            taskParams = params,
            extraParams = extraParams,
            onComplete = { listener.complete() }
        )
    }

    /**
     * Calls onComplete once, after all tasks finish in the given mode, or immediately when the
     * mode is null.
     */
    private fun launchTasks(
        executionMode: ExecutionMode?,
        taskList: List<EventTask>,
        onComplete: () -> Unit
    ) {
        coroutineScope.launch(coroutineDispatchers.io()) {
            // CoroutineStart.LAZY keeps a task from starting until it is awaited, which is what
            // makes Sequence mode run tasks one at a time.
            val deferredTasks = taskList.map { task ->
                coroutineScope.async(coroutineDispatchers.io(), CoroutineStart.LAZY) {
                    // Bridges the callback-style listener into a suspension that resumes when
                    // complete is called.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        task.execute(object : EventTask.Listener {
                            override fun complete() {
                                continuation.resume(Unit)
                            }
                        })
                    }
                }
            }

            when (executionMode) {
                ExecutionMode.Parallel -> {
                    // awaitAll starts every lazy task at once. If one fails, onComplete is called
                    // and the coroutine returns, so onComplete is never called twice.
                    runCatching { deferredTasks.awaitAll() }.onFailure { onComplete() }.getOrElse { return@launch }
                }

                ExecutionMode.Sequence -> {
                    // A failed task does not stop the following ones.
                    for (deferred in deferredTasks) {
                        runCatching { deferred.await() }
                    }
                }

                else -> {
                    // Unknown execution mode: the tasks are not run.
                    onComplete()
                    return@launch
                }
            }
            // Reached after a successful Parallel wait or after every Sequence task has been
            // awaited.
            onComplete()
        }
    }

    /**
     * For example, position 5000 and duration 20000 send data 5000 with extra params [5000,
     * 20000].
     */
    override fun onProgress(position: Long, duration: Long) {
        dispatchEvent(EventType.OnProgress, position, listOf(position, duration))
    }

    override fun onLayoutChanged() {
        dispatchEvent(EventType.OnLayoutChanged)
    }

    override fun onComplete() {
        dispatchEvent(EventType.OnComplete)
    }

    override fun onBillableImpression() {
        dispatchEvent(EventType.OnBillableImpression)
    }

    override fun onExpand() {
        dispatchEvent(EventType.OnExpand)
    }

    override fun onCollapse() {
        dispatchEvent(EventType.OnCollapse)
    }

    override fun onMidpoint() {
        dispatchEvent(EventType.OnMidpoint)
    }

    override fun onClose() {
        dispatchEvent(EventType.OnClose)
    }

    override fun onThirdQuartile() {
        dispatchEvent(EventType.OnThirdQuartile)
    }

    override fun onResume() {
        dispatchEvent(EventType.OnResume)
    }

    override fun onStart() {
        dispatchEvent(EventType.OnStart)
    }

    override fun onFirstQuartile() {
        dispatchEvent(EventType.OnFirstQuartile)
    }

    override fun onSkip() {
        dispatchEvent(EventType.OnSkip)
    }

    override fun onPause() {
        dispatchEvent(EventType.OnPause)
    }

    override fun onImpression() {
        dispatchEvent(EventType.OnImpression)
    }

    override fun onScheduled() {
        dispatchEvent(EventType.OnScheduled)
    }

    /**
     * listOfNotNull drops a null state, so the extra params are then just [url].
     */
    override fun onNavigate(url: String, state: AdState?) {
        dispatchEvent(EventType.OnNavigate, url, listOfNotNull(url, state))
    }

    override fun onClickResolved(component: SystemComponent?, state: AdState?) {
        dispatchEvent(EventType.OnClickResolved, component, listOfNotNull(component, state))
    }

    /**
     * With value 3 and a null state, the extra params become [3].
     */
    override fun onClick(value: Int, state: AdState?) {
        dispatchEvent(EventType.OnClick, value, listOfNotNull(value, state))
    }

    /**
     * A null value gives null data and an empty extra-params list.
     */
    override fun onMute(value: Int?) {
        dispatchEvent(EventType.OnMute, value, listOfNotNull(value))
    }

    override fun onUnMute(value: Int?) {
        dispatchEvent(EventType.OnUnMute, value, listOfNotNull(value))
    }

    override fun onUseCustomClose(useCustomClose: Boolean) {
        dispatchEvent(EventType.OnUseCustomClose, useCustomClose, listOf(useCustomClose))
    }

    /**
     * The source name given at construction serves as this tracker's event id.
     */
    override fun getEventId(): String {
        return sourceName
    }
}
