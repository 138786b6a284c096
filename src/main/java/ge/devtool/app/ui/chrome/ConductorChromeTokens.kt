package ge.devtool.app.ui.chrome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.ThemeMode

/**
 * The chrome's colours and sizes. Colours follow [themeMode]: the dark modes (and System while the
 * window is dark) get the dark palette, the others the light one; Soft is the glass theme.
 */
object ConductorChromeTokens {
    var themeMode by mutableStateOf(ThemeMode.Dark)
    /** Whether System mode currently resolves to dark; set with the window's appearance. */
    var systemDark by mutableStateOf(true)
    private var fullscreenValue by mutableStateOf(false)
    val isFullscreen: Boolean get() = fullscreenValue
    private var densityValue by mutableStateOf(1f)
    val densityScale: Float get() = densityValue

    val dark: Boolean
        get() = when (themeMode) {
            ThemeMode.Dark, ThemeMode.Midnight, ThemeMode.Graphite -> true
            ThemeMode.Light, ThemeMode.Soft, ThemeMode.Paper -> false
            ThemeMode.System -> systemDark
        }

    val isGlass: Boolean get() = themeMode == ThemeMode.Soft
    val bg1: Color get() = if (dark) Color(0xFF16181F) else Color(0xFFFFFFFF)
    val bg2: Color get() = if (dark) Color(0xFF23262F) else Color(0xFFE6E9F0)
    val text: Color get() = if (dark) Color(0xFFECEEF3) else Color(0xFF15171C)
    val textMuted: Color get() = if (dark) Color(0xFFA9AEBA) else Color(0xFF4C5260)
    val textDim: Color
        @Composable @JvmName("getTextDim") get() = if (dark) Color(0xFF8A90A0) else Color(0xFF5F6675)
    val primary: Color get() = if (dark) Color(0xFF7C8CFF) else Color(0xFF3F51D8)
    val accentBg: Color get() = if (dark) Color(0xFF2C3366) else Color(0xFFDDE2FF)
    val indigo: Color get() = if (dark) Color(0xFF9AA6FF) else Color(0xFF3948B8)
    val warn: Color get() = Color(0xFFF2A531)
    val sectionDivider: Dp = 280.dp

    object PillBg {
        val indigoFg: Color get() = if (dark) Color(0xFFB4BDFF) else Color(0xFF2F3CA8)
    }

    fun setFullscreen(fullscreen: Boolean) {
        fullscreenValue = fullscreen
    }

    fun setDensityScale(scale: Float) {
        densityValue = scale
    }

    /** Height of the custom title bar in points, before the UI scale. */
    fun titleBarHeight(): Float = 38f
}

/** Fills of the glass theme. */
object GlassFills {
    val raised: Color get() = Color(0x66FFFFFF)
    val card: Color get() = Color(0x40FFFFFF)
    val rim: Color get() = Color(0x80FFFFFF)
}

/** Outline colour of pill controls. */
object PillControls {
    val line: Color get() = ConductorChromeTokens.bg2
}
