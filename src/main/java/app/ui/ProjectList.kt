/*
 * Provides native file and folder choosers plus three Compose views for managing projects: a list,
 * a create-or-open dialog and a delete dialog. The list and the create-or-open dialog only report
 * user choices through callbacks and leave the work to the caller. OpenProjectDialog keeps its own
 * form state and re-checks the typed name on every recomposition through checkName.
 * DeleteProjectDialog follows the repository's profiles and the Android backend as state, probes
 * the available tools on the IO dispatcher, and removes the repository's selected project when
 * confirmed. Every picker goes through FilePickers.choose, which hands the request to the chooser
 * override when one is set.
 */
package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Native choosers for project folders and files; null when cancelled. */
object FilePickers {
    /** Overrides the choosers, for a run with no one to answer them. */
    var chooser: ((String, Boolean) -> File?)? = null

    /**
     * The call to showOpenDialog is modal, so the caller waits until the user closes the dialog.
     */
    private fun choose(title: String, folders: Boolean, filter: FileNameExtensionFilter? = null): File? {
        // An override gets only the title and the folders flag, so the extension filter never
        // reaches it.
        chooser?.let { return it(title, folders) }
        val c = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = if (folders) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
            filter?.let { fileFilter = it }
        }
        // Cancel, or any other answer except approval, gives null.
        return if (c.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) c.selectedFile else null
    }

    fun pickProjectFolder(): File? = choose("Add a project folder", true)
    /**
     * The zip filter is only the dialog's starting filter, and an override chooser never sees it.
     */
    fun pickImportFile(): File? = choose("Import a project file", false, FileNameExtensionFilter("Project files (zip)", "zip"))
    fun pickFolder(title: String): File? = choose(title, true)
    fun pickFile(title: String): File? = choose(title, false)
}

/** The kept projects with Add, Import, New/Open and Remove. */
@Composable
fun ProjectList(
    projects: List<ProjectEntry>,
    onOpenDialog: () -> Unit,
    onSelect: (ProjectEntry) -> Unit,
    onAddExisting: () -> Unit,
    onImport: () -> Unit,
    onRemove: (ProjectEntry) -> Unit,
    modifier: Modifier,
) {
    Column(modifier.uiId("projects.list"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAddExisting) { Text("Add folder") }
            OutlinedButton(onClick = onImport) { Text("Import") }
            OutlinedButton(onClick = onOpenDialog) { Text("New or open…") }
        }
        // The hint appears above the LazyColumn, which still composes with no rows.
        if (projects.isEmpty()) {
            Text("No projects yet. Add a project folder, import a project file, or make a new one.", color = ConductorChromeTokens.textMuted)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are keyed by id so each row's state follows its project when the list reorders;
            // LazyColumn throws if two entries share an id.
            items(projects, key = { it.id }) { p ->
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(p) }.padding(8.dp).uiId("project.${p.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 gives the name and path the spare width, which keeps Remove at the
                    // row's end.
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = ConductorChromeTokens.text, fontSize = 15.sp)
                        Text(p.path, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                    }
                    // The button takes its own click, so pressing Remove does not also select the
                    // row through the row's clickable.
                    TextButton(onClick = { onRemove(p) }) { Text("Remove") }
                }
            }
        }
    }
}

