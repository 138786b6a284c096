/*
 * Builds the Home screen as one scrolling column of titled sections, each drawn by a private part
 * from state supplied by remember-helpers. sectionList reads the export request once per project
 * root and keeps its targets in a single state object that both the screenshot diff and the
 * exports opener receive. The devices part polls the device log every three seconds. It runs each
 * device action on the IO dispatcher and then refreshes the project. FileChooser is a separate
 * dialog that shows picture files as scaled images and every other file as monospaced text.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import javax.imageio.ImageIO

/**
 * A section heading; the divider drawn above it separates each section from the one before.
 */
@Composable
private fun Title(text: String) {
    HDivider()
    Text(text, Modifier.padding(top = 10.dp, bottom = 4.dp), color = ConductorChromeTokens.text, fontSize = 14.sp)
}

/**
 * The muted small text used for every informational row; callers pass a modifier to attach a ui id
 * or a fixed width.
 */
@Composable
private fun Line(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
}

/** Home: the source's entries, devices, assets, saved pictures, screenshot checks, exports, session and details. */
@Composable
fun sectionList(
    host: FileRef,
    inspector: InspectorViewModel,
    navigator: DevToolNavigator,
    controller: ScreenState,
    source: PluginSource?,
    entries: List<ConfigEntry>,
) {
    val project = controller.project
    val root = project.root
    // Keyed on root, so export.txt is read again only when the project root changes, not on every
    // recomposition.
    val request = remember(root) { ExportRequest.read(root) }
    // Keyed on request, so a newly read request resets the targets to the file's values; the
    // screenshot diff and the opener get this same state object and see each other's changes.
    val targets = remember(request) { mutableStateOf(request.targets) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).uiId("home")) {
        Title("Entries of ${source?.name ?: "no source"}")
        if (entries.isEmpty()) Line("No bookmarks or notes yet; add them from the Flows tab.")
        // An entry of kind Primary is labelled "Bookmark"; every other kind is labelled "Note".
        entries.forEach { Line("${if (it.kind == EntryKind.Primary) "Bookmark" else "Note"}: ${it.value}", Modifier.uiId("home.entry")) }
        // The list comes from InspectorViewModel.refreshPlugins, which holds the definitions'
        // errors followed by their warnings; the section is hidden while that list is empty.
        if (inspector.problems.isNotEmpty()) {
            Title("Problems")
            inspector.problems.forEach { Line(it) }
        }

        Title("Devices")
        DevicesPart(project, controller.settings)

        Title("Assets")
        // When rememberAssetsPanel returns null, only the title is drawn.
        rememberAssetsPanel(root.path, host)?.let { AssetsPart(host, it) }

        // Each target key maps to a folder under the root named by the target's sourceName; a
        // target whose sourceName is "login" maps to root/screens/login.
        val diff = rememberScreenshotDiff(
            File(root, "checks.txt").path,
            targets,
            request.targets.mapValues { File(root, "screens/${it.value.sourceName}").path },
        )
        // Keeps the target-to-screen nesting of the diff's checks and turns each row into a
        // PictureRecord of its name and its status enum's name.
        val cache = diff.checks.mapValues { (_, screens) -> screens.mapValues { (_, rows) -> rows.map { PictureRecord(it.name, it.status.name) } } }
        Title("Saved pictures")
        ProjectScreenshots(root.path, cache, request)?.let { PicturesPart(it) }

        Title("Screenshot checks")
        if (request.targets.isEmpty()) Line("No targets: list them in export.txt as `target <key> <module> <flow>`.")
        // One row per target key: the key in a fixed-width column, then one button per screen name
        // that calls screenshotFor on that key's screen set.
        request.targets.keys.forEach { key ->
            val set = diff.screenSetOf(key)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Line(key, Modifier.width(120.dp))
                if (set.names.isEmpty()) Line("no screens")
                set.names.forEach { name -> TextButton(onClick = { set.screenshotFor(name) }, modifier = Modifier.uiId("screen.$key.$name")) { Text(name) } }
            }
        }
        // The diff's own composable output is drawn once, below all the target rows.
        diff.content()

        Title("Exports")
        // The out folder is resolved against the project root; with no out line in export.txt the
        // opener gets a null path.
        ExportsPart(rememberOpener(request.out?.let { File(root, it).path }, targets, request), request)

        Title("Session")
        val session = rememberSessionState(project)
        // joinToString on an empty list gives an empty string, which ifEmpty turns into "none".
        Line("Entries: ${session.items.size} \u00b7 open files: ${session.tabs.joinToString().ifEmpty { "none" }} \u00b7 live channels: ${session.liveChannels.joinToString().ifEmpty { "none" }}")
        Line("Running: ${session.tasks.joinToString().ifEmpty { "nothing" }} \u00b7 run kinds: ${session.groups.joinToString().ifEmpty { "none" }}")
        // Only the last five records and events are shown; a record whose key has no log group
        // counts 0 lines.
        session.records.takeLast(5).forEach { Line("${it.title}: ${it.status.name.lowercase()} (${session.logGroups[it.key]?.size ?: 0} lines)", Modifier.uiId("home.record")) }
        session.events.takeLast(5).forEach { Line(it) }

        Title("Details")
        val details = rememberDetailState(project)
        Line("${details.status} (${details.filters.joinToString()}): ${details.index.joinToString()}")
        Line("Settings: ${details.settings.entries.joinToString { "${it.key}=${it.value}" }}")
        Line("Checks before a run: ${details.preflights.joinToString()}")
        if (details.diffs.isNotEmpty()) Line("Screens that differ: ${details.diffs.joinToString()}")
        Line("Last session: ${details.lastSession ?: "none"} \u00b7 ${details.history.size} recent events")
    }
}

