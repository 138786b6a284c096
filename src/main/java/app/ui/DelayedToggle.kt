/*
 * Reports false at once when the flag is unset, otherwise true after the delay.
 */
package app.ui

import kotlinx.coroutines.delay

object DelayedToggle {
    suspend fun invokeAfterDelay(
        flag: Boolean,
        delayMillis: Long,
        callback: (Boolean) -> Unit
    ) {
        if (!flag) {
            callback(false)
            return
        }
        delay(delayMillis)
        callback(true)
    }
}
