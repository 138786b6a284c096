package app.ui

import ge.devtool.app.model.ConnectedDevice

/** Home's Session part. */
data class SessionUiState(
    val items: List<String>,
    val tabs: List<String>,
    val groups: List<String>,
    val records: List<RunRecord>,
    val events: List<String>,
    val tasks: List<String>,
    val logGroups: Map<String, List<String>>,
    val liveChannels: List<String>,
)

/** Home's Details part. */
data class DetailUiState(
    val index: List<String>,
    val selected: String?,
    val status: String,
    val filters: List<String>,
    val settings: Map<String, String>,
    val diffs: List<String>,
    val preflights: List<String>,
    val history: List<String>,
    val lastSession: String?,
)

/** The Devices section's state. */
data class ScreenUiState(
    val devices: List<ConnectedDevice>,
    val selection: String?,
    val connected: List<ConnectedDevice>,
    val selectedDevice: ConnectedDevice?,
    val activity: List<LogEntry>,
    val watcherEnabled: Boolean,
)

/** The Flows panel's prompts and the analytics scan. */
data class FlowUiState(
    val pending: List<FlowPrompt>,
    val prompt: FlowPrompt?,
    val scan: ScanResult?,
)
