/*
 * Lays out a screen with three parts: a side card on the left, a draggable divider, and a right
 * column. The side card shows either a project item list or a workspace editor, and the right
 * column stacks a flow list or pipeline/chain detail above a run detail panel. The side card's
 * width is held in an Animatable. A LaunchedEffect animates it toward the collapsed rail width or
 * the committed panelWidth, except during a drag, when the divider snaps it directly. Drag events
 * go from GapResizeHandle through resizableDivider into SidePanel's start, move, end and cancel
 * callbacks, in that order. Run results for the bottom panel are rebuilt on every composition from
 * the current selection, and the network log comes from an optional NetworkLogStore composition
 * local.
 */
package app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ge.devtool.app.model.AppProfile
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GapResizeHandle
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.panelAnimationSpec

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Defaults to null, so without a provider rememberClearAction returns a no-op and
 * rememberNetworkLogState returns null.
 */
val LocalNetworkLogStore = staticCompositionLocalOf<NetworkLogStore?> { null }
/**
 * Upper bound for both the live drag width and the committed width: three times the default
 * panelWidth.
 */
private val maxPanelWidth: Dp = ConductorChromeTokens.sectionDivider * 3
/**
 * Width of the collapsed panel; also the floor for the expanded card width and for the base width
 * a drag starts from.
 */
private val minPanelWidth = 30.dp
private val edgeInset = 24.dp

/**
 * Keeps its own state in selectedItemId, the width Animatable, isDragging and revealCount. All of
 * these except isDragging are remembered with projectRoot as key, so switching project resets
 * them.
 */
