package app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.io.File

enum class EntryKind { Primary, Secondary }

/** A Home entry of a source: a bookmark (Primary) or a note (Secondary), with its time. */
data class ConfigEntry(val key: String, val kind: EntryKind, val value: String, val time: Long)

/**
 * The Home entries of each open source, kept in its folder's `entries.txt` (time, kind and value,
 * tab-separated, a line).
 */
object Logger {
    private val folders = mutableMapOf<String, File>()
    private val all = MutableStateFlow<List<ConfigEntry>>(emptyList())
    val entries: StateFlow<List<ConfigEntry>> = all

    /** Reads the entries of source [key] from [dir]. */
    @Synchronized
    fun attach(key: String, dir: File) {
        folders[key] = dir
        val file = File(dir, "entries.txt")
        val read = if (file.isFile) file.readLines().mapNotNull { line ->
            val parts = line.split('\t', limit = 3)
            val kind = EntryKind.entries.firstOrNull { it.name == parts.getOrNull(1) }
            if (parts.size == 3 && kind != null) ConfigEntry(key, kind, parts[2], parts[0].toLongOrNull() ?: 0) else null
        } else emptyList()
        all.update { list -> list.filterNot { it.key == key } + read }
    }

    @Synchronized
    fun log(key: String, kind: EntryKind, payload: String) {
        val entry = ConfigEntry(key, kind, payload, System.currentTimeMillis())
        folders[key]?.let { File(it, "entries.txt").appendText("${entry.time}\t${kind.name}\t${payload.replace('\n', ' ')}\n") }
        all.update { it + entry }
    }
}
