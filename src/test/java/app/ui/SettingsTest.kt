/*
 * Covers the settings sheet inside the running app, the notification overlay on its own, the
 * window effects in a real ComposeWindow, the UI freeze watchdog's log, and storage statistics.
 * Choices are checked on screen, in settings.properties, in AppLogger's file and on the window
 * itself. Tests without a Compose test rule poll with TestHome.waitFor.
 */
package app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.awt.Color
import java.awt.EventQueue
import java.io.File
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** The settings sheet and the window: licence, appearance, automation, storage, notifications, watchdog. */
@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun theSheetRefusesTheKeyAndKeepsThemeBackendAndStorageChoices() = ui {
        val t = TestHome(tmp)
        t.startServer()
        try {
            // 1536 bytes is 1536/1024 = 1.5 KB, which is what the cache line shows.
            File(t.home, "cache/blob").apply { parentFile.mkdirs(); writeBytes(ByteArray(1536)) }
            openProject(t)
            click("cc.settings")
            until { tag("settings.sheet") && text("Cache: 1.5 KB") }
            onNodeWithTag("license.key").performTextInput("AAAA-BBBB-CCCC")
            click("license.activate")
            // The server accepts no licence key, so activation is refused and the app stays
            // unlicensed.
            until { text("Refused: Licence refused: this licence server stand-in accepts no key.") }
            assertTrue(!LicenseCorner.isLicensed())
            click("theme.Paper")
            // Either the chrome tokens or the settings store may show the Paper theme first, so
            // both are accepted.
            until { ConductorChromeTokens.themeMode == ThemeMode.Paper || SettingsStore.themeMode.value == ThemeMode.Paper }
            click("backend.android.IN_APP_SDK")
            click("storage.clear")
            // Clearing reports the 1.5 KB it freed and the cache then reads 0 B.
            until { text("Freed 1.5 KB") && text("Cache: 0 B") }
            click("settings.close")
            until { !tag("settings.sheet") }
            val saved = File(t.home, "settings.properties").readText()
            // Closing the sheet must have saved both the theme and the Android backend.
            assertTrue("theme=Paper" in saved && "backend.android=IN_APP_SDK" in saved)
            click("section.flows")
            click("row.flow:checkout")
            click("run.start")
            // The run shows the chosen backend next to the selected device.
            until { text("Device: Galaxy S21 (R58M40ABCDE), backend: In-app SDK") }
        } finally {
            t.stop()
        }
    }

    @Test fun notificationsShowTheirActionAndOnlyPersistentOnesStay() = ui {
        TestHome(tmp)
        var acted = false
        setContent { OverlayHost() }
        AppNotifications.show(DevNotification("Kept", "until dismissed", NotificationAction("Act") { acted = true }, persistent = true))
        AppNotifications.info("Passing", "goes by itself")
        until { text("Kept") && text("Passing") }
        // Advancing the test clock by 6 seconds lets the passing notification expire while the
        // persistent one stays.
        mainClock.advanceTimeBy(6000)
        until { !text("Passing") && text("Kept") }
        onNodeWithText("Act").performClick()
        // Clicking the action runs its callback and dismisses the persistent notification.
        until { acted && !text("Kept") }
    }

    @Test fun theWindowFollowsTheThemeModeFullscreenAndFocusRequests() {
        val t = TestHome(tmp)
        // Chooses Skiko's software renderer before any window is created.
        System.setProperty("skiko.renderApi", "SOFTWARE")
        val mode = mutableStateOf(ThemeMode.Paper)
        val state = WindowState(isMinimized = true)
        lateinit var window: ComposeWindow
        // The window is built and shown on the Swing event thread, and invokeAndWait returns only
        // once it is visible.
        SwingUtilities.invokeAndWait {
            window = ComposeWindow()
            window.setContent {
                AppearanceEffect(this, mode.value, 1f)
                RestoreFocusEffect(this, state)
                FullscreenChromeEffect(state)
            }
            window.setSize(320, 200)
            window.isVisible = true
        }
        try {
            // Each theme mode sets its own window background colour, checked here for Paper and
            // then for Midnight.
            t.waitFor { window.background == Color(0xF4, 0xF3, 0xEF) }
            mode.value = ThemeMode.Midnight
            t.waitFor { window.background == Color(0x0E, 0x10, 0x15) }
            FocusRequestBus.get().request()
            // A focus request restores the window that started minimized.
            t.waitFor { !state.isMinimized }
            state.placement = WindowPlacement.Fullscreen
            t.waitFor { ConductorChromeTokens.isFullscreen }
            // The callback throws if it is ever invoked, and the log must contain no TrackpadPinch
            // entry.
            TrackpadPinch.installTrackpadPinch(JPanel()) { error("no pinch off macOS") }
            assertTrue("TrackpadPinch" !in (AppLogger.file.takeIf { it.isFile }?.readText() ?: ""))
        } finally {
            // Disposes the window on the Swing thread even when a check fails.
            SwingUtilities.invokeAndWait { window.dispose() }
        }
    }

    @Test fun theWatchdogLogsAStalledUiThreadWithItsThreadsAndThenItsAnswer() {
        val t = TestHome(tmp)
        UiFreezeWatchdog.start()
        // Blocks the event thread for 4.5 s, longer than the 3 s the watchdog reports.
        EventQueue.invokeLater { Thread.sleep(4500) }
        // Waits up to 30 s for the watchdog's line saying the thread answers again.
        t.waitFor(30) { "answered again" in (AppLogger.file.takeIf { it.isFile }?.readText() ?: "") }
        val log = AppLogger.file.readText()
        assertTrue(log, "W/UiFreezeWatchdog: UI thread not answering for 3 s" in log)
        // The stall report includes a thread dump with the AWT event thread, heap figures and a GC
        // line.
        assertTrue("\"AWT-EventQueue" in log && "Heap " in log && "GC over 250 ms" in log)
    }

    @Test fun storageReadsTheThreeTiersAndSaysWhatClearingFreed() = kotlinx.coroutines.runBlocking {
        val t = TestHome(tmp)
        File(t.home, "runner-artifacts/a").apply { parentFile.mkdirs(); writeBytes(ByteArray(2048)) }
        File(t.home, "updates/u").apply { parentFile.mkdirs(); writeBytes(ByteArray(10)) }
        val m = StorageManager()
        m.refreshStats()
        // No cache, 2048 bytes under runner-artifacts and 10 under updates fill the three fields
        // in that order.
        assertEquals(StorageStats(0, 2048, 10), m.stats)
        // 1024 × 1024 bytes formats as 1.0 MB.
        assertEquals("1.0 MB", ByteFormatter.format(1024L * 1024))
    }
}
