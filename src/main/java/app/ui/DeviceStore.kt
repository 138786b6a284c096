package app.ui

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The devices the tools report, the selected one and its log. The calls block on the tools, so
 * callers run them off the UI thread.
 */
class DeviceStore(private val tools: DeviceTools) {
    private val all = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val selectedSerial = MutableStateFlow(SettingsStore.get("device.selected"))
    private val online = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val current = MutableStateFlow<ConnectedDevice?>(null)
    private val busy = MutableStateFlow<Set<String>>(emptySet())
    private val logLines = MutableStateFlow<List<LogEntry>>(emptyList())
    private val answer = MutableStateFlow<String?>(null)

    /** The selected device, while the tools list it. */
    val selectedDevice: StateFlow<ConnectedDevice?> = current

    fun devices(): StateFlow<List<ConnectedDevice>> = all
    fun selection(): StateFlow<String?> = selectedSerial
    fun connected(): StateFlow<List<ConnectedDevice>> = online
    fun selectedDevice(): StateFlow<ConnectedDevice?> = current
    /** Serials of the emulators and simulators booting or shutting down now. */
    fun toggling(): StateFlow<Set<String>> = busy
    /** The selected device's log. */
    fun log(): StateFlow<List<LogEntry>> = logLines
    /** The answer of the last command run on the selected device. */
    fun lastAnswer(): StateFlow<String?> = answer

    fun refresh() {
        val listed = tools.listDevices()
        all.value = listed
        online.value = listed.filter { it.online }
        current.value = listed.firstOrNull { it.serial == selectedSerial.value }
    }

    fun select(serial: String) {
        selectedSerial.value = serial
        SettingsStore.put("device.selected", serial)
        current.value = all.value.firstOrNull { it.serial == serial }
        refreshLog()
    }

    /** Boots a stopped emulator or simulator, or shuts a running one down. */
    fun toggle(device: ConnectedDevice): ToolResult {
        busy.update { it + device.serial }
        try {
            val result = if (device.online) tools.shutdown(device) else tools.boot(device)
            refresh()
            return result
        } finally {
            busy.update { it - device.serial }
        }
    }

    /** Runs [command] on the selected device and keeps its answer. */
    fun execute(command: String): ToolResult {
        val device = current.value ?: return ToolResult(1, "", "No device selected").also { answer.value = it.answer }
        val result = tools.shell(device, command)
        answer.value = "$ $command\n${result.answer}"
        refreshLog()
        return result
    }

    fun refreshLog() {
        logLines.value = current.value?.takeIf { it.online }?.let { d -> tools.log(d).map { LogEntry(it) } }.orEmpty()
    }

    fun clearLog() {
        current.value?.let { tools.clearLog(it) }
        refreshLog()
    }

    /** Uninstalls [packageName] from the device with [serial]; the result carries the device's answer. */
    fun uninstall(serial: String, packageName: String): Result<String> {
        val device = all.value.firstOrNull { it.serial == serial } ?: return Result.failure(IllegalStateException("No device $serial"))
        val result = tools.uninstall(device, packageName)
        refreshLog()
        return if (result.ok) Result.success("Uninstalled $packageName from ${device.displayName}: ${result.answer}")
        else Result.failure(IllegalStateException(result.answer.ifBlank { "exit ${result.exit}" }))
    }
}
