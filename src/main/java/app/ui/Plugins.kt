package app.ui

import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/** A plugin the marketplace lists, read from the server's `catalog.txt`. */
data class MarketplacePluginEntry(
    val id: String,
    val name: String,
    val icon: String,
    val description: String,
    val version: String,
    val category: String,
    val versionCode: Long,
    val dependencies: List<String>,
    val releaseNotes: String,
    val plan: String,
    val file: String,
)

object PluginScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    fun scope(): CoroutineScope = scope
}

/** The ids the server's `blocklist.txt` names: such plugins can't be installed or enabled. */
class PluginBlocklist(private val ids: Set<String>) {
    fun isBlocked(id: String): Boolean = id in ids

    companion object {
        @Volatile
        private var current = PluginBlocklist(emptySet())
        fun get(): PluginBlocklist = current
        fun set(ids: Set<String>) {
            current = PluginBlocklist(ids)
        }
    }
}

object PluginDescriptorUtils {
    fun hasCapability(descriptor: PluginDescriptor, capability: PluginCapability): Boolean = capability in descriptor.capabilities
}

/**
 * The installed plugins (descriptor files in `plugins/` of the app home) and which of them run: a
 * plugin runs while it is enabled and allowed. A plugin that needs a plan is allowed only with a
 * licence, and the licence server decides that.
 */
object PluginRegistry {
    private val installedFlow = MutableStateFlow<List<PluginDescriptor>>(emptyList())
    private val running = MutableStateFlow<List<PluginDescriptor>>(emptyList())
    private val enabledFlow = MutableStateFlow<List<PluginDescriptor>>(emptyList())
    private var loaded = false

    val installed: StateFlow<List<PluginDescriptor>> get() = ensureLoaded().let { installedFlow }

    /** The enabled plugins, locked ones included: each gets an inspector tab. */
    val enabled: StateFlow<List<PluginDescriptor>> get() = ensureLoaded().let { enabledFlow }

    /** The enabled, allowed plugins. */
    val descriptors: StateFlow<List<PluginDescriptor>> get() = ensureLoaded().let { running }

    private fun ensureLoaded() {
        if (!loaded) reload()
    }

    /** Re-reads the installed descriptors. */
    fun reload() {
        loaded = true
        installedFlow.value = AppPaths.pluginsDir.listFiles { f -> f.extension == "properties" }.orEmpty()
            .sortedBy { it.name }
            .map { f -> PluginDescriptor.from(Properties().apply { f.reader().use { load(it) } }) }
        update()
    }

    /** Recomputes the running plugins after an enable, a licence answer or an install. */
    fun update() {
        val ids = CaseLinksRepository.pending().value
        enabledFlow.value = installedFlow.value.filter { it.id in ids && !PluginBlocklist.get().isBlocked(it.id) }
        running.value = enabledFlow.value.filter { isAllowed(it.id) }
    }

    fun find(id: String): PluginDescriptor? = installed.value.firstOrNull { it.id == id }

    /** Free plugins are allowed; one that needs a plan only while the licence server granted one. */
    fun isAllowed(id: String): Boolean {
        val plan = find(id)?.plan ?: PluginRepository.entry(id)?.plan ?: ""
        return plan.isEmpty() || LicenseCorner.isLicensed()
    }
}

data class CaseLinksState(val links: Map<String, List<CaseLink>> = emptyMap())

/** A flow's link to a test-management scenario, from the project's `cases.txt`. */
data class CaseLink(val flowId: String, val scenarioId: String, val scenarioName: String, val targets: Set<String>)

/** The plugin slot of [capability] and its data: which plugins are enabled, and the project's case links. */
object CaseLinksRepository {
    private val enabled = MutableStateFlow<Set<String>>(emptySet())
    private var loadedFrom: File? = null
    private val cases = MutableStateFlow(CaseLinksState())

    /** The enabled plugin ids. */
    fun pending(): StateFlow<Set<String>> {
        val file = AppPaths.settingsFile
        if (loadedFrom != file) {
            loadedFrom = file
            enabled.value = SettingsStore.get("plugins.enabled").orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        }
        return enabled
    }

    fun keys(): StateFlow<Set<String>> = pending()
    fun descriptors(): StateFlow<List<PluginDescriptor>> = PluginRegistry.descriptors
    fun enabledPlugins(): StateFlow<List<PluginDescriptor>> = PluginRegistry.enabled
    fun caseState(): StateFlow<CaseLinksState> = cases

    fun setEnabled(id: String) = save(pending().value + id)
    fun setDisabled(id: String) = save(pending().value - id)

    private fun save(ids: Set<String>) {
        enabled.value = ids
        SettingsStore.put("plugins.enabled", ids.joinToString(","))
        PluginRegistry.update()
    }

    /** The marketplace version newer than the installed one, or null. */
    fun versionOf(id: String): String? {
        val installed = PluginRegistry.find(id) ?: return null
        val listed = PluginRepository.entry(id) ?: return null
        return listed.version.takeIf { isNewerVersion(it, installed.version) }
    }

    /** The id of the first running plugin with [capability], or null. */
    fun capabilitySlot(capability: PluginCapability): String? =
        PluginRegistry.descriptors.value.firstOrNull { PluginDescriptorUtils.hasCapability(it, capability) }?.id

