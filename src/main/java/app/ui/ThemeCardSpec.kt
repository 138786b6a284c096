package app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Label and colours of the card shown for one theme mode. */
private data class ThemeCardSpec(
    val mode: ThemeMode,
    val label: String,
    val bg: Brush,
    val bar: Color,
    val panel: Color,
    val line: Color,
)
