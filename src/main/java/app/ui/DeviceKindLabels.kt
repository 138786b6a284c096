/*
 * Exposes a composable lambda that shows a device kind's own label in medium-weight 12sp text.
 */
package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object DeviceKindLabels {
    val deviceKindLabel: @Composable (DeviceKind) -> Unit = { DeviceKindLabelContent(it) }

    @Composable
    private fun DeviceKindLabelContent(kind: DeviceKind) {
        // maxLines = 1 keeps long labels to a single line.
        Text(text = kind.label, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
