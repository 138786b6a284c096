/*
 * Builds the settings dialog: one scrollable AlertDialog that stacks the licence, appearance,
 * automation, tab order and storage sections, with the requested section moved to the top. Each
 * section collects its values from shared stores (LicenseCorner, SettingsStore, StorageManager) as
 * Compose state and writes changes back through those stores, so chips and labels redraw when a
 * stored value changes.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The settings: licence, appearance, automation, tab order and storage. [section] comes first. */
@Composable
fun SettingsSheet(store: UiStore, onClose: () -> Unit, section: String?) {
    RegisterPopup(onClose)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Settings") },
        text = {
            Column(Modifier.width(560.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()).uiId("settings.sheet")) {
                val sections = listOf("license", "appearance", "automation", "tabs", "storage")
                // The requested section goes first, then the rest in fixed order; for example
                // "tabs" gives tabs, license, appearance, automation, storage. A null or unknown
                // section keeps the fixed order, since takeIf drops it and the filter removes
                // nothing.
                val ordered = listOfNotNull(section?.takeIf { it in sections }) + sections.filter { it != section }
                ordered.forEach {
                    when (it) {
                        "license" -> LicenseSection()
                        "appearance" -> AppearanceSection()
                        "automation" -> AutomationSection()
                        "tabs" -> tabOrderSection()
                        "storage" -> StorageSection()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, modifier = Modifier.uiId("settings.close")) { Text("Close") } },
    )
}

@Composable
private fun SectionTitle(text: String) {
    // Shared heading style; the extra top padding separates each section from the one above it.
    Text(text, Modifier.padding(top = 12.dp, bottom = 4.dp), color = ConductorChromeTokens.text, fontSize = 13.sp)
}

@Composable
private fun LicenseSection() {
    val status by LicenseCorner.status.collectAsState()
    // Only the first value of rememberLicense is used; once licensed, the status text is replaced
    // by "Licensed".
    val (licensed, _) = LicenseCorner.rememberLicense()
    var key by remember { mutableStateOf("") }
    // busy disables Activate while an activation is running, so a second click cannot start
    // another call.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SectionTitle("Licence")
    Text(if (licensed) "Licensed" else status, Modifier.uiId("license.status"), color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(key, { key = it }, Modifier.weight(1f).uiId("license.key"), label = { Text("Licence key") }, singleLine = true)
        // activate runs on the IO dispatcher, off the UI thread; busy is cleared after it returns,
        // back in the composition's scope.
        Button(
            onClick = { busy = true; scope.launch { withContext(Dispatchers.IO) { LicenseCorner.activate(key) }; busy = false } },
            enabled = key.isNotBlank() && !busy,
            modifier = Modifier.uiId("license.activate"),
        ) { Text("Activate") }
    }
}

@Composable
private fun AppearanceSection() {
    // collectAsState recomposes this section when the theme flow emits, so a chip click moves the
    // selection.
    val mode by SettingsStore.themeMode.collectAsState()
    SectionTitle("Appearance")
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One chip per ThemeMode; the chip matching the stored theme shows as selected, and
        // clicking one saves that mode.
        ThemeMode.entries.forEach { m ->
            FilterChip(mode == m, { SettingsStore.setThemeMode(m) }, { Text(m.name, fontSize = 11.sp) }, Modifier.uiId("theme.${m.name}"))
        }
    }
}

@Composable
private fun AutomationSection() {
    val android by SettingsStore.androidBackend.collectAsState()
    val ios by SettingsStore.iosBackend.collectAsState()
    val watching by SettingsStore.watcherEnabled().collectAsState()
    SectionTitle("Automation")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Android", fontSize = 12.sp)
        AndroidTestBackend.entries.forEach { b ->
            FilterChip(android == b, { SettingsStore.setAndroidBackend(b) }, { AutomationBackendLabels.androidBackendLabel(b) }, Modifier.uiId("backend.android.${b.name}"))
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("iOS", fontSize = 12.sp)
        IosTestBackend.entries.forEach { b ->
            FilterChip(ios == b, { SettingsStore.setIosBackend(b) }, { AutomationBackendLabels.iosBackendLabel(b) }, Modifier.uiId("backend.ios.${b.name}"))
        }
    }
    // Flips the setting Watchers.check reads before it reruns a watched flow whose file changed.
    FilterChip(watching, { SettingsStore.setWatcherEnabled(!watching) }, { Text("Run watched flows when they change", fontSize = 12.sp) })
}

@Composable
private fun StorageSection() {
    // remember keeps one StorageManager across recompositions of this section.
    val manager = remember { StorageManager() }
    val scope = rememberCoroutineScope()
    // Stats are read when the section first enters the composition and again whenever
    // manager.clearCount changes, because the effect restarts on a new key.
    LaunchedEffect(manager.clearCount) { manager.refreshStats() }
    SectionTitle("Storage")
    val stats = manager.stats
    // A null size shows as "…"; otherwise ByteFormatter turns, for example, 1536 into "1.5 KB".
    fun size(bytes: Long?) = bytes?.let { ByteFormatter.format(it) } ?: "…"
    Text("Cache: ${size(stats.cache)}", fontSize = 12.sp, modifier = Modifier.uiId("storage.cache"))
    Text("Runner artifacts: ${size(stats.runnerArtifacts)}", fontSize = 12.sp)
    Text("Updates: ${size(stats.updates)}", fontSize = 12.sp)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // clearCache is handed the composition's scope and AppPaths::clearCache as the work to
        // run.
        Button(onClick = { manager.clearCache(scope, AppPaths::clearCache) }, modifier = Modifier.uiId("storage.clear")) { Text("Clear cache") }
        manager.statusMessage?.let { Text(it, fontSize = 12.sp, modifier = Modifier.uiId("storage.status")) }
    }
    Text(AppPaths.home.path, color = ConductorChromeTokens.textMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth())
}
