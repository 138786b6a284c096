package app.ui

import java.awt.Desktop
import java.io.File

/** One asset language's folder as scanned: its files and its sub-folders. */
data class AssetFolderInfo(
    val dir: File,
    val langFilename: String,
    val files: List<RelativeFileEntry>,
    val folders: List<String>,
) {
    /** The module folder name the clipboard records. */
    val path: String get() = langFilename
}

/** The folder an asset mapping starts from. */
data class AssetBase(val dir: File)

object AssetNameMapper {
    /** Each spec as (card name, folder name). */
    fun langFilenames(assets: List<AssetSpec>): List<Pair<String, String>> = assets.map { it.id to it.lang }

    /** Card name to folder name. */
    fun mapFor(assets: List<AssetSpec>): Map<String, String> = langFilenames(assets).toMap()
}

/** The per-file actions of an asset card. */
class AssetsCallbacks(
    val onOpen: (File) -> Unit,
    val onCopyToClipboard: (String, File) -> Unit,
    val onMove: (String, File, String?, () -> Unit) -> Unit,
    val onRename: (File, String, () -> Unit) -> Unit,
    val onReveal: (File) -> Unit,
    val onDelete: (File) -> Unit,
    val canTrash: Boolean,
)

/** The assets panel: the scanned folders by card name, and the card actions. */
class AssetsPanelState(
    val assets: Map<String, AssetFolderInfo>,
    val onMakeFolder: (String) -> Unit,
    val canPaste: () -> Boolean,
    val onPasteInto: (String, String?) -> Unit,
    val onPickInto: (String, String?) -> Unit,
    val onNewFolderInto: (String, String?, String) -> Unit,
    val callbacks: AssetsCallbacks,
)

/** Opens [file] with the desktop's program for it. */
fun openWithSystem(file: File): Result<Unit> = runCatching {
    check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) { "This desktop can't open files" }
    Desktop.getDesktop().open(file)
}

/** Shows [file] in the desktop's file manager: selected where it can, else its folder opened. */
fun revealFile(file: File) {
    runCatching {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) desktop.browseFileDirectory(file)
        else desktop.open(file.parentFile)
    }.onFailure { ge.devtool.app.storage.AppNotifications.showError("Couldn't show ${file.name}", it.message) }
}
