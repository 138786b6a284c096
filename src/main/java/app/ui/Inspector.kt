package app.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Properties

/** The selection of the Flows panel: a flow, a pipeline or a chain. */
sealed class ConnectionState {
    abstract val id: String
    data class Connected(override val id: String) : ConnectionState()
    data class PipelineRef(override val id: String) : ConnectionState()
    data class ChainRef(override val id: String) : ConnectionState()
}

enum class ProjectTab { WORKSPACE, PROJECT, CHANGES }

/** What the editor split opens: a flow, a pipeline's flow, or a chain's slot. */
sealed class EditorTarget {
    data class Entry(val id: String) : EditorTarget()
    data class StepEntry(val parentId: String, val childId: String) : EditorTarget()
    data class ChainEntry(val chainId: String, val slot: String) : EditorTarget()

    /** The project file the target opens, relative to the project folder. */
    fun path(): String = when (this) {
        is Entry -> "flows/$id.flow"
        is StepEntry -> "flows/$childId.flow"
        is ChainEntry -> when {
            isFlowSlot(slot) -> "flows/${slot.removePrefix("flow:")}.flow"
            isInlineSlot(slot) -> "chains/$chainId.chain"
            else -> "pipelines/${pipelineIdOf(slot) ?: slot}.pipeline"
        }
    }
}

/** The files open in the editor split; a new preview takes the previous preview's slot. */
class EditorState(private val tabs: MutableStateFlow<List<String>>) {
    var files by mutableStateOf(tabs.value)
        private set
    private var swap: PreviewSwap? = null
    private var preview: String? = null
    val isOpen: Boolean get() = files.isNotEmpty()

    fun open(path: String) {
        val result = PreviewSwapper.swapOrAppend(files, preview, path)
        result.swap?.let { swap = it }
        preview = path
        set(result.openFiles)
    }

    /** Closes [path]; a preview that displaced a file brings it back. */
    fun close(path: String) {
        set(PreviewSwapper.undoSwap(files, swap, path) - path)
        if (swap?.opened == path) swap = null
        if (preview == path) preview = null
    }

    private fun set(list: List<String>) {
        files = list
        tabs.value = list
    }
}

/** The inspector state one screen persists: route, selection, flags and panel width. */
data class ScenarioState(
    val route: String = NavRoute.HomeRoute.route,
    val selectedTab: String? = null,
    val connection: String? = null,
    val inspectorOpen: Boolean = false,
    val scenario: String? = null,
    val flags: String = "",
    val panelWidth: Float = 280f,
)

/** Each screen's [ScenarioState], kept in `scenarios.properties` in the app home. */
object ScenarioRegistry {
    private val file get() = File(AppPaths.home, "scenarios.properties")

    @Synchronized
    fun get(screen: String?): ScenarioState {
        val p = Properties().apply { if (file.isFile) file.reader().use { load(it) } }
        val k = screen ?: "default"
        return ScenarioState(
            p.getProperty("$k.route") ?: NavRoute.HomeRoute.route, p.getProperty("$k.tab"), p.getProperty("$k.connection"),
            p.getProperty("$k.inspectorOpen") == "true", p.getProperty("$k.scenario"), p.getProperty("$k.flags", ""),
            p.getProperty("$k.panelWidth")?.toFloatOrNull() ?: 280f,
        )
    }

    @Synchronized
    fun update(screen: String?, change: (ScenarioState) -> ScenarioState) {
        val s = change(get(screen))
        val p = Properties().apply { if (file.isFile) file.reader().use { load(it) } }
        val k = screen ?: "default"
        fun put(key: String, value: String?) = if (value == null) p.remove("$k.$key") else p.setProperty("$k.$key", value)
        put("route", s.route); put("tab", s.selectedTab); put("connection", s.connection)
        put("inspectorOpen", s.inspectorOpen.toString()); put("scenario", s.scenario); put("flags", s.flags)
        put("panelWidth", s.panelWidth.toString())
        file.parentFile.mkdirs()
        file.writer().use { p.store(it, "inspector state per screen") }
    }
}