    /** Reads `cases.txt` of [root]: `flowId|scenarioId|scenario name|targets` a line. */
    fun load(root: File?) {
        val file = root?.let { File(it, "cases.txt") }
        cases.value = CaseLinksState(file?.takeIf { it.isFile }?.readLines().orEmpty()
            .map { it.split('|').map(String::trim) }.filter { it.size >= 3 && !it[0].startsWith("#") }
            .map { CaseLink(it[0], it[1], it[2], it.getOrElse(3) { "" }.split(',').map(String::trim).filter(String::isNotEmpty).toSet()) }
            .groupBy { it.flowId })
    }
}

object PluginText {
    /** The plugin's name, installed or listed; its id when neither knows it. */
    fun format(id: String): String = PluginRegistry.find(id)?.name ?: PluginRepository.entry(id)?.name ?: id
}

/** A download in progress; [progress] is null until the size is known. */
data class Download(val id: String, val progress: Float?, val job: Job)

/**
 * The marketplace (the server's `catalog.txt`, `blocklist.txt` and `downloads/`) and the installs
 * and removals of plugins.
 */
object PluginRepository {
    private val catalog = MutableStateFlow<List<MarketplacePluginEntry>>(emptyList())
    private val refreshingFlow = MutableStateFlow(false)
    private val errorFlow = MutableStateFlow<String?>(null)
    private val downloadsFlow = MutableStateFlow<List<Download>>(emptyList())

    val marketplace: StateFlow<List<MarketplacePluginEntry>> = catalog
    val refreshing: StateFlow<Boolean> = refreshingFlow
    val error: StateFlow<String?> = errorFlow
    val downloads: StateFlow<List<Download>> = downloadsFlow

    fun entry(id: String): MarketplacePluginEntry? = catalog.value.firstOrNull { it.id == id }

    /** The plan that unlocks plugin [id], or "" when it is free. */
    fun displayName(id: String): String = PluginRegistry.find(id)?.plan ?: entry(id)?.plan ?: ""

    fun setRefreshing(refreshing: Boolean) {
        refreshingFlow.value = refreshing
    }

    /** Reads the catalog and the blocklist from the server again. */
    fun refresh() {
        PluginScope.scope().launch {
            try {
                val server = SettingsStore.serverUrl() ?: error("No marketplace: set devtool.server")
                catalog.value = parseCatalog(ServerClient.getText("$server/catalog.txt"))
                PluginBlocklist.set(ServerClient.getText("$server/blocklist.txt").lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet())
                errorFlow.value = null
                PluginRegistry.update()
            } catch (e: Exception) {
                errorFlow.value = "Couldn't load the marketplace: ${e.message}"
                AppLogger.w("PluginRepository", "Marketplace not loaded", e)
            } finally {
                refreshingFlow.value = false
            }
        }
    }

    fun parseCatalog(text: String): List<MarketplacePluginEntry> =
        text.split(Regex("(?m)^---\\s*$")).map { Properties().apply { load(StringReader(it)) } }
            .filter { it.getProperty("id") != null }
            .map { p ->
                MarketplacePluginEntry(
                    p.getProperty("id"), p.getProperty("name", ""), p.getProperty("icon", "plugin"),
                    p.getProperty("description", ""), p.getProperty("version", ""), p.getProperty("category", ""),
                    p.getProperty("versionCode", "0").toLongOrNull() ?: 0, p.getProperty("dependencies", "").split(',')
                        .map { it.trim() }.filter { it.isNotEmpty() }, p.getProperty("releaseNotes", ""),
                    p.getProperty("plan", ""), p.getProperty("file", ""),
                )
            }

    /** Downloads [entry]'s descriptor from the server into the plugins folder, with progress. */
    fun install(entry: MarketplacePluginEntry) {
        if (findDownload(entry.id) != null) return
        val job = PluginScope.scope().launch(start = CoroutineStart.LAZY) {
            val operation = OperationsStore.start("Download ${entry.name}") { findDownload(entry.id)?.let(::cancel) }
            val part = File(AppPaths.pluginsDir, "${entry.id}.part")
            try {
                val server = SettingsStore.serverUrl() ?: error("No marketplace: set devtool.server")
                runInterruptible {
                    ServerClient.download("$server/${entry.file}", part) { p ->
                        downloadsFlow.update { list -> list.map { if (it.id == entry.id) it.copy(progress = p) else it } }
                        OperationsStore.progress(operation, p)
                    }
                }
                Files.move(part.toPath(), File(AppPaths.pluginsDir, "${entry.id}.properties").toPath(), StandardCopyOption.REPLACE_EXISTING)
                PluginRegistry.reload()
                AppNotifications.success("Installed ${entry.name}", entry.version)
            } catch (e: Exception) {
                part.delete()
                if (e !is kotlinx.coroutines.CancellationException && e !is InterruptedException) {
                    AppNotifications.failure("Couldn't install ${entry.name}", e.message)
                }
            } finally {
                downloadsFlow.update { list -> list.filterNot { it.id == entry.id } }
                OperationsStore.finish(operation)
            }
        }
        downloadsFlow.update { it + Download(entry.id, null, job) }
        job.start()
    }

    fun findDownload(id: String): Download? = downloads.value.firstOrNull { it.id == id }

    fun cancel(download: Download) {
        download.job.cancel()
    }

    /** Removes plugin [id]'s descriptor and switches it off. */
    fun delete(id: String) {
        File(AppPaths.pluginsDir, "$id.properties").delete()
        CaseLinksRepository.setDisabled(id)
        PluginRegistry.reload()
    }
}
