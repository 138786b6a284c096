/*
 * Draws the Flows panel from a FileRef's definitions and run results: the Project tab's item list
 * and item detail, the workspace list of pipelines, chains and flows, the flow list with its watch
 * controls, the pipeline and chain details, and the run detail. Nothing here writes project files.
 * Every edit, selection, run and star leaves through a callback the caller passes in. The only
 * state kept here is remembered text fields and the rename target, plus the shared RevealSignal,
 * which is reached through a static composition local.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.AppProfile
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.uiId
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import java.text.SimpleDateFormat
import java.util.Date

/** A request to reveal the selection in the Flows panel, from the window's menu. */
class RevealSignal {
    /**
     * Compose state, so a composable that reads it recomposes when raise or acknowledge flips it.
     * Two raises before one acknowledge still count as a single request, because this is a flag
     * and not a counter.
     */
    var active by mutableStateOf(false)
        private set

    fun raise() { active = true }
    fun acknowledge() { active = false }

    companion object {
        /**
         * The one instance LocalRevealSignal falls back to, so code with no provider above it
         * still raises and acknowledges the same signal.
         */
        val shared = RevealSignal()
    }
}

/**
 * Static local: providing a different signal recomposes the whole subtree under the provider
 * instead of tracking reads.
 */
val LocalRevealSignal = staticCompositionLocalOf { RevealSignal.shared }

/** How the flow list draws: read-only hides its editing controls. */
data class FlowListStyle(val readOnly: Boolean = false)

/**
 * The default style is editable (readOnly false), so the import and export buttons show unless a
 * provider sets it otherwise.
 */
val LocalFlowListStyle = staticCompositionLocalOf { FlowListStyle() }

/** The run prompts and the analytics scan, for the flow list's overlay. */
val LocalFlowState = staticCompositionLocalOf<FlowUiState?> { null }

/**
 * Settings for FlowListScaffold and FlowList: request supplies flow titles through findFlow, and
 * the two enabled flags gate the import and export buttons.
 */
class FlowListConfig(
    val request: FileRef,
    val importEnabled: Boolean,
    val onImport: () -> Unit,
    val exportEnabled: Boolean,
    val onExport: () -> Unit,
    val running: Boolean,
    val profiles: List<AppProfile>,
)

/**
 * flowIds sets the row order and also serves as the LazyColumn keys, so each id must appear only
 * once; Compose rejects duplicate keys.
 */
class FlowListCallbacks(val flowIds: List<String>, val onFlowPicked: (String) -> Unit, val onAddFlow: (String) -> Unit)

/** Extra content the run detail draws under a result, such as the case badge. */
class DetailHost(val extra: @Composable (RunResult) -> Unit)

/** Maps a Project-tab item ("flows/login.flow") to "flow:login", "pipeline:..." or "chain:...". */
object ProjectLink {
    /**
     * Returns null unless the item's path is an existing file under projectRoot. The id is the
     * last path segment without its extension: "flows/sub/login.flow" gives folder "flows" and id
     * "login". A path with no '/' is compared as a whole against the folder names.
     */
    fun resolve(itemId: String, projectRoot: String): String? {
        if (!File(projectRoot, itemId).isFile) return null
        val id = itemId.substringAfterLast('/').substringBeforeLast('.')
        return when (itemId.substringBefore('/')) {
            DefinitionFiles.FLOWS -> "flow:$id"
            DefinitionFiles.PIPELINES -> "pipeline:$id"
            DefinitionFiles.CHAINS -> "chain:$id"
            else -> null
        }
    }
}

/** The narrow rail of a collapsed panel, with a refresh button under the bar. */
@Composable
fun CollapsedTabRail(
    changesCount: Int?,
    onShowWorkspace: () -> Unit,
    onShowProject: () -> Unit,
    onReveal: (() -> Unit)?,
    onRefresh: () -> Unit,
) {
    // The weighted box takes all the height the refresh button leaves, which keeps the button
    // pinned to the bottom of the rail.
    Column(Modifier.fillMaxHeight()) {
        Box(Modifier.weight(1f)) { CollapsedBar(changesCount, onShowProject, onShowWorkspace, onReveal) }
        IconButton(onClick = onRefresh, contentDescription = "Refresh", icon = { Text("\u21bb", color = ConductorChromeTokens.textDim) })
    }
}

