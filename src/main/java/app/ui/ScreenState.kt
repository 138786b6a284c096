/*
 * Groups a screen's dependencies with its back and retry callbacks; refreshAll refreshes four of
 * them in a fixed order.
 */
package app.ui

class ScreenState(
    val project: ProjectState,
    val settings: SettingsStore,
    val repository: ProjectRepository,
    val navigator: NavigatorHost,
    private val analytics: AnalyticsTracker,
    val theme: ThemeProvider,
    val session: Renamer,
    val onBack: () -> Unit,
    val onRetry: () -> Unit,
) {
    fun refreshAll() {
        project.refresh()
        repository.refresh()
        navigator.refresh()
        // analytics is private, so this is ScreenState's only use of it.
        analytics.refresh()
    }
}