/**
 * Lists the devices with select chips and boot or shutdown buttons, and adds a command runner and
 * a capped log view. Every action goes through io, so it runs off the main thread and ends with a
 * project refresh.
 */
@Composable
private fun DevicesPart(project: ProjectState, settings: SettingsStore) {
    val state = rememberScreenState(project, settings)
    val store = project.deviceStore()
    val toggling by store.toggling().collectAsState()
    val answer by store.lastAnswer().collectAsState()
    val profiles = remember(project) { ProjectRepository.read(project.root) }
    val scope = rememberCoroutineScope()
    // Launches in the composition's scope, runs the block on the IO dispatcher, then calls
    // project.refresh(); the Refresh button passes an empty block, so it only refreshes.
    fun io(block: () -> Unit) = scope.launch { withContext(Dispatchers.IO) { block(); project.refresh() } }
    // Keyed on project, so the loop restarts when the project changes and is cancelled when this
    // part leaves composition. The delay comes first, so the first log refresh happens three
    // seconds after composition.
    LaunchedEffect(project) {
        while (true) {
            delay(3000)
            withContext(Dispatchers.IO) { store.refreshLog() }
        }
    }
    // The package and bundle ids come from the first profile read from the project; with no
    // profiles both are empty and are shown as a dash.
    val model = DevicesSectionModel(
        state.devices, state.selectedDevice, toggling, state.activity,
        profiles.firstOrNull()?.androidPackage.orEmpty(), profiles.firstOrNull()?.iosBundleId.orEmpty(),
    )
    // All four boot and shutdown callbacks look up the device by serial and call store.toggle; a
    // serial not in the current list does nothing.
    val actions = DevicesSectionActions(
        onBootSimulator = { serial -> state.devices.firstOrNull { it.serial == serial }?.let { d -> io { store.toggle(d) } } },
        onShutdownSimulator = { serial -> state.devices.firstOrNull { it.serial == serial }?.let { d -> io { store.toggle(d) } } },
        onBootEmulator = { serial -> state.devices.firstOrNull { it.serial == serial }?.let { d -> io { store.toggle(d) } } },
        onShutdownEmulator = { serial -> state.devices.firstOrNull { it.serial == serial }?.let { d -> io { store.toggle(d) } } },
        onRefreshDevices = { io {} },
        onExecuteCommand = { command -> io { store.execute(command) } },
        onClearLogs = { io { store.clearLog() } },
    )
    Line("Android package ${model.activeAndroidPackage.ifEmpty { "\u2013" }} \u00b7 iOS bundle ${model.activeIosBundleId.ifEmpty { "\u2013" }}")
    model.devices.forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(d.serial == model.selectedDevice?.serial, { io { store.select(d.serial) } }, { Text(d.displayName) }, Modifier.uiId("device.${d.serial}"))
            DeviceKindLabels.deviceKindLabel(d.kind)
            Line(if (d.online) "online" else "off")
            // Physical Android devices get no toggle button; the others get one that is disabled
            // and shows an ellipsis while their serial is in togglingSimulators.
            if (d.kind != DeviceKind.ANDROID_DEVICE) {
                val busy = d.serial in model.togglingSimulators
                val ios = d.platform == DevicePlatform.IOS
                TextButton(
                    onClick = {
                        when {
                            // The platform is checked before the online flag: an online iOS device
                            // shuts down, an offline one boots, and an offline emulator falls
                            // through to onBootEmulator.
                            ios && d.online -> actions.onShutdownSimulator(d.serial)
                            ios -> actions.onBootSimulator(d.serial)
                            d.online -> actions.onShutdownEmulator(d.serial)
                            else -> actions.onBootEmulator(d.serial)
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.uiId("device.toggle.${d.serial}"),
                ) { Text(if (busy) "\u2026" else if (d.online) "Shut down" else "Boot") }
            }
        }
    }
    // Remembered without a key, so the typed command survives recomposition; running it does not
    // clear the field.
    var command by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = actions.onRefreshDevices, modifier = Modifier.uiId("devices.refresh")) { Text("Refresh") }
        OutlinedTextField(command, { command = it }, Modifier.width(280.dp).uiId("devices.command"), singleLine = true, label = { Text("Command on the selected device") })
        // Run is enabled only with a non-blank command and a selected device.
        TextButton(onClick = { actions.onExecuteCommand(command) }, enabled = command.isNotBlank() && model.selectedDevice != null, modifier = Modifier.uiId("devices.run")) { Text("Run") }
        TextButton(onClick = actions.onClearLogs, modifier = Modifier.uiId("devices.clearLog")) { Text("Clear log") }
    }
    answer?.let { Text(it, Modifier.uiId("devices.answer"), fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
    // The log view is capped at 160 dp and scrolls, and only the last 40 entries are drawn.
    Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState()).uiId("devices.log")) {
        model.logEntries.takeLast(40).forEach { Text(it.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
    }
}

/**
 * Draws one card per asset language mapped from the host's files, with buttons that forward to the
 * panel state's callbacks, and a rename row for the file being renamed.
 */
@Composable
private fun AssetsPart(host: FileRef, state: AssetsPanelState) {
    val cards = AssetNameMapper.mapFor(host.files)
    if (cards.isEmpty()) Line("No asset languages: list them in project.properties as assets=Name:folder,...")
    cards.forEach { (name, folder) ->
        val info = state.assets[name]
        // These states are keyed on the language name, so each card keeps its own new-folder text
        // and rename target.
        var newFolder by remember(name) { mutableStateOf("") }
        var renaming by remember(name) { mutableStateOf<File?>(null) }
        var renameText by remember(name) { mutableStateOf("") }
        Text("$name ($folder/assets)", color = ConductorChromeTokens.text, fontSize = 13.sp)
        // A language without panel info shows only the make-folder button; return@forEach skips
        // the rest of that card.
        if (info == null) {
            TextButton(onClick = { state.onMakeFolder(name) }, modifier = Modifier.uiId("assets.make.$name")) { Text("Make the assets folder") }
            return@forEach
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { state.onPickInto(name, null) }) { Text("Add files") }
            TextButton(onClick = { state.onPasteInto(name, null) }, Modifier.uiId("assets.paste.$name")) { Text("Paste") }
            OutlinedTextField(newFolder, { newFolder = it }, Modifier.width(180.dp).uiId("assets.newFolder.$name"), singleLine = true, label = { Text("New folder") })
            // The field is cleared straight after the request is handed to onNewFolderInto.
            TextButton(onClick = { state.onNewFolderInto(name, null, newFolder); newFolder = "" }, enabled = newFolder.isNotBlank(), modifier = Modifier.uiId("assets.makeFolder.$name")) { Text("Make") }
        }
        info.folders.forEach { Line("Folder: $it") }
        info.files.forEach { entry ->
            val file = entry.file()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Line(entry.relativePath(), Modifier.width(220.dp).uiId("asset.${entry.relativePath()}"))
                val cb = state.callbacks
                TextButton(onClick = { cb.onOpen(file) }) { Text("Open") }
                TextButton(onClick = { cb.onCopyToClipboard(name, file) }) { Text("Copy") }
                TextButton(onClick = { renaming = file; renameText = file.name }) { Text("Rename") }
                // At most one move button is shown, for the first folder that differs from the
                // file's own folder. For "img/a.png" that folder is "img", and a file with no
                // slash in its path has folder "".
                info.folders.firstOrNull { it != entry.relativePath().substringBeforeLast('/', "") }?.let { to ->
                    TextButton(onClick = { cb.onMove(name, file, to, {}) }) { Text("Move to $to") }
                }
                TextButton(onClick = { cb.onReveal(file) }) { Text("Reveal") }
                TextButton(onClick = { cb.onDelete(file) }, modifier = Modifier.uiId("asset.delete.${entry.relativePath()}")) { Text(if (cb.canTrash) "Trash" else "Delete") }
            }
        }
        // The rename row stays open until onRename calls its completion or Cancel is pressed.
        renaming?.let { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(renameText, { renameText = it }, Modifier.width(220.dp).uiId("asset.renameField"), singleLine = true)
                TextButton(onClick = { state.callbacks.onRename(file, renameText) { renaming = null } }, Modifier.uiId("asset.renameConfirm")) { Text("Rename") }
                TextButton(onClick = { renaming = null }) { Text("Cancel") }
            }
        }
    }
}

