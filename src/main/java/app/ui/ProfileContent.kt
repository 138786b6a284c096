/*
 * Composes the Flows route. profileScreen draws a header with the project's name and an optional
 * Rename dialog above a Box that holds its content. profileContent fills that content with a
 * toolbar (search, flags, pin, bookmark, note, device-log follow and log window), the SidePanel
 * listing the project's flows, an editor split for open files, and the tail of the followed device
 * log. Most inputs arrive as callbacks or composition locals such as the inspector, query handler,
 * logs, preferences and rename state. The composables here keep only small UI state: note text,
 * the following flag and the editor buffers. bundleSection lists a zip's flows and imports it on a
 * background thread, then drops the bundle and refreshes the project.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.AppProfile
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipFile

/** The Flows route's frame: the source's name with Rename, then [content]. */
@Composable
fun profileScreen(
    source: String?,
    host: FileRef,
    fileSource: FileSource?,
    workspace: Workspace.Open?,
    reference: PluginRef?,
    content: @Composable () -> Unit,
) {
    // Null when renaming is not offered; then neither the Rename button nor the dialog appears.
    val rename = LocalRenameState.current
    var renaming by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name shown is the workspace entry's name first, then the rename state's current
            // name, then the project folder's name.
            Text(workspace?.entry?.name ?: rename?.currentName ?: host.root.name, color = ConductorChromeTokens.text, fontSize = 14.sp, modifier = Modifier.uiId("profile.name"))
            reference?.let { Text(it.key, color = ConductorChromeTokens.textMuted, fontSize = 11.sp) }
            // The button only opens the dialog; the rename itself happens in RenameDialog.
            if (rename != null) TextButton(onClick = { renaming = true }, modifier = Modifier.uiId("profile.rename")) { Text("Rename") }
        }
        // A Box, so the bundle section drawn after the profile content lies over its bottom.
        Box(Modifier.weight(1f), contentAlignment = Alignment.BottomCenter) { content() }
    }
    // The check on rename is repeated because the local can turn null after the button set
    // renaming.
    if (renaming && rename != null) RenameDialog(rename) { renaming = false }
}

