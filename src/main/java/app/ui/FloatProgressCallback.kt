/*
 * Holds one fixed progress value and passes it to the stored suspend callback when invoked.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope

internal class FloatProgressCallback(
    private val onProgress: suspend (Float) -> Unit,
    private val progress: Float,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onProgress(progress)
    }
}
