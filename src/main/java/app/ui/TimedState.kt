/*
 * Gives a boolean that turns true only after the flag has stayed true for the duration. The wait
 * restarts whenever the flag or the duration changes.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableState<Boolean>.writeFlag(flag: Boolean) {
    value = flag
}

fun MutableState<Boolean>.setFlag(flag: Boolean) {
    writeFlag(flag)
}

@Composable
fun rememberTimedFlag(
    flag: Boolean,
    durationMillis: Long = 3000L
): Boolean {
    val state = remember { mutableStateOf(false) }
    LaunchedEffect(flag, durationMillis) {
        DelayedToggle.invokeAfterDelay(flag, durationMillis) { next -> state.setFlag(next) }
    }
    // The and with flag makes a flag that turns false read false in that same composition, before
    // the effect writes false.
    return state.readFlag() && flag
}
