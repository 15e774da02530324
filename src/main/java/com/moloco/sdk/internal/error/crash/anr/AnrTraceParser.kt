/*
 * Turns thread-dump text into ThreadDump records, one per quoted thread header, each holding the
 * stack frames that follow it. parseReader feeds a reader's lines to parseSequence. parseSequence
 * keeps the current header and its frames as local state and flushes them into the result whenever
 * a new header appears, and once more at the end. findMainThread then picks the thread named main
 * from that result.
 */
package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException

internal class AnrTraceParser {
    class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    /**
     * daemon is set from the frameMatcher check in parseSequence, not from the header's own daemon
     * token, which the header pattern does not capture.
     */
    class ThreadDump(
        val name: String,
        val threadId: Long,
        val state: String,
        val frames: List<StackFrame>,
        val daemon: Boolean,
    )

    fun parseReader(
        reader: BufferedReader,
        threadLimit: Int,
        frameLimit: Int,
        frameMatcher: (String) -> Boolean,
        onReadError: (IOException) -> Unit,
    ): List<ThreadDump> = parseSequence(
        lines = reader.lineSequence(),
        threadLimit = threadLimit,
        frameLimit = frameLimit,
        frameMatcher = frameMatcher,
        onReadError = onReadError,
    )

    fun findMainThread(threads: List<ThreadDump>): ThreadDump? {
        return threads.firstOrNull { it.name == MAIN_THREAD_NAME }
    }

    /**
     * With threadLimit null, every thread is kept with all its frames. Otherwise the first main
     * thread is always kept, plus up to threadLimit other threads that have at least one frame,
     * each cut to frameLimit frames.
     */
    fun parseSequence(
        lines: Sequence<String>,
        threadLimit: Int?,
        frameLimit: Int,
        frameMatcher: (String) -> Boolean,
        onReadError: (IOException) -> Unit,
    ): List<ThreadDump> {
        val threads = mutableListOf<ThreadDump>()

        var threadHeader: MatchResult? = null
        var threadFrames = mutableListOf<StackFrame>()
        var threadDaemonByHeuristic = false
        var headerIsMain = false
        var mainThreadPicked = false
        var addedThreadCount = 0
        var currentFrameCap = Int.MAX_VALUE

        fun addThread(dump: ThreadDump) {
            if (threadLimit == null) {
                threads.add(dump)
                return
            }

            when {
                // Only the first main thread bypasses the quota, even with no frames; later
                // threads named main count against threadLimit like any other.
                dump.name == MAIN_THREAD_NAME && !mainThreadPicked -> {
                    // Always capture main thread first, before quota check.
                    threads.add(dump)
                    mainThreadPicked = true
                }
                // Threads read under a zero frame cap reach here empty and are dropped.
                dump.frames.isNotEmpty() && addedThreadCount < threadLimit -> {
                    threads.add(dump)
                    addedThreadCount++
                }
            }
        }

        // Does nothing before the first header. The frame list is replaced, not cleared, because
        // the new dump keeps a reference to the old one.
        fun flushThread() {
            val header = threadHeader ?: return
            val dump = ThreadDump(
                name = header.groupValues[THREAD_NAME_GROUP],
                threadId = header.groupValues[THREAD_ID_GROUP].toLongOrNull() ?: -1L,
                state = header.groupValues[THREAD_STATE_GROUP],
                frames = threadFrames,
                daemon = threadDaemonByHeuristic,
            )
            addThread(dump)
            threadHeader = null
            threadFrames = mutableListOf()
            threadDaemonByHeuristic = false
            headerIsMain = false
        }

        try {
            for (line in lines) {
                val header = threadHeaderPattern.find(line)
                if (header != null) {
                    flushThread()

                    // With threadLimit 0, this returns at the first header after main has been
                    // flushed.
                    if (threadLimit != null && mainThreadPicked && addedThreadCount >= threadLimit) {
                        // Both conditions met — nothing left to add.
                        return threads
                    }

                    threadHeader = header
                    headerIsMain = (header.groupValues[THREAD_NAME_GROUP] == MAIN_THREAD_NAME) && !mainThreadPicked

                    // Skip frame accumulation for non-main threads once the quota is already reached.
                    currentFrameCap = when {
                        threadLimit == null -> Int.MAX_VALUE
                        headerIsMain -> frameLimit
                        addedThreadCount < threadLimit -> frameLimit
                        else -> 0
                    }
                    continue
                }

                // Lines before the first header are ignored.
                if (threadHeader == null) continue
                // The main thread keeps being scanned past frameLimit so frameMatcher sees every
                // frame, but only frameLimit frames are stored.
                if (threadFrames.size < currentFrameCap || headerIsMain) {
                    // Lines that are not frames, such as lock or blank lines, are skipped.
                    val frame = frameLinePattern.find(line) ?: continue

                    if (headerIsMain && !threadDaemonByHeuristic && frameMatcher(frame.groupValues[FRAME_CLASS_GROUP])) {
                        threadDaemonByHeuristic = true
                    }

                    if (threadFrames.size < currentFrameCap) {
                        val fileAndLine = frame.groupValues[FRAME_FILE_GROUP]
                        val fileAndLineMatch = fileLinePattern.find(fileAndLine)
                        threadFrames.add(
                            StackFrame(
                                className = frame.groupValues[FRAME_CLASS_GROUP],
                                methodName = frame.groupValues[FRAME_METHOD_GROUP],
                                fileName = fileAndLineMatch?.groupValues?.get(1)
                                    ?: fileAndLine.takeIf { it.isNotBlank() && it != "Native Method" && it != "Unknown Source" },
                                lineNumber = fileAndLineMatch?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 },
                            ),
                        )
                    }
                }
            }
        } catch (e: IOException) {
            // The threads parsed so far are kept, and the flush below still adds the thread that
            // was open when reading failed.
            onReadError(e)
        }

        flushThread()
        return threads
    }

    companion object {
        private const val MAIN_THREAD_NAME = "main"
        private const val THREAD_NAME_GROUP = 1
        private const val THREAD_ID_GROUP = 2
        private const val THREAD_STATE_GROUP = 3
        private const val FRAME_CLASS_GROUP = 1
        private const val FRAME_METHOD_GROUP = 2
        private const val FRAME_FILE_GROUP = 3

        private val threadHeaderPattern = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")
        /**
         * For "  at com.a.B.run(B.java:10)", backtracking splits at the last dot, giving class
         * com.a.B, method run and file part B.java:10.
         */
        private val frameLinePattern = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")
        private val fileLinePattern = Regex("""^(.+):(-?\d+)$""")
    }
}
