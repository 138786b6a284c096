/*
 * Turns the project's separate state streams into single immutable UI snapshots for composables.
 * Each function collects its streams with collectAsState, so a new value recomposes the caller. It
 * then builds its snapshot inside remember, keyed on every collected value, so the same instance
 * comes back until some input changes. The flow function also works when its sources are null by
 * falling back to locally remembered flows.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
internal fun rememberSessionState(projectState: ProjectState): SessionUiState {
    // Collection restarts only if a getter returns a different flow instance than in the previous
    // composition.
    val items by projectState.workspace().items().collectAsState()
    val tabs by projectState.workspace().tabs().collectAsState()
    val recentGroups by projectState.workspace().groups().collectAsState()
    val recentRecords by projectState.workspace().records().collectAsState()
    val recentEvents by projectState.workspace().events().collectAsState()
    val recentTasks by projectState.workspace().tasks().collectAsState()
    val recentLogGroups by projectState.logStore().logGroups().collectAsState()
    val recentLiveChannels by projectState.liveStore().channels().collectAsState()

    // Keys are compared by equality. If only tabs changes, a fresh SessionUiState is built, and if
    // nothing changes the earlier instance is returned unchanged.
    return remember(
        items, tabs, recentGroups, recentRecords, recentEvents,
        recentTasks, recentLogGroups, recentLiveChannels,
    ) {
        SessionUiState(
            items, tabs,
            recentGroups, recentRecords,
            recentEvents, recentTasks,
            recentLogGroups, recentLiveChannels,
        )
    }
}

@Composable
internal fun rememberDetailState(projectState: ProjectState): DetailUiState {
    // The index values and MCP state come from the context store, and the diffs and preflights
    // from the check store. Each is collected on its own, so a change in one stream leaves the
    // others' subscriptions untouched.
    val index by projectState.contextStore().index().entries().collectAsState()
    val selected by projectState.contextStore().index().selected().collectAsState()
    val status by projectState.contextStore().index().status().collectAsState()
    val filters by projectState.contextStore().index().filters().collectAsState()
    val settings by projectState.contextStore().mcp().settings().collectAsState()
    val diffs by projectState.checkStore().diffStore().diffs().collectAsState()
    val preflights by projectState.checkStore().preflights().collectAsState()
    val history by projectState.contextStore().mcpHistory().history().collectAsState()
    val session by projectState.contextStore().mcpHistory().lastSession().collectAsState()

    return remember(
        index, selected, status, filters,
        settings, diffs, preflights,
        history, session,
    ) {
        DetailUiState(
            index,
            selected,
            status,
            filters,
            settings,
            diffs,
            preflights,
            history,
            session,
        )
    }
}

@Composable
internal fun rememberScreenState(
    projectState: ProjectState,
    settings: SettingsStore,
): ScreenUiState {
    val devices by projectState.deviceStore().devices().collectAsState()
    val selection by projectState.deviceStore().selection().collectAsState()
    val connected by projectState.deviceStore().connected().collectAsState()
    val state by projectState.deviceStore().selectedDevice().collectAsState()
    val activity by projectState.activity().collectAsState()
    // The watcher flag comes from the settings store rather than the project, so toggling that
    // setting also produces a new snapshot.
    val watcherEnabled by settings.watcherEnabled().collectAsState()

    return remember(
        devices, selection, connected, state, activity, watcherEnabled,
    ) {
        ScreenUiState(
            devices, selection,
            connected, state,
            activity, watcherEnabled,
        )
    }
}

@Composable
internal fun rememberFlowState(
    flowController: NavigatorHost?,
    tracker: AnalyticsTracker?,
): FlowUiState {
    // Without a source, an empty remembered flow stands in so the state can still be collected.
    val pending by
        (flowController?.prompts()
            ?: remember { MutableStateFlow(emptyList<FlowPrompt>()) }).collectAsState()
    // The fallbacks start at null or an empty list, so with no controller the snapshot holds no
    // pending prompts and no active one.
    val prompt by
        (flowController?.activePrompt()
            ?: remember { MutableStateFlow<FlowPrompt?>(null) }).collectAsState()
    // A null tracker likewise leaves scan null.
    val scan by
        (tracker?.scanResult()
            ?: remember { MutableStateFlow<ScanResult?>(null) }).collectAsState()
    return remember(pending, prompt, scan) {
        FlowUiState(
            pending,
            prompt,
            scan,
        )
    }
}