/** A command for the inspector, sent from the window's menu. */
sealed class ScenarioEvent {
    data class Navigate(val route: String) : ScenarioEvent()
    object RunSelection : ScenarioEvent()
    object OpenPlugins : ScenarioEvent()
}

object ScenarioEvents {
    val flow = MutableSharedFlow<ScenarioEvent>(extraBufferCapacity = 16)
}

object ScenarioEventDispatcher {
    fun dispatch(event: ScenarioEvent, vm: InspectorViewModel, navigator: DevToolNavigator, plugins: FileRef) {
        when (event) {
            is ScenarioEvent.Navigate -> vm.navigateTo(event.route)
            ScenarioEvent.RunSelection -> when (val c = vm.connection) {
                is ConnectionState.Connected -> plugins.actions.runFlow(c.id)
                is ConnectionState.PipelineRef -> plugins.actions.runPipeline(c.id)
                is ConnectionState.ChainRef -> plugins.actions.runChain(c.id)
                null -> Unit
            }
            ScenarioEvent.OpenPlugins -> navigator.openTab(ExtensionTab.Marketplace.name)
        }
    }
}

/**
 * The inspector of an open project: its route (Home, Flows, a plugin), the Flows panel's selection,
 * the editor split and the panel's flags. The state is read back from [ScenarioRegistry] for
 * [screen].
 */
class InspectorViewModel(private val project: ProjectState, private val screen: String?) {
    private val saved = ScenarioRegistry.get(screen)

    internal var route by mutableStateOf<NavRoute>(if (saved.route == NavRoute.FlowsRoute.route) NavRoute.FlowsRoute else NavRoute.HomeRoute)
        private set
    var connection by mutableStateOf(saved.connection?.let { SourceKeyCodec.decodeSourceRef(it) })
        private set
    private var selectionValue by mutableStateOf(ProjectTab.WORKSPACE)
    val selection: ProjectTab get() = selectionValue
    private var importEnabledValue by mutableStateOf('1' in saved.flags)
    val importEnabled: Boolean get() = importEnabledValue
    private var exportEnabledValue by mutableStateOf('2' in saved.flags)
    val exportEnabled: Boolean get() = exportEnabledValue
    private var readOnlyValue by mutableStateOf('3' in saved.flags)
    val readOnly: Boolean get() = readOnlyValue
    private var pinnedValue by mutableStateOf(false)
    val pinned: Boolean get() = pinnedValue
    private var panelWidthValue by mutableStateOf(saved.panelWidth)
    private var focusPathValue by mutableStateOf<String?>(null)
    val focusPath: String? get() = focusPathValue
    private var queryValue by mutableStateOf("")
    val query: String get() = queryValue
    private var inspectorOpenValue by mutableStateOf(false)
    /** Whether the inspector is shown; the control center opens it once it is composed. */
    val inspectorOpen: Boolean get() = inspectorOpenValue
    var problems by mutableStateOf<List<String>>(emptyList())
        private set
    var updateAvailable by mutableStateOf(false)
    private var collapsed by mutableStateOf(false)

    val editor = EditorState(project.workspace().tabsFlow)
    val items: List<String> get() = editor.files
    val selectedTab: String get() = route.route
    val scenario: String? get() = connection?.let { SourceKeyCodec.encodeSourceRef(it) }
    /** Which of the three flags are on, as "123". */
    val flags: String get() = (if (importEnabled) "1" else "") + (if (exportEnabled) "2" else "") + (if (readOnly) "3" else "")
    val panelWidth: Float get() = panelWidthValue

    internal fun currentRoute(): NavRoute = route
    internal fun navigate(next: NavRoute) { route = next }

    /** Switches to the fixed route named [name] ("home", "flows"). */
    fun navigateTo(name: String) {
        route = if (name == NavRoute.FlowsRoute.route) NavRoute.FlowsRoute else NavRoute.HomeRoute
    }

    /** The route binder of the section tabs. */
    internal fun b(next: NavRoute) = navigate(next)

    /** The selection binder of the Flows panel. */
    fun b(next: ConnectionState) { connection = next }

    /** Opens the project file [path] in the editor split. */
    fun c(path: String) = editor.open(path)

