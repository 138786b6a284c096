/*
 * Draws the plugins dialog. Tab, category and search chips filter either the installed plugins or
 * the marketplace into cards, and clicking a card opens a details page whose main button follows
 * the same status checks. Cards and details build their status on every composition by reading
 * PluginRegistry, PluginRepository and the controller directly, with no state of their own.
 * FollowPlugins collects the registry and repository flows, so those plain reads recompose after
 * installs, downloads and catalog loads. The enabled set comes from CaseLinksRepository.pending(),
 * and opening the dialog runs controller.reload() once.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.uiId

/** The overlays every page shares: the plugins dialog while it is open. */
@Composable
fun GlobalOverlays(store: UiStore) {
    // The remember sits inside the condition, so the controller is dropped when the dialog closes
    // and a new one is made the next time pluginsDialogOpen turns true.
    if (store.pluginsDialogOpen) PluginsDialog(store, remember { PluginActionController(PluginRepository) })
}

/** The entries of [filter]'s tab that match its category and query. */
internal fun pluginEntries(filter: PluginFilter, controller: PluginActionController): List<PluginEntry> {
    // This reads .value without subscribing; the caller recomposes because FollowPlugins collects
    // these same flows.
    val installed = PluginRegistry.installed.value
    val entries = when (filter.tab) {
        // Each catalog entry is paired with the version installed under the same id, or null when
        // nothing with that id is installed.
        ExtensionTab.Marketplace -> PluginRepository.marketplace.value.map { m -> PluginEntry.Remote(m, installed.firstOrNull { it.id == m.id }?.version) }
        ExtensionTab.Installed -> installed.map { PluginEntry.Local(it) }
        // Updates lists only installed plugins for which the controller reports a newer version.
        ExtensionTab.Updates -> installed.map { PluginEntry.Local(it) }.filter { controller.updateVersionOf(it) != null }
    }
    // A null category keeps every category. A blank query keeps everything; otherwise the query
    // must appear, ignoring case, in the name or description. For example, the query "log" keeps a
    // plugin described as "Device Logcat viewer".
    return entries.filter { e ->
        (filter.category == null || e.category == filter.category) &&
            (filter.query.isBlank() || e.name.contains(filter.query, true) || e.description.contains(filter.query, true))
    }
}

/**
 * The status is built fresh on each call from the registry, the repository's downloads and the
 * controller. The locked plan is filled in only when the controller does not allow the entry with
 * an empty set, and trialPlan is always null here.
 */
internal fun cardStatus(e: PluginEntry, controller: PluginActionController): PluginCardStatus {
    val download = PluginRepository.findDownload(e.id)
    return PluginCardStatus(
        installed = PluginRegistry.find(e.id) != null,
        downloading = download != null,
        progress = download?.progress,
        blocked = controller.isBlocked(e),
        lockedPlan = controller.planFor(e).takeIf { !controller.isAllowed(e, emptySet()) },
        updateVersion = controller.updateVersionOf(e),
        trialPlan = null,
    )
}

/** The plugin [e] as it is now, as its tab lists it; once uninstalled, as the marketplace lists it. */
private fun current(e: PluginEntry): PluginEntry {
    // This re-resolves an entry after installs or uninstalls. A Local entry whose plugin is gone
    // becomes Remote if the catalog lists it, and otherwise stays as given. A Remote entry whose
    // plugin got installed stays Remote, carrying the installed version, while the catalog lists
    // it; it becomes Local only when the catalog does not.
    val installed = PluginRegistry.find(e.id)
    val listed = PluginRepository.entry(e.id)
    return if (installed != null && (e is PluginEntry.Local || listed == null)) PluginEntry.Local(installed)
    else listed?.let { PluginEntry.Remote(it, installed?.version) } ?: e
}

/** What the details page's main button says, and why. */
internal fun installPrompt(status: PluginDetailsStatus): InstallPrompt = when {
    // The order decides the prompt: blocked beats a locked plan, which beats an update, which
    // beats enable or disable. A blocked plugin that also needs a plan still reads Blocked.
    // PluginDetails picks its main action in this same order, so the two must change together.
    status.blocked -> InstallPrompt("Blocked", "This plugin is on the blocklist and can't be installed or enabled.")
    status.lockedPlan != null -> InstallPrompt("Upgrade to ${status.lockedPlan}", "This plugin needs the ${status.lockedPlan} plan.")
    status.updateVersion != null -> InstallPrompt("Update to ${status.updateVersion}", "Update before enabling it.")
    status.installed && status.enabled -> InstallPrompt("Disable", "The plugin is on.")
    status.installed -> InstallPrompt("Enable", "Installed and off.")
    else -> InstallPrompt("Install", "Downloads it from the marketplace.")
}

