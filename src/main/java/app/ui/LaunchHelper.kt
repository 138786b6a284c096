package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches work on the IO dispatcher through [FileOps.reportFailure] under the
 * "ProjectAssetsHost" tag, then runs [callback] and, if the work finished, the follow-up.
 */
internal class LaunchHelper(
    private val scope: CoroutineScope,
    private val callback: () -> Unit,
) {

    fun run(name: String, work: () -> Unit) {
        runWithCallbacks(name, work, ::doNothing)
    }

    fun runWithCallbacks(
        name: String,
        work: () -> Unit,
        onReady: () -> Unit,
    ) {
        scope.launch {
            // Set only after work returns, so onReady is skipped when work throws and
            // reportFailure does not rethrow.
            var ready = false

            reportFailure("ProjectAssetsHost", name, notify = true) {
                withContext(Dispatchers.IO) {
                    work()
                }
                ready = true
            }

            // Runs back on the scope's context, not IO, and always before onReady.
            callback()

            if (ready) {
                onReady()
            }
        }
    }
}

private fun doNothing() {}
