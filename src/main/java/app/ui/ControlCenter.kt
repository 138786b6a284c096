/*
 * Renders an open project's control center: a wrapping toolbar of navigation, profile and
 * per-plugin visibility chips above the inspector Panel, plus a settings sheet whenever a settings
 * section is set. Project-scoped helpers are remembered per project or store, state flows are
 * collected, and effects load the project's logs, links and screens when it opens. The section tab
 * helpers lay out the same tabs and reload actions either as a full-width row or as a narrow
 * column. spacerContent shows a plugin's page from the installed and running plugin registries.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.NavIcons
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The open project's control center: its toolbar and the inspector [Panel]. */
@Composable
fun ProjectControlCenter(
    project: ProjectState,
    analytics: AnalyticsTracker,
    repo: ProjectRepository,
    platforms: PlatformRepository,
    agents: AgentRepository,
    onDelete: () -> Unit,
    renamer: Renamer,
    onImport: () -> Unit,
    store: UiStore,
    modifier: Modifier,
) {
    val entry = project.entry
    val screenName = entry.id
    val scope = rememberCoroutineScope()
    // Remembered per store, so the navigator is rebuilt only when a different store is passed in.
    val navigator = remember(store) { DevToolNavigator(store) }
    // Keyed on project: opening another project builds a new inspector and, below, a new screen
    // state.
    val inspector = remember(project) { InspectorViewModel(project, screenName) }
    val theme = remember { ThemeProvider() }
    val screen = remember(project) {
        ScreenState(project, SettingsStore, repo, project.navigatorHost, analytics, theme, renamer, { renamer.close() }, {
            // The retry action refreshes project, repository and analytics on the IO dispatcher,
            // in the composition's scope, so the work is cancelled when this composable leaves.
            scope.launch(Dispatchers.IO) { project.refresh(); repo.refresh(); analytics.refresh() }
        })
    }
    val projects by renamer.state.collectAsState()
    // The renamer's live name wins, so a rename shows at once; the entry's stored name is used
    // when the renamer does not list this project.
    val name = projects.projects.firstOrNull { it.id == entry.id }?.name ?: entry.name
    // Keyed on id and name, so a rename also yields a new source and, through it, new item state.
    val source = remember(entry.id, name) { PluginSource(entry.id, entry.id, name, entry.path) }
    val context = rememberItemState(source) { }
    val entries by Logger.entries.collectAsState()
    val enabled by CaseLinksRepository.enabledPlugins().collectAsState()
    val catalog by CatalogStore.state.collectAsState()
    val profile by CatalogStore.profileState.collectAsState()
    val device by project.connection.selectedDevice.collectAsState()
    // Re-sorted only when the enabled plugins or the catalog change, by the catalog's tab order
    // matched on descriptor id.
    val descriptors = remember(enabled, catalog) { TabOrder.sortByOrder(enabled, catalog.tabOrder()) { it.id } }
    val callbacks = remember(project) { AppCallbacks(watched = project.watchers().state).withWatcherCallbacks(project) }
    val flowState = rememberFlowState(project.navigatorHost, analytics)

    // Runs once per project, in order: attach the logger, load case links, track the open, then
    // refresh screens and check the theme on IO.
    LaunchedEffect(project) {
        Logger.attach(entry.id, project.root)
        CaseLinksRepository.load(project.root)
        Analytics.track("project_opened", mapOf("project" to entry.id))
        withContext(Dispatchers.IO) { screen.refreshAll(); theme.check() }
    }
    // Re-runs whenever the name or the selected device changes; with no device the header reads
    // "No device selected".
    LaunchedEffect(name, device) { CatalogStore.setHeader(name, entry.path, device?.let { "Device: ${it.displayName}" } ?: "No device selected") }

    // Not remembered: a fresh snapshot is built on every recomposition from the latest log entries
    // and descriptors.
    val snapshot = PluginSnapshot(source, entries, context, descriptors) {
        scope.launch(Dispatchers.IO) { screen.refreshAll() }
    }
    PluginsSection(inspector, project.fileRef, descriptors)
    CollectScenarioEvents(inspector, navigator, project.fileRef, ScenarioEvents.flow) { store.pluginsDialogOpen || store.settingsSection != null }
    ObserveSelectedTab(screen, entry.id, inspector, navigator)
    DevToolsPanel(screenName, inspector, navigator)
    UpdateAvailableEffect(screen, navigator)
    ScenarioSyncEffect(screenName, inspector)
    // Each newly created inspector starts with its inspector open.
    LaunchedEffect(inspector) { inspector.setInspectorOpen(true) }

    Column(modifier.uiId("controlCenter")) {
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = screen.onBack, modifier = Modifier.uiId("cc.back")) { Text("\u2190 Projects") }
            // Switching profile kind keeps the current plugin selection.
            FilterChip(profile.kind == ProfileKind.Simple, { CatalogStore.setProfile(ProfileKind.Simple, profile.selected) }, { Text("Simple") }, Modifier.uiId("profile.simple"))
            FilterChip(profile.kind == ProfileKind.Advanced, { CatalogStore.setProfile(ProfileKind.Advanced, profile.selected) }, { Text("Advanced") }, Modifier.uiId("profile.advanced"))
            descriptors.forEach { d ->
                val shown = profile.selected?.contains(d.id) ?: true
                FilterChip(shown, {
                    // Toggling starts from the selection, or from all ids when none is stored.
                    // With plugins a, b, c and no selection, tapping b stores {a, c}; tapping b
                    // again gives {a, b, c}, which equals all, so null is stored and "show all"
                    // stays null.
                    val all = descriptors.map { it.id }.toSet()
                    val next = (profile.selected ?: all).let { if (shown) it - d.id else it + d.id }
                    CatalogStore.setProfile(profile.kind, next.takeIf { it != all })
                }, { Text(d.name, fontSize = 11.sp) }, Modifier.uiId("profile.plugin.${d.id}"))
            }
            // Opens the marketplace as a tab through the navigator instead of a dialog.
            OutlinedButton(onClick = { navigator.openTab(ExtensionTab.Marketplace.name) }, modifier = Modifier.uiId("cc.plugins")) { Text("Plugins") }
            // Setting a section makes the sheet below appear, opened at appearance.
            OutlinedButton(onClick = { store.settingsSection = "appearance" }, modifier = Modifier.uiId("cc.settings")) { Text("Settings") }
            OutlinedButton(onClick = onImport) { Text("New or open…") }
            TextButton(onClick = screen.onRetry) { Text("Refresh") }
            TextButton(onClick = onDelete, modifier = Modifier.uiId("cc.delete")) { Text("Delete project") }
        }
        // Panel and everything it composes read the network log, callbacks and flow state from
        // these locals.
        CompositionLocalProvider(
            LocalNetworkLogStore provides project.networkLog,
            LocalAppCallbacks provides callbacks,
            LocalFlowState provides flowState,
        ) {
            Panel(project.fileRef, inspector, navigator, screen, snapshot)
        }
    }
    // Drawn after the column; dismissing clears the section, which removes the sheet.
    store.settingsSection?.let { SettingsSheet(store, { store.settingsSection = null }, it) }
}

