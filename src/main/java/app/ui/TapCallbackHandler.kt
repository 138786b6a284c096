/*
 * Pointer input handler that runs the given callback whenever a tap gesture is detected; it holds
 * no other state.
 */
package app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapCallbackHandler(private val callback: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { callback() })
    }
}
