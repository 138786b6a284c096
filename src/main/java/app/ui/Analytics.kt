package app.ui

import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.time.Instant

/** Records the app's usage events in `logs/analytics.log` in the app home; nothing leaves the machine. */
object Analytics {
    val file: File get() = File(AppPaths.logsDir, "analytics.log")

    @Synchronized
    fun track(event: String, properties: Map<String, Any?> = emptyMap()) {
        val props = properties.entries.joinToString(" ") { "${it.key}=${it.value}" }
        runCatching {
            file.parentFile.mkdirs()
            file.appendText("${Instant.now()} $event $props".trimEnd() + "\n")
        }
    }

    fun events(): List<String> = if (file.isFile) file.readLines() else emptyList()
}

/** How many events the analytics log holds, and the last one. */
data class ScanResult(val events: Int, val lastEvent: String?)

/** Reads the analytics log back for the Flows panel. */
class AnalyticsTracker {
    private val scan = MutableStateFlow<ScanResult?>(null)
    fun scanResult(): StateFlow<ScanResult?> = scan

    fun refresh() {
        val events = Analytics.events()
        scan.value = ScanResult(events.size, events.lastOrNull())
    }
}

/** The update feed's answer. */
data class UpdateInfo(val version: String)

/** The app's version and the newest one the update feed (`latest-version.txt` on the server) names. */
class ThemeProvider(private val server: () -> String? = SettingsStore::serverUrl) {
    fun currentVersion(): String = APP_VERSION

    /** The newest version, read once from the server; null without a server or on failure. */
    fun latestUpdate(): StateFlow<UpdateInfo?> = latest

    private val latest = MutableStateFlow<UpdateInfo?>(null)

    fun check() {
        val url = server() ?: return
        latest.value = runCatching { ServerClient.getText("$url/latest-version.txt").trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let(::UpdateInfo)
    }

    /** Whether [version] is newer than this app's, comparing the numbers part by part. */
    fun hasUpdate(version: String): Boolean = isNewerVersion(version, APP_VERSION)

    companion object {
        const val APP_VERSION = "1.0.0"
    }
}

/** Whether version [a] is newer than [b], comparing the numbers part by part ("1.10" > "1.9"). */
fun isNewerVersion(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

/** The host platforms' tools: which of adb, emulator and xcrun answer here. */
class PlatformRepository(val tools: DeviceTools) {
    fun available(): List<String> = listOf("adb" to arrayOf("devices"), "emulator" to arrayOf("-list-avds"), "xcrun" to arrayOf("simctl", "list", "devices"))
        .filter { (tool, args) -> tools.run(tool, *args).ok }.map { it.first }
}

/** The automation agents (backends) runs use on each platform. */
class AgentRepository {
    fun android(): StateFlow<AndroidTestBackend> = SettingsStore.androidBackend
}
