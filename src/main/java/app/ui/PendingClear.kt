/*
 * Bundles a title and message with a deferred clear function that returns a Long.
 */
package app.ui

private data class PendingClear(
    val title: String,
    val message: String,
    val clear: () -> Long,
)