@Composable
fun SidePanel(
    request: FileRef,
    selection: ConnectionState?,
    flowIds: List<String>,
    onAddFlow: (String) -> Unit,
    onEditFlow: (String) -> Unit,
    onSelect: (ConnectionState) -> Unit,
    importEnabled: Boolean,
    onImport: () -> Unit,
    exportEnabled: Boolean,
    onExport: () -> Unit,
    onRename: (String, String) -> Unit,
    running: Boolean,
    onStop: () -> Unit,
    onOpenEditor: (EditorTarget) -> Unit,
    onPipelineEdit: (String, String) -> Unit,
    onChainEdit: (String, String) -> Unit,
    collapsed: Boolean,
    onCollapse: () -> Unit,
    isPipelineStarred: (String) -> Boolean,
    isChainStarred: (String) -> Boolean,
    onTogglePipelineStar: (String) -> Unit,
    onToggleChainStar: (String) -> Unit,
    profiles: List<AppProfile> = emptyList(),
    listExtra: Any? = null,
    listOverlay: Any? = null,
    detailHost: DetailHost? = null,
    source: FileSource? = null,
    entry: Workspace.WorkspaceEntry? = null,
    projectRoot: String? = null,
    tab: ProjectTab = ProjectTab.WORKSPACE,
    onTabSelected: (ProjectTab) -> Unit = {},
    onWidthCommitted: () -> Unit = {},
    panelWidth: Dp = ConductorChromeTokens.sectionDivider,
    onPanelWidthChange: (Dp) -> Unit = {},
    focusPath: String? = null,
    onFocusPath: (String) -> Unit = {},
) {
    // The header count is null when the entry or its content is missing.
    val tabBar: @Composable () -> Unit = {
        ProjectHeader(tab, entry?.content?.items?.size, onTabSelected)
    }
    // Used for the refresh action launched from the collapsed rail.
    val scope = rememberCoroutineScope()
    var selectedItemId by remember(projectRoot) { mutableStateOf<String?>(null) }
    // Non-null only on the PROJECT tab. Switching tabs hides the item detail overlay without
    // clearing selectedItemId, so returning to PROJECT shows the item again.
    val selectedItem = entry?.content?.items
        ?.firstOrNull { it.id == selectedItemId }
        ?.takeIf { tab == ProjectTab.PROJECT }

    // Resolves a project item to a flow, pipeline or chain selection.
    val onItemOpen: (String) -> Unit = { itemId ->
        selectedItemId = null
        val target = projectRoot?.let { ProjectLink.resolve(itemId, it) }
        if (target != null) {
            // The prefix picks the ConnectionState, e.g. "pipeline:p1" selects PipelineRef("p1").
            // A null projectRoot, an unresolved id or any other prefix selects nothing, though the
            // item selection has already been cleared.
            if (target.startsWith("flow:")) {
                onSelect(ConnectionState.Connected(target.removePrefix("flow:")))
            } else if (target.startsWith("pipeline:")) {
                onSelect(ConnectionState.PipelineRef(target.removePrefix("pipeline:")))
            } else if (target.startsWith("chain:")) {
                onSelect(ConnectionState.ChainRef(target.removePrefix("chain:")))
            }
        }
    }

    // Starts at the width for the current collapsed state without animating. A new projectRoot
    // creates a fresh Animatable.
    val animatable = remember(projectRoot) {
        Animatable(if (collapsed) minPanelWidth.value else panelWidth.value)
    }
    // Not keyed on projectRoot, so a drag in progress survives a project switch.
    var isDragging by remember { mutableStateOf(false) }
    // Relaunching on a key change cancels any animateTo still running from the previous launch.
    LaunchedEffect(collapsed, panelWidth, isDragging) {
        // While the divider is dragged, snapTo drives the width. An animateTo started here by a
        // panelWidth change would fight the drag. When the drag ends or is cancelled, the panel
        // moves to its resting width.
        if (isDragging) return@LaunchedEffect
        val target = if (collapsed) minPanelWidth.value else panelWidth.value
        // Skips the call when the width already matches, e.g. after onResizeEnd has itself
        // animated to the new target.
        if (animatable.value != target) {
            animatable.animateTo(target, panelAnimationSpec)
        }
    }
    // Reading the Animatable's value during composition recomposes this function on every
    // animation frame.
    val currentWidth = animatable.value.dp

    // Counts pending reveal requests for WorkspaceEditor, which resets the count through the
    // callback passed beside it.
    var revealCount by remember(projectRoot) { mutableIntStateOf(0) }
    val signal = LocalRevealSignal.current
    // Keyed on the flag, so each change from false to true adds one to revealCount and
    // acknowledges the signal.
    LaunchedEffect(signal.active) {
        if (signal.active) {
            revealCount++
            signal.acknowledge()
        }
    }

    Row(modifier = Modifier.fillMaxSize()) {
        // When collapsed, the card follows the animation and never goes below zero. When expanded,
        // it never drops below minPanelWidth, so a drag snapped to 10dp still shows a 30dp card.
        val sideWidth = if (collapsed) {
            currentWidth.coerceAtLeast(0.dp)
        } else {
            maxOf(currentWidth, minPanelWidth)
        }
        InsetCard(
            Modifier
                .padding(start = InsetCards.gap, bottom = InsetCards.gap)
                .width(sideWidth)
                .fillMaxHeight()
        ) {
            // The threshold is 30dp when expanded and 54dp when collapsed. When expanding from the
            // rail, content appears only once the width passes 54dp; when collapsing, it stays
            // until the width falls below 30dp.
            val railWidth = minPanelWidth + (if (collapsed) edgeInset else 0.dp)
            if (currentWidth < railWidth) {
                // A null reveal action is passed when nothing is selected.
                val onReveal: (() -> Unit)? = if (selection == null) null else {
                    {
                        onTabSelected(ProjectTab.WORKSPACE)
                        onWidthCommitted()
                        revealCount++
                    }
                }
                // Both tab lambdas switch the tab and call onWidthCommitted.
                CollapsedTabRail(
                    entry?.content?.items?.size,
                    {
                        onTabSelected(ProjectTab.WORKSPACE)
                        onWidthCommitted()
                    },
                    {
                        onTabSelected(ProjectTab.PROJECT)
                        onWidthCommitted()
                    },
                    onReveal,
                    { scope.launch { request.refresh() } },
                )
            } else {
                // Content is measured at no less than panelWidth even while the card is narrower
                // mid-animation, so it keeps its layout and is anchored to the end edge.
                val contentModifier = Modifier
                    .wrapContentWidth(Alignment.End, unbounded = true)
                    .width(maxOf(panelWidth, currentWidth))
                // Even on the PROJECT tab, the workspace editor is shown whenever source or entry
                // is null.
                if (source != null && entry != null && tab == ProjectTab.PROJECT) {
                    ProjectPanel(
                        source,
                        entry,
                        tabBar,
                        onItemOpen,
                        selectedItem?.id,
                        { selectedItemId = it.id },
                        contentModifier,
                    )
                } else {
                    WorkspaceEditor(
                        request,
                        selection,
                        onSelect,
                        onRename,
                        onEditFlow,
                        isPipelineStarred,
                        isChainStarred,
                        onTogglePipelineStar,
                        onToggleChainStar,
                        onCollapse,
                        tabBar,
                        revealCount,
                        { revealCount = 0 },
                        focusPath,
                        onFocusPath,
                        modifier = contentModifier,
                    )
                }
            }
        }

        // Setting isDragging stops the LaunchedEffect from animating. The returned base width is
        // floored at minPanelWidth, so a drag from a narrower width starts from 30dp.
        val onResizeStart: () -> Float = remember(animatable) {
            {
                isDragging = true
                maxOf(animatable.value, minPanelWidth.value)
            }
        }
        // The live width may go as low as zero but never above maxPanelWidth. snapTo cancels any
        // running animation on the Animatable.
        val onResize = remember<suspend (Float) -> Unit>(animatable) {
            { width -> animatable.snapTo(width.coerceIn(0f, maxPanelWidth.value)) }
        }
        // Dropping below half the default width collapses the panel; otherwise the width is clamped and kept.
        val onResizeEnd = remember<suspend (Float) -> Unit>(animatable, onCollapse, onPanelWidthChange, onWidthCommitted) {
            { width ->
                if (width < ConductorChromeTokens.sectionDivider.value / 2) {
                    // For example, if the default width were 200dp, releasing at 90dp collapses
                    // the panel, while releasing at 150dp clamps up to 200dp.
                    animatable.animateTo(minPanelWidth.value, panelAnimationSpec)
                    onCollapse()
                } else {
                    // The committed range runs from the default width up to three times it, so any
                    // release between half and the full default ends at the default.
                    val clamped = width.coerceIn(ConductorChromeTokens.sectionDivider.value, maxPanelWidth.value)
                    // The width is committed before animating. The resulting panelWidth change
                    // relaunches the effect, but it returns early because isDragging is still
                    // true.
                    onPanelWidthChange(clamped.dp)
                    onWidthCommitted()
                    animatable.animateTo(clamped, panelAnimationSpec)
                }
                // This runs only after animateTo finishes. The relaunched effect then finds the
                // Animatable already at its target and does not animate again.
                isDragging = false
            }
        }
        // A cancelled drag commits nothing; clearing isDragging returns the panel to its resting width.
        val onResizeCancel: () -> Unit = remember { { isDragging = false } }
        resizableDivider(onResizeStart, onResize, onResizeEnd, onResizeCancel)

        // Takes all remaining width to the right of the divider.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(end = InsetCards.gap),
            ) {
                val config = FlowListConfig(request, importEnabled, onImport, exportEnabled, onExport, running, profiles)
                val style = LocalFlowListStyle.current
                val onFlowPicked: (String) -> Unit = { id -> onSelect(ConnectionState.Connected(id)) }
                val callbacks = FlowListCallbacks(flowIds, onFlowPicked, onAddFlow)
                FlowListScaffold(style, config, listOverlay) {
                    // With no selection, the flow list is shown with nothing highlighted.
                    when (selection) {
                        null, is ConnectionState.Connected -> {
                            FlowList(
                                config,
                                (selection as? ConnectionState.Connected)?.id,
                                callbacks,
                                true,
                                !style.readOnly,
                                listExtra,
                                listOverlay,
                            )
                        }
                        is ConnectionState.PipelineRef -> {
                            // Editor callbacks wrap the selected pipeline id into EditorTarget
                            // values; the star state is read for that same id.
                            PipelineDetail(
                                request,
                                selection.id,
                                { id -> onOpenEditor(EditorTarget.Entry(id)) },
                                { parentId, childId -> onOpenEditor(EditorTarget.StepEntry(parentId, childId)) },
                                onPipelineEdit,
                                isPipelineStarred(selection.id),
                                { onTogglePipelineStar(selection.id) },
                            )
                        }
                        is ConnectionState.ChainRef -> {
                            // Choosing a nested pipeline or chain replaces the current selection,
                            // and slot edits carry the selected chain id.
                            ChainDetail(
                                request,
                                selection.id,
                                { id -> onSelect(ConnectionState.PipelineRef(id)) },
                                { id -> onSelect(ConnectionState.ChainRef(id)) },
                                { id -> onOpenEditor(EditorTarget.Entry(id)) },
                                { slot -> onOpenEditor(EditorTarget.ChainEntry(selection.id, slot)) },
                                { slot -> onChainEdit(selection.id, slot) },
                                isChainStarred(selection.id),
                                { onToggleChainStar(selection.id) },
                            )
                        }
                    }
                }
                // Covers the list area with the item detail. The entry!! cannot fail, because
                // selectedItem is found only among entry's items.
                if (selectedItem != null && source != null) {
                    InsetCard(Modifier.fillMaxSize()) {
                        ProjectItemDetail(
                            source,
                            selectedItem,
                            entry!!.name,
                            onItemOpen,
                            { selectedItemId = null },
                        )
                    }
                }
            }

            // At most one of these three ids is non-null, since the selection is a single subtype.
            val flowId = (selection as? ConnectionState.Connected)?.id
            val pipelineId = (selection as? ConnectionState.PipelineRef)?.id
            val chainId = (selection as? ConnectionState.ChainRef)?.id

            // Null unless the pipeline has a run record. The stored result, or a fresh RunResult,
            // takes status and timing from the run. Its error is the run's error unless that is
            // blank, then the stored error, else "".
            val pipelineResult = pipelineId?.let { id ->
                request.pipelineRun(id)?.let { run ->
                    val stored = run.results[id]
                    (stored ?: RunResult(id)).copy(
                        status = run.status,
                        error = run.error.ifBlank { stored?.error ?: "" },
                        startedAt = run.startedAt,
                        finishedAt = run.finishedAt,
                    )
                }
            }

            // Null unless the current chain run belongs to this chain.
            val chainResult = chainId?.let { id ->
                request.chainRun?.takeIf { it.chainId == id }?.let { run ->
                    val lines = buildList {
                        run.slots.forEachIndexed { index, slot ->
                            val key = SlotKeys.key(index, slot)
                            val label = resolveSlotLabel(request, id, slot)
                            val slotLines = run.slotLogs[key] ?: emptyList()
                            // The running slot may not have logs yet; fall back to the live pipeline run.
                            val liveLines = if (index == run.currentIndex && slotLines.isEmpty() && !isFlowSlot(slot)) {
                                val pipelineRun = request.currentPipelineRun
                                val slotPipelineId = pipelineIdOf(slot) ?: slot
                                if (pipelineRun != null && pipelineRun.id == slotPipelineId) {
                                    pipelineRun.results[slotPipelineId]?.lines ?: emptyList()
                                } else {
                                    emptyList()
                                }
                            } else {
                                emptyList()
                            }
                            val all = slotLines + liveLines
                            // Slots with no lines and no recorded status are left out of the log.
                            if (all.isEmpty() && run.slotStatuses[key] == null) return@forEachIndexed
                            // Slot numbers start at 1, so index 0 is shown as slot 1.
                            add("\u2500\u2500 \u25b6 Slot ${index + 1}: $label \u2500\u2500")
                            addAll(all)
                        }
                    }
                    // Names the first slot whose status is FAILED. The message is empty if the run
                    // did not fail or no slot is marked FAILED.
                    val failure = if (run.status == RunStatus.FAILED) {
                        run.slots.withIndex()
                            .firstOrNull { (index, slot) -> run.slotStatuses[SlotKeys.key(index, slot)] == RunStatus.FAILED }
                            ?.let { (index, slot) -> "Failed at slot ${index + 1}: ${resolveSlotLabel(request, id, slot)}" }
                            ?: ""
                    } else {
                        ""
                    }
                    RunResult(id, run.status, lines, failure, run.startedAt, run.finishedAt)
                }
            }

            // Flow results are tried first, then pipeline, then chain; only the one matching the
            // selection can be non-null.
            val detailResult = flowId?.let { request.flowResults[it] } ?: pipelineResult ?: chainResult
            val title = flowId?.let { request.findFlow(it)?.title }
                ?: pipelineId?.let { request.findPipeline(it)?.title }
                ?: chainId?.let { request.findChain(it)?.title }

            val clearLog = rememberClearAction()
            val networkLog = rememberNetworkLogState()
            val definitions = request.definitions
            // Built only for a pipeline or chain selection, and rebuilt only when the definitions
            // or any selected id change.
            val graph = remember(definitions, flowId, pipelineId, chainId) {
                (pipelineId ?: chainId)
                    ?.takeIf { flowId == null }
                    ?.let { GraphBuilder.build(request.definitions, it) }
            }
            RunDetailPanel(
                detailResult,
                title,
                running,
                onStop,
                {
                    // The run action follows the selection type and does nothing when nothing is
                    // selected.
                    if (flowId != null) {
                        request.actions.runFlow(flowId)
                    } else if (pipelineId != null) {
                        request.actions.runPipeline(pipelineId)
                    } else if (chainId != null) {
                        request.actions.runChain(chainId)
                    }
                },
                clearLog,
                detailHost,
                networkLog,
                Modifier.padding(end = InsetCards.gap, bottom = InsetCards.gap),
                graph,
            )
        }
    }
}

