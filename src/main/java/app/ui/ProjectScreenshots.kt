/*
 * Keeps a project's saved pictures and picture index in Compose state, reloading both on the IO
 * dispatcher half a second after the path, cache or requested pages change. It combines them with
 * a name-to-path map built from the export request and with the mappings merged against the index.
 * The returned state carries a callback that deletes unused pictures in the background and
 * replaces the list with what is left on disk.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ProjectScreenshots(
    path: String?,
    cache: Map<String, Map<String, List<PictureRecord>>>,
    request: ExportRequest,
): ScreenshotsState? {
    // Keyed on path, so switching projects resets the list and index to empty until the next load
    // finishes.
    val saved = remember(path) { mutableStateOf<List<SavedPicture>>(emptyList()) }
    val index = remember(path) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(path, cache, request.pages) {
        val recordPath = path ?: return@LaunchedEffect
        // Wait briefly so rapid changes don't trigger repeated listings.
        delay(500L)
        reportFailure("ProjectScreenshotsHost", "list the saved pictures") {
            val (loaded, loadedIndex) =
                withContext(Dispatchers.IO) {
                    loadPictures(resolveFile(recordPath)) to ImageLoader.loadIndex(AppPaths.indexFile(recordPath))
                }
            saved.value = loaded
            index.value = loadedIndex
        }
    }

    // With no path there is no state, and the effect above also skips loading.
    val current = path ?: return null
    val pictureMap = remember(request.pages, request.mappings, request.chains) { buildPictureMap(request) }
    val spanned = remember(request.mappings, index.value) { PictureMerger.merge(request.mappings, index.value) }
    return remember(saved.value, pictureMap, spanned) {
        ScreenshotsState(
            picture = saved.value,
            pictures = pictureMap,
            spanned = spanned,
        ) {
            scope.launch {
                reportFailure("ProjectScreenshotsHost", "delete the unused saved pictures") {
                    saved.value = withContext(Dispatchers.IO) { cleanUnused(resolveFile(current)) }
                }
            }
        }
    }
}

private fun buildPictureMap(request: ExportRequest): Map<String, String> {
    val pairs = request.pages.map { it.name to it.path } +
        request.mappings.map { it.from to it.to } +
        request.chains.map { it.from to it.to }

    // On duplicate keys the later entry wins, in the order pages, mappings, chains, but the key
    // keeps its first position in the LinkedHashMap.
    return pairs.associateByTo(LinkedHashMap(), { PathKeys.of(it.first) }, { it.second })
}

private fun cleanUnused(root: File): List<SavedPicture> {
    // The logged count is how many were selected for deletion; failures come back as messages, not
    // exceptions.
    val removed = loadPictures(root).filter { it.isUnused }
    PictureStore
        .delete(root, removed)
        .forEach { message ->
            AppLogger.w("ProjectScreenshotsHost", message)
        }
    AppLogger.i("ProjectScreenshotsHost", "Deleted ${removed.size} unused saved pictures")
    // Reloading from disk makes the list reflect what deletion actually removed.
    return loadPictures(root)
}

private fun loadPictures(root: File): List<SavedPicture> =
    PictureStore.load(root) { message, throwable ->
        AppLogger.d("ProjectScreenshotsHost", message, throwable)
    }
