package app.ui

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.util.concurrent.CancellationException

/** Resolve [path] to a local file. */
fun resolveFile(path: String): File = FileLocator.locate(path).toFile()

/**
 * Run [block], surfacing any failure to the log — and, when [notify] is set, as a notification.
 * Cancellation always propagates.
 */
suspend fun reportFailure(tag: String, action: String, notify: Boolean = false, block: suspend () -> Unit) {
  try {
    block()
  } catch (ce: CancellationException) {
    throw ce
  } catch (t: Exception) {
    AppLogger.e(tag, "Couldn't $action", t)
    // A null message falls back to the exception's class name.
    if (notify) AppNotifications.show("Couldn't $action", t.message ?: t::class.simpleName)
  }
}
