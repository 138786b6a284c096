package app.ui

import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import java.io.File
import java.util.Properties
import java.util.zip.ZipFile

/** A project in the list: a folder holding a `project.properties`. */
data class ProjectEntry(val id: String, val name: String, val path: String)

data class ProjectsState(val projects: List<ProjectEntry> = emptyList(), val selectedId: String? = null)

/** Reads and writes a project folder's `project.properties`. */
object ProjectFiles {
    const val FILE = "project.properties"

    fun isProject(dir: File): Boolean = File(dir, FILE).isFile

    fun read(dir: File): Properties = Properties().apply {
        File(dir, FILE).takeIf { it.isFile }?.reader()?.use { load(it) }
    }

    fun write(dir: File, props: Properties) {
        File(dir, FILE).writer().use { props.store(it, null) }
    }
}

/**
 * The project list: which projects the user keeps and which one is open. Persisted in
 * `projects.properties` in the app home, so the list and the selection survive a restart.
 */
class Renamer(private val file: File = AppPaths.projectsFile) {
    private val projectsState = MutableStateFlow(load())
    val state: StateFlow<ProjectsState> = projectsState

    /** Opens project [id]; an id the list doesn't hold closes the open one. */
    fun select(id: String) = change { s -> s.copy(selectedId = id.takeIf { s.projects.any { p -> p.id == id } }) }

    fun close() = change { it.copy(selectedId = null) }

    fun remove(id: String) = change { s ->
        s.copy(projects = s.projects.filterNot { it.id == id }, selectedId = s.selectedId.takeIf { it != id })
    }

    /** The selected project id as a flow, for the pieces that follow the open project. */
    fun tabFlow(): Flow<String?> = state.map { it.selectedId }

    /** Why [name] can't name a new project (or project [id], renamed), or null when it can. */
    fun checkName(name: String, id: String? = null): String? = when {
        name.isBlank() -> "Enter a name for the project."
        !NameValidator.isPortableName(name) -> "\"$name\" can't be a project's name: leave out / \\ : * ? \" < > |."
        state.value.projects.any { it.id != id && it.name.equals(name.trim(), ignoreCase = true) } -> "A project named \"${name.trim()}\" exists already."
        else -> null
    }

    /** Makes the folder [name] in [dir] with an empty project in it, adds it and opens it. */
    fun createProject(name: String, dir: File) {
        checkName(name)?.let { throw IllegalArgumentException(it) }
        val root = File(dir, name.trim())
        check(!root.exists()) { "${root.path} exists already." }
        listOf("flows", "pipelines", "chains").forEach { File(root, it).mkdirs() }
        ProjectFiles.write(root, Properties().apply { setProperty("name", name.trim()) })
        select(add(root).id)
    }

    /** Adds the project [file] names (its folder or its `project.properties`) and opens it. */
    fun openProject(file: File): Result<Unit> = runCatching {
        val dir = if (file.isFile && file.name == ProjectFiles.FILE) file.parentFile else file
        require(ProjectFiles.isProject(dir)) { "${file.path} is not a project folder: it has no ${ProjectFiles.FILE}." }
        select(add(dir).id)
    }

    /** Unpacks an exported project (a zip holding `project.properties`) beside it, adds it and opens it. */
    fun importProject(file: File): Result<Unit> = runCatching {
        val target = File(file.parentFile, file.nameWithoutExtension)
        ZipFile(file).use { zip ->
            require(zip.getEntry(ProjectFiles.FILE) != null) { "${file.name} is not a project file: it has no ${ProjectFiles.FILE}." }
            check(!target.exists()) { "${target.path} exists already." }
            for (entry in zip.entries()) {
                val out = File(target, entry.name).canonicalFile
                require(out.toPath().startsWith(target.canonicalFile.toPath())) { "${file.name} holds an unsafe path: ${entry.name}" }
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        select(add(target).id)
    }

    /** Adds [dir] (or returns its entry when it is listed already). */
    fun add(dir: File): ProjectEntry {
        val path = dir.absoluteFile.normalize().path
        state.value.projects.firstOrNull { it.path == path }?.let { return it }
        val name = ProjectFiles.read(dir).getProperty("name") ?: dir.name
        val ids = state.value.projects.map { it.id }.toSet()
        val base = dir.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "project" }
        val id = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in ids }
        val entry = ProjectEntry(id, name, path)
        change { it.copy(projects = it.projects + entry) }
        return entry
    }

    /** Renames project [id] in the list and in its `project.properties`; fails on an empty or taken name. */
    fun rename(id: String, newName: String): Result<Unit> = runCatching {
        val entry = requireNotNull(state.value.projects.firstOrNull { it.id == id }) { "No project $id." }
        val name = newName.trim()
        if (name != entry.name) checkName(name, id)?.let { throw IllegalArgumentException(it) }
        val dir = File(entry.path)
        ProjectFiles.write(dir, ProjectFiles.read(dir).apply { setProperty("name", name) })
        change { s -> s.copy(projects = s.projects.map { if (it.id == id) it.copy(name = name) else it }) }
    }

    private fun change(block: (ProjectsState) -> ProjectsState) {
        projectsState.update(block)
        save(projectsState.value)
    }

    private fun load(): ProjectsState {
        if (!file.isFile) return ProjectsState()
        val props = Properties().apply { file.reader().use { load(it) } }
        val projects = props.getProperty("order").orEmpty().split(',').filter { it.isNotBlank() }.mapNotNull { id ->
            val path = props.getProperty("$id.path") ?: return@mapNotNull null
            ProjectEntry(id, props.getProperty("$id.name") ?: File(path).name, path)
        }
        return ProjectsState(projects, props.getProperty("selected")?.takeIf { id -> projects.any { it.id == id } })
    }

    private fun save(s: ProjectsState) {
        val props = Properties()
        props.setProperty("order", s.projects.joinToString(",") { it.id })
        s.projects.forEach { props.setProperty("${it.id}.name", it.name); props.setProperty("${it.id}.path", it.path) }
        s.selectedId?.let { props.setProperty("selected", it) }
        file.parentFile.mkdirs()
        file.writer().use { props.store(it, "devtool projects") }
    }
}

/** Adds the existing project [file]; returns the (title, message) to show when it can't. */
fun addExistingProject(renamer: Renamer, file: File): Pair<String, String>? {
    if (!ProjectFiles.isProject(file)) return "Not a project" to "${file.path} has no ${ProjectFiles.FILE}."
    if (renamer.state.value.projects.any { it.path == file.absoluteFile.normalize().path }) {
        return "Already added" to "${file.path} is in the list already."
    }
    renamer.add(file)
    return null
}

/** Name rules shared by projects, folders and assets. */
object NameValidator {
    private val forbidden = "/\\:*?\"<>|".toSet()

    /** A name every desktop file system takes: no reserved characters and no control characters. */
    fun isPortableName(name: String): Boolean =
        name.isNotBlank() && name.none { it in forbidden || it.isISOControl() } && name.trim() == name

    /** The folder name a module name stands for: trimmed and lower-case; null stays null. */
    fun normalize(name: String?): String? = name?.trim()?.lowercase()
}