@Composable
private fun PluginsDialog(store: UiStore, controller: PluginActionController) {
    // This only clears the flag; the condition in GlobalOverlays then removes the dialog.
    val onClose = { store.pluginsDialogOpen = false }
    RegisterPopup(onClose)
    // Keyed on Unit, so the reload runs once each time the dialog opens.
    LaunchedEffect(Unit) { controller.reload() }
    // Collected so that enabling or disabling a plugin recomposes the details page with the new
    // flag.
    val enabled by CaseLinksRepository.pending().collectAsState()
    val refreshing by PluginRepository.refreshing.collectAsState()
    val error by PluginRepository.error.collectAsState()
    // The dialog starts on the tab the store remembers, while category and query start empty on
    // each opening.
    var filter by remember { mutableStateOf(PluginFilter(store.pluginsTab, null, "")) }
    // Null shows the card list; a clicked card's entry shows its details page instead.
    var details by remember { mutableStateOf<PluginEntry?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Plugins") },
        text = {
            Column(Modifier.width(640.dp).heightIn(max = 560.dp).uiId("plugins.dialog"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This draws nothing; it only subscribes this column to the plugin flows.
                FollowPlugins()
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Picking a tab also saves it to the store and leaves any open details page.
                    ExtensionTab.entries.forEach { t ->
                        FilterChip(filter.tab == t, { filter = filter.copy(tab = t); store.pluginsTab = t; details = null }, { Text(t.name) }, Modifier.uiId("plugins.tab.$t"))
                    }
                    // Disabled while the marketplace refresh flag is set, so reloads do not
                    // overlap from this button.
                    TextButton(onClick = controller::reload, enabled = !refreshing, modifier = Modifier.uiId("plugins.reload")) { Text(if (refreshing) "Loading…" else "Reload") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(filter.category == null, { filter = filter.copy(category = null) }, { Text("All", fontSize = 11.sp) })
                    PluginCategory.entries.forEach { c ->
                        FilterChip(filter.category == c, { filter = filter.copy(category = c) }, { Text(c.name.lowercase(), fontSize = 11.sp) }, Modifier.uiId("plugins.category.$c"))
                    }
                }
                OutlinedTextField(filter.query, { filter = filter.copy(query = it) }, Modifier.fillMaxWidth().uiId("plugins.search"), singleLine = true, label = { Text("Search") })
                // Marketplace load failures that PluginRepository.refresh stores show here, above
                // the list.
                error?.let { Text(it, color = ConductorChromeTokens.warn, fontSize = 12.sp) }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Copied into a local val because the delegated var cannot be smart-cast to
                    // non-null.
                    val shown = details
                    if (shown != null) {
                        // current() re-resolves the stored entry on each recomposition, so an
                        // install or uninstall done from the page shows at once.
                        PluginDetails(current(shown), shown.id in enabled, controller, store) { details = null }
                    } else {
                        // The list is recomputed on every recomposition from the flows' current
                        // values.
                        val list = pluginEntries(filter, controller)
                        if (list.isEmpty()) Text("Nothing here.", color = ConductorChromeTokens.textMuted)
                        list.forEach { e -> PluginCard(e, cardStatus(e, controller)) { details = e } }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, modifier = Modifier.uiId("plugins.close")) { Text("Close") } },
    )
}

/** Reads the plugin flows so the caller recomposes on installs, downloads and catalog loads. */
@Composable
@NonRestartableComposable
private fun FollowPlugins() {
    // The values are discarded, because reading them is the point. As a non-restartable composable
    // it has no recompose scope of its own, so the reads subscribe the caller.
    PluginRegistry.installed.collectAsState().value
    PluginRepository.marketplace.collectAsState().value
    PluginRepository.downloads.collectAsState().value
}

@Composable
private fun PluginCard(e: PluginEntry, status: PluginCardStatus, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(8.dp)).background(ConductorChromeTokens.bg2)
            .clickable(onClick = onOpen).padding(8.dp).uiId("plugin.card.${e.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box {
            Icon(resolveIcon(e.icon), size = 22.dp, tint = ConductorChromeTokens.primary)
            // The dot appears whenever the controller reports a newer version for this entry.
            if (status.updateVersion != null) StatusBadge(ConductorChromeTokens.bg2, Modifier.uiId("plugin.updateDot.${e.id}"))
        }
        Column(Modifier.weight(1f)) {
            Text("${e.name} ${e.version}", color = ConductorChromeTokens.text, fontSize = 13.sp)
            Text("${e.group} \u00b7 ${e.category.name.lowercase()} \u00b7 ${e.description}", color = ConductorChromeTokens.textMuted, fontSize = 11.sp, maxLines = 1)
        }
        // The card uses its own order: downloading comes before an available update, and a
        // marketplace entry that is neither installed nor downloading shows no label.
        val label = when {
            status.blocked -> "Blocked"
            status.lockedPlan != null -> "Needs ${status.lockedPlan}"
            status.downloading -> "Downloading"
            status.updateVersion != null -> "Update ${status.updateVersion}"
            status.installed -> "Installed"
            else -> ""
        }
        Text(label, Modifier.uiId("plugin.status.${e.id}"), color = ConductorChromeTokens.textMuted, fontSize = 11.sp)
    }
}