@Composable
private fun SectionTab(label: String, icon: ge.devtool.app.ui.chrome.IconDef, selected: Boolean, id: String, onClick: () -> Unit) {
    // The leading icon takes the primary colour when selected, else the dim text colour.
    FilterChip(selected, onClick, { Text(label) }, Modifier.uiId("section.$id"), leadingIcon = {
        Icon(icon, size = 12.dp, tint = if (selected) ConductorChromeTokens.primary else ConductorChromeTokens.textDim)
    })
}

@Composable
private fun SectionTabs(route: NavRoute, plugins: List<PluginDescriptor>, callbacks: (NavRoute) -> Any?) {
    SectionTab("Home", NavIcons.home, route == NavRoute.HomeRoute, "home") { callbacks(NavRoute.HomeRoute) }
    SectionTab("Flows", NavIcons.flows, route == NavRoute.FlowsRoute, "flows") { callbacks(NavRoute.FlowsRoute) }
    // A plugin tab is selected only when the route is a plugin route whose descriptor has the same
    // id.
    plugins.forEach { d ->
        SectionTab(d.name, resolveIcon(d.icon), (route as? NavRoute.PluginRoute)?.descriptor?.id == d.id, d.id) { callbacks(NavRoute.PluginRoute(d)) }
    }
}