/** Shows the name the project holds now; a refused name shows the renamer's error. */
@Composable
private fun RenameDialog(state: RenameDialogState, onClose: () -> Unit) {
    RegisterPopup(onClose)
    // The field starts from the state's current name, and the lookup below may replace it.
    var text by remember { mutableStateOf(state.currentName) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on pluginId, so the lookup runs again only when that id changes. Whatever name it
    // passes to the callback overwrites the field, even if the user has already typed.
    LaunchedEffect(state.pluginId) { state.currentNameLookup { text = it } }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Rename project") },
        text = {
            Column {
                // Typing clears any shown error, so a refused name stops being flagged as soon as
                // it is edited.
                OutlinedTextField(text, { text = it; error = null }, Modifier.uiId("rename.field"), singleLine = true, isError = error != null)
                // Holds the message state.error returned for the last attempt, shown under the
                // field.
                error?.let { Text(it, Modifier.uiId("rename.error"), color = Color(0xFFD04040), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(onClick = {
                error = state.error(text)
                if (error == null) {
                    // Reached only when state.error(text) returned null. A non-null message keeps
                    // the dialog open with that error shown.
                    state.onRename?.invoke()
                    onClose()
                }
            }, modifier = Modifier.uiId("rename.confirm")) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

/**
 * Formats epoch milliseconds as local HH:mm:ss, making a new formatter per call. A null end reads
 * as "now", for example a log window with no end yet.
 */
private fun clock(ms: Long?) = ms?.let { SimpleDateFormat("HH:mm:ss").format(Date(it)) } ?: "now"

/**
 * The Flows panel with its controls: the import/export and read-only flags, pin, log stream and
 * window, bookmarks and notes for Home, and the editor split beside the panel.
 */
@Composable
fun profileContent(
    host: FileRef,
    connection: ConnectionState?,
    items: List<String>,
    onAddFlow: (String) -> Any?,
    onOpenFile: (String) -> Any?,
    onSelect: (ConnectionState) -> Any?,
    importEnabled: Boolean,
    onImportEnabledChanged: () -> Unit,
    exportEnabled: Boolean,
    onExportEnabledChanged: () -> Unit,
    onStreamSelected: (String?, String?) -> Any?,
    readOnly: Boolean,
    onReadOnlyChanged: () -> Unit,
    onBundleSelected: (String) -> Unit,
    onPairPushed: (String, String) -> Unit,
    onPairDropped: (String, String) -> Unit,
    /** The starred pipelines and chains as (kind, id), as the navigator keeps them. */
    stars: Set<Pair<String, String>>,
    pinned: Boolean,
    onPin: () -> Unit,
    hasBookmark: (String) -> Boolean,
    hasNote: (String) -> Boolean,
    onAddBookmark: (String) -> Unit,
    onAddNote: (String) -> Unit,
    profiles: List<AppProfile>,
    logWindowStart: Long?,
    logWindowEnd: Long?,
    reference: PluginRef?,
    fileSource: FileSource?,
    workspace: Workspace.Open?,
    source: String?,
    selection: ProjectTab,
    onSelection: (ProjectTab) -> Unit,
    onUnpin: () -> Unit,
    panelWidth: Float,
    onPanelWidthChange: (Dp) -> Unit,
    focusPath: String?,
    onFocusPath: (String) -> Unit,
) {
    // The inspector and these other locals may be absent; the code below treats a null inspector
    // as an empty query and no device.
    val inspector = LocalInspector.current
    val collapse = LocalClickAction.current
    val query = inspector?.query.orEmpty()
    val onQuery = LocalQueryHandler.current
    // Without a LocalLogs provider, the log list is empty and the device-log tail never shows.
    val logs = LocalLogs.current?.collectAsState()?.value.orEmpty()
    val preferences = LocalPreferences.current
    val scope = rememberCoroutineScope()
    // Keyed on source, so switching to another source resets following to off.
    var following by remember(source) { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    // Bookmarks are keyed by the encoded reference of the current selection; with no selection
    // there is no key and no bookmark button.
    val key = connection?.let { SourceKeyCodec.encodeSourceRef(it) }
    // The title of the selected flow, pipeline or chain is looked up in the project. When the
    // project does not find it, the raw id is used.
    val title = connection?.let { c ->
        when (c) {
            is ConnectionState.Connected -> host.findFlow(c.id)?.title
            is ConnectionState.PipelineRef -> host.findPipeline(c.id)?.title
            is ConnectionState.ChainRef -> host.findChain(c.id)?.title
        } ?: c.id
    }
    // Stars are (kind, id) pairs, so a pipeline and a chain with the same id are starred
    // separately.
    fun toggleStar(kind: String, id: String) {
        val pair = kind to id
        if (pair in stars) onPairDropped(kind, id) else onPairPushed(kind, id)
    }

    Column(Modifier.fillMaxSize()) {
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The query lives in the inspector, and edits go through the query handler local
            // rather than local state.
            OutlinedTextField(query, { onQuery(it) }, Modifier.width(180.dp).uiId("flows.search"), singleLine = true, label = { Text("Search flows") })
            FilterChip(importEnabled, onImportEnabledChanged, { Text("Import") }, Modifier.uiId("flag.import"))
            FilterChip(exportEnabled, onExportEnabledChanged, { Text("Export") }, Modifier.uiId("flag.export"))
            FilterChip(readOnly, onReadOnlyChanged, { Text("Read-only") }, Modifier.uiId("flag.readOnly"))
            // When pinned, the button shows what is pinned and unpins on click; with no selection
            // it reads "Pinned: selection".
            if (pinned) TextButton(onClick = onUnpin, modifier = Modifier.uiId("flows.unpin")) { Text("Pinned: ${title ?: "selection"}") }
            else TextButton(onClick = onPin, modifier = Modifier.uiId("flows.pin")) { Text("Pin") }
            if (key != null) {
                // Disabled once bookmarked, so this button adds a given key at most once.
                TextButton(onClick = { onAddBookmark(key) }, enabled = !hasBookmark(key), modifier = Modifier.uiId("entry.bookmark")) {
                    Text(if (hasBookmark(key)) "Bookmarked" else "Bookmark")
                }
            }
            OutlinedTextField(note, { note = it }, Modifier.width(160.dp).uiId("entry.note"), singleLine = true, label = { Text("Note for Home") })
            // The field is cleared after adding. The button stays disabled for blank text or text
            // that hasNote already reports.
            TextButton(onClick = { onAddNote(note); note = "" }, enabled = note.isNotBlank() && !hasNote(note), modifier = Modifier.uiId("entry.addNote")) { Text("Add note") }
            // The flag flips first. Turning on with a device serial starts the "log" stream for
            // that serial. Turning off, or turning on with no serial, forces following back to
            // false and clears the stream with (null, null). So with no device, a press leaves the
            // button reading "Follow device log".
            TextButton(onClick = {
                following = !following
                val serial = inspector?.deviceSerial()
                if (following && serial != null) onStreamSelected(serial, "log") else { following = false; onStreamSelected(null, null) }
            }, modifier = Modifier.uiId("flows.follow")) { Text(if (following) "Stop following" else "Follow device log") }
            // Both window ends go through clock, so an open end reads "now", next to the step
            // timeout in seconds.
            Text("Log ${clock(logWindowStart)} \u2013 ${clock(logWindowEnd)} \u00b7 step timeout ${preferences.timeoutMs / 1000}s", fontSize = 11.sp, color = ConductorChromeTokens.textMuted)
        }
        Row(Modifier.weight(1f)) {
            Column(Modifier.weight(1f)) {
                // The read-only flag reaches the flow list through LocalFlowListStyle, not as a
                // SidePanel argument.
                CompositionLocalProvider(LocalFlowListStyle provides FlowListStyle(readOnly = readOnly)) {
                    // A flow id is listed when the query is blank or appears, ignoring case, in
                    // the id or the flow's title. Import sends a picked .zip to onBundleSelected
                    // and imports any other file straight away, reporting the new flows or "none
                    // new".
                    SidePanel(
                        request = host,
                        selection = connection,
                        flowIds = host.definitions.flows.keys.filter { query.isBlank() || it.contains(query, true) || host.findFlow(it)?.title?.contains(query, true) == true },
                        onAddFlow = { onAddFlow(it) },
                        onEditFlow = { onOpenFile(EditorTarget.Entry(it).path()) },
                        onSelect = { onSelect(it) },
                        importEnabled = importEnabled,
                        onImport = {
                            val picked = FilePickers.pickFile("Import flows (a .flow file or a .zip bundle)") ?: return@SidePanel
                            if (picked.extension == "zip") onBundleSelected(picked.path)
                            else AppNotifications.success("Imported flows", host.importFlows(picked).joinToString().ifEmpty { "none new" })
                        },
                        exportEnabled = exportEnabled,
                        onExport = {
                            val target = FilePickers.pickFolder("Export the flows to") ?: return@SidePanel
                            scope.launch {
                                // The operation starts before the IO work and ends in the finally
                                // block, so it is finished even when the export fails or the
                                // coroutine is cancelled.
                                val operation = OperationsStore.start("Export flows to ${target.name}")
                                try {
                                    // The export runs on the IO dispatcher. On success its value
                                    // goes into the "Exported … flows" message; on failure
                                    // ExportErrorReporter is run on the same scope.
                                    withContext(Dispatchers.IO) { host.exportFlows(target) }
                                        .onSuccess { AppNotifications.success("Exported $it flows", target.path) }
                                        .onFailure { ExportErrorReporter(host)(scope) }
                                } finally {
                                    OperationsStore.finish(operation)
                                }
                            }
                        },
                        onRename = { id, newTitle -> runCatching { host.renameFlow(id, newTitle) }.onFailure { AppNotifications.failure("Couldn't rename $id", it.message) } },
                        running = host.running,
                        onStop = host::stop,
                        onOpenEditor = { onOpenFile(it.path()) },
                        onPipelineEdit = { id, flow -> runCatching { host.appendToPipeline(id, flow) }.onFailure { AppNotifications.failure("Couldn't edit $id", it.message) } },
                        onChainEdit = { id, slot -> runCatching { host.appendToChain(id, slot) }.onFailure { AppNotifications.failure("Couldn't edit $id", it.message) } },
                        collapsed = collapse.enabled,
                        onCollapse = collapse.onClick,
                        isPipelineStarred = { ("pipeline" to it) in stars },
                        isChainStarred = { ("chain" to it) in stars },
                        onTogglePipelineStar = { toggleStar("pipeline", it) },
                        onToggleChainStar = { toggleStar("chain", it) },
                        profiles = profiles,
                        listExtra = rememberCaseLinks(),
                        listOverlay = LocalFlowState.current,
                        detailHost = caseDetailHost(host),
                        source = fileSource,
                        entry = workspace?.entry,
                        projectRoot = host.root.path,
                        tab = selection,
                        onTabSelected = onSelection,
                        onWidthCommitted = { inspector?.setExpanded(true) },
                        panelWidth = panelWidth.dp,
                        onPanelWidthChange = onPanelWidthChange,
                        focusPath = focusPath,
                        onFocusPath = onFocusPath,
                    )
                }
            }
            // The split is drawn only when files are open, and closing one goes through the
            // inspector's editor.
            if (items.isNotEmpty()) EditorSplit(host, items) { inspector?.editor?.close(it) }
        }
        // Only the last six log lines show, and only while following is on.
        if (following && logs.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).uiId("flows.deviceLog")) {
                logs.takeLast(6).forEach { Text(it.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
            }
        }
    }
}

@Composable
private fun caseDetailHost(host: FileRef): DetailHost {
    // Each detail result is checked against the current case links; a non-null answer from
    // CaseData.run is passed to the remembered case links.
    val cases = rememberCaseLinks()
    val state by CaseLinksRepository.caseState().collectAsState()
    return DetailHost { result -> CaseData.run(state, host, result)?.let { cases.run(it) } }
}

/** The files open beside the panel, each editable and saved to the project. */
@Composable
private fun EditorSplit(host: FileRef, files: List<String>, onClose: (String) -> Unit) {
    // The split has a fixed width beside the panel, and each open file gets an equal share of its
    // height.
    Column(Modifier.width(360.dp).fillMaxHeight().padding(end = 12.dp).uiId("editor.split")) {
        files.forEach { path ->
            InsetCard(Modifier.fillMaxWidth().weight(1f).padding(bottom = 8.dp)) {
                val file = File(host.root, path)
                // Keyed on path, the file is read once. An unreadable file starts empty, and edits
                // live only in this buffer until Save writes them.
                var text by remember(path) { mutableStateOf(runCatching { file.readText() }.getOrDefault("")) }
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(path, Modifier.weight(1f), fontSize = 12.sp, color = ConductorChromeTokens.text)
                        // Saves the buffer as it is now through host.saveFile; nothing is saved
                        // automatically.
                        TextButton(onClick = { host.saveFile(path, text) }, modifier = Modifier.uiId("editor.save.$path")) { Text("Save") }
                        TextButton(onClick = { onClose(path) }, modifier = Modifier.uiId("editor.close.$path")) { Text("Close") }
                    }
                    OutlinedTextField(text, { text = it }, Modifier.fillMaxSize().uiId("editor.text.$path"), textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp))
                }
            }
        }
    }
}

/** The flows bundle the navigator holds: its flows, Import into the project, and Close. */
@Composable
fun bundleSection(host: FileRef, inspector: InspectorViewModel, navigator: DevToolNavigator, controller: ScreenState, bundle: String) {
    val file = File(bundle)
    // Computed once per bundle path from the zip's entry names ending in .flow. A missing or
    // unreadable zip yields an empty list and "0 flows".
    val flows = remember(bundle) {
        runCatching { ZipFile(file).use { zip -> zip.entries().toList().map { it.name }.filter { it.endsWith(".flow") } } }.getOrDefault(emptyList())
    }
    val scope = rememberCoroutineScope()
    InsetCard(Modifier.fillMaxWidth().padding(12.dp).uiId("bundle.section")) {
        Column(Modifier.padding(12.dp)) {
            Text("Bundle ${file.name}: ${flows.size} flows", color = ConductorChromeTokens.text)
            flows.forEach { Text(it, fontSize = 12.sp) }
            Row {
                Button(onClick = {
                    scope.launch {
                        // The import runs on IO inside runCatching, so a failure becomes a
                        // notification instead of an exception in the click handler.
                        val copied = withContext(Dispatchers.IO) { runCatching { host.importFlows(file) } }
                        copied.onSuccess { AppNotifications.success("Imported ${it.size} flows", it.joinToString()) }
                            .onFailure { AppNotifications.failure("Couldn't import ${file.name}", it.message) }
                        // The bundle is dropped whether the import succeeded or failed, then the
                        // project is refreshed on IO.
                        navigator.dropBundle()
                        withContext(Dispatchers.IO) { controller.project.refresh() }
                    }
                }, modifier = Modifier.uiId("bundle.import")) { Text("Import into project") }
                // Close drops the bundle without importing anything.
                TextButton(onClick = navigator::dropBundle) { Text("Close") }
            }
        }
    }
}
