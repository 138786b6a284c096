/*
 * Keeps the overlay's notifications in a state flow; every show, success, failure, info and warn
 * call ends in show(DevNotification), which skips one whose title and message match a shown one.
 * error also writes the throwable to AppLogger before showing it, and dismiss removes by identity.
 */
package ge.devtool.app.storage

import app.ui.DevNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The notifications the overlay shows, newest last. */
object AppNotifications {
    private val items = MutableStateFlow<List<DevNotification>>(emptyList())
    val state: StateFlow<List<DevNotification>> = items

    /** Adds [notification] unless one with the same title and message is shown already. */
    fun show(notification: DevNotification) = items.update { list ->
        if (list.any { it.title == notification.title && it.message == notification.message }) list else list + notification
    }

    /**
     * A null message becomes an empty one, so two calls with the same title and no message show
     * only once.
     */
    fun show(title: String, message: String?) = show(DevNotification(title, message.orEmpty()))

    /**
     * Compares by identity, so an equal copy of a shown notification removes nothing.
     */
    fun dismiss(notification: DevNotification) = items.update { list -> list.filterNot { it === notification } }

    fun success(title: String, message: String? = null) = show(DevNotification(title, message.orEmpty(), kind = DevNotification.Kind.Success))

    fun failure(title: String, message: String?) = show(DevNotification(title, message.orEmpty(), kind = DevNotification.Kind.Error))

    fun showError(title: String, message: String?) = failure(title, message)

    fun info(title: String, message: String) = show(title, message)

    fun warn(title: String, message: String) = show(DevNotification(title, message, kind = DevNotification.Kind.Warning))

    /** Logs [throwable] under [tag] and shows [title] with its message. */
    fun error(tag: String, title: String, throwable: Throwable) {
        AppLogger.e(tag, title, throwable)
        // Falls back to the throwable's class name when it carries no message.
        failure(title, throwable.message ?: throwable::class.simpleName)
    }
}