@Composable
private fun ListRow(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifier order matters here: background and clickable come before padding, so both the
    // highlight and the click area cover the padded space.
    Text(
        label,
        modifier.fillMaxWidth().background(if (selected) ConductorChromeTokens.accentBg else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        color = ConductorChromeTokens.text,
        fontSize = 13.sp,
    )
}

/** The project entry's items; opening one selects its flow, pipeline or chain. */
@Composable
fun ProjectPanel(
    source: FileSource,
    entry: Workspace.WorkspaceEntry,
    tabBar: @Composable () -> Unit,
    onItemOpen: (String) -> Unit,
    selectedId: String?,
    onSelectItem: (Workspace.WorkspaceItem) -> Unit,
    modifier: Modifier,
) {
    // Clicking a row only reports the item through onSelectItem. The highlight comes from
    // comparing the item's id with selectedId.
    Column(modifier.fillMaxHeight().padding(8.dp).uiId("flows.projectPanel")) {
        tabBar()
        Text(entry.name, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
        LazyColumn {
            // Item ids are the lazy keys, so they must be unique within the entry.
            items(entry.content.items, key = { it.id }) { item ->
                ListRow(item.id, item.id == selectedId, Modifier.uiId("projectItem.${item.id}")) { onSelectItem(item) }
            }
        }
    }
}

/** One project item with Open and Close. */
@Composable
fun ProjectItemDetail(
    source: FileSource,
    item: Workspace.WorkspaceItem,
    entryName: String,
    onItemOpen: (String) -> Unit,
    onClose: () -> Unit,
) {
    Column(Modifier.padding(12.dp)) {
        Text(item.name, color = ConductorChromeTokens.text, fontSize = 15.sp)
        Text("${item.kind} in $entryName \u00b7 ${item.id}", color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
        Row {
            // Open passes the item's id, its project-relative path, and not its display name.
            Button(onClick = { onItemOpen(item.id) }, Modifier.uiId("projectItem.open")) { Text("Open") }
            TextButton(onClick = onClose) { Text("Close") }
        }
    }
}

/** The pipelines and chains of the project, with stars, rename, edit and reveal. */
@Composable
fun WorkspaceEditor(
    request: FileRef,
    selection: ConnectionState?,
    onSelect: (ConnectionState) -> Unit,
    onRename: (String, String) -> Unit,
    onEditFlow: (String) -> Unit,
    isPipelineStarred: (String) -> Boolean,
    isChainStarred: (String) -> Boolean,
    onTogglePipelineStar: (String) -> Unit,
    onToggleChainStar: (String) -> Unit,
    onCollapse: () -> Unit,
    tabBar: @Composable () -> Unit,
    revealCount: Int,
    onRevealed: () -> Unit,
    focusPath: String?,
    onFocusPath: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val defs = request.definitions
    // Rows are listed as pipelines, then chains, then flows, each in its map's key order. This
    // list is also what the reveal effect below searches.
    val rows = defs.pipelines.keys.map { ConnectionState.PipelineRef(it) } + defs.chains.keys.map { ConnectionState.ChainRef(it) } +
        defs.flows.keys.map { ConnectionState.Connected(it) }
    val listState = rememberLazyListState()
    // Runs again whenever revealCount changes. A count of 0 does nothing, so the first composition
    // never reveals. If the selection is in rows, indexOf finds it and the list scrolls to it; if
    // it is absent or null, indexOf returns -1 and no scroll happens. onRevealed is called in
    // either case.
    LaunchedEffect(revealCount) {
        if (revealCount > 0) {
            rows.indexOf(selection).takeIf { it >= 0 }?.let { listState.scrollToItem(it) }
            selection?.let { onFocusPath(SourceKeyCodec.encodeSourceRef(it)) }
            onRevealed()
        }
    }
    // Holds the id of the flow whose title field is open, or null. It lives only as long as this
    // composable stays in composition.
    var renaming by remember { mutableStateOf<String?>(null) }
    Column(modifier.fillMaxHeight().padding(8.dp).uiId("flows.workspace")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { tabBar() }
            TextButton(onClick = onCollapse, modifier = Modifier.uiId("flows.collapse")) { Text("Collapse") }
        }
        LazyColumn(Modifier.weight(1f), state = listState) {
            // The same encoded key serves as the lazy key, in the test ids, and as the focus path.
            // The text before its first ':' becomes the kind label of the row.
            items(rows, key = { SourceKeyCodec.encodeSourceRef(it) }) { row ->
                val key = SourceKeyCodec.encodeSourceRef(row)
                // A row whose definition has no title shows its id.
                val title = when (row) {
                    is ConnectionState.Connected -> defs.flows[row.id]?.title
                    is ConnectionState.PipelineRef -> defs.pipelines[row.id]?.title
                    is ConnectionState.ChainRef -> defs.chains[row.id]?.title
                } ?: row.id
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only pipelines and chains get a star. The pair holds the current starred
                    // state and the lambda that toggles it.
                    val star = when (row) {
                        is ConnectionState.PipelineRef -> isPipelineStarred(row.id) to { onTogglePipelineStar(row.id) }
                        is ConnectionState.ChainRef -> isChainStarred(row.id) to { onToggleChainStar(row.id) }
                        else -> null
                    }
                    star?.let { (on, toggle) -> TextButton(onClick = toggle, Modifier.uiId("star.$key")) { Text(if (on) "\u2605" else "\u2606") } }
                    // The row counts as selected when it equals the selection. A click both
                    // selects it and moves the focus path to its key.
                    ListRow("${key.substringBefore(':')} \u00b7 $title", row == selection, Modifier.weight(1f).uiId("row.$key")) {
                        onSelect(row)
                        onFocusPath(key)
                    }
                    // Edit and Rename appear only on the selected flow row, never on pipelines or
                    // chains.
                    if (row is ConnectionState.Connected && row == selection) {
                        TextButton(onClick = { onEditFlow(row.id) }, Modifier.uiId("flows.edit")) { Text("Edit") }
                        TextButton(onClick = { renaming = row.id }, Modifier.uiId("flows.rename")) { Text("Rename") }
                    }
                }
            }
        }
        // remember(id) refills the field with the current title whenever a different flow is
        // opened for renaming. Save passes the raw text to onRename, without trimming or a blank
        // check, and then closes the field.
        renaming?.let { id ->
            var text by remember(id) { mutableStateOf(defs.flows[id]?.title ?: id) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, Modifier.weight(1f).uiId("flows.renameField"), singleLine = true, label = { Text("Title of $id") })
                TextButton(onClick = { onRename(id, text); renaming = null }) { Text("Save") }
            }
        }
    }
}

