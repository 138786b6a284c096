package app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Observable storage state for the UI: the tier sizes, a status message and how many times the
 * cache has been cleared. The screen can read these directly with `by`.
 */
class StorageManager {
    var stats by mutableStateOf(StorageStats())
        private set

    var clearCount by mutableStateOf(0)
        private set

    var statusMessage by mutableStateOf<String?>(null)
        private set

    /** Re-reads the three tier sizes off the main thread and swaps them into [stats]. */
    suspend fun refreshStats() {
        // All three sizes are measured on IO and published as one new value, so the UI never sees
        // a mix of old and new tiers. The assignment runs back on the caller's context.
        stats = withContext(Dispatchers.IO) {
            StorageStats(
                cache = AppPaths.cacheSize(),
                runnerArtifacts = AppPaths.runnerArtifactsSize(),
                updates = AppPaths.updatesSize(),
            )
        }
    }

    /**
     * Runs [enforceCapNow] off the main thread, then reports how much it freed in [statusMessage]
     * and bumps [clearCount].
     */
    fun clearCache(scope: CoroutineScope, enforceCapNow: () -> Long) {
        scope.launch {
            val freed = withContext(Dispatchers.IO) { enforceCapNow() }
            statusMessage = "Freed ${ByteFormatter.format(freed)}"
            // Bumped on every run, even when nothing was freed.
            clearCount++
        }
    }
}
