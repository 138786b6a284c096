package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/** Wires one plugin source's live state and operations into its rename dialog. */
fun createRenameState(
  source: PluginSource,
  renamer: Renamer,
  scope: CoroutineScope,
  fileRef: FileRef,
  onReload: () -> Unit,
) = RenameDialogState(
  pluginId = source.pluginId,
  currentName = source.name,
  error = { renameErrorMessage(renamer, source, it) },
  onRename = source.filePath?.let { path -> { launchFileTask(scope, path); onReload() } },
  currentNameLookup = { onResolved -> launchWithCallback(scope, fileRef, onResolved) },
)

/** Convert a rename attempt into the string the dialog shows. */
private fun renameErrorMessage(renamer: Renamer, source: PluginSource, newName: String): String? =
  renamer.rename(source.pluginId, newName).exceptionOrNull()?.let { it.message ?: "Rename failed" }

/** Scan a file from its path. */
private fun launchFileTask(scope: CoroutineScope, path: String) {
  // Fire-and-forget: returns at once, and a scan failure is not reported to the dialog.
  scope.launch {
    val file = File(path)
    FileTasks.scan(file)
  }
}

/** Read the display name and deliver it (if non-null). */
private fun launchWithCallback(scope: CoroutineScope, fileRef: FileRef, onResolved: (String) -> Unit) {
  // The callback runs later, inside the scope, not before this returns.
  scope.launch {
    val name = FileNameReader.read(fileRef)
    // A null name means the callback is never invoked.
    if (name != null) onResolved(name)
  }
}
