/*
 * Lays out a plugin inspector panel in one of two arrangements, chosen by whether the current
 * profile kind is Simple. In the Simple case a section list animates in above a row. Otherwise an
 * alternate section list slides in to the left of the body inside that row. Both lists get the
 * same descriptors, filtered by the profile's selection, plus the count of hidden settings. The
 * body picks its content from the inspector's current route: time-sorted config entries for home,
 * a details screen for flows, or plugin content for a plugin route. The details path installs
 * several composition locals around a profile screen whose detail content passes most inspector
 * and navigator state and callbacks to profileContent.
 */
package app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.NavRoute.FlowsRoute
import app.ui.NavRoute.HomeRoute
import app.ui.NavRoute.PluginRoute
import ge.devtool.app.model.AppProfile
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.ui.chrome.InsetCards

/**
 * Profile state and hidden settings are read as Compose state, so a change to either recomposes
 * the panel. The two AnimatedVisibility blocks use simple and !simple, so only one section list is
 * meant to be visible once animations settle, though both can be on screen while a switch is
 * animating.
 */
@Composable
fun ColumnScope.Panel(
    host: FileRef,
    inspector: InspectorViewModel,
    navigator: DevToolNavigator,
    controller: ScreenState,
    snapshot: PluginSnapshot,
) {
    val accountState = CatalogStore.profileState.collectAsState()
    val secrets by SettingsStore.hidden.collectAsState()
    val simple = accountState.value.kind == ProfileKind.Simple

    // Recomputed only when the descriptor list or the profile's selection changes, not on every
    // recomposition. filterBy is given each descriptor's id as its key.
    val filteredPlugins = remember(snapshot.descriptors, accountState.value.selected) {
        filterBy(snapshot.descriptors, accountState.value.selected) { it.id }
    }

    // Simple profile: sections full-width, detail below them.
    AnimatedVisibility(
        visible = simple,
        enter = expandVertically(panelSpring()) + slideInVertically(panelSpring()) { -it } + fadeIn(),
        exit = shrinkVertically(panelSpring()) + slideOutVertically(panelSpring()) { -it } + fadeOut(),
    ) {
        sections(inspector, filteredPlugins, snapshot, secrets)
    }

    // The row takes the remaining height of the column through weight, so in the Simple case it
    // sits below the full-width sections.
    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Advanced profile: sections slide in beside the body.
        AnimatedVisibility(
            visible = !simple,
            enter = expandHorizontally(panelSpring(), Alignment.Start) + slideInHorizontally(panelSpring()) { -it } + fadeIn(),
            exit = shrinkHorizontally(panelSpring(), Alignment.Start) + slideOutHorizontally(panelSpring()) { -it } + fadeOut(),
        ) {
            sectionsAlt(inspector, filteredPlugins, snapshot, secrets)
        }
        // The body's top padding animates between half the card gap (Simple) and the full gap. It
        // uses the same spring as the section transitions so the body moves in step with them.
        val gap by animateDpAsState(
            if (simple) InsetCards.gap / 2 else InsetCards.gap,
            panelSpring(),
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(top = gap),
            contentAlignment = Alignment.TopStart,
        ) {
            body(host, inspector, navigator, controller, snapshot)
        }
    }
}

@Composable
private fun body(
    host: FileRef,
    inspector: InspectorViewModel,
    navigator: DevToolNavigator,
    controller: ScreenState,
    snapshot: PluginSnapshot,
) {
    // The route is bound to a name so the PluginRoute branch can read its descriptor through the
    // smart cast.
    when (val route = inspector.currentRoute()) {
        HomeRoute -> {
            // Entries are shown only for the selected source. With no source the list is empty.
            // Otherwise only entries whose key equals the source id are kept, in ascending time
            // order. For example, matching entries at times 30 and 10 plus one with another key
            // give the two matching entries ordered 10 then 30.
            val selected = snapshot.source?.id
            val sortedEntries = remember(snapshot.entries, selected) {
                if (selected == null) {
                    emptyList<ConfigEntry>()
                } else {
                    snapshot.entries
                        .filter { it.key == selected }
                        .sortedBy { it.time }
                }
            }
            sectionList(host, inspector, navigator, controller, snapshot.source, sortedEntries)
        }
        FlowsRoute -> {
            // Everything built by details can read the snapshot's preferences through
            // LocalPreferences.
            CompositionLocalProvider(LocalPreferences provides snapshot.context.preferences) {
                details(host, inspector, navigator, controller, snapshot)
            }
        }
        is PluginRoute -> {
            // The callback given to spacerContent sends the navigator to the "license"
            // destination.
            spacerContent(route.descriptor.id) {
                navigator.navigate("license")
            }
        }
    }
}

