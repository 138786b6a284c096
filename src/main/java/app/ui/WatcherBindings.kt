package app.ui

// Rebinds only the watcher callbacks; every other callback keeps its current value.
internal fun AppCallbacks.withWatcherCallbacks(projectState: ProjectState): AppCallbacks =
    copy(
        onAddWatcher = projectState.watchers()::add,
        onRemoveWatcher = projectState.watchers()::remove,
        onSetWatcherMaxRuns = projectState.watchers()::setMaxRuns,
    )