/** The list's frame: the import and export buttons, the prompts overlay, then [content]. */
@Composable
fun FlowListScaffold(style: FlowListStyle, config: FlowListConfig, listOverlay: Any?, content: @Composable ColumnScope.() -> Unit) {
    // readOnly hides only the import and export row. The prompts and the content still draw.
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        if (!style.readOnly) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = config.onImport, enabled = config.importEnabled, modifier = Modifier.uiId("flows.import")) { Text("Import flows") }
                OutlinedButton(onClick = config.onExport, enabled = config.exportEnabled, modifier = Modifier.uiId("flows.export")) { Text("Export flows") }
            }
        }
        (listOverlay as? FlowUiState)?.let { state ->
            state.prompt?.let { Text(it.message, Modifier.uiId("flows.prompt"), color = ConductorChromeTokens.warn, fontSize = 12.sp) }
            if (state.pending.size > 1) Text("${state.pending.size - 1} more prompts", fontSize = 11.sp, color = ConductorChromeTokens.textMuted)
        }
        content()
    }
}

/** The project's flows: pick one to select it, add one by id; rows carry their case-link chip and watch control. */
@Composable
fun FlowList(
    config: FlowListConfig,
    selectedId: String?,
    callbacks: FlowListCallbacks,
    showHeader: Boolean,
    editable: Boolean,
    listExtra: Any?,
    listOverlay: Any?,
) {
    // Any listExtra that is not CaseSlots means rows get no case chip.
    val cases = listExtra as? CaseSlots
    val caseState by CaseLinksRepository.caseState().collectAsState()
    val appCallbacks = LocalAppCallbacks.current
    // Without app callbacks the watched map is empty and the watch controls are not drawn at all.
    val watched = appCallbacks?.watched?.collectAsState()?.value.orEmpty()
    Column {
        if (showHeader) Text("Flows", color = ConductorChromeTokens.text, fontSize = 13.sp)
        // weight(1f, fill = false) lets the list shrink to its content but never grow past the
        // space left over, which keeps the add row visible under a long list.
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            items(callbacks.flowIds, key = { it }) { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ListRow(config.request.findFlow(id)?.title ?: id, id == selectedId, Modifier.weight(1f).uiId("flow.$id")) { callbacks.onFlowPicked(id) }
                    // The chip draws only when the case state has a scenario for this flow id and
                    // CaseSlots supplies a scenario slot.
                    CaseData.scenario(caseState, id)?.let { cases?.scenario?.invoke(it) }
                    if (appCallbacks != null) {
                        val watch = watched[id]
                        // The button toggles: with no watcher it adds one, and with a watcher it
                        // removes it. While watching, the label shows runs against the limit, such
                        // as "Unwatch (2/5)".
                        TextButton(onClick = { if (watch == null) appCallbacks.onAddWatcher(id) else appCallbacks.onRemoveWatcher(id) }, Modifier.uiId("watch.$id")) {
                            Text(if (watch == null) "Watch" else "Unwatch (${watch.runs}/${watch.maxRuns})", fontSize = 11.sp)
                        }
                        if (watch != null) {
                            // The minus button clamps at 1, so a limit of 1 stays 1. The plus
                            // button has no upper bound.
                            TextButton(onClick = { appCallbacks.onSetWatcherMaxRuns(id, (watch.maxRuns - 1).coerceAtLeast(1)) }, Modifier.uiId("watch.fewer.$id")) { Text("\u2212", fontSize = 11.sp) }
                            TextButton(onClick = { appCallbacks.onSetWatcherMaxRuns(id, watch.maxRuns + 1) }, Modifier.uiId("watch.more.$id")) { Text("+", fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
        if (editable) {
            // Add is disabled while the text is blank, whitespace included. The raw text goes to
            // onAddFlow and the field is then cleared.
            var newId by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newId, { newId = it }, Modifier.weight(1f).uiId("flows.newId"), singleLine = true, label = { Text("New flow id") })
                TextButton(onClick = { callbacks.onAddFlow(newId); newId = "" }, enabled = newId.isNotBlank(), modifier = Modifier.uiId("flows.add")) { Text("Add") }
            }
        }
    }
}

/** A pipeline's or chain's title with its star. */
@Composable
private fun DetailHeader(title: String, starred: Boolean, onToggleStar: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ConductorChromeTokens.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onToggleStar, Modifier.uiId("detail.star")) { Text(if (starred) "\u2605 Starred" else "\u2606 Star") }
    }
}

/** A pipeline's flows; a flow opens in the editor as the pipeline's step, and a flow id can be added at the end. */
@Composable
fun PipelineDetail(
    request: FileRef,
    id: String,
    onOpenFlow: (String) -> Unit,
    onOpenStep: (String, String) -> Unit,
    onPipelineEdit: (String, String) -> Unit,
    starred: Boolean,
    onToggleStar: () -> Unit,
) {
    val pipeline = request.findPipeline(id)
    // Keyed on the pipeline id, so switching to another pipeline empties the field.
    var added by remember(id) { mutableStateOf("") }
    Column(Modifier.uiId("pipeline.detail")) {
        DetailHeader(pipeline?.title ?: id, starred, onToggleStar)
        // Steps are numbered from 1. A flow id with no definition shows as "id (missing)". A click
        // passes both the pipeline id and the flow id to onOpenStep.
        pipeline?.flows.orEmpty().forEachIndexed { i, flow ->
            ListRow("${i + 1}. ${request.findFlow(flow)?.title ?: "$flow (missing)"}", false) { onOpenStep(id, flow) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(added, { added = it }, Modifier.weight(1f).uiId("pipeline.addField"), singleLine = true, label = { Text("Add flow id") })
            TextButton(onClick = { onPipelineEdit(id, added); added = "" }, enabled = added.isNotBlank()) { Text("Add") }
        }
    }
}

/** A chain's slots: flow, pipeline and inline steps; a slot opens, and a slot can be added. */
@Composable
fun ChainDetail(
    request: FileRef,
    id: String,
    onOpenPipeline: (String) -> Unit,
    onOpenChain: (String) -> Unit,
    onOpenFlow: (String) -> Unit,
    onOpenSlot: (String) -> Unit,
    onEditSlot: (String) -> Unit,
    starred: Boolean,
    onToggleStar: () -> Unit,
) {
    val chain = request.findChain(id)
    val cases = rememberCaseLinks()
    val caseState by CaseLinksRepository.caseState().collectAsState()
    var added by remember(id) { mutableStateOf("") }
    Column(Modifier.uiId("chain.detail")) {
        DetailHeader(chain?.title ?: id, starred, onToggleStar)
        cases.chain(CaseData.chain(caseState, request, id))
        // With no chain found, the slot list is empty and only the header, the case slot and the
        // add row draw.
        chain?.slots.orEmpty().forEachIndexed { i, slot ->
            val label = resolveSlotName(request, id, slot) ?: slot
            Row(verticalAlignment = Alignment.CenterVertically) {
                ListRow("${i + 1}. $label", false, Modifier.weight(1f)) {
                    // Dispatches in the same order FileRef.execChain runs slots: a "flow:" prefix
                    // opens the flow, an inline slot opens as a slot, and anything else is treated
                    // as a pipeline, using pipelineIdOf or else the raw slot.
                    when {
                        isFlowSlot(slot) -> onOpenFlow(slot.removePrefix("flow:"))
                        isInlineSlot(slot) -> onOpenSlot(slot)
                        else -> onOpenPipeline(pipelineIdOf(slot) ?: slot)
                    }
                }
                // Passes the whole slot string, prefix included, unlike the row click above.
                TextButton(onClick = { onOpenSlot(slot) }) { Text("Open file") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(added, { added = it }, Modifier.weight(1f).uiId("chain.addField"), singleLine = true, label = { Text("Add slot (flow:id, pipeline id, inline:step)") })
            // The raw text goes to onEditSlot, so the prefix rules shown in the field's label
            // apply to what the user types.
            TextButton(onClick = { onEditSlot(added); added = "" }, enabled = added.isNotBlank()) { Text("Add") }
        }
    }
}

/**
 * Formats epoch milliseconds as hours, minutes and seconds in the default time zone; null, such as
 * an unfinished run's finishedAt, shows as an en dash.
 */
private fun time(ms: Long?): String = ms?.let { SimpleDateFormat("HH:mm:ss").format(Date(it)) } ?: "\u2013"

@Composable
private fun GraphView(node: GraphNode, depth: Int = 0) {
    // Each depth level indents by two spaces, so a grandchild (depth 2) starts with four.
    Text("${"  ".repeat(depth)}${node.kind}: ${node.label}", fontSize = 12.sp, color = ConductorChromeTokens.textMuted, fontFamily = FontFamily.Monospace)
    node.children.forEach { GraphView(it, depth + 1) }
}

/** The selected run: Run and Stop, its status, times, error and lines, its graph and the network log. */
@Composable
fun RunDetailPanel(
    result: RunResult?,
    title: String?,
    running: Boolean,
    onStop: () -> Unit,
    onRun: () -> Unit,
    clearLog: () -> Unit,
    detailHost: DetailHost?,
    networkLog: StateFlow<List<NetworkTransaction>>?,
    modifier: Modifier,
    graph: GraphNode?,
) {
    // The whole detail is capped at 340 dp in height; the lines below scroll inside that cap.
    Column(modifier.fillMaxWidth().heightIn(max = 340.dp).uiId("run.detail")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title ?: "Select a flow, pipeline or chain", color = ConductorChromeTokens.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Run needs a title, meaning something is selected, and no run in progress. Stop is
            // enabled only while a run is in progress.
            Button(onClick = onRun, enabled = title != null && !running, modifier = Modifier.uiId("run.start")) { Text("Run") }
            OutlinedButton(onClick = onStop, enabled = running, modifier = Modifier.uiId("run.stop")) { Text("Stop") }
        }
        graph?.let { GraphView(it) }
        if (result != null) {
            // While a run is going the end time is still null, so the line reads like "RUNNING ·
            // 10:15:02 → –".
            Text("${result.status.name} \u00b7 ${time(result.startedAt)} \u2192 ${time(result.finishedAt)}", Modifier.uiId("run.status"), fontSize = 12.sp, color = ConductorChromeTokens.textMuted)
            if (result.error.isNotBlank()) Text(result.error, Modifier.uiId("run.error"), color = Color(0xFFD04040), fontSize = 12.sp)
            detailHost?.extra?.invoke(result)
            // Non-filling weight combined with the vertical scroll lets a long log scroll inside
            // the capped height, while a short log takes only the space it needs.
            SelectionContainer(Modifier.weight(1f, fill = false)) {
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).uiId("run.lines")) {
                    result.lines.forEach { Text(it, fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = ConductorChromeTokens.text) }
                }
            }
        }
        networkLog?.let { flow ->
            val requests by flow.collectAsState()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Network (${requests.size})", fontSize = 13.sp, color = ConductorChromeTokens.text, modifier = Modifier.weight(1f).uiId("network.title"))
                TextButton(onClick = clearLog, modifier = Modifier.uiId("network.clear")) { Text("Clear") }
            }
            // Only the last 50 requests are drawn, while the title counts all of them.
            requests.takeLast(50).forEach { Text("${it.method} ${it.url} \u2192 ${it.status} (${it.device})", fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
        }
    }
}