@Composable
private fun PluginDetails(e: PluginEntry, enabled: Boolean, controller: PluginActionController, store: UiStore, onBack: () -> Unit) {
    FollowPlugins()
    // Reuses the card's status, adding the enabled flag and the repository's current error, which
    // is read here without collecting it.
    val card = cardStatus(e, controller)
    val status = PluginDetailsStatus(
        card.installed, enabled, card.downloading, card.progress, PluginRepository.error.value,
        card.updateVersion, card.blocked, card.lockedPlan, card.trialPlan,
    )
    val actions = PluginDetailsActions(
        onInstall = { controller.requestInstall(e) },
        onUninstall = { controller.deletePlugin(e.id) },
        onToggleEnabled = { controller.requestToggle(e) },
        onUpdate = { PluginRepository.entry(e.id)?.let(PluginRepository::install) },
        onUpgrade = { store.pluginsDialogOpen = false; store.settingsSection = "license" },
    )
    val prompt = installPrompt(status)
    Column(Modifier.uiId("plugin.details"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onBack) { Text("\u2190 All plugins") }
        Text("${controller.labelOf(e)} ${e.version}", color = ConductorChromeTokens.text, fontSize = 16.sp)
        Text(e.description, color = ConductorChromeTokens.textMuted)
        if (e.dependencies.isNotEmpty()) Text("Needs: ${e.dependencies.joinToString()}", fontSize = 12.sp)
        if (e.releaseNotes.isNotEmpty()) Text("Release notes: ${e.releaseNotes}", fontSize = 12.sp)
        if (status.downloading) {
            // A determinate bar appears once the download reports a fraction; an indeterminate bar
            // shows while the progress is still null.
            status.progress?.let { p -> LinearProgressIndicator(progress = { p }, Modifier.fillMaxWidth()) } ?: LinearProgressIndicator(Modifier.fillMaxWidth())
            // Cancelling goes through the controller; install's cleanup removes the partial file
            // and the download entry.
            OutlinedButton(onClick = { controller.cancelDownload(e) }, modifier = Modifier.uiId("plugin.cancel")) { Text("Cancel download") }
        }
        Text(prompt.hint, Modifier.uiId("plugin.hint"), fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // This follows installPrompt's order so the action matches the button's label. Blocked
            // gives no action, and the installed case toggles, covering both Enable and Disable.
            val main = when {
                status.blocked -> null
                status.lockedPlan != null -> actions.onUpgrade
                status.updateVersion != null -> actions.onUpdate
                status.installed -> actions.onToggleEnabled
                else -> actions.onInstall
            }
            // Also disabled during a download, so no second request can start while one runs.
            Button(onClick = { main?.invoke() }, enabled = main != null && !status.downloading, modifier = Modifier.uiId("plugin.main")) { Text(prompt.button) }
            // Uninstall is offered for any installed plugin, including blocked or locked ones.
            if (status.installed) OutlinedButton(onClick = actions.onUninstall, modifier = Modifier.uiId("plugin.uninstall")) { Text("Uninstall") }
        }
    }
}
