/*
 * Renders the project page as one Compose screen: the project list when no project is passed in,
 * otherwise the control center for that project, with dialogs, overlays and corner widgets layered
 * on top. Local flags held with remember decide which dialogs are open, and failures from adding,
 * importing, creating or opening a project all land in one title and message pair shown by a
 * single notice dialog. While the page is composed it registers a project handler and a close
 * listener on CommandBus, and removes both when it leaves. Project file work runs on a dispatcher
 * limited to one parallel job, and results are applied back in the composition's coroutine scope.
 */
package app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.NoticeDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Single-threaded IO dispatcher, so project file work runs one job at a time. */
private val ioDispatcher = Dispatchers.IO.limitedParallelism(1)

/**
 * The project page: the project list when no project is selected (project = null),
 * otherwise the control center for the selected project.
 */
@Composable
fun ProjectScreen(
    analytics: AnalyticsTracker,
    project: ProjectState?,
    repo: ProjectRepository,
    platforms: PlatformRepository,
    agents: AgentRepository,
    store: UiStore,
    renamer: Renamer,
) {
    val headerState by CatalogStore.state.collectAsState()
    LicenseCorner.Prepare()
    // licensed decides which corner widget appears further down: the license badge when true,
    // OperationCorner when false, so exactly one of them is shown.
    val (licensed, licenseData) = LicenseCorner.rememberLicense()
    HeaderHitbox(headerState.title, headerState.subtitle, headerState.detail) {
        val operations by OperationsStore.state.collectAsState()
        // A maximized operation takes over the whole page.
        if (operations.current.isMaximized) {
            OperationScreen(operations.current, store, { store.onClose() })
            // Returning here skips every remember and DisposableEffect below. While the operation
            // stays maximized, the dialog flags are forgotten and the CommandBus handlers are
            // disposed, so dialogs come back closed when the page returns.
            return@HeaderHitbox
        }
        var showDeleteDialog by remember { mutableStateOf(false) }
        var showImportDialog by remember { mutableStateOf(false) }

        // Lets global commands read and change the selected project while this page is shown.
        DisposableEffect(renamer) {
            // The effect is keyed on renamer, so a different renamer disposes this listener and
            // registers a new one. Each method reads renamer.state.value when it is called, so it
            // always sees the current selection rather than a captured copy.
            val listener = object : CommandBus.ProjectHandler {
                override fun selectedProjectId(): String? = renamer.state.value.selectedId
                override fun closeProject() { renamer.close() }
                override fun selectProject(id: String) { renamer.select(id) }
                override fun projectName(id: String): String? =
                    renamer.state.value.projects.firstOrNull { it.id == id }?.name
            }
            CommandBus.registerHandler(listener)
            onDispose { CommandBus.unregisterHandler(listener) }
        }
        DisposableEffect(Unit) {
            // The same lambda instance is added and removed, which lets removeCloseListener match
            // it on dispose.
            val close = {
                showDeleteDialog = false
                showImportDialog = false
                PopupHost.dismissAll()
            }
            CommandBus.addCloseListener(close)
            onDispose { CommandBus.removeCloseListener(close) }
        }

        // The first value is the dialog title and the second is its message. Null means no notice
        // dialog is shown, and the dialog's OK button sets it back to null.
        var importError by remember { mutableStateOf<Pair<String, String>?>(null) }
        val scope = rememberCoroutineScope()
        var showLicense by remember { mutableStateOf(false) }
        val projectsState by renamer.state.collectAsState()

        Box(Modifier.fillMaxSize()) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                if (project == null) {
                    ProjectList(
                        projectsState.projects,
                        { showImportDialog = true },
                        { renamer.select(it.id) },
                        {
                            FilePickers.pickProjectFolder()?.let { file ->
                                scope.launch {
                                    // addExistingProject returns either an error pair or null.
                                    // withContext resumes in the composition scope, so importError
                                    // is written outside the IO thread.
                                    val error = withContext(ioDispatcher) { addExistingProject(renamer, file) }
                                    error?.let { importError = it }
                                }
                            }
                        },
                        {
                            FilePickers.pickImportFile()?.let { file ->
                                scope.launch {
                                    val result = withContext(ioDispatcher) { renamer.importProject(file) }
                                    // importProject reports failure through a Result, and a null
                                    // exception message falls back to the title text.
                                    result.exceptionOrNull()?.let {
                                        importError = "Import failed" to (it.message ?: "Import failed")
                                    }
                                }
                            }
                        },
                        { entry -> scope.launch(ioDispatcher) { renamer.remove(entry.id) } },
                        ScreenModifiers.page(Modifier),
                    )
                } else {
                    ProjectControlCenter(
                        project,
                        analytics,
                        repo,
                        platforms,
                        agents,
                        { showDeleteDialog = true },
                        renamer,
                        { showImportDialog = true },
                        store,
                        Modifier.fillMaxSize(),
                    )
                }
            }
            // Box draws its later children on top, so ProjectLayer, then the corner status, the
            // dialog host and the operation overlay stack above the Surface in that order.
            if (project != null) {
                ProjectLayer(Modifier.fillMaxSize())
            }
            CornerStatus(Modifier.align(Alignment.BottomEnd))
            DialogHost()
            OperationOverlay(operations.current)
        }

        if (showImportDialog) {
            OpenProjectDialog(
                renamer::checkName,
                { name, dir ->
                    runCatching { renamer.createProject(name, dir) }.exceptionOrNull()?.let {
                        // createProject is wrapped in runCatching because it is called directly,
                        // while openProject below already returns a Result. In both cases the
                        // dialog closes whether or not the call failed.
                        importError = "Could not create the project" to (it.message ?: "")
                    }
                    showImportDialog = false
                },
                { file ->
                    renamer.openProject(file).exceptionOrNull()?.let {
                        importError = "Could not open the project" to (it.message ?: "")
                    }
                    showImportDialog = false
                },
                { showImportDialog = false },
            )
        }

        if (showDeleteDialog) {
            // The device is only collected while the delete dialog is shown, and only an Android
            // device's display name is passed to the dialog; for any other platform it gets null.
            val device = project?.connection?.selectedDevice?.collectAsState()?.value
            DeleteProjectDialog(
                repo,
                platforms,
                agents,
                { showDeleteDialog = false },
                projectsState.projects.firstOrNull { it.id == projectsState.selectedId }?.name,
                device?.takeIf { it.platform == DevicePlatform.ANDROID }?.displayName,
                { packageName ->
                    // Re-read the device: it may have changed while the dialog was open.
                    val current = project?.connection?.selectedDevice?.value
                    if (current != null && current.platform == DevicePlatform.ANDROID) {
                        // The success value is passed straight to the notification. A failure
                        // without a message is reported with the exception's simple class name
                        // instead.
                        project?.deepUninstall(current.serial, packageName) { result ->
                            result.onSuccess { AppNotifications.success(it) }
                            result.onFailure {
                                AppNotifications.failure("Deep uninstall failed", it.message ?: it::class.simpleName)
                            }
                        }
                    }
                },
            )
        }

        // Destructures the pair into title and message for the notice dialog.
        importError?.let { (title, message) ->
            NoticeDialog(title, message, "OK", { importError = null })
        }

        BackShortcut { store.onClose() }
        if (licensed) {
            LicenseCorner.Badge(licenseData, { showLicense = true })
        }
        if (!licensed) {
            OperationCorner(operations, store)
        }
        if (showLicense) {
            // Clearing showLicense through the sheet's dismiss callback is the only way this page
            // closes it.
            SettingsSheet(store, { showLicense = false }, "license")
        }
        GlobalOverlays(store)
    }
}

/**
 * Shows the toast for the current operation, then the shared overlay host, so the host is drawn
 * above the toast.
 */
@Composable
private fun OperationOverlay(operation: Operation) {
    OperationToast(operation)
    OverlayHost()
}