/**
 * A single spring spec used for every panel animation. A damping ratio of 0.8 is below 1, so
 * motion can overshoot slightly before settling. The type parameter lets the same settings serve
 * Dp, size and offset animations.
 */
private fun <T> panelSpring() = spring<T>(dampingRatio = 0.8f, stiffness = 400f)

@Composable
private fun details(
    host: FileRef,
    inspector: InspectorViewModel,
    navigator: DevToolNavigator,
    controller: ScreenState,
    snapshot: PluginSnapshot,
) {
    val source = snapshot.source
    val key = source?.id
    val profiles by controller.repository.state().collectAsState()
    val collapsed = inspector.isCollapsed()

    // Rebuilt when inspector or collapsed changes, so the ClickAction always carries the current
    // collapsed flag. Its callback collapses the inspector by calling setExpanded(false).
    val hoverAction = remember(inspector, collapsed) {
        ClickAction(collapsed) { inspector.setExpanded(false) }
    }

    // A PluginRef is created once per source id and reused across recompositions. It is null when
    // no source is selected.
    val reference = key?.let { remember(it) { PluginRefFactory.create(it) } }
    // Any workspace state other than Open becomes null here.
    val workspace = snapshot.context.workspace as? Workspace.Open
    val scope = rememberCoroutineScope()

    // The bound reference is remembered so LocalQueryHandler receives the same object on every
    // recomposition while the inspector is unchanged.
    val queryHandler = remember(inspector) { inspector::setQuery }
    // Null when there is no source. This value is not remembered, so createRenameState runs again
    // on each recomposition of details.
    val renameState = source?.let {
        createRenameState(
            source = it,
            renamer = controller.session,
            scope = scope,
            fileRef = host,
            onReload = snapshot.onReload,
        )
    }

    CompositionLocalProvider(
        LocalClickAction provides hoverAction,
        LocalInspector provides inspector.inspectorOf(),
        LocalQueryHandler provides queryHandler,
        LocalLogs provides controller.project.model.logs,
        LocalRenameState provides renameState,
    ) {
        profileScreen(
            source = key,
            host = host,
            fileSource = snapshot.context.source,
            workspace = workspace,
            reference = reference,
        ) {
            detail(snapshot, inspector, navigator, host, key, reference, workspace, profiles, controller)
        }
    }
}

private fun reloadPlugins() = CatalogStore.reload()

private fun reloadProfiles() = CatalogStore.reload()

@Composable
private fun sections(
    inspector: InspectorViewModel,
    filteredPlugins: List<PluginDescriptor>,
    snapshot: PluginSnapshot,
    secrets: Set<String>,
) {
    // Uses ItemEventBinder callbacks. Its reload goes through reloadPlugins, which calls
    // CatalogStore.reload().
    sectionGroup(
        route = inspector.currentRoute(),
        filteredPlugins = filteredPlugins,
        callbacks = remember(inspector) { ItemEventBinder(inspector) },
        onReload = snapshot.onReload,
        hiddenCount = secrets.size,
        onReloadProfiles = ::reloadPlugins,
    )
}

