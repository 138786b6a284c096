/*
 * Holds two Compose-observable flags. canStart and canFinish pass only while visible and their
 * flag is unset; markComplete sets both flags, and each clear method resets just one.
 */
package app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ToggleState {

    private var started by mutableStateOf(false)
    private var finished by mutableStateOf(false)

    fun canStart(visible: Boolean): Boolean = visible && !started

    fun canFinish(visible: Boolean): Boolean = visible && !finished

    fun markComplete() {
        started = true
        finished = true
    }

    fun clearStarted() {
        started = false
    }

    fun clearFinished() {
        finished = false
    }
}