/**
 * Lists the saved pictures with an unused marker and their mapped target, shows the indexed keys,
 * and offers a button to delete the unused ones.
 */
@Composable
private fun PicturesPart(state: ScreenshotsState) {
    if (state.picture.isEmpty()) Line("No saved pictures in pictures/.")
    // The arrow part appears only when pictures has a value under PathKeys.of for the picture's
    // name.
    state.picture.forEach { p ->
        Line("${p.name}${if (p.isUnused) " (unused)" else ""}${state.pictures[PathKeys.of(p.name)]?.let { " \u2192 $it" } ?: ""}", Modifier.uiId("picture.${p.name}"))
    }
    if (state.spanned.isNotEmpty()) Line("Indexed: ${state.spanned.keys.joinToString()}")
    // Enabled only while at least one picture is marked unused.
    TextButton(onClick = state.onDeleteUnused, enabled = state.picture.any { it.isUnused }, modifier = Modifier.uiId("pictures.deleteUnused")) { Text("Delete unused") }
}

/**
 * Draws one row per target key and export entry, so two targets with three entries give six rows;
 * the buttons use the actions that opener.mapper returns for the row's key.
 */
@Composable
private fun ExportsPart(opener: ComposableSlot, request: ExportRequest) {
    val clipboard = LocalClipboardManager.current
    if (request.out == null) Line("No output folder: set it in export.txt as `out <folder>`.")
    request.targets.keys.forEach { key ->
        val actions = opener.mapper(key)
        request.entries.forEach { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Line("$key / ${e.name}: ${e.path}", Modifier.width(320.dp))
                // Copies what actions.copyLabel returns for the path, not the raw path.
                TextButton(onClick = { clipboard.setText(AnnotatedString(actions.copyLabel(e.path))) }, enabled = actions.enabled, modifier = Modifier.uiId("export.copy.$key.${e.name}")) { Text("Copy") }
                TextButton(onClick = { actions.openFile(e.path) }, enabled = actions.enabled, modifier = Modifier.uiId("export.open.$key.${e.name}")) { Text("Open") }
            }
        }
    }
    // The opener's own composable output is drawn after all the rows.
    opener.content()
}

