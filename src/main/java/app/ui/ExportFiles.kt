package app.ui

import java.io.File
import java.util.Properties

data class NamedPath(val name: String, val path: String)
data class PathMapping(val from: String, val to: String)

/** An export target: the module folder its files go to, and the flow whose screens it checks. */
data class TargetInfo(val location: String, val sourceName: String)

/**
 * What the project's `export.txt` declares, a line each: `out <folder>`, `target <key> <module>
 * <flow>`, `entry <name> <path>`, `page <name> <path>`, `map <from> <to>`, `chain <from> <to>`.
 */
data class ExportRequest(
    val out: String? = null,
    val targets: Map<String, TargetInfo> = emptyMap(),
    val entries: List<NamedPath> = emptyList(),
    val pages: List<NamedPath> = emptyList(),
    val mappings: List<PathMapping> = emptyList(),
    val chains: List<PathMapping> = emptyList(),
) {
    companion object {
        fun read(root: File): ExportRequest {
            val file = File(root, "export.txt")
            if (!file.isFile) return ExportRequest()
            val lines = file.readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 2 && !it[0].startsWith("#") }
            fun pairs(kind: String) = lines.filter { it[0] == kind && it.size >= 3 }
            return ExportRequest(
                out = lines.firstOrNull { it[0] == "out" }?.get(1),
                targets = pairs("target").associate { row -> row[1] to TargetInfo(row[2], row.getOrElse(3) { row[1] }) },
                entries = pairs("entry").map { NamedPath(it[1], it[2]) },
                pages = pairs("page").map { NamedPath(it[1], it[2]) },
                mappings = pairs("map").map { PathMapping(it[1], it[2]) },
                chains = pairs("chain").map { PathMapping(it[1], it[2]) },
            )
        }
    }
}

/** Copy and open actions for one export target's entries. */
class ClickActions(val copyLabel: (String) -> String, val openFile: (String) -> Unit) {
    val enabled: Boolean get() = this !== EMPTY

    companion object {
        private val EMPTY = ClickActions({ it }, {})
        fun empty(): ClickActions = EMPTY
    }
}

object PathValidator {
    /** An absolute path or one with a `..` segment could leave the output folder. */
    fun isUnsafe(path: String): Boolean =
        path.startsWith("/") || path.startsWith("\\") || Regex("^[A-Za-z]:").containsMatchIn(path) ||
            path.split('/', '\\').any { it == ".." }
}

/** Builds the paths of export files below [root]. */
class PathBuilder(private val root: File) {
    /** The file [value] of module [target] (or of [base], or of the root) for [action]; unsafe paths throw. */
    fun resolve(action: String, value: String, base: String?, target: String?): String {
        require(!PathValidator.isUnsafe(value)) { "Can't $action $value: the path leaves the output folder" }
        val folder = (target ?: base)?.let { File(root, it) } ?: root
        return File(folder, value).path
    }
}

object WorkspaceFileReader {
    fun resolveFile(path: String): File = File(path)
}

/** A file the in-app chooser shows: its name, its folder below the root, and the file. */
data class FileItem(val name: String, val folder: String, val file: File)

object PathKeys {
    /** The key a picture name is matched by: '/'-separated, trimmed and lower-case. */
    fun of(name: String): String = name.replace('\\', '/').trim().lowercase()
}

/** A saved picture (`pictures/<flow>/<screen>.png`); unused once its screen is gone from `screens/`. */
data class SavedPicture(val name: String, val file: File, val isUnused: Boolean)

/** A check file's picture of one screen. */
data class PictureRecord(val name: String, val status: String)

object PictureStore {
    fun load(root: File, log: (String, Throwable?) -> Unit): List<SavedPicture> {
        val pictures = File(root, "pictures")
        if (!pictures.isDirectory) return emptyList()
        return pictures.walkTopDown().filter { it.isFile && it.extension == "png" }.mapNotNull { file ->
            runCatching {
                val name = file.relativeTo(pictures).invariantSeparatorsPath
                SavedPicture(name, file, !File(root, "screens/$name").isFile)
            }.onFailure { log("Couldn't read ${file.path}", it) }.getOrNull()
        }.sortedBy { it.name }.toList()
    }

    /** Deletes [pictures]; returns a message for each that could not be deleted. */
    fun delete(root: File, pictures: List<SavedPicture>): List<String> =
        pictures.filterNot { it.file.delete() }.map { "Couldn't delete ${it.file.relativeTo(root).path}" }
}

/** The picture index of a project: picture name to the file a run saved for it. */
object ImageLoader {
    fun loadIndex(file: File): Map<String, String> {
        if (!file.isFile) return emptyMap()
        val p = Properties().apply { file.reader().use { load(it) } }
        return p.stringPropertyNames().sorted().associateWith { p.getProperty(it) }
    }

    @Synchronized
    fun record(file: File, name: String, path: String) {
        val p = Properties().apply { if (file.isFile) file.reader().use { load(it) } }
        p.setProperty(name, path)
        file.parentFile.mkdirs()
        file.writer().use { p.store(it, "pictures saved by runs") }
    }
}

object PictureMerger {
    /** The index with each mapping's target taking its source's picture. */
    fun merge(mappings: List<PathMapping>, index: Map<String, String>): Map<String, String> =
        index + mappings.mapNotNull { m -> index[m.from]?.let { m.to to it } }
}

/** The Saved pictures part: the pictures, the picture map and the merged index; the lambda deletes the unused. */
class ScreenshotsState(
    val picture: List<SavedPicture>,
    val pictures: Map<String, String>,
    val spanned: Map<String, String>,
    val onDeleteUnused: () -> Unit,
)