@Composable
private fun sectionsAlt(
    inspector: InspectorViewModel,
    filteredPlugins: List<PluginDescriptor>,
    snapshot: PluginSnapshot,
    secrets: Set<String>,
) {
    // Uses ItemEventRelay callbacks with sectionGroupAlt. Its reload goes through reloadProfiles,
    // which makes the same CatalogStore.reload() call.
    sectionGroupAlt(
        route = inspector.currentRoute(),
        filteredPlugins = filteredPlugins,
        callbacks = remember(inspector) { ItemEventRelay(inspector) },
        onReload = snapshot.onReload,
        hiddenCount = secrets.size,
        onReloadProfiles = ::reloadProfiles,
    )
}

@Composable
private fun detail(
    snapshot: PluginSnapshot,
    inspector: InspectorViewModel,
    navigator: DevToolNavigator,
    host: FileRef,
    source: String?,
    reference: PluginRef?,
    workspace: Workspace.Open?,
    profiles: List<AppProfile>,
    controller: ScreenState,
) {
    val fileSource = snapshot.context.source

    // Selection, connection and items come from the inspector.
    val selection = inspector.selection
    val connection = inspector.connection
    val items = inspector.items

    // Each toggle callback flips the inspector's current value at the moment it is invoked.
    // Bookmark and note checks use containsEntry with the Primary and Secondary kinds. Adding a
    // bookmark or note logs only when a source is set; with no source, the payload is dropped.
    profileContent(
        host = host,
        connection = connection,
        items = items,
        onAddFlow = remember(inspector) { StringEventBinder(inspector) },
        onOpenFile = remember(inspector) { StringEventRelay(inspector) },
        onSelect = remember(inspector) { ItemModelBinder(inspector) },
        importEnabled = inspector.importEnabled,
        onImportEnabledChanged = { inspector.setImportEnabled(!inspector.importEnabled) },
        exportEnabled = inspector.exportEnabled,
        onExportEnabledChanged = { inspector.setExportEnabled(!inspector.exportEnabled) },
        onStreamSelected = remember(navigator) { ChannelEventBinder(navigator) },
        readOnly = inspector.readOnly,
        onReadOnlyChanged = { inspector.setReadOnly(!inspector.readOnly) },
        onBundleSelected = { navigator.pushBundle(it) },
        onPairPushed = { f, l -> navigator.pushPair(f to l) },
        onPairDropped = { f, l -> navigator.dropPair(f to l) },
        stars = navigator.pairs,
        pinned = inspector.pinned,
        onPin = { inspector.setPinned(true) },
        hasBookmark = { containsEntry(snapshot.entries, source, EntryKind.Primary, it) },
        hasNote = { containsEntry(snapshot.entries, source, EntryKind.Secondary, it) },
        onAddBookmark = { payload -> source?.let { Logger.log(it, EntryKind.Primary, payload) } },
        onAddNote = { payload -> source?.let { Logger.log(it, EntryKind.Secondary, payload) } },
        profiles = profiles,
        logWindowStart = navigator.startTime,
        logWindowEnd = navigator.endTime,
        reference = reference,
        fileSource = fileSource,
        workspace = workspace,
        source = source,
        selection = selection,
        onSelection = { inspector.setSelection(it) },
        onUnpin = { inspector.setPinned(false) },
        panelWidth = inspector.panelWidth,
        onPanelWidthChange = { inspector.setPanelWidth(it.value) },
        focusPath = inspector.focusPath,
        onFocusPath = { inspector.setFocusPath(it) },
    )

    // The bundle section appears only while the navigator holds a bundle.
    navigator.bundle?.let {
        bundleSection(host, inspector, navigator, controller, it)
    }
}

/**
 * Returns false whenever source is null. Otherwise it is true if any single entry matches source,
 * kind and payload together. For example, an entry with key "a", kind Primary and value "x" makes
 * ("a", Primary, "x") true, but ("a", Secondary, "x") stays false.
 */
private fun containsEntry(
    entries: List<ConfigEntry>,
    source: String?,
    kind: EntryKind,
    payload: String,
): Boolean = source != null && entries.any { it.key == source && it.kind == kind && it.value == payload }
