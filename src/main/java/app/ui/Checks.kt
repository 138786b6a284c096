package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.uiId
import java.io.File
import javax.imageio.ImageIO

enum class CheckStatus { PENDING, APPROVED, REJECTED }

/** A line of the check file: a check of one screen and its status. */
data class CheckEntry(val name: String, val status: CheckStatus)

data class CheckItem(val name: String, val status: CheckStatus)

/** A screen a run saved, its saved picture and its review state. */
data class ScreenshotCheck(
    val name: String,
    val screenFile: File?,
    val savedFile: File?,
    val status: CheckStatus,
    val checkFile: File,
    val source: String,
) {
    val isReviewed: Boolean get() = status != CheckStatus.PENDING
}

/**
 * The check file, `checks.txt` of the project: `<flow> <screen> <check> <status>` a line, status
 * PENDING, APPROVED or REJECTED.
 */
object CheckReader {
    fun read(file: File): Map<String, Map<String, List<CheckEntry>>> =
        file.readLines().map { it.trim().split(Regex("\\s+")) }.filter { it.size >= 4 && !it[0].startsWith("#") }
            .groupBy({ it[0] }, { it })
            .mapValues { (_, rows) ->
                rows.groupBy({ it[1] }, { CheckEntry(it[2], CheckStatus.entries.firstOrNull { s -> s.name == it[3] } ?: CheckStatus.PENDING) })
            }
}

object CheckStore {
    /**
     * The screens of the screens folder [target] (`<project>/screens/<flow>`), each with its saved
     * picture (`pictures/<flow>/<screen>.png`) and the status its checks have in `checks.txt`.
     */
    fun readChecks(target: String): List<ScreenshotCheck> {
        val dir = File(target)
        val root = dir.parentFile?.parentFile ?: return emptyList()
        val flow = dir.name
        val checkFile = File(root, "checks.txt")
        val rows = if (checkFile.isFile) CheckReader.read(checkFile)[flow].orEmpty() else emptyMap()
        return dir.listFiles { f -> f.extension == "png" }.orEmpty().sortedBy { it.name }.map { screen ->
            val statuses = rows[screen.nameWithoutExtension].orEmpty().map { it.status }
            val status = when {
                statuses.isEmpty() || CheckStatus.PENDING in statuses -> CheckStatus.PENDING
                CheckStatus.REJECTED in statuses -> CheckStatus.REJECTED
                else -> CheckStatus.APPROVED
            }
            ScreenshotCheck(screen.nameWithoutExtension, screen, File(root, "pictures/$flow/${screen.name}"), status, checkFile, flow)
        }
    }

    /** Writes [status] to every check of [check]'s screen, adding a `review` check when it has none. */
    @Synchronized
    fun review(check: ScreenshotCheck, status: CheckStatus) {
        val lines = if (check.checkFile.isFile) check.checkFile.readLines() else emptyList()
        var found = false
        val updated = lines.map { line ->
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size >= 4 && parts[0] == check.source && parts[1] == check.name) {
                found = true
                listOf(parts[0], parts[1], parts[2], status.name).joinToString(" ")
            } else line
        }
        val all = if (found) updated else updated + "${check.source} ${check.name} review ${status.name}"
        check.checkFile.writeText(all.joinToString("\n", postfix = "\n"))
    }
}

object ScreenshotRules {
    /** The screen names of the check file and of the saved checks, once each, sorted. */
    fun combine(rows: Set<String>, checks: Set<String>): List<String> = (rows + checks).sorted()

    /** Review when there is a saved check with a path, Saved when the check file lists the screen. */
    fun reviewSaveState(hasCheck: Boolean, inFile: Boolean): ReviewSaveState = when {
        hasCheck -> ReviewSaveState.REVIEW
        inFile -> ReviewSaveState.SAVED
        else -> ReviewSaveState.NONE
    }

    /** Whether a screen's bytes equal its saved picture's; false when there is none. */
    fun same(current: ByteArray, saved: ByteArray?): Boolean = saved != null && current.contentEquals(saved)
}

/** The screens of a target's box; [screenshotFor] opens one. */
class ScreenSet(val names: List<String>, val screenshotFor: (String) -> Unit) {
    companion object {
        val Empty = ScreenSet(emptyList()) {}
    }
}

/** What the screenshot part opened: the review of a saved check, or the check list of a screen. */
sealed class ScreenSelection {
    data class Review(val to: ScreenshotCheck, val source: String) : ScreenSelection()
    data class Saved(val source: String, val name: String) : ScreenSelection()
}

/** The check file as read, the screen set of a target key, and the opened review or list. */
class ScreenshotDiffState(
    val checks: Map<String, Map<String, List<CheckEntry>>>,
    val screenSetOf: (Any?) -> ScreenSet,
    val content: @Composable () -> Unit,
)

/** The screen beside its saved picture; Approve or Reject is written to the check file. */
@Composable
fun ScreenshotReviewDialog(check: ScreenshotCheck, source: String, onClose: () -> Unit) {
    RegisterPopup(onClose)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Review ${check.name}") },
        text = {
            Column {
                Text("$source \u00b7 ${check.status.name.lowercase()}")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    listOf("Screen" to check.screenFile, "Saved picture" to check.savedFile).forEach { (label, file) ->
                        Column {
                            Text(label)
                            val bitmap = remember(file) { file?.takeIf { it.isFile }?.let { runCatching { ImageIO.read(it)?.toComposeImageBitmap() }.getOrNull() } }
                            if (bitmap != null) Image(bitmap, label, Modifier.size(120.dp, 200.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row {
                Button(onClick = { CheckStore.review(check, CheckStatus.APPROVED); onClose() }, Modifier.uiId("review.approve")) { Text("Approve") }
                TextButton(onClick = { CheckStore.review(check, CheckStatus.REJECTED); onClose() }) { Text("Reject") }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}

/** The checks of one screen as the check file lists them. */
@Composable
fun CheckSelectList(target: String, items: List<CheckItem>, onDismiss: () -> Unit) {
    RegisterPopup(onDismiss)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Checks of $target") },
        text = { Column { items.forEach { Text("${it.name}: ${it.status.name.lowercase()}") } } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
