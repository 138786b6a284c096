package app.ui

import java.lang.management.ManagementFactory
import java.lang.management.ThreadInfo

/**
 * Builds a concise text diagnostic of the JVM threads: what the `AWT-EventQueue` threads are doing
 * (plus any lock they wait on and its owner), the heap/GC figures, and the busiest threads by CPU
 * time sampled over 250 ms.
 */
object ThreadDumps {

    /**
     * A compact text snapshot of the JVM's UI threads: each `AWT-EventQueue` thread (its stack, the
     * lock it waits on and the thread holding it), the heap and the GC activity over the sampling
     * window, and the busiest threads by CPU over about 250 ms.
     */
    fun describeUiThreads(): String {
        // One live-thread set serves the UI filter, CPU sampling and lock-owner lookup, so all
        // sections refer to the same threads even if some end during the 250 ms wait.
        val mx = ManagementFactory.getThreadMXBean()
        val aliveThreads = Thread.getAllStackTraces().keys
        val uiThreads = aliveThreads.filter { it.name.startsWith("AWT-EventQueue") }
        // The two GC readings bracket the CPU sampling, so the GC delta covers the same ~250 ms
        // window as the busiest-thread figures.
        val gcBefore = gcTotals()
        val cpuSamples = sampleCpuTimes(aliveThreads)
        val gcAfter = gcTotals()
        val sb = StringBuilder()
        for (thread in uiThreads) {
            // Asking for locked monitors and synchronizers fills in the lock details. A thread
            // that ended after the set was taken yields a null entry and is skipped.
            val info = mx.getThreadInfo(longArrayOf(threadId(thread)), true, true).firstOrNull() ?: continue
            sb.append(
                formatThread(
                    thread.name, info.threadState.toString(), info.stackTrace, 40,
                    describeLockWait(info),
                ),
            )
            // The owner's state and stack are read after `info`, so they may no longer match the
            // wait shown above.
            findLockOwner(info, aliveThreads)?.let { owner ->
                sb.append(formatThread(owner.name, owner.state.toString(), owner.stackTrace, 20, "holds the lock"))
            }
        }
        sb.append(describeMemoryAndGc(gcAfter.first - gcBefore.first, gcAfter.second - gcBefore.second)).append('\n')
        if (cpuSamples.isNotEmpty()) sb.append("Busiest threads over 250 ms:").append('\n')
        for ((thread, busyMs) in cpuSamples) {
            sb.append(formatThread(thread.name, thread.state.toString(), thread.stackTrace, 20, "$busyMs ms CPU"))
        }
        return sb.toString()
    }

    /** What this (UI) thread waits on while blocked, e.g. `waits on <monitor> held by "AWT-EventQueue-0"`; empty otherwise. */
    private fun describeLockWait(info: ThreadInfo): String {
        val waitingOn = info.lockName?.let { name ->
            val owner = info.lockOwnerName?.let { " held by \"$it\"" } ?: ""
            "waits on $name$owner"
        }
        return waitingOn ?: ""
    }

    /** The alive thread holding the lock [info] waits for, or null when there is none or it is not among [aliveThreads]. */
    private fun findLockOwner(info: ThreadInfo, aliveThreads: Collection<Thread>): Thread? {
        // A negative id means the lock has no owner, or the thread is not blocked.
        val ownerId = info.lockOwnerId.takeIf { it >= 0 } ?: return null
        return aliveThreads.firstOrNull { threadId(it) == ownerId }
    }

    /** Summed collection count and time over all GC MX beans; the caller diffs two calls for the window. */
    private fun gcTotals(): Pair<Long, Long> =
        ManagementFactory.getGarbageCollectorMXBeans().fold(0L to 0L) { (count, timeMs), bean ->
            (count + bean.collectionCount.coerceAtLeast(0L)) to (timeMs + bean.collectionTime.coerceAtLeast(0L))
        }

    /** Diff of two [gcTotals] samples plus the current heap, e.g. `GC over 250 ms: 3 collections, 41 ms`. */
    private fun describeMemoryAndGc(deltaCount: Long, deltaTimeMs: Long): String {
        val runtime = Runtime.getRuntime()
        // Whole MiB, truncated: 1,992,294 bytes in use show as 1 MB.
        return "Heap ${(runtime.totalMemory() - runtime.freeMemory()) / 1048576L} MB used of " +
            "${runtime.totalMemory() / 1048576L} MB (max ${runtime.maxMemory() / 1048576L} MB); " +
            "GC over 250 ms: $deltaCount collections, $deltaTimeMs ms"
    }

    /**
     * Samples each thread's CPU time twice, 250 ms apart, and returns the busiest. Without CPU-time
     * support it only waits the 250 ms and returns nothing.
     */
    private fun sampleCpuTimes(aliveThreads: Collection<Thread>): List<Pair<Thread, Long>> {
        val mx = ManagementFactory.getThreadMXBean()
        // Without CPU time the window is still slept, so the GC figures keep covering 250 ms.
        if (!mx.isThreadCpuTimeSupported || !mx.isThreadCpuTimeEnabled) {
            Thread.sleep(250)
            return emptyList()
        }
        // A thread that ends reads -1 here or after the sleep; topBusiestThreads drops such pairs.
        val before = aliveThreads.associateWith { mx.getThreadCpuTime(threadId(it)) }
        Thread.sleep(250)
        val samples: Map<Thread, Pair<Long, Long>> = before.mapValues { (thread, before) ->
            before to mx.getThreadCpuTime(threadId(thread))
        }
        return topBusiestThreads(samples)
    }

    /**
     * Turns (before, after) CPU-time samples into per-thread busy milliseconds and selects the three
     * busiest threads, dropping negative samples and near-idle threads (<5 ms): a thread that slept or
     * blocked over the window shows ~0 delta, so it isn't reported.
     */
    internal fun <T> topBusiestThreads(
        samples: Map<T, Pair<Long, Long>>,
    ): List<Pair<T, Long>> = samples
        .mapNotNull { (thread, cpuTimesNs) ->
            val (start, end) = cpuTimesNs
            // Nanoseconds to whole milliseconds, truncated: 12,345,678 → 12 ms.
            if (start < 0 || end < 0) null else thread to (end - start) / 1_000_000L
        }
        .filter { (_, busyMs) -> busyMs >= 5 }
        .sortedByDescending { it.second }
        .take(3)

    private fun threadId(thread: Thread): Long = thread.id

    /** Renders one thread section: a quoted header with [state] plus [extra] context and up to [maxFrames] frames. */
    internal fun formatThread(
        name: String,
        state: String,
        stack: Array<StackTraceElement>,
        maxFrames: Int,
        extra: String,
    ): String = buildString {
        val extraText = if (extra.isEmpty()) "" else " ($extra)"
        append("\"").append(name).append("\" ").append(state).append(extraText).append('\n')
        for (frame in stack.take(maxFrames)) append("    at $frame").append('\n')
        // With 45 frames and maxFrames 40, 40 frames print, then "… 5 more".
        if (stack.size > maxFrames) append("    … ${stack.size - maxFrames} more").append('\n')
    }
}