/** Makes a new project (its name checked as typed, its parent folder chosen) or opens one. */
@Composable
fun OpenProjectDialog(
    checkName: (String) -> String?,
    onCreate: (String, File) -> Unit,
    onOpen: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    RegisterPopup(onDismiss)
    var create by remember { mutableStateOf(true) }
    var name by remember { mutableStateOf("") }
    // The parent folder starts at the user's home directory and can be edited as free text.
    var dir by remember { mutableStateOf(File(System.getProperty("user.home")).path) }
    var openPath by remember { mutableStateOf("") }
    // Runs on every recomposition. For an empty name checkName is skipped and no error shows, but
    // Create stays disabled. For "  " checkName runs, and even if it returns null Create stays
    // disabled because the name is blank.
    val error = if (create && name.isNotEmpty()) checkName(name) else null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New or open project") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Switching modes keeps name, dir and openPath, because each is remembered on
                    // its own.
                    RadioButton(create, { create = true }); Text("New project")
                    Spacer(Modifier.width(12.dp))
                    RadioButton(!create, { create = false }); Text("Open project")
                }
                if (create) {
                    OutlinedTextField(name, { name = it }, Modifier.uiId("newProject.name"), label = { Text("Name") }, isError = error != null, singleLine = true)
                    error?.let { Text(it, color = Color(0xFFD04040), fontSize = 12.sp) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The typed folder is not checked here; it becomes File(dir) only when
                        // Create is pressed.
                        OutlinedTextField(dir, { dir = it }, Modifier.weight(1f).uiId("newProject.folder"), label = { Text("In folder") }, singleLine = true)
                        TextButton(onClick = { FilePickers.pickFolder("Folder for the new project")?.let { dir = it.path } }) { Text("Choose…") }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(openPath, { openPath = it }, Modifier.weight(1f).uiId("openProject.path"), label = { Text("Project folder") }, singleLine = true)
                        TextButton(onClick = { FilePickers.pickProjectFolder()?.let { openPath = it.path } }) { Text("Choose…") }
                    }
                }
            }
        },
        confirmButton = {
            if (create) {
                // The name is passed exactly as typed, without trimming.
                Button(onClick = { onCreate(name, File(dir)) }, enabled = name.isNotBlank() && error == null) { Text("Create") }
            } else {
                // Only emptiness is checked; whether the path exists is left to onOpen.
                Button(onClick = { onOpen(File(openPath)) }, enabled = openPath.isNotBlank()) { Text("Open") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Removes the open project from the list (its folder stays) and, on an Android device, offers to
 * uninstall one of the project's app packages with its data first.
 */
@Composable
fun DeleteProjectDialog(
    repo: ProjectRepository,
    platforms: PlatformRepository,
    agents: AgentRepository,
    onDismiss: () -> Unit,
    projectName: String?,
    androidDevice: String?,
    onDeepUninstall: (String) -> Unit,
) {
    RegisterPopup(onDismiss)
    val profiles by repo.state().collectAsState()
    val backend by agents.android().collectAsState()
    // The value is null until platforms.available() returns from the IO dispatcher.
    val tools by produceState<List<String>?>(null) { value = withContext(Dispatchers.IO) { platforms.available() } }
    // A null (still loading) tool list counts as having adb. So null gives true, ["adb"] gives
    // true, and a list without "adb" gives false.
    val adb = tools?.contains("adb") != false
    // The choice is keyed on profiles, so a new profiles list resets it to the first profile's
    // package, or to null when there are none.
    var chosen by remember(profiles) { mutableStateOf(profiles.firstOrNull()?.androidPackage) }
    // Delete calls repo.deleteSelected() and then closes, so it acts on the repository's current
    // selection; projectName only labels the title, which falls back to "project" when it is null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete ${projectName ?: "project"}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("The project leaves the list; its folder stays on disk.")
                // Three cases follow. A device with profiles shows the package choice, no device
                // shows a hint, and a device with no profiles shows only the first line.
                if (androidDevice != null && profiles.isNotEmpty()) {
                    Text("Deep uninstall from $androidDevice (${backend.name.lowercase()} runs):")
                    profiles.forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Selection compares package names, so profiles that share a package
                            // are marked together.
                            RadioButton(chosen == p.androidPackage, { chosen = p.androidPackage })
                            Text("${p.name} (${p.androidPackage})")
                        }
                    }
                    // The dialog stays open after this; onDeepUninstall receives only the chosen
                    // package name.
                    Button(onClick = { chosen?.let(onDeepUninstall) }, enabled = chosen != null && adb, modifier = Modifier.uiId("delete.deepUninstall")) {
                        Text("Uninstall app and data")
                    }
                    // This hint appears only after the probe finishes without finding adb, because
                    // a pending probe counts as present.
                    if (!adb) Text("adb doesn't answer: set devtool.tools to the folder that holds it.", color = ConductorChromeTokens.textMuted)
                } else if (androidDevice == null) {
                    Text("Select an Android device to uninstall the project's apps.", color = ConductorChromeTokens.textMuted)
                }
            }
        },
        confirmButton = { Button(onClick = { repo.deleteSelected(); onDismiss() }, Modifier.uiId("delete.confirm")) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
