package app.ui

import androidx.compose.runtime.compositionLocalOf
import ge.devtool.app.plugin.api.PluginDescriptor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The open project as the inspector's source: its id, name and folder. */
data class PluginSource(val id: String, val pluginId: String, val name: String, val filePath: String?)

/** The project folder as the Project tab lists it. */
sealed class Workspace {
    object Empty : Workspace()
    data class Open(val root: File, val entry: WorkspaceEntry) : Workspace()

    data class WorkspaceItem(val id: String, val name: String, val kind: String)
    data class WorkspaceContent(val items: List<WorkspaceItem>)
    data class WorkspaceEntry(val name: String, val content: WorkspaceContent)
}

/** Run preferences from `project.properties`: `run.timeout` (ms) per step. */
data class Preferences(val timeoutMs: Long = 30_000L) {
    companion object {
        fun load(workspace: Workspace, sourceId: String): Preferences? {
            val root = (workspace as? Workspace.Open)?.root ?: return null
            return Preferences(ProjectFiles.read(root).getProperty("run.timeout")?.toLongOrNull() ?: 30_000L)
        }
    }
}

/** Where a source or a path lives on disk. */
data class Located(val file: File) {
    fun toFile(): File = file
}

/** A file that may not exist; [file] is null then. */
data class Found(val file: File?)

object FileLocator {
    fun locate(source: PluginSource): Located = Located(File(source.filePath ?: "."))
    fun locate(path: String): Located = Located(File(path).absoluteFile)
    fun find(path: String): Found = Found(File(path).takeIf { it.exists() })
}

/**
 * The open project's folder scanned into a [Workspace]: its flows, pipelines and chains.
 * [FileTasks.scan] scans it again.
 */
class FileSource(val file: File?) {
    private val state = MutableStateFlow<Workspace>(Workspace.Empty)
    val stateFlow: StateFlow<Workspace> = state
    private val disposers = CopyOnWriteArrayList<() -> Unit>()

    init {
        rescan()
        FileTasks.live += this
    }

    fun rescan() {
        val root = file?.takeIf { it.isDirectory } ?: run { state.value = Workspace.Empty; return }
        val items = listOf(DefinitionFiles.FLOWS, DefinitionFiles.PIPELINES, DefinitionFiles.CHAINS).flatMap { folder ->
            File(root, folder).listFiles { f -> f.isFile && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }
                .map { Workspace.WorkspaceItem("$folder/${it.name}", it.nameWithoutExtension, folder) }
        }
        val name = ProjectFiles.read(root).getProperty("name") ?: root.name
        state.value = Workspace.Open(root, Workspace.WorkspaceEntry(name, Workspace.WorkspaceContent(items)))
    }

    fun addOnDispose(callback: () -> Unit) { disposers += callback }

    fun release() {
        FileTasks.live -= this
        disposers.forEach { it() }
        disposers.clear()
    }
}

object FileTasks {
    internal val live = CopyOnWriteArrayList<FileSource>()

    /** Scans every open source of the folder [dir] again. */
    fun scan(dir: File) {
        live.filter { it.file?.absoluteFile == dir.absoluteFile }.forEach { it.rescan() }
    }
}

object FileNameReader {
    /** The project's name from its `project.properties`, or null when it has none. */
    fun read(fileRef: FileRef): String? = ProjectFiles.read(fileRef.root).getProperty("name")
}

/** Holds the file source of the shown project. */
class SessionHolder {
    @Volatile
    var source: FileSource? = null
}

/** What the rename dialog of the selected source needs. */
class RenameDialogState(
    val pluginId: String,
    val currentName: String,
    /** Renames to the given name; returns the error to show, or null when it worked. */
    val error: (String) -> String?,
    /** Rescans the source and reloads Home after a rename; null when it has no folder. */
    val onRename: (() -> Unit)?,
    /** Reads the name as the project holds it now, and hands it on. */
    val currentNameLookup: ((String) -> Unit) -> Unit,
)

val LocalRenameState = compositionLocalOf<RenameDialogState?> { null }

/** A reference to the inspected source, by its id. */
data class PluginRef(val key: String)

object PluginRefFactory {
    fun create(key: String): PluginRef = PluginRef(key)
}

/** What the Panel shows of the open project and its plugins. */
class PluginSnapshot(
    val source: PluginSource?,
    val entries: List<ConfigEntry>,
    val context: PreviewState,
    val descriptors: List<PluginDescriptor>,
    val onReload: () -> Unit,
)
