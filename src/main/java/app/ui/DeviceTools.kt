package app.ui

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

enum class DeviceKind(val label: String) {
    ANDROID_EMULATOR("Android emulator"),
    ANDROID_DEVICE("Android device"),
    IOS_SIMULATOR("iOS simulator"),
}

/** One line of a device's log. */
data class LogEntry(val text: String)

/** What a tool printed and how it ended. */
data class ToolResult(val exit: Int, val out: String, val err: String) {
    val ok: Boolean get() = exit == 0
    /** The tool's own answer: its output, or its error text when it printed none. */
    val answer: String get() = (out.trim() + "\n" + err.trim()).trim()
}

/**
 * Drives the device command-line tools (`adb`, `emulator`, `xcrun simctl`), taken from the folder
 * the `devtool.tools` setting names, else from PATH.
 */
class DeviceTools(private val dir: () -> String? = SettingsStore::toolsDir) {

    private fun exe(tool: String) = dir()?.let { File(it, tool) }?.takeIf { it.canExecute() }?.path ?: tool

    /** Runs [tool] to its end, killing it after [timeoutMs]. */
    fun run(tool: String, vararg args: String, output: File? = null, timeoutMs: Long = TIMEOUT_MS): ToolResult {
        return try {
            val builder = ProcessBuilder(listOf(exe(tool)) + args)
            val err = File.createTempFile("devtool-tool", ".err")
            try {
                val out = output ?: File.createTempFile("devtool-tool", ".out")
                builder.redirectOutput(out).redirectError(err)
                val process = builder.start()
                if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly()
                    return ToolResult(-1, "", "$tool timed out after $timeoutMs ms")
                }
                val text = if (output == null) out.readText().also { out.delete() } else ""
                ToolResult(process.exitValue(), text, err.readText())
            } finally {
                err.delete()
            }
        } catch (e: IOException) {
            ToolResult(-1, "", "Can't run $tool: ${e.message}")
        }
    }

    /** Every device the tools report: running and stopped emulators, devices and simulators. */
    fun listDevices(): List<ConnectedDevice> {
        val android = run("adb", "devices", "-l").takeIf { it.ok }?.out.orEmpty().lines().drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 2 && it[1] == "device" }
            .map { parts ->
                val emulator = parts[0].startsWith("emulator-")
                // adb reports a device's model; a running emulator tells its AVD name, then OK.
                val avd = if (emulator) run("adb", "-s", parts[0], "emu", "avd", "name").takeIf { it.ok }?.out?.lines()?.first()?.trim() else null
                val model = avd ?: parts.firstOrNull { it.startsWith("model:") }?.removePrefix("model:") ?: parts[0]
                ConnectedDevice(
                    parts[0], model.replace('_', ' '), DevicePlatform.ANDROID,
                    if (emulator) DeviceKind.ANDROID_EMULATOR else DeviceKind.ANDROID_DEVICE, true,
                )
            }
        val running = android.map { it.displayName }.toSet()
        val avds = run("emulator", "-list-avds").takeIf { it.ok }?.out.orEmpty().lines().map { it.trim() }
            .filter { it.isNotEmpty() && it.replace('_', ' ') !in running }
            .map { ConnectedDevice(AVD_PREFIX + it, it.replace('_', ' '), DevicePlatform.ANDROID, DeviceKind.ANDROID_EMULATOR, false) }
        val simLine = Regex("^\\s+(.+?) \\(([0-9A-Fa-f-]{36})\\) \\((\\w+)\\)")
        val sims = run("xcrun", "simctl", "list", "devices").takeIf { it.ok }?.out.orEmpty().lines()
            .mapNotNull { simLine.find(it) }
            .map { m ->
                val (name, udid, state) = m.destructured
                ConnectedDevice(udid, name, DevicePlatform.IOS, DeviceKind.IOS_SIMULATOR, state == "Booted")
            }
        return android + avds + sims
    }

    /**
     * Boots a simulator, or starts a stopped emulator (by its AVD) and waits until adb lists it. The
     * emulator's launcher stays in the foreground while the emulator runs: it is not waited for, its
     * output is discarded.
     */
    fun boot(device: ConnectedDevice): ToolResult {
        if (device.platform == DevicePlatform.IOS) return run("xcrun", "simctl", "boot", device.serial)
        val avd = device.serial.removePrefix(AVD_PREFIX).replace(' ', '_')
        val launcher = runCatching {
            ProcessBuilder(exe("emulator"), "-avd", avd, "-no-window").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }.getOrElse { return ToolResult(-1, "", "Can't run emulator: ${it.message}") }
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (launcher.isAlive && System.currentTimeMillis() < end) {
            if (listDevices().any { it.online && it.displayName == avd.replace('_', ' ') }) return ToolResult(0, "", "")
            Thread.sleep(300)
        }
        return ToolResult(-1, "", if (launcher.isAlive) "emulator $avd is not online after ${TIMEOUT_MS / 1000} s" else "emulator $avd ended (exit ${launcher.exitValue()})")
    }

    /** Stops a running emulator or shuts a simulator down. */
    fun shutdown(device: ConnectedDevice): ToolResult =
        if (device.platform == DevicePlatform.IOS) run("xcrun", "simctl", "shutdown", device.serial)
        else run("adb", "-s", device.serial, "emu", "kill")

    /**
     * Runs [command] in the device's shell, for at most [timeoutMs]. A simulator takes the program and
     * its arguments as separate words: [command] split at blanks, quoted parts kept together.
     */
    fun shell(device: ConnectedDevice, command: String, timeoutMs: Long = TIMEOUT_MS): ToolResult =
        if (device.platform == DevicePlatform.IOS) run("xcrun", "simctl", "spawn", device.serial, *words(command), timeoutMs = timeoutMs)
        else run("adb", "-s", device.serial, "shell", command, timeoutMs = timeoutMs)

    private fun words(command: String): Array<String> = Regex("\"([^\"]*)\"|'([^']*)'|\\S+").findAll(command)
        .map { it.groups[1]?.value ?: it.groups[2]?.value ?: it.value }.toList().toTypedArray()

    fun log(device: ConnectedDevice): List<String> =
        (if (device.platform == DevicePlatform.IOS) run("xcrun", "simctl", "spawn", device.serial, "log", "show")
        else run("adb", "-s", device.serial, "logcat", "-d")).out.lines().filter { it.isNotBlank() }

    fun clearLog(device: ConnectedDevice): ToolResult =
        if (device.platform == DevicePlatform.IOS) run("xcrun", "simctl", "spawn", device.serial, "log", "erase")
        else run("adb", "-s", device.serial, "logcat", "-c")

    /** Saves the device's screen as a PNG in [file], taking at most [timeoutMs]. */
    fun screenshot(device: ConnectedDevice, file: File, timeoutMs: Long = TIMEOUT_MS): ToolResult {
        file.parentFile.mkdirs()
        return if (device.platform == DevicePlatform.IOS) run("xcrun", "simctl", "io", device.serial, "screenshot", file.path, timeoutMs = timeoutMs)
        else run("adb", "-s", device.serial, "exec-out", "screencap", "-p", output = file, timeoutMs = timeoutMs)
    }

    fun uninstall(device: ConnectedDevice, packageName: String): ToolResult =
        if (device.platform == DevicePlatform.IOS) run("xcrun", "simctl", "uninstall", device.serial, packageName)
        else run("adb", "-s", device.serial, "uninstall", packageName)

    companion object {
        /** Serial prefix of an emulator that is not running: it has only its AVD name. */
        const val AVD_PREFIX = "avd:"
        /** How long a tool call may take, but a run's steps, which `run.timeout` bounds. */
        const val TIMEOUT_MS = 120_000L
    }
}