@Composable
private fun SectionExtras(onReload: () -> Unit, hiddenCount: Int, onReloadProfiles: () -> Unit) {
    TextButton(onClick = onReload, modifier = Modifier.uiId("section.reload")) { Text("Reload") }
    TextButton(onClick = onReloadProfiles, modifier = Modifier.uiId("section.reloadPlugins")) { Text("Reload plugins") }
    // The hidden count appears only when at least one plugin is hidden.
    if (hiddenCount > 0) Text("$hiddenCount hidden", Modifier.uiId("section.hidden"), fontSize = 11.sp, color = ConductorChromeTokens.textMuted)
}

/** The section tabs in a full-width row (simple profile). */
@Composable
internal fun sectionGroup(
    route: NavRoute,
    filteredPlugins: List<PluginDescriptor>,
    callbacks: (NavRoute) -> Any?,
    onReload: () -> Unit,
    hiddenCount: Int,
    onReloadProfiles: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).uiId("sections.simple"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionTabs(route, filteredPlugins, callbacks)
        // The weighted spacer takes the row's free width, pushing the reload actions to the right
        // end.
        Spacer(Modifier.weight(1f))
        SectionExtras(onReload, hiddenCount, onReloadProfiles)
    }
}

/** The section tabs in a column beside the body (advanced profile). */
@Composable
internal fun sectionGroupAlt(
    route: NavRoute,
    filteredPlugins: List<PluginDescriptor>,
    callbacks: (NavRoute) -> Any?,
    onReload: () -> Unit,
    hiddenCount: Int,
    onReloadProfiles: () -> Unit,
) {
    // A fixed 170 dp column filling the height, meant to sit beside the body.
    Column(Modifier.width(170.dp).fillMaxHeight().padding(12.dp).uiId("sections.advanced"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTabs(route, filteredPlugins, callbacks)
        SectionExtras(onReload, hiddenCount, onReloadProfiles)
    }
}

/** A plugin's page; a plugin locked behind a plan offers the licence settings. */
@Composable
fun spacerContent(pluginId: String, onLicense: () -> Unit) {
    val installed by PluginRegistry.installed.collectAsState()
    val running by PluginRegistry.descriptors.collectAsState()
    // The page is resolved from installed plugins, not from running ones.
    val d = installed.firstOrNull { it.id == pluginId }
    Column(Modifier.padding(16.dp).uiId("plugin.page"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (d == null) {
            Text("$pluginId is not installed.")
            // Ends the column early, so an unknown id shows only this line.
            return@Column
        }
        Text("${d.name} ${d.version}", color = ConductorChromeTokens.text, fontSize = 16.sp)
        Text(d.description, color = ConductorChromeTokens.textMuted)
        // Each capability's name is lower-cased with underscores turned into spaces, so A_B reads
        // "a b".
        if (d.capabilities.isNotEmpty()) Text("Adds: ${d.capabilities.joinToString { it.name.lowercase().replace('_', ' ') }}", fontSize = 12.sp)
        // Installed but absent from the running descriptors counts as locked behind the plugin's
        // plan.
        if (running.none { it.id == pluginId }) {
            Text("Locked: ${d.name} needs the ${d.plan} plan.", Modifier.uiId("plugin.locked"), color = ConductorChromeTokens.warn)
            Button(onClick = onLicense, modifier = Modifier.uiId("plugin.license")) { Text("Open licence settings") }
        } else {
            Text("Running.", fontSize = 12.sp)
        }
    }
}

/** An empty spacer, for column content. */
object SpacerContent {
    @Composable
    fun Content() {
        // Adds a fixed 8 dp vertical gap.
        Spacer(Modifier.height(8.dp))
    }
}
