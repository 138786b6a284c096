package app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * State for drag-and-drop reordering of keyed items. While a drag is in progress [items] holds the
 * live preview order; the order is committed (or restored) when the drag ends.
 */
class DragReorderState(originalOrder: List<String>) {
    /** Current order, updated live while an item is dragged. */
    var items by mutableStateOf(originalOrder)
        private set

    /** Key of the item being dragged, or null when no drag is in progress. */
    var selectedKey by mutableStateOf<String?>(null)
        private set

    /** Bounds of each item, by key. */
    private val itemBounds = mutableStateMapOf<String, Rect>()

    /** Current pointer position. */
    private var dragPosition by mutableStateOf(Offset.Zero)

    /** Offset that keeps the dragged item under the pointer; zero for every other item. */
    fun itemOffset(key: String): Offset {
        if (key != selectedKey) return Offset.Zero
        val itemRect = itemBounds[key] ?: return Offset.Zero
        // Example: pointer (50,120), grab offset (10,20), item top-left (0,60) gives an offset of
        // (40,40).
        return dragPosition - grabOffset - itemRect.topLeft
    }

    fun updateItems(order: List<String>) {
        // An order change during a drag is parked and applied on release.
        if (selectedKey != null) {
            pendingOrder = order
            return
        }
        items = order
        // Drop bounds of keys no longer listed so they can't be hit by a drag.
        itemBounds.keys.retainAll(order.toSet())
    }

    fun putItemBounds(key: String, bounds: Rect) {
        itemBounds[key] = bounds
    }

    fun beginDrag(position: Offset): Boolean {
        // An item whose bounds were never reported can't be grabbed.
        val key = items.firstOrNull { itemBounds[it]?.contains(position) == true } ?: return false
        selectedKey = key
        grabOffset = position - itemBounds.getValue(key).topLeft
        dragPosition = position
        lastSwapKey = null
        // Remember the order the drag started from.
        originalOrder = items
        return true
    }

    fun moveDrag(offset: Offset) {
        val dragging = selectedKey ?: return
        dragPosition += offset

        // Release a swap whose victim the cursor has left, so one position never ping-pongs.
        val last = lastSwapKey
        if (last != null && itemBounds[last]?.contains(dragPosition) != true) lastSwapKey = null

        val victimKey = items.firstOrNull { key ->
            key != dragging &&
                key != lastSwapKey &&
                itemBounds[key]?.contains(dragPosition) == true
        } ?: return

        val updated = items.toMutableList()
        val targetIndex = updated.indexOf(victimKey)
        updated.remove(dragging)
        // The index is read before removal, so the dragged key lands at the victim's old index.
        // Dragging A onto C in [A,B,C] gives [B,C,A].
        updated.add(targetIndex, dragging)
        items = updated
        lastSwapKey = victimKey
    }

    /**
     * Ends the drag. Returns the new order if it differs from the one the drag started from, or
     * null. A cancelled drag, or one during which an order change was parked, instead applies the
     * parked order (or the starting one) and returns null.
     */
    fun finishDrag(cancelled: Boolean = false): List<String>? {
        if (selectedKey == null) return null
        // Cleared before updateItems below, otherwise that call would park the order again instead
        // of applying it.
        selectedKey = null

        val committed = items
        val pending = pendingOrder
        pendingOrder = null

        if (pending != null || cancelled) {
            updateItems(pending ?: originalOrder)
            return null
        }

        // Lists compare by content, so a drag that ends back at its start returns null.
        return if (committed == originalOrder) null else committed
    }

    private var grabOffset = Offset.Zero
    private var lastSwapKey: String? = null
    private var originalOrder = originalOrder
    private var pendingOrder: List<String>? = null
}
