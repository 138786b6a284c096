/*
 * Builds a remembered PreviewState from an optional PluginSource. A FileSource is created per
 * source id and set as the shared session's source while composed. Its workspace flow is
 * collected, and preferences are reloaded off the main thread whenever the workspace or source id
 * changes.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

internal val LocalSessionHolder = staticCompositionLocalOf { SessionHolder() }

@Composable
internal fun rememberItemState(source: PluginSource?, onDispose: () -> Unit): PreviewState {
    val fileSource = remember(source?.id) { source?.let { FileSource(FileLocator.locate(it).file) } }

    val session = LocalSessionHolder.current
    DisposableEffect(fileSource, session) {
        session.source = fileSource
        fileSource?.addOnDispose(onDispose)
        this.onDispose {
            // Clears the shared source only if it still holds this file source, so a newer
            // effect's value is not wiped.
            if (session.source === fileSource) session.source = null
            fileSource?.release()
        }
    }

    // Fallback flow used while there is no file source
    val emptyFlow = remember { MutableStateFlow(Workspace.Empty) }
    val workspaceState =
        (fileSource?.stateFlow ?: emptyFlow).collectAsState()

    val scope = rememberCoroutineScope()

    // Keyed on source id, so switching sources resets prefs to defaults until the new load
    // finishes.
    var prefs by remember(source?.id) { mutableStateOf(Preferences()) }
    val workspace = workspaceState.value
    LaunchedEffect(workspace, source?.id) {
        val loaded = source?.let { src ->
            withContext(Dispatchers.IO) {
                Preferences.load(workspaceState.value, src.id)
            }
        }
        // With no source, defaults are used.
        prefs = loaded ?: Preferences()
    }

    return remember(fileSource, workspace, prefs, scope) {
        PreviewState(fileSource, workspace, prefs, scope)
    }
}
