package app.ui

import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.Locale
import java.util.Properties

enum class ThemeMode { Light, Soft, Paper, Dark, Midnight, Graphite, System }

enum class AndroidTestBackend { UIAUTOMATOR, IN_APP_SDK }

enum class IosTestBackend { XCUITEST, IN_APP_SDK }

/**
 * The app's settings, kept in `settings.properties` in the app home and written on each change.
 * `devtool.server` and `devtool.tools` are read from the system properties first.
 */
object SettingsStore {
    private var props = Properties()
    private var loadedFrom: File? = null

    private val theme = MutableStateFlow(ThemeMode.Dark)
    private val android = MutableStateFlow(AndroidTestBackend.UIAUTOMATOR)
    private val ios = MutableStateFlow(IosTestBackend.XCUITEST)
    private val watching = MutableStateFlow(true)
    private val hiddenNames = MutableStateFlow<Set<String>>(emptySet())

    val themeMode: StateFlow<ThemeMode> get() = ensureLoaded().let { theme }
    val androidBackend: StateFlow<AndroidTestBackend> get() = ensureLoaded().let { android }
    val iosBackend: StateFlow<IosTestBackend> get() = ensureLoaded().let { ios }

    /** Names of the settings values shown masked. */
    val hidden: StateFlow<Set<String>> get() = ensureLoaded().let { hiddenNames }

    /** Whether watched flows run again when their files change. */
    fun watcherEnabled(): StateFlow<Boolean> = ensureLoaded().let { watching }

    /** Reads the settings file again when the app home changed since the last read. */
    @Synchronized
    fun ensureLoaded() {
        val file = AppPaths.settingsFile
        if (file == loadedFrom) return
        loadedFrom = file
        props = Properties().apply { if (file.isFile) file.reader().use { load(it) } }
        theme.value = enumOr(get("theme"), ThemeMode.Dark)
        android.value = enumOr(get("backend.android"), AndroidTestBackend.UIAUTOMATOR)
        ios.value = enumOr(get("backend.ios"), IosTestBackend.XCUITEST)
        watching.value = get("watcher.enabled") != "false"
        hiddenNames.value = get("hidden").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    fun get(key: String): String? {
        ensureLoaded()
        return props.getProperty(key)
    }

    @Synchronized
    fun put(key: String, value: String?) {
        ensureLoaded()
        if (value == null) props.remove(key) else props.setProperty(key, value)
        val file = AppPaths.settingsFile
        file.parentFile.mkdirs()
        file.writer().use { props.store(it, "devtool settings") }
    }

    fun setThemeMode(mode: ThemeMode) { put("theme", mode.name); theme.value = mode }
    fun setAndroidBackend(backend: AndroidTestBackend) { put("backend.android", backend.name); android.value = backend }
    fun setIosBackend(backend: IosTestBackend) { put("backend.ios", backend.name); ios.value = backend }
    fun setWatcherEnabled(enabled: Boolean) { put("watcher.enabled", enabled.toString()); watching.value = enabled }

    /** The marketplace, update feed and licence server, or null when none is set. */
    fun serverUrl(): String? = (System.getProperty("devtool.server") ?: get("devtool.server"))?.trimEnd('/')

    /** The folder holding adb, emulator and xcrun, or null to take them from PATH. */
    fun toolsDir(): String? = System.getProperty("devtool.tools") ?: get("devtool.tools")

    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: default
}

/** Turns a byte count into text: 512 gives "512 B", 1536 gives "1.5 KB". */
object ByteFormatter {
    fun format(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
