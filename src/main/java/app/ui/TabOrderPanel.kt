/*
 * Shows a settings section where the user reorders enabled plugin tabs by dragging or with arrow
 * keys. tabOrderSection reads the enabled plugins and the catalog's saved tab order, sorts the
 * plugins by that order and passes them to tabOrderList. tabOrderList owns one DragReorderState
 * shared by a row-wide drag detector and every tab. Each tab reports its bounds to that state and
 * draws itself at the offset the state returns. A finished drag commits the whole id list through
 * saveTabOrder, while an arrow key calls moveTab with the current order and the source and target
 * indices.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.PillControls
import ge.devtool.app.ui.chrome.focusRing
import ge.devtool.app.ui.chrome.uiId
import java.awt.Cursor

/**
 * Built once at file level from the AWT move cursor and shared by every tab.
 */
private val HoverCursor = PointerIcon(Cursor(Cursor.MOVE_CURSOR))

@Composable
fun tabOrderSection() {
  // Either flow emitting recomposes the section, which can re-sort the list below.
  val plugins by CaseLinksRepository.enabledPlugins().collectAsState()
  val catalog by CatalogStore.state.collectAsState()

  // Keyed on both inputs, so sorting reruns only when the plugin list or the saved order changes;
  // each plugin's id is the key matched against that order.
  val ordered =
      remember(plugins, catalog.tabOrder()) {
        TabOrder.sortByOrder(plugins, catalog.tabOrder()) { it.id }
      }

  HDivider()
  Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 16.dp)) {
    Text(
        "Tab order",
        color = ConductorChromeTokens.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(3.dp))
    Text(
        "Drag a plugin tab to move it in the navigation, or focus it and press \u2190 or \u2192. Home and Flows stay first.",
        color = ConductorChromeTokens.textMuted,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
    Spacer(Modifier.height(10.dp))
    // With no plugins, no list is drawn, so no drag state is created.
    if (ordered.isEmpty()) {
      Text(
          "No plugins are on.",
          color = ConductorChromeTokens.textDim,
          fontSize = 12.sp,
      )
    } else {
      // onCommit receives the full reordered id list, while onMove receives the current order plus
      // a from and to index.
      tabOrderList(ordered, onCommit = CatalogStore::saveTabOrder, onMove = CatalogStore::moveTab)
    }
  }
}

// Draws the plugin tabs in their current order and lets them be moved by dragging or with the
// arrow keys.
@Composable
fun tabOrderList(
    ordered: List<PluginDescriptor>,
    onCommit: (List<String>) -> Unit,
    onMove: (List<String>, Int, Int) -> Unit,
) {
  val ids = ordered.map { it.id }
  // Lets the loop below turn the drag state's id order back into descriptors.
  val byId = ordered.associateBy { it.id }
  // Remembered without a key, so it keeps only the first id list; the effect on the next line
  // pushes later lists into the same state.
  val drag = remember { DragReorderState(ids) }
  LaunchedEffect(ids) { drag.updateItems(ids) }
  // The drag detector sits on the whole row rather than on each tab, so drag positions are in row
  // coordinates, matching the bounds each tab reports.
  FlowRow(
      modifier =
          Modifier.uiId("settings.tabOrder")
              .fillMaxWidth()
              .pointerInput(Unit) {
                // finishDrag on a normal end may return a list, and only a non-null list is
                // committed; a cancelled drag discards its result.
                detectDragGestures(
                    onDragStart = { drag.beginDrag(it) },
                    onDragEnd = { drag.finishDrag()?.let(onCommit) },
                    onDragCancel = { drag.finishDrag(cancelled = true) },
                    onDrag = { change, amount ->
                      change.consume()
                      drag.moveDrag(amount)
                    })
              },
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Reading the drag state's order rather than ordered makes tabs follow the in-progress
        // drag.
        val order = drag.items
        order.forEachIndexed { index, id ->
          val plugin = byId[id] ?: return@forEachIndexed
          // Keying by id keeps each tab's remembered focus source with its plugin when tabs change
          // places.
          key(id) {
            // An out-of-range step is dropped: with four tabs, delta -1 at index 0 gives -1 and
            // nothing happens, while delta +1 at index 2 calls onMove(order, 2, 3).
            pluginTab(
                plugin = plugin,
                dragState = drag,
                onStep = { delta ->
                  (index + delta).takeIf { it in order.indices }?.let { onMove(order, index, it) }
                })
          }
        }
      }
}

// Focusable so a keyboard can reorder. Arrow keys only act when no drag is in progress.
@Composable
private fun pluginTab(
    plugin: PluginDescriptor,
    dragState: DragReorderState,
    onStep: (Int) -> Unit,
) {
  val glass = ConductorChromeTokens.isGlass
  val tabShape = RoundedCornerShape(8.dp)
  // True only for the tab currently being dragged.
  val selected = dragState.selectedKey == plugin.id
  val focusInteraction = remember { MutableInteractionSource() }
  val focused by focusInteraction.collectIsFocusedAsState()

  // Bounds are taken relative to the FlowRow, the same space the row's drag detector uses.
  Row(
      modifier =
          Modifier.onGloballyPositioned { dragState.putItemBounds(plugin.id, it.boundsInParent()) }
              .zIndex(if (selected) 1f else 0f)
              .graphicsLayer {
                // Read inside the layer block, so offset changes move the tab when it is drawn
                // without recomposing it.
                val offset = dragState.itemOffset(plugin.id)
                translationX = offset.x
                translationY = offset.y
              }
              .pointerHoverIcon(HoverCursor)
              .clip(tabShape)
              .background(if (glass) GlassFills.card else ConductorChromeTokens.bg1)
              .border(
                  width = if (selected) 2.dp else 1.dp,
                  color =
                      if (selected) {
                        // The dragged tab gets a thicker primary border.
                        ConductorChromeTokens.primary
                      } else {
                        if (glass) GlassFills.rim else PillControls.line
                      },
                  shape = tabShape)
              .then(if (focused) Modifier.focusRing(tabShape) else Modifier)
              .onKeyEvent { event ->
                if (dragState.selectedKey != null) return@onKeyEvent false
                // Reports the key as consumed only when it maps to a step; other keys pass on.
                arrowStep(event)?.also { onStep(it) } != null
              }
              .focusable(interactionSource = focusInteraction)
              .semantics(mergeDescendants = true) {}
              .height(30.dp)
              .padding(start = 10.dp, end = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Icon and name are merged into one semantics node by the modifier above.
    Icon(resolveIcon(plugin.icon), size = 14.dp, tint = ConductorChromeTokens.textDim)
    Text(
        plugin.name,
        color = ConductorChromeTokens.text,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1)
  }
}

/**
 * Only key-down counts, so one press and release moves a tab one place, not two.
 */
private fun arrowStep(event: KeyEvent): Int? {
  if (event.type != KeyEventType.KeyDown) return null
  return when (event.key) {
    Key.DirectionLeft -> -1
    Key.DirectionRight -> 1
    else -> null
  }
}