/**
 * Returns the store's state only when a store is provided and some registered plugin has
 * NETWORK_CAPTURE. collectAsState recomposes the caller when the descriptor list changes.
 */
@Composable
private fun rememberNetworkLogState(): StateFlow<List<NetworkTransaction>>? {
    val descriptors = PluginRegistry.descriptors.collectAsState().value
    val hasNetworkCapture = descriptors.any { PluginDescriptorUtils.hasCapability(it, PluginCapability.NETWORK_CAPTURE) }
    val store = LocalNetworkLogStore.current
    return store?.state?.takeIf { hasNetworkCapture }
}

/**
 * Remembered per store so the lambda keeps its identity across recompositions; it does nothing
 * when there is no store.
 */
@Composable
private fun rememberClearAction(): () -> Unit {
    val store = LocalNetworkLogStore.current
    return remember(store) { { store?.clear() } }
}

/**
 * Turns the handle's relative deltas into absolute widths for the caller's callbacks.
 */
@Composable
private fun resizableDivider(
    onDragStart: () -> Float,
    onDrag: suspend (Float) -> Unit,
    onDragEnd: suspend (Float) -> Unit,
    onDragCancel: () -> Unit,
) {
    // Holds the absolute width of the current drag, e.g. a base of 300 followed by deltas of +5
    // and -2 gives 303.
    var dragWidth by remember { mutableStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // There is no separate start event: the first delta calls onDragStart for the base width. Each
    // delta then launches its own coroutine to apply the width.
    val onDelta: (Dp) -> Unit = remember(onDragStart, scope, onDrag) {
        { delta ->
            if (!dragging) {
                dragging = true
                dragWidth = onDragStart()
            }
            dragWidth += delta.value
            val width = dragWidth
            scope.launch { onDrag(width) }
        }
    }
    // A cancelled drag never calls onDragEnd, so no width is committed; onDragCancel ends the drag.
    val onCancel: () -> Unit = remember(onDragCancel) { { dragging = false; onDragCancel() } }
    // onDragEnd fires only if at least one delta started a drag, so a press with no movement
    // commits nothing.
    val onStopped = remember<suspend () -> Unit>(onDragEnd) {
        {
            if (dragging) {
                dragging = false
                onDragEnd(dragWidth)
            }
        }
    }
    GapResizeHandle(Orientation.Horizontal, onDelta, onDragCancel = onCancel, onDragEnd = onStopped)
}

/**
 * Tries the resolved slot name first, then "(inline)" for inline slots, and otherwise falls back
 * to the raw slot string.
 */
private fun resolveSlotLabel(request: FileRef, chainId: String, slot: String): String {
    return resolveSlotName(request, chainId, slot) ?: if (isInlineSlot(slot)) "(inline)" else slot
}