/** The in-app viewer of text and picture files. */
object FileChooser {
    /**
     * Extensions are matched lowercased against these two sets; the dialog uses only the image set
     * to choose how to draw a file.
     */
    private val text = setOf("txt", "flow", "pipeline", "chain", "properties", "json", "md", "xml", "csv")
    private val images = setOf("png", "jpg", "jpeg", "gif", "bmp")

    /**
     * A name without a dot has an empty extension, so it matches neither set and isSupported
     * returns false; "Shot.PNG" gives "png" and returns true.
     */
    fun isSupported(name: String): Boolean = name.substringAfterLast('.', "").lowercase().let { it in text || it in images }

    @Composable
    fun Show(files: List<FileItem>, root: File, onClose: () -> Unit, editable: Boolean) {
        RegisterPopup(onClose)
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text(files.joinToString { it.name }) },
            text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()).uiId("fileChooser")) {
                    files.forEach { item ->
                        Line("${item.folder}/${item.file.name}")
                        // Any file whose extension is not in the image set is read as text,
                        // including extensions that isSupported rejects.
                        if (item.file.extension.lowercase() in images) {
                            // Keyed on the file, so decoding happens once per file. A null result
                            // from ImageIO or a thrown exception both leave bitmap null, and then
                            // no image is drawn.
                            val bitmap = remember(item.file) { runCatching { ImageIO.read(item.file)?.toComposeImageBitmap() }.getOrNull() }
                            bitmap?.let { Image(it, item.name, Modifier.size(200.dp)) }
                        } else {
                            // If reading fails, the exception's message is shown in place of the
                            // content, or an empty string when the exception has no message.
                            Text(remember(item.file) { runCatching { item.file.readText() }.getOrElse { it.message.orEmpty() } }, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = onClose) { Text(if (editable) "Done" else "Close") } },
        )
    }
}
