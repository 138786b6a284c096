package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * One lambda that renders a timeout in milliseconds as a 12 sp label.
 */
object TimeoutLabel {
    val timeoutLabelLambda: @Composable (Long) -> Unit = { TimeoutLabelContent(it) }

    @Composable
    private fun TimeoutLabelContent(timeoutMs: Long) {
        // -1 marks a custom timeout.
        // Integer division truncates toward zero: 1500 gives "1s", 999 gives "0s", and -2500
        // gives "-2s".
        val label = if (timeoutMs == -1L) "Custom" else "${timeoutMs / 1000}s"
        Text(label, fontSize = 12.sp)
    }
}