    /** Adds the flow [id] to the project and selects it. */
    fun d(id: String) {
        runCatching { project.fileRef.addFlow(id) }
            .onSuccess { connection = ConnectionState.Connected(id.trim()) }
            .onFailure { AppNotifications.failure("Couldn't add the flow", it.message) }
    }

    fun setImportEnabled(value: Boolean) { importEnabledValue = value }
    fun setExportEnabled(value: Boolean) { exportEnabledValue = value }
    fun setReadOnly(value: Boolean) { readOnlyValue = value }
    fun setPinned(value: Boolean) { pinnedValue = value }
    fun isCollapsed(): Boolean = collapsed
    fun setExpanded(expanded: Boolean) { collapsed = !expanded }
    fun setQuery(value: String) { queryValue = value }
    fun setSelection(tab: ProjectTab) { selectionValue = tab }
    fun setPanelWidth(value: Float) { panelWidthValue = value }
    fun setFocusPath(value: String) { focusPathValue = value }
    fun inspectorOf(): InspectorViewModel = this
    fun setInspectorOpen(open: Boolean) { inspectorOpenValue = open }

    /** The selected device's serial, for the log stream. */
    fun deviceSerial(): String? = project.connection.selectedDevice.value?.serial

    fun updateScenario(s: ScenarioState): ScenarioState =
        s.copy(route = route.route, selectedTab = selectedTab, connection = scenario, inspectorOpen = inspectorOpen, scenario = scenario, flags = flags)

    /** Drops a selection whose definition is gone. */
    fun syncPlugins(fileRef: FileRef) {
        val c = connection ?: return
        if (SourceKeyCodec.encodeSourceRef(c) !in fileRef.entries()) connection = null
    }

    /** Keeps what is wrong in the definitions, for the sections to show. */
    fun refreshPlugins(fileRef: FileRef) {
        problems = fileRef.errors() + fileRef.warnings()
    }

    /** Closes editor tabs whose files are gone. */
    fun updatePlugins(fileRef: FileRef) {
        editor.files.filterNot { File(fileRef.root, it).isFile }.forEach { editor.close(it) }
    }
}

/** The navigator of the control center's dialogs, stars, bundles and streams. */
class DevToolNavigator(private val store: UiStore) {
    val pluginsDialogOpen: Boolean get() = store.pluginsDialogOpen
    var bundle by mutableStateOf<String?>(null)
        private set
    var pairs by mutableStateOf<Set<Pair<String, String>>>(emptySet())
        private set
    var stream by mutableStateOf<Pair<String?, String?>?>(null)
        private set
    var startTime by mutableStateOf<Long?>(null)
        private set
    var endTime by mutableStateOf<Long?>(null)
        private set

    /** Opens the plugins dialog on [tab] ("marketplace", "installed", "updates"). */
    fun openTab(tab: String) = store.openPlugins(ExtensionTab.entries.firstOrNull { it.name.equals(tab, true) } ?: ExtensionTab.Marketplace)

    /** Opens the settings at [section] ("license", ...), or the plugins dialog for "plugins". */
    fun navigate(section: String) {
        if (section == "plugins") store.openPlugins(ExtensionTab.Marketplace) else store.settingsSection = section
    }

    fun pushBundle(path: String) { bundle = path }
    fun dropBundle() { bundle = null }
    fun pushPair(pair: Pair<String, String>) { pairs = pairs + pair }
    fun dropPair(pair: Pair<String, String>) { pairs = pairs - pair }

    /** Follows the live channel [channel] of device [serial]; nulls stop following and close the log window. */
    fun b(serial: String?, channel: String?) {
        stream = if (serial == null || channel == null) null else serial to channel
        if (stream == null) endTime = System.currentTimeMillis() else { startTime = System.currentTimeMillis(); endTime = null }
    }

    fun markOpened(time: Long) { startTime = time; endTime = null }
}

val LocalInspector = compositionLocalOf<InspectorViewModel?> { null }
val LocalQueryHandler = compositionLocalOf<(String) -> Unit> { {} }
val LocalLogs = compositionLocalOf<StateFlow<List<LogEntry>>?> { null }
val LocalPreferences = compositionLocalOf { Preferences() }
