package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalWindowInfo
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.pickFiles
import java.awt.Desktop
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the project's Assets folders and keeps them current. Scans the files whenever the
 * window's focus changes, and every two seconds while the window is focused.
 * Returns null when there is no [folder].
 */
@Composable
fun rememberAssetsPanel(folder: String?, fileRef: FileRef): AssetsPanelState? {
    // Keyed by folder, so switching projects clears the old cards instead of showing them until
    // the first scan.
    var assets by remember(folder) { mutableStateOf<Map<String, AssetFolderInfo>>(emptyMap()) }
    // Bumping this restarts the scan.
    var refresh by remember(folder) { mutableIntStateOf(0) }
    // Launches from this scope are cancelled when the panel leaves the composition.
    val scope = rememberCoroutineScope()
    // Scan once per focus change; while the window stays focused, scan again every two seconds.
    val windowInfo = LocalWindowInfo.current
    // A change to the folder, to fileRef.files or to the refresh counter cancels the loop and
    // rescans at once.
    LaunchedEffect(folder, fileRef.files, refresh) {
        if (folder == null) return@LaunchedEffect
        // collectLatest cancels the running loop, including its delay, whenever focus flips, and
        // starts a fresh one. When unfocused, the loop scans once and then ends after the
        // two-second wait.
        snapshotFlow { windowInfo.isWindowFocused }.collectLatest { focused ->
            do {
                reportFailure("ProjectAssetsHost", "list the assets", notify = true) {
                    assets = withContext(Dispatchers.IO) {
                        // If the scan throws, the assignment never happens and the panel keeps
                        // showing the previous map.
                        AssetFolders.scanAssetFolders(resolveFile(folder), fileRef.files)
                    }
                }
                delay(2000)
            } while (focused)
        }
    }
    // The effect above stays in the composition even without a folder, where it returns at once.
    // This keeps the calls the same on every pass.
    if (folder == null) return null
    val snapshot = assets
    // The state is rebuilt only when a scan yields a different map. mutableStateOf compares values
    // structurally by default, so a rescan that finds the same folders keeps the old state and its
    // callbacks.
    return remember(folder, snapshot, fileRef.files) {
        // Re-resolve a card's real folder against the CURRENT map on every action, so a bind
        // changing the mapping can't leave a card pointing at a stale name.
        fun resolve(name: String): File? = resolveAssetFile(folder, fileRef, name)
        // Runs the file actions; bumping the counter starts the scan again.
        val act = LaunchHelper(scope) { refresh++ }
        AssetsPanelState(
            assets = snapshot,
            onMakeFolder = { name ->
                resolve(name)?.let { folder -> act.run("make the assets folder") { AssetFolders.createKeepFolder(folder) } }
            },
            canPaste = ::clipboardHasFiles,
            onPasteInto = { name, into ->
                resolve(name)?.let { assetsDir ->
                    pasteFromClipboard(childFile(assetsDir, into), act::run)
                }
            },
            onPickInto = { name, into ->
                resolve(name)?.let { assetsDir ->
                    addFromFilePicker(childFile(assetsDir, into), act::run)
                }
            },
            onNewFolderInto = { name, parent, newName ->
                resolve(name)?.let { assetsDir -> act.run("make the folder $newName") { AssetFolders.createFolder(assetsDir, parent, newName) } }
            },
            callbacks = assetsCallbacks(scope, act, snapshot, ::resolve),
        )
    }
}

/** The per-file actions of the panel's cards. */
private fun assetsCallbacks(
    scope: CoroutineScope,
    act: LaunchHelper,
    assets: Map<String, AssetFolderInfo>,
    resolve: (String) -> File?,
): AssetsCallbacks = AssetsCallbacks(
    onOpen = { item -> scope.launch(Dispatchers.IO) { openFile(item) } },
    onCopyToClipboard = { name, item ->
        assets[name]?.let { info ->
            runCatching { AssetClipboard.copyToClipboard(item, info.path, item.relativeTo(info.dir).invariantSeparatorsPath) }
                .onFailure { AppNotifications.showError("Couldn't copy ${item.name}", it.message) }
        }
    },
    onMove = { name, item, toFolder, done ->
        resolve(name)?.let { assetsDir ->
            val dest = childFile(assetsDir, toFolder)
            act.runWithCallbacks("move ${item.name}", { AssetFileOps.moveInto(item, dest) }, done)
        }
    },
    onRename = { item, newName, done -> act.runWithCallbacks("rename ${item.name}", { AssetFileOps.renameFile(item, newName) }, done) },
    onReveal = { item -> scope.launch { revealFile(item) } },
    onDelete = { item -> act.run("delete ${item.name}") { moveToTrash(item) } },
    canTrash = trashCapableDesktop() != null,
)

