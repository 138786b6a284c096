/*
 * Creates the program's shared objects once, then opens the desktop window whose content follows
 * the renamer's project state. Keys and menu items do not act on pages directly: they go through
 * CommandBus, BackShortcuts, ScenarioEvents and RevealSignal to whichever page has registered.
 * After each composition, the theme mode and the system's darkness are copied into
 * ConductorChromeTokens. The UI scale from CatalogStore multiplies the window density for
 * everything inside AppContent.
 */
package app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the program: the freeze watchdog, the app's objects, and the window with the projects
 * page. The app home is `devtool.home`; the device tools and the server come from the settings
 * `devtool.tools` and `devtool.server`.
 */
/** The program's objects, created once at the start. */
class AppObjects {
    /**
     * The renamer is shared: the repository is built on it, both AppContent and main collect its
     * state, and the UiStore's close action calls renamer.close().
     */
    val renamer = Renamer()
    val repo = ProjectRepository(renamer)
    val tools = DeviceTools()
    val platforms = PlatformRepository(tools)
    val agents = AgentRepository()
    val analytics = AnalyticsTracker()
    val networkLog = NetworkLogStore()
    /**
     * UiStore.onClose falls back to this lambda only when no plugins dialog, settings section or
     * maximized operation is left to close.
     */
    val store = UiStore { renamer.close() }
}

/** The window's content: the projects page, with the selected project's state made for it. */
@Composable
fun AppContent(app: AppObjects) {
    val projects by app.renamer.state.collectAsState()
    // The selection is resolved by id on every emission, so a selected id with no matching project
    // yields null.
    val selected = projects.projects.firstOrNull { it.id == projects.selectedId }
    // Keyed on the selected id, so a new ProjectState is built only when the selection changes,
    // not on every renamer emission; it is null when nothing is selected.
    val project = remember(selected?.id) { selected?.let { ProjectState(it, app.tools, app.networkLog) } }
    // Keyed on the ProjectState instance, so the previous one is closed whenever the selection
    // replaces it or this content leaves the window.
    DisposableEffect(project) { onDispose { project?.close() } }
    // Restarts when the selected id or the project count changes; the refresh runs on the IO
    // dispatcher, and the header is set afterwards, for example to "3 kept" for three projects
    // with none selected.
    LaunchedEffect(selected?.id, projects.projects.size) {
        withContext(Dispatchers.IO) { app.repo.refresh() }
        if (selected == null) CatalogStore.setHeader("Projects", "${projects.projects.size} kept", "")
    }
    // ConductorChromeTokens.dark is read here, while main writes themeMode and systemDark into the
    // same object.
    MaterialTheme(colorScheme = if (ConductorChromeTokens.dark) darkColorScheme() else lightColorScheme()) {
        ProjectScreen(app.analytics, project, app.repo, app.platforms, app.agents, app.store, app.renamer)
    }
}

fun main() {
    // Started before any app object or window exists.
    UiFreezeWatchdog.start()
    val app = AppObjects()
    Analytics.track("app_started")

    application {
        val windowState = rememberWindowState(width = 1360.dp, height = 860.dp)
        // Collected here as well so the Project menu is rebuilt when projects or the selection
        // change.
        val projects by app.renamer.state.collectAsState()
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "DevTool",
            onPreviewKeyEvent = { event ->
                when {
                    // Only key-down events act, so one press does not fire twice; returning true
                    // consumes the event.
                    event.type != KeyEventType.KeyDown -> false
                    // Escape is always consumed, even when no close listener is registered.
                    event.key == Key.Escape -> { CommandBus.sendClose(); true }
                    // Alt+Left is consumed only when a back handler exists, because back() returns
                    // false otherwise.
                    event.key == Key.DirectionLeft && event.isAltPressed -> BackShortcuts.back()
                    else -> false
                }
            },
        ) {
            val mode by SettingsStore.themeMode.collectAsState()
            val systemDark = isSystemInDarkTheme()
            SideEffect {
                ConductorChromeTokens.themeMode = mode
                ConductorChromeTokens.systemDark = systemDark
            }
            val density = LocalDensity.current
            // Receives the unscaled density; the pinch scale is applied only further down.
            AppearanceEffect(this, mode, density.density)
            RestoreFocusEffect(this, windowState)
            FullscreenChromeEffect(windowState)
            LaunchedEffect(Unit) {
                // Installed once per window; each pinch multiplies the current scale, so a scale
                // of 1.0 with a magnification of 0.1 becomes 1.1, and a negative magnification
                // shrinks it.
                TrackpadPinch.installTrackpadPinch(window.rootPane) { magnification ->
                    CatalogStore.setScale(CatalogStore.uiScaleState.value * (1f + magnification.toFloat()))
                }
            }
            MenuBar {
                Menu("Project") {
                    // A click does nothing while no page handler is registered, since the handler
                    // is read null-safely.
                    projects.projects.forEach { p ->
                        Item(CommandBus.handler?.projectName(p.id) ?: p.name, onClick = { CommandBus.handler?.selectProject(p.id) })
                    }
                    // Enabled only while a project is selected.
                    Item("Close project", enabled = projects.selectedId != null, onClick = { CommandBus.handler?.closeProject() })
                }
                Menu("Go") {
                    Item("Home", shortcut = KeyShortcut(Key.One, ctrl = true), onClick = { ScenarioEvents.flow.tryEmit(ScenarioEvent.Navigate("home")) })
                    Item("Flows", shortcut = KeyShortcut(Key.Two, ctrl = true), onClick = { ScenarioEvents.flow.tryEmit(ScenarioEvent.Navigate("flows")) })
                    Item("Run selection", shortcut = KeyShortcut(Key.R, ctrl = true), onClick = { ScenarioEvents.flow.tryEmit(ScenarioEvent.RunSelection) })
                    Item("Reveal selection", onClick = { RevealSignal.shared.raise() })
                    Item("Plugins", onClick = { ScenarioEvents.flow.tryEmit(ScenarioEvent.OpenPlugins) })
                }
            }
            val scale by CatalogStore.uiScaleState.collectAsState()
            // Only AppContent sees the scaled density; fontScale is kept, so a density of 2.0 with
            // a scale of 1.25 becomes 2.5.
            CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
                AppContent(app)
            }
        }
    }
}
