package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the click actions and the preview content for one output folder; the chosen file and the
 * actions are forgotten whenever outPath changes.
 */
@Composable
fun rememberOpener(
  outPath: String?,
  fileTargets: State<Map<String, TargetInfo>>,
  request: ExportRequest,
): ComposableSlot {
  val scope = rememberCoroutineScope()
  // Wrapped so the remembered actions lambda always reads the latest request entries without being
  // rebuilt when only the entries change.
  val entries = rememberUpdatedState(request.entries)
  val selectedItem = remember(outPath) { mutableStateOf<FileItem?>(null) }
  val actions = remember(outPath) {
    { key: Any? -> createMenuActions(outPath, entries, fileTargets, scope, selectedItem, key) }
  }
  return ComposableSlot(
    mapper = actions,
    content = {
      ShowItem(selectedItem)
    },
  )
}

// Returns null when the matching entry points at an unsafe path.
internal fun resolveTarget(
  relPath: String?,
  entries: List<NamedPath>,
  fileTargets: Map<String, TargetInfo>,
): String? {
  // A key that is not a string arrives here as null and yields no target.
  if (relPath == null) return null
  // Only the first entry with this name is checked; if no entry matches, the lookup in fileTargets
  // still goes ahead.
  val pathValue = entries.firstOrNull { entry -> entry.name == relPath }?.path
  if (pathValue != null && PathValidator.isUnsafe(pathValue)) return null
  return fileTargets[relPath]?.location
}

private fun getSelectedItem(slot: MutableState<FileItem?>): FileItem? = slot.value

private fun assignItem(slot: MutableState<FileItem?>, value: FileItem?) {
  slot.value = value
}

internal fun setSelectedItem(slot: MutableState<FileItem?>, value: FileItem?) {
  assignItem(slot, value)
}

private fun clearItem(slot: MutableState<FileItem?>) {
  assignItem(slot, null)
}

private fun formatLabel(
  key: Any?,
  entries: State<List<NamedPath>>,
  fileTargets: State<Map<String, TargetInfo>>,
  value: String,
): String =
  AssetClipboard.resolveCopiedPath(value, resolveTarget(key as? String, entries.value, fileTargets.value))

/**
 * Opens a file in the background, either in the in-app chooser or through openFile, depending on
 * the file name.
 */
private fun launchOpen(
  key: Any?,
  entries: State<List<NamedPath>>,
  fileTargets: State<Map<String, TargetInfo>>,
  scope: CoroutineScope,
  root: String,
  selectedItem: MutableState<FileItem?>,
  value: String,
) {
  // The target is read from the current state before the coroutine starts, so later state changes
  // do not affect this launch.
  val target = resolveTarget(key as? String, entries.value, fileTargets.value)

  scope.launch {
    val resolution = withContext(Dispatchers.IO) {
      runCatching {
        val rootFile = WorkspaceFileReader.resolveFile(root).canonicalFile
        val targetFile = File(PathBuilder(rootFile).resolve("open", value, null, target))
        // The folder is given relative to the canonical root with forward slashes, for example
        // "docs/img" for root/docs/img/a.png.
        targetFile to targetFile.parentFile.relativeTo(rootFile).invariantSeparatorsPath
      }
    }

    // Any failure, including path resolution, only shows an error notification, and the next line
    // then ends the coroutine.
    resolution.exceptionOrNull()?.let { throwable -> AppNotifications.showError("Couldn't open $value", throwable.message) }

    val (targetFile, folderPath) = resolution.getOrNull() ?: return@launch
    if (FileChooser.isSupported(targetFile.name)) {
      setSelectedItem(selectedItem, FileItem(value, folderPath, targetFile))
    } else {
      withContext(Dispatchers.IO) { openFile(targetFile) }
    }
  }
}

/**
 * The returned actions capture this key; with no output folder, an empty set of actions is
 * returned.
 */
private fun createMenuActions(
  outPath: String?,
  entries: State<List<NamedPath>>,
  fileTargets: State<Map<String, TargetInfo>>,
  scope: CoroutineScope,
  selectedItem: MutableState<FileItem?>,
  key: Any?,
): ClickActions =
  if (outPath == null) {
    ClickActions.empty()
  } else {
    ClickActions(
      copyLabel = { value -> formatLabel(key, entries, fileTargets, value) },
      openFile = { value -> launchOpen(key, entries, fileTargets, scope, outPath, selectedItem, value) },
    )
  }

@Composable
private fun ShowItem(selectedItem: MutableState<FileItem?>) {
  // Nothing is drawn until launchOpen stores an item; closing clears it, so the next recomposition
  // removes the chooser.
  val resolved = getSelectedItem(selectedItem) ?: return
  FileChooser.Show(
    files = listOf(resolved),
    root = resolved.file,
    onClose = { clearItem(selectedItem) },
    editable = false,
  )
}