/** Opens [file] through the system and reports a failure instead of throwing. */
fun openFile(file: File) {
    openWithSystem(file).onFailure { AppNotifications.showError("Couldn't open ${file.name}", it.message) }
}

/**
 * Where an asset card's Assets folder lives on disk, resolved against the CURRENT mapping
 * via [AssetNameMapper] and [AssetFolders.assetsDirOf].
 * Returns null when the card is unbound.
 */
private fun resolveAssetFile(folder: String, fileRef: FileRef, name: String): File? {
    // The mapping is rebuilt from fileRef.files on each call. An unbound name gives null, and the
    // caller then does nothing.
    val folderName = AssetNameMapper.mapFor(fileRef.files)[name] ?: return null
    return AssetFolders.assetsDirOf(resolveFile(folder), folderName)
}

/** Whether the OS clipboard holds anything we can paste: files or an image. */
private fun clipboardHasFiles(): Boolean = runCatching {
    val cb = Toolkit.getDefaultToolkit().systemClipboard
    cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) || cb.isDataFlavorAvailable(DataFlavor.imageFlavor)
}.getOrDefault(false)

/** Paste whatever is on the clipboard into an Assets folder: copied files, or an image. */
private fun pasteFromClipboard(into: File, act: (String, () -> Unit) -> Unit) {
    // Getting the system clipboard can throw, for example when headless. Then the paste is ignored
    // without any message.
    val cb = runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return
    // Check the flavor first, then cast.
    val files = runCatching {
        // getData would throw for a missing flavor, hence the check. Entries that aren't Files are
        // dropped below.
        cb.takeIf { it.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) }
            ?.getData(DataFlavor.javaFileListFlavor) as? List<*>
    }.getOrNull()?.filterIsInstance<File>()
    // Only decode an image when there isn't also a file list to paste.
    val image = if (files == null) runCatching { cb.getData(DataFlavor.imageFlavor) as? Image }.getOrNull() else null
    when {
        !files.isNullOrEmpty() -> act("paste ${formatFileCount(files.size)}") { pasteFiles(into, files) }
        image != null -> act("paste the picture") { pasteImage(into, image) }
        else -> AppNotifications.info("Nothing to paste", "Copy files or a picture, then paste them here.")
    }
}

/** "Add" via a file picker. */
private fun addFromFilePicker(into: File, act: (String, () -> Unit) -> Unit) {
    // The title names the parent and the folder the files go into.
    val picked = runCatching { pickFiles("Add to ${describeFolder(into)}") }.onFailure { AppNotifications.error("ProjectAssetsHost", "Couldn't open the file picker", it) }.getOrDefault(emptyList())
    // A cancelled or failed picker returns an empty list, so nothing runs.
    if (picked.isNotEmpty()) act("add ${formatFileCount(picked.size)}") { addFiles(into, picked) }
}

private fun pasteFiles(into: File, files: List<File>) = transferFiles(into, files, verb = "Pasted")

private fun pasteImage(into: File, image: Image) {
    val saved = AssetFileOps.saveImageAsPng(into, image)
    AppNotifications.success("Pasted into ${describeFolder(into)}", saved.name)
}

private fun addFiles(into: File, files: List<File>) = transferFiles(into, files, verb = "Added")

private fun transferFiles(into: File, files: List<File>, verb: String) {
    val outcome = AssetFileOps.copyFilesInto(into, files)
    // Both messages can show for one transfer when some files were copied and others skipped.
    if (outcome.copied.isNotEmpty()) {
        AppNotifications.success("$verb to ${describeFolder(into)}", outcome.copied.joinToString { it.name })
    }
    if (outcome.skipped.isNotEmpty()) {
        AppNotifications.warn("Not copied: a folder can't go inside itself", outcome.skipped.joinToString { it.name })
    }
}

/** The child [name] of [file], or [file] itself when there is no [name]. */
private fun childFile(file: File, name: String?): File = if (name != null) File(file, name) else file

/** The trail shown in user-facing messages (`game/Sounds`), so a toast or error pins down WHICH folder was meant. */
private fun describeFolder(file: File): String = "${file.parentFile.name}/${file.name}"

/**
 * For example, 1 gives "1 file" and 3 gives "3 files".
 */
private fun formatFileCount(count: Int): String = if (count == 1) "1 file" else "$count files"

/** The desktop that can move files to the trash, or null where it can't. */
private fun trashCapableDesktop(): Desktop? =
    if (!Desktop.isDesktopSupported()) null
    else Desktop.getDesktop().takeIf { it.isSupported(Desktop.Action.MOVE_TO_TRASH) }

/** Deletes [file], through the OS trash where the desktop supports it. */
private fun moveToTrash(file: File) = AssetFileOps.deleteFile(file, trashCapableDesktop()?.let { it::moveToTrash })
