/*
 * Compose side effects that tie an inspector view model and navigator to UI lifecycle events:
 * plugin list changes, scenario events, tab selection, panel-open analytics, update notifications
 * and scenario syncing. Each composable renders nothing and only launches LaunchedEffect blocks
 * keyed on the values that should restart them. The flow helpers at the end turn snapshot-state
 * reads into analytics events.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow

@Composable
internal fun PluginsSection(viewModel: InspectorViewModel, plugins: FileRef, all: List<PluginDescriptor>) {
    LaunchedEffect(all) {
        val route = viewModel.route
        // If the open plugin route's id is no longer in the list, fall back to home.
        if (route is NavRoute.PluginRoute && all.none { it.id == route.descriptor.id }) {
            viewModel.navigate(NavRoute.HomeRoute)
        }
    }
    LaunchedEffect(plugins.entries()) { viewModel.syncPlugins(plugins) }
    // Refresh also reruns when errors or warnings change, not only entries.
    LaunchedEffect(plugins.entries(), plugins.errors(), plugins.warnings()) { viewModel.refreshPlugins(plugins) }
    LaunchedEffect(plugins.entries(), viewModel.updateAvailable) { viewModel.updatePlugins(plugins) }
}


@Composable
internal fun CollectScenarioEvents(
    viewModel: InspectorViewModel,
    navigator: DevToolNavigator,
    plugins: FileRef,
    events: Flow<ScenarioEvent>,
    isDialogOpen: () -> Boolean
) {
    // The collector reads these through rememberUpdatedState, so new values are picked up without
    // restarting collection; only a new events flow or navigator restarts it.
    val latestDialogOpen by rememberUpdatedState(isDialogOpen)
    val latestViewModel by rememberUpdatedState(viewModel)
    val latestPlugins by rememberUpdatedState(plugins)
    LaunchedEffect(events, navigator) {
        events.collect {
            // Events that arrive while a dialog is open are dropped, not queued.
            if (!latestDialogOpen()) ScenarioEventDispatcher.dispatch(it, latestViewModel, navigator, latestPlugins)
        }
    }
}

@Composable
internal fun ObserveSelectedTab(
    session: ScreenState,
    launchedFromTab: String?,
    viewModel: InspectorViewModel,
    navigator: DevToolNavigator
) {
    val selectedTab by session.session.tabFlow().collectAsState(null)
    val connection = viewModel.connection
    LaunchedEffect(selectedTab, launchedFromTab, connection) {
        val tab = selectedTab ?: return@LaunchedEffect
        // Connection is read again from the view model here, so a change after launch still blocks
        // navigation.
        if (tab != launchedFromTab || viewModel.connection !is ConnectionState.Connected) return@LaunchedEffect
        viewModel.navigate(NavRoute.FlowsRoute)
        // The open time is stamped before the tab is selected.
        navigator.markOpened(System.currentTimeMillis())
        session.session.select(tab)
    }
}

@Composable
internal fun DevToolsPanel(screenName: String?, viewModel: InspectorViewModel, navigator: DevToolNavigator) {
    TrackOpenedFlag(screenName, "inspector_opened") { viewModel.inspectorOpen }
    TrackOpenedFlag(screenName, "editor_split_opened") { viewModel.editor.isOpen }
    TrackOpenedFlag(screenName, "plugins_dialog_opened") { navigator.pluginsDialogOpen }
    LaunchedEffect(screenName) {
        // Because of drop(1), the route shown when the effect starts is not tracked; only later
        // route changes emit.
        distinctEventKeys { viewModel.route }.collect { route ->
            Analytics.track("tab_opened", mapOf("tab" to route))
        }
    }
}

@Composable
private fun TrackOpenedFlag(screenName: String?, event: String, open: () -> Boolean) {
    LaunchedEffect(screenName) {
        distinctChanges(open).collect { Analytics.track(event) }
    }
}

/**
 * Plugin routes are keyed by descriptor id, so two plugin routes with different ids count as
 * different tabs.
 */
internal fun describeEvent(route: NavRoute): String =
    if (route is NavRoute.PluginRoute) route.descriptor.id else route.route

// Skips the key of the route current at subscription time.
internal fun distinctEventKeys(route: () -> NavRoute): Flow<String> =
    snapshotFlow { describeEvent(route()) }.drop(1)

// Emits each time the flag turns from false to true.
internal fun distinctChanges(open: () -> Boolean): Flow<Unit> = flow {
    // The state captured here before collecting makes a flag that is already true emit nothing;
    // only a later false-to-true change emits.
    var isOpen = open()
    snapshotFlow(open).collect { nextOpen ->
        if (nextOpen && !isOpen) emit(Unit)
        isOpen = nextOpen
    }
}

@Composable
internal fun UpdateAvailableEffect(session: ScreenState, navigator: DevToolNavigator) {
    val latest by session.theme.latestUpdate().collectAsState(null)
    // Keyed on the version, so the notice is shown at most once per version for as long as this
    // composable stays composed.
    LaunchedEffect(latest?.version) {
        val version = latest?.version ?: return@LaunchedEffect
        if (!session.theme.hasUpdate(version)) return@LaunchedEffect
        AppNotifications.show(
            DevNotification(
                title = "Dev Scenario $version is available",
                message = "You're on ${session.theme.currentVersion()}.",
                action = NotificationAction("View update") { navigator.openTab("updates") },
                persistent = true
            )
        )
    }
}

@Composable
internal fun ScenarioSyncEffect(screenName: String?, viewModel: InspectorViewModel) {
    // Reruns whenever any of these values changes and writes the view model's scenario into the
    // registry.
    LaunchedEffect(
        screenName,
        viewModel.route,
        viewModel.selectedTab,
        viewModel.connection,
        viewModel.inspectorOpen,
        viewModel.scenario,
        viewModel.flags
    ) {
        ScenarioRegistry.update(screenName) { viewModel.updateScenario(it) }
    }
    LaunchedEffect(screenName, viewModel.panelWidth) {
        // Acts as a debounce: a new width cancels the pending effect, so with changes at 0, 100
        // and 200 ms only the last is written, at about 500 ms.
        delay(300)
        ScenarioRegistry.update(screenName) { it.copy(panelWidth = viewModel.panelWidth) }
    }
}
