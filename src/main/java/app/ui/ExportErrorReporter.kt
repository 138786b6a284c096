/*
 * Wraps a file reference and, when invoked, shows an "Export failed" notification.
 */
package app.ui

import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.CoroutineScope

internal class ExportErrorReporter(
    private val fileRef: FileRef,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val name = nameOrNull(fileRef)
        // No notification is shown when no name resolves.
        if (name != null) AppNotifications.show("Export failed", name)
    }
}
