package app.ui

import androidx.compose.runtime.compositionLocalOf
import ge.devtool.app.model.AppProfile
import ge.devtool.app.networkstore.NetworkLogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

/** A finished run, as the session lists it. */
data class RunRecord(val key: String, val title: String, val status: RunStatus, val startedAt: Long?, val finishedAt: Long?)

/** What the project's runs leave behind: records, log groups, events and the tasks running now. */
class RunJournal {
    val records = MutableStateFlow<List<RunRecord>>(emptyList())
    val groups = MutableStateFlow<List<String>>(emptyList())
    val events = MutableStateFlow<List<String>>(emptyList())
    val tasks = MutableStateFlow<List<String>>(emptyList())
    val logGroups = MutableStateFlow<Map<String, List<String>>>(emptyMap())

    fun started(key: String, title: String) {
        tasks.update { it + title }
        events.update { it + "Started $title" }
    }

    fun finished(key: String, title: String, result: RunResult?) {
        val status = result?.status ?: RunStatus.FAILED
        tasks.update { it - title }
        events.update { it + "$title ${status.name.lowercase()}" }
        records.update { it + RunRecord(key, title, status, result?.startedAt, result?.finishedAt) }
        groups.update { if (key.substringBefore(':') in it) it else it + key.substringBefore(':') }
        logGroups.update { it + (key to result?.lines.orEmpty()) }
    }
}

/** The Session part of Home: the project's entries and editor tabs, and what its runs produced. */
class WorkspaceStore(private val journal: RunJournal) {
    val itemsFlow = MutableStateFlow<List<String>>(emptyList())
    val tabsFlow = MutableStateFlow<List<String>>(emptyList())
    fun items(): StateFlow<List<String>> = itemsFlow
    /** The files open in the editor split. */
    fun tabs(): StateFlow<List<String>> = tabsFlow
    fun groups(): StateFlow<List<String>> = journal.groups
    fun records(): StateFlow<List<RunRecord>> = journal.records
    fun events(): StateFlow<List<String>> = journal.events
    fun tasks(): StateFlow<List<String>> = journal.tasks
}

class LogStore(private val journal: RunJournal) {
    /** Each run's log lines by its key. */
    fun logGroups(): StateFlow<Map<String, List<String>>> = journal.logGroups
}

class LiveStore(private val devices: DeviceStore) {
    val channelsFlow = MutableStateFlow<List<String>>(emptyList())
    /** The log channel of each online device. */
    fun channels(): StateFlow<List<String>> = channelsFlow
    fun update() {
        channelsFlow.value = devices.connected().value.map { "${it.serial}:log" }
    }
}

/** The Details part of Home: the project's files, its settings, and the app's history. */
class ContextStore(private val root: File) {
    class Index {
        val entriesFlow = MutableStateFlow<List<String>>(emptyList())
        val selectedFlow = MutableStateFlow<String?>(null)
        val statusFlow = MutableStateFlow("Not indexed")
        val filtersFlow = MutableStateFlow(listOf("flow", "pipeline", "chain"))
        fun entries(): StateFlow<List<String>> = entriesFlow
        fun selected(): StateFlow<String?> = selectedFlow
        fun status(): StateFlow<String> = statusFlow
        fun filters(): StateFlow<List<String>> = filtersFlow
    }

    class Settings {
        val settingsFlow = MutableStateFlow<Map<String, String>>(emptyMap())
        fun settings(): StateFlow<Map<String, String>> = settingsFlow
    }

    class History {
        val historyFlow = MutableStateFlow<List<String>>(emptyList())
        val lastSessionFlow = MutableStateFlow<String?>(null)
        fun history(): StateFlow<List<String>> = historyFlow
        fun lastSession(): StateFlow<String?> = lastSessionFlow
    }

    private val index = Index()
    private val settings = Settings()
    private val history = History()
    fun index() = index
    fun mcp() = settings
    fun mcpHistory() = history

    /** Re-reads the project's definition files and `project.properties`, and the analytics log. */
    fun refresh() {
        val filters = index.filtersFlow.value
        val files = root.walkTopDown().filter { it.isFile && it.extension in filters }
            .map { it.relativeTo(root).invariantSeparatorsPath }.sorted().toList()
        index.entriesFlow.value = files
        index.statusFlow.value = "${files.size} files indexed"
        settings.settingsFlow.value = ProjectFiles.read(root).entries.associate { it.key.toString() to it.value.toString() }
        val events = Analytics.events()
        history.historyFlow.value = events.takeLast(20)
        history.lastSessionFlow.value = events.filter { "project_opened" in it }.dropLast(1).lastOrNull()
    }
}

/** Screenshot check results: screens that differ from their saved picture, and pre-run checks. */
class CheckResults {
    class Diffs {
        val diffsFlow = MutableStateFlow<List<String>>(emptyList())
        fun diffs(): StateFlow<List<String>> = diffsFlow
    }

    private val diffStore = Diffs()
    val preflightsFlow = MutableStateFlow<List<String>>(emptyList())
    fun diffStore() = diffStore
    fun preflights(): StateFlow<List<String>> = preflightsFlow
}

/** Flows watched for changes: each runs again when its file changes, up to its max runs. */
data class Watch(val maxRuns: Int = 5, val runs: Int = 0, val modified: Long = 0)

class Watchers(private val fileRef: FileRef) {
    val state = MutableStateFlow<Map<String, Watch>>(emptyMap())

    private fun fileOf(id: String) = DefinitionFiles.fileOf(fileRef.root, DefinitionFiles.FLOWS, id)

