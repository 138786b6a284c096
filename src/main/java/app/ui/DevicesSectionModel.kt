/*
 * Holds the device list, current selection, log entries and active app identifiers that a devices
 * section renders.
 */
package app.ui

import ge.devtool.app.model.ConnectedDevice

data class DevicesSectionModel(
    val devices: List<ConnectedDevice>,
    val selectedDevice: ConnectedDevice?,
    val togglingSimulators: Set<String>,
    val logEntries: List<LogEntry>,
    val activeAndroidPackage: String,
    val activeIosBundleId: String,
)
