package app.ui

import ge.devtool.app.storage.AppLogger
import java.awt.EventQueue

/**
 * Detects UI-thread freezes. [checkFreeze] posts a tick to the UI thread through [uiDispatcher] and
 * checks on later calls whether it has run. When it has not run for [freezeThresholdMs], the stall is
 * handed to [reporter] together with a [threadSnapshot] diagnostics blob.
 *
 * While the freeze lasts, further reports follow at an interval that starts at [initialRepeatMs]
 * and doubles up to [maxRepeatMs]. Once the UI answers, a closing message is reported and
 * tracking starts over with a new tick. A gap of more than [pauseThresholdMs] between two checks
 * (the host paused the process) resets tracking instead of counting as a freeze.
 *
 * All thresholds are in milliseconds and the current time is passed in by the caller.
 */
class UiFreezeWatchdog(
    private val uiDispatcher: (Runnable) -> Unit,
    private val threadSnapshot: () -> String,
    private val reporter: (String) -> Unit,
    private val freezeThresholdMs: Long = 3_000L,
    private val initialRepeatMs: Long = 30_000L,
    private val maxRepeatMs: Long = 600_000L,
    private val pauseThresholdMs: Long = 10_000L,
) {
    /**
     * Only the checking thread touches the other fields; `lastAnsweredTick` is volatile because
     * the UI thread writes it.
     */
    private var tickCount = 0L

    @Volatile
    private var lastAnsweredTick = 0L

    // -1 means no tick is pending
    private var pendingSinceMs = -1L

    // -1 means no freeze has been reported yet
    private var freezeReportedAtMs = -1L
    private var currentRepeatMs = initialRepeatMs

    // -1 means no check has run yet
    private var lastCheckMs = -1L

    /**
     * Advances the watchdog by re-posting the ping and reporting a freeze when warranted.
     * Call periodically from a background thread. [now] is the current monotonic time in
     * milliseconds (for example `System.nanoTime() / 1_000_000`).
     *
     * @param now monotonic time in milliseconds since an arbitrary fixed origin
     */
    fun checkFreeze(now: Long) {
        // The first call counts as no gap, so it cannot trip the pause reset.
        val sinceLastCheck = if (lastCheckMs >= 0L) now - lastCheckMs else 0L
        lastCheckMs = now
        // A long gap between two checks means the host paused the process (suspend / heavy GC /
        // scheduler stall), not that the UI froze: drop any in-progress tracking.
        if (sinceLastCheck > pauseThresholdMs) {
            if (freezeReportedAtMs >= 0L) {
                reporter("UI freeze check reset after a pause of ${sinceLastCheck / 1000} s")
            }
            resetFreezeState()
        }
        // The pending tick has run only when the UI wrote the latest tick number. A late run of an
        // older tick writes a smaller number and does not count.
        if (pendingSinceMs >= 0L && lastAnsweredTick == tickCount) {
            if (freezeReportedAtMs >= 0L) {
                reporter("UI thread answered again after about ${(now - pendingSinceMs) / 1000} s")
            }
            resetFreezeState()
        }
        // After posting, the call returns, so the stall is measured only from the next check on.
        if (pendingSinceMs < 0L) {
            pendingSinceMs = now
            tickCount += 1
            val tick = tickCount
            uiDispatcher(Runnable { lastAnsweredTick = tick })
            return
        }
        val stalledMs = now - pendingSinceMs
        val freezeReportedAt = freezeReportedAtMs
        // Initial freeze report: crossed the freeze threshold
        if (freezeReportedAt < 0L && stalledMs >= freezeThresholdMs) {
            freezeReportedAtMs = now
            reporter("UI thread not answering for ${stalledMs / 1000} s\n${safeSnapshot()}")
            return
        }
        // Follow-up reports while the freeze persists, so a long freeze gets repeated thread snapshots
        if (freezeReportedAt >= 0L && now - freezeReportedAt >= currentRepeatMs) {
            freezeReportedAtMs = now
            currentRepeatMs = (currentRepeatMs * 2).coerceAtMost(maxRepeatMs)
            reporter("UI thread still not answering for ${stalledMs / 1000} s\n${safeSnapshot()}")
        }
    }

    private fun resetFreezeState() {
        pendingSinceMs = -1L
        freezeReportedAtMs = -1L
        currentRepeatMs = initialRepeatMs
    }

    /**
     * A failing snapshot must not suppress the freeze report itself.
     */
    private fun safeSnapshot(): String = try {
        threadSnapshot()
    } catch (t: Throwable) {
        "(no thread snapshot: $t)"
    }

    companion object {
        /** Starts a daemon thread that checks the AWT event thread every 500 ms and logs freezes. */
        fun start() {
            val watchdog = UiFreezeWatchdog(
                uiDispatcher = EventQueue::invokeLater,
                threadSnapshot = ::dumpThreads,
                reporter = ::logWarning,
            )
            // Daemon, so the endless poll loop never keeps the JVM from exiting.
            val watchdogThread = Thread({ pollLoop(watchdog) }, "ui-watchdog").apply {
                isDaemon = true
            }
            watchdogThread.start()
        }

        /**
         * A compact diagnostics of the JVM's UI threads via [ThreadDumps]: `AWT-EventQueue` state
         * plus lock contention, heap/GC, busiest threads by CPU.
         */
        private fun dumpThreads(): String = ThreadDumps.describeUiThreads()

        private fun logWarning(message: String) {
            AppLogger.w("UiFreezeWatchdog", message)
        }

        private fun pollLoop(watchdog: UiFreezeWatchdog) {
            while (true) {
                try {
                    // nanoTime is monotonic, so wall-clock changes cannot fake a freeze or a
                    // pause.
                    watchdog.checkFreeze(System.nanoTime() / 1_000_000)
                } catch (t: Throwable) {
                    // Keep the watchdog alive across transient failures
                    AppLogger.w("UiFreezeWatchdog", "Freeze check failed", t)
                }
                // Each check may add ~250 ms of CPU sampling on top of this sleep, still far below
                // the 10 s pause threshold.
                Thread.sleep(500)
            }
        }
    }
}
