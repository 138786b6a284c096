package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ge.devtool.app.storage.AppLogger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Tracks each target's saved screenshot checks. The check file is re-read off
// the main thread, the saved checks whose screen still matches are loaded
// alongside it, and the host gets the screen set of a target's box plus the
// preview for whichever screen the user opened.

/**
 * Reads the check file and each source's saved screenshot checks, and returns
 * the read check file, the screen set for a target key and the preview that
 * shows the opened screen.
 */
@Composable
internal fun rememberScreenshotDiff(
    checkFile: String?,
    targets: State<Map<String, TargetInfo>>,
    sources: Map<String, String>,
): ScreenshotDiffState {
    // Re-read every two seconds and published only when changed.
    val links = rememberCheckFile(checkFile)
    // Saved checks per target, reloaded whenever the read check file changes.
    val saved = rememberLoadedChecks(sources, links.value)
    // The screen currently opened; reset when the check file changes.
    val selected = remember(checkFile) { mutableStateOf<ScreenSelection?>(null) }
    // Keyed on the values, not the State holders, so a new function is handed out whenever the
    // check file, saved checks, targets or sources change, and whatever uses it sees the change.
    val screenSetOf = remember(links.value, saved.value, targets.value, sources) {
        buildRowState(sources, targets, links, saved, selected)
    }
    return ScreenshotDiffState(
        links.value,
        screenSetOf,
        { ScreenshotList(selected, links) },
    )
}

/**
 * Reads the check file named [checkFile] off the main thread every two
 * seconds and publishes the result only when it changed. Nothing is read when
 * there is no name or no file for it.
 */
@Composable
private fun rememberCheckFile(checkFile: String?):
        State<Map<String, Map<String, List<CheckEntry>>>> {
    // Keyed on the name, so switching files starts again from an empty map.
    val links = remember(checkFile) { mutableStateOf<Map<String, Map<String, List<CheckEntry>>>>(emptyMap()) }
    LaunchedEffect(checkFile) {
        // With no name or no located file the effect ends and the map stays empty; otherwise the
        // loop runs until the name changes or the host leaves composition.
        val file = checkFile?.let { FileLocator.find(it).file } ?: return@LaunchedEffect
        while (true) {
            val read = withContext(Dispatchers.IO) { CheckReader.read(file) }
            // Only a changed map is written, so an unchanged re-read does not restart the check
            // loading keyed on it.
            if (read != links.value) links.value = read
            delay(2_000)
        }
    }
    return links
}

/**
 * Loads each source's saved screenshot checks off the main thread whenever the
 * sources or the read check file change. Only checks for which [matchesSaved]
 * holds are kept, and only targets left with any.
 */
@Composable
private fun rememberLoadedChecks(
    sources: Map<String, String>,
    links: Map<String, Map<String, List<CheckEntry>>>,
): State<Map<String, Map<String, ScreenshotCheck>>> {
    // Not keyed, so the previous checks stay shown while a reload runs; a reload cancelled by
    // newer keys never assigns.
    val saved = remember { mutableStateOf<Map<String, Map<String, ScreenshotCheck>>>(emptyMap()) }
    LaunchedEffect(sources, links) {
        saved.value = withContext(Dispatchers.IO) {
            // Results are keyed by the target key of [sources], which the screen set looks up; the
            // check file itself is keyed by source name.
            sources.mapValues { (_, source) ->
                loadChecks(source).filterValues { matchesSaved(it) }
            }.filterValues { it.isNotEmpty() }
        }
    }
    return saved
}

/** Builds the screen set shown on a target's box. */
private fun buildRowState(
    sources: Map<String, String>,
    targets: State<Map<String, TargetInfo>>,
    links: State<Map<String, Map<String, List<CheckEntry>>>>,
    saved: State<Map<String, Map<String, ScreenshotCheck>>>,
    selected: MutableState<ScreenSelection?>,
): (Any?) -> ScreenSet =
    { key ->
        val targetKey = key as? String
        val source = targetKey?.let { targets.value[it]?.sourceName }
        if (targetKey == null || source == null) {
            ScreenSet.Empty
        } else {
            val rows = links.value[source].orEmpty()
            val checks = saved.value[targetKey].orEmpty()
            // With no path for the target, a saved check cannot open the review.
            val path = sources[targetKey]
            val names = ScreenshotRules.combine(rows.keys, checks.keys)
            if (names.isEmpty()) ScreenSet.Empty else ScreenSet(
                names = names,
                screenshotFor = { name ->
                    val check = checks[name]
                    val reviewState = ScreenshotRules.reviewSaveState(
                        check != null && path != null,
                        rows.containsKey(name),
                    )
                    selected.value = when (reviewState) {
                        // A review needs both the check and its path; otherwise the selection
                        // closes.
                        ReviewSaveState.REVIEW ->
                            if (check != null && path != null) ScreenSelection.Review(check, path) else null
                        // Stores the source name because that is the key the list looks up in the
                        // check file.
                        ReviewSaveState.SAVED -> ScreenSelection.Saved(source, name)
                        ReviewSaveState.NONE -> null
                    }
                },
            )
        }
    }

/** The screen list shown for the "Review" buttons and for a saved check:
 *  whichever the user opened. */
@Composable
private fun ScreenshotList(
    selected: MutableState<ScreenSelection?>,
    links: State<Map<String, Map<String, List<CheckEntry>>>>,
) {
    val clear = { selected.value = null }
    when (val shown = selected.value) {
        null -> Unit
        is ScreenSelection.Review -> ScreenshotReviewDialog(shown.to, shown.source, clear)
        is ScreenSelection.Saved -> {
            val items = remember(links.value, shown) {
                // Recomputed when the file is re-read, so the list follows edits while open.
                links.value[shown.source]?.get(shown.name).orEmpty()
                    .map { CheckItem(it.name, it.status) }
            }
            if (items.isEmpty()) {
                // Nothing to list, so the selection is closed again.
                LaunchedEffect(Unit) { clear() }
            } else {
                CheckSelectList(target = shown.name, items = items, onDismiss = clear)
            }
        }
    }
}

/**
 * Reads the screenshot checks of [target] keyed by name, keeping those with a
 * screen file that are reviewed or pending. Blocking file reads; an empty map
 * when reading fails.
 */
private fun loadChecks(target: String): Map<String, ScreenshotCheck> = try {
    CheckStore.readChecks(target)
        .filter { it.screenFile != null && (it.isReviewed || it.status == CheckStatus.PENDING) }
        .associateBy { it.name }
} catch (error: IOException) {
    AppLogger.w(
        "SavedScreenshotsHost",
        "Couldn't read the screenshot checks of $target",
        error,
    )
    // An empty result makes the target drop out of the loaded checks.
    emptyMap()
}

/**
 * Compares a check's screen file with its saved picture. Blocking file reads;
 * false when there is no screen file or reading fails.
 */
private fun matchesSaved(check: ScreenshotCheck): Boolean = try {
    val current = check.screenFile?.readBytes()
    if (current == null) {
        false
    } else {
        // A missing saved picture, or a path that is not a regular file, is compared as null.
        val saved = check.savedFile?.takeIf { it.isFile }?.readBytes()
        ScreenshotRules.same(current, saved)
    }
} catch (error: IOException) {
    AppLogger.w(
        "SavedScreenshotsHost",
        "Couldn't compare the screen of \"${check.name}\" with its saved picture",
        error,
    )
    // False leaves the check out of the loaded set.
    false
}
