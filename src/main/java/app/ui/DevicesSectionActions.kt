/*
 * Bundles the device section's boot, shutdown, refresh, command and log-clearing callbacks into
 * one value that is passed around together.
 */
package app.ui

data class DevicesSectionActions(
    val onBootSimulator: (String) -> Unit,
    val onShutdownSimulator: (String) -> Unit,
    val onBootEmulator: (String) -> Unit,
    val onShutdownEmulator: (String) -> Unit,
    val onRefreshDevices: () -> Unit,
    val onExecuteCommand: (String) -> Unit,
    val onClearLogs: () -> Unit,
)
