/*
 * Three composable effects tie the AWT window to app state. The first un-minimizes and raises the
 * window on each focus request. The second mirrors the window placement into the chrome tokens'
 * fullscreen flag. The third resolves the theme mode to dark or light and a background colour,
 * then on the Swing thread sets the apple.awt client properties, an optional JetBrains Runtime
 * custom title bar, the density scale and that colour. The custom title bar hands back a hit-test
 * toggle that is passed to TitleBarCallbacks.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.awt.Color
import java.awt.Desktop
import java.awt.Frame
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brings the window to the foreground whenever a focus request is emitted. */
@Composable
fun RestoreFocusEffect(scope: FrameWindowScope, state: WindowState) {
    // Keyed on Unit, so collection starts once and keeps running across recompositions for as long
    // as this composable stays in the composition.
    LaunchedEffect(Unit) {
        FocusRequestBus.get().requests().collect {
            // Clearing isMinimized first restores an iconified window before toFront and
            // requestFocus act on it.
            state.isMinimized = false
            scope.window.toFront()
            scope.window.requestFocus()
            // Also ask the desktop to bring the application itself to the front.
            runCatching {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().requestForeground(true)
                }
            }
        }
    }
}

/** Keeps the chrome tokens' fullscreen flag in sync with the window placement. */
@Composable
fun FullscreenChromeEffect(state: WindowState) {
    // snapshotFlow emits only when placement changes, so Maximized and Floating both set the flag
    // to false.
    LaunchedEffect(state) {
        snapshotFlow { state.placement }
            .collect { ConductorChromeTokens.setFullscreen(it == WindowPlacement.Fullscreen) }
    }
}

/** Applies the theme's native appearance, title bar and background colour to the window. */
@Composable
fun AppearanceEffect(scope: FrameWindowScope, mode: ThemeMode, density: Float) {
    // Restarts whenever mode or density changes, reapplying the whole appearance.
    LaunchedEffect(mode, density) {
        val isDark = when (mode) {
            ThemeMode.Dark, ThemeMode.Midnight, ThemeMode.Graphite -> true
            ThemeMode.Light, ThemeMode.Soft, ThemeMode.Paper -> false
            ThemeMode.System -> {
                val prop = System.getProperty("apple.awt.application.appearance") ?: ""
                // If the property contains "Dark", the result is true without starting a process.
                // If it is exactly "system", the OS is queried on the IO dispatcher. If it is
                // absent, it becomes "" and the mode resolves to light.
                prop.contains("Dark", ignoreCase = true) || (prop == "system" && withContext(Dispatchers.IO) { isSystemDarkMode() })
            }
        }
        val bgColor = backgroundColor(mode, isDark)
        // The rootPane and window mutations below are Swing component changes, so they are queued
        // onto the event dispatch thread.
        SwingUtilities.invokeLater {
            applyAppearance(scope, mode, density, bgColor)
        }
    }
}

private fun applyAppearance(
    scope: FrameWindowScope,
    mode: ThemeMode,
    density: Float,
    bgColor: Color,
) {
    val rp = scope.window.rootPane
    rp.putClientProperty("apple.awt.fullWindowContent", true)
    rp.putClientProperty("apple.awt.transparentTitleBar", true)
    rp.putClientProperty("apple.awt.windowTitleVisible", false)
    // For System, appearanceName returns null, and putting null removes the client property.
    rp.putClientProperty("apple.awt.windowAppearance", appearanceName(mode))
    // customTitleBar returns null when no custom bar is installed, and that null is registered as
    // is.
    TitleBarCallbacks.register(customTitleBar(scope.window, density))
    ConductorChromeTokens.setDensityScale(CatalogStore.scale(density))
    scope.window.background = bgColor
    scope.window.contentPane.background = bgColor
    rp.background = bgColor
    scope.window.repaint()
}

private fun isSystemDarkMode(): Boolean {
    return try {
        val process = ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle")
            .redirectErrorStream(true)
            .start()
        // The query is capped at two seconds. A process that has not finished is destroyed and
        // counts as light.
        val finished = process.waitFor(2, TimeUnit.SECONDS)
        if (finished) {
            // Error output is merged into stdout, so when the key is unset the text is not "Dark"
            // and the result is false.
            process.inputStream.bufferedReader().readText().trim().equals("Dark", ignoreCase = true)
        } else {
            process.destroyForcibly()
            false
        }
    } catch (_: Exception) {
        false
    }
}

/**
 * Order matters: Midnight, Graphite and Paper get fixed colours first. Then isDark covers Dark and
 * a dark System. The else branch covers Light and a light System.
 */
private fun backgroundColor(mode: ThemeMode, isDark: Boolean): Color = when {
    mode == ThemeMode.Midnight -> Color(0x0E, 0x10, 0x15)
    mode == ThemeMode.Graphite -> Color(0x0E, 0x0E, 0x10)
    mode == ThemeMode.Paper -> Color(0xF4, 0xF3, 0xEF)
    isDark -> Color(0x0B, 0x0C, 0x10)
    mode == ThemeMode.Soft -> Color(0xE9, 0xEF, 0xFC)
    else -> Color(0xF4, 0xF6, 0xFB)
}

private fun appearanceName(mode: ThemeMode): String? = when (mode) {
    ThemeMode.Light, ThemeMode.Soft, ThemeMode.Paper -> "NSAppearanceNameAqua"
    ThemeMode.Dark, ThemeMode.Midnight, ThemeMode.Graphite -> "NSAppearanceNameDarkAqua"
    ThemeMode.System -> null
}

private fun customTitleBar(
    frame: Frame,
    density: Float,
): ((Boolean) -> Unit)? {
    // Returns null off macOS or when the runtime lacks window-decoration support. Failures inside
    // are logged and also yield null.
    if (!HostOs.isMac || !JBR.isWindowDecorationsSupported()) return null
    return runCatching {
        val decorations = JBR.getWindowDecorations()
        val bar = decorations.createCustomTitleBar()
        // The token height is multiplied by the same density scale that is passed to
        // setDensityScale.
        bar.height = ConductorChromeTokens.titleBarHeight() * CatalogStore.scale(density)
        decorations.setCustomTitleBar(frame, bar)
        AppLogger.i("WindowAppearance", "Custom title bar set: ${bar.height} pt, window buttons centred in it")
        val hitTestCallback: (Boolean) -> Unit = { hitTestEnabled ->
            setHitTestEnabled(bar, hitTestEnabled)
        }
        hitTestCallback
    }.onFailure {
        AppLogger.w("WindowAppearance", "Custom title bar not set", it)
    }.getOrNull()
}

private fun setHitTestEnabled(bar: WindowDecorations.CustomTitleBar, enabled: Boolean) {
    bar.forceHitTest(enabled)
}