    fun add(flowId: String) = state.update { it + (flowId to Watch(modified = fileOf(flowId).lastModified())) }
    fun remove(flowId: String) = state.update { it - flowId }
    fun setMaxRuns(flowId: String, maxRuns: Int) = state.update { m -> m[flowId]?.let { m + (flowId to it.copy(maxRuns = maxRuns)) } ?: m }

    /** Runs each watched flow whose file changed since the last check. */
    fun check() {
        for ((id, watch) in state.value) {
            val modified = fileOf(id).lastModified()
            if (modified == watch.modified) continue
            fileRef.reload()
            val run = SettingsStore.watcherEnabled().value && watch.runs < watch.maxRuns && !fileRef.running
            state.update { it + (id to watch.copy(modified = modified, runs = watch.runs + if (run) 1 else 0)) }
            if (run) fileRef.actions.runFlow(id)
        }
    }
}

/** The prompts a run raises, such as asking for a device; the first is the active one. */
data class FlowPrompt(val id: Long, val message: String)

class NavigatorHost(private val devices: DeviceStore) {
    private val pending = MutableStateFlow<List<FlowPrompt>>(emptyList())
    private val active = MutableStateFlow<FlowPrompt?>(null)
    fun prompts(): StateFlow<List<FlowPrompt>> = pending
    fun activePrompt(): StateFlow<FlowPrompt?> = active

    fun ask(title: String) {
        pending.update { it + FlowPrompt(System.nanoTime(), "Select an online device to run $title.") }
        active.value = pending.value.first()
        FocusRequestBus.get().request()
    }

    fun dismiss(prompt: FlowPrompt) {
        pending.update { it - prompt }
        active.value = pending.value.firstOrNull()
    }

    /** Drops the device prompts once an online device is selected. */
    fun refresh() {
        if (devices.selectedDevice.value?.online == true) {
            pending.value = emptyList()
            active.value = null
        }
    }
}

class ProjectModel(val logs: StateFlow<List<LogEntry>>)

/** Null outside a project; the watch controls of the flow rows read it. */
val LocalAppCallbacks = compositionLocalOf<AppCallbacks?> { null }

/** Callbacks the control center hands the Flows panel. */
data class AppCallbacks(
    val onAddWatcher: (String) -> Unit = {},
    val onRemoveWatcher: (String) -> Unit = {},
    val onSetWatcherMaxRuns: (String, Int) -> Unit = { _, _ -> },
    val watched: StateFlow<Map<String, Watch>> = MutableStateFlow(emptyMap()),
)

/** The open project: its flows, its devices and the stores Home shows. */
class ProjectState(val entry: ProjectEntry, tools: DeviceTools, val networkLog: NetworkLogStore) {
    val root = File(entry.path)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val journal = RunJournal()
    private val devices = DeviceStore(tools)
    val navigatorHost = NavigatorHost(devices)
    val fileRef = FileRef(root, tools, { devices.selectedDevice.value }, navigatorHost::ask, networkLog, journal)
    private val workspace = WorkspaceStore(journal)
    private val logs = LogStore(journal)
    private val live = LiveStore(devices)
    private val context = ContextStore(root)
    private val checks = CheckResults()
    private val watcherList = Watchers(fileRef)
    val model = ProjectModel(devices.log())

    /** The device pieces read `connection.selectedDevice`. */
    val connection: DeviceStore get() = devices

    fun deviceStore() = devices
    fun workspace() = workspace
    fun logStore() = logs
    fun liveStore() = live
    fun contextStore() = context
    fun checkStore() = checks
    fun watchers() = watcherList
    /** The selected device's log. */
    fun activity(): StateFlow<List<LogEntry>> = devices.log()

    init {
        scope.launch {
            refresh()
            while (isActive) {
                delay(1000)
                runCatching { watcherList.check() }
            }
        }
    }

    /** Re-reads the devices, the project's files and what Home lists from them. */
    fun refresh() {
        devices.refresh()
        devices.refreshLog()
        live.update()
        context.refresh()
        fileRef.reload()
        workspace.itemsFlow.value = fileRef.entries()
        checks.preflightsFlow.value = listOfNotNull(
            if (devices.connected().value.isEmpty()) "No device online" else "${devices.connected().value.size} devices online",
            devices.selectedDevice.value?.let { "Selected: ${it.displayName}" } ?: "No device selected",
        ) + fileRef.errors()
        navigatorHost.refresh()
    }

    /** Uninstalls [packageName] and its data from the Android device [serial], off the UI thread. */
    fun deepUninstall(serial: String, packageName: String, onResult: (Result<String>) -> Unit) {
        scope.launch { onResult(devices.uninstall(serial, packageName)) }
    }

    fun close() {
        scope.cancel()
        fileRef.close()
    }
}

/** The app profiles (`apps.txt`: name, Android package, iOS bundle id a line) of the selected project. */
class ProjectRepository(private val renamer: Renamer) {
    companion object {
        /** The app profiles in [root]'s `apps.txt`. */
        fun read(root: File): List<AppProfile> = File(root, "apps.txt").takeIf { it.isFile }?.readLines().orEmpty()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 2 && !it[0].startsWith("#") }
            .map { row -> AppProfile(row[0], row[1], row.getOrElse(2) { row[1] }) }
    }

    /** Takes the selected project out of the list; its folder stays. */
    fun deleteSelected() {
        renamer.state.value.selectedId?.let(renamer::remove)
    }

    private val profiles = MutableStateFlow<List<AppProfile>>(emptyList())
    fun state(): StateFlow<List<AppProfile>> = profiles

    fun refresh() {
        val entry = renamer.state.value.let { s -> s.projects.firstOrNull { it.id == s.selectedId } }
        profiles.value = entry?.let { read(File(it.path)) }.orEmpty()
    }
}
