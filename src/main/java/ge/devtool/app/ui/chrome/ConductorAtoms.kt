/*
 * Shared Compose building blocks for the app chrome: key hints, icon buttons, tooltips, cards,
 * drag handles, dividers and a notice dialog. Each reads its colours from ConductorChromeTokens,
 * PillControls or GlassFills during composition, and those tokens are backed by snapshot state, so
 * a theme change recolours them. GapResizeHandle takes its thickness from InsetCards.gap, turns
 * pointer drags into dp deltas for the caller, and runs the suspend end callback in a scope tied
 * to the composition.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Tags a chrome element so tests and tools can find it. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/** A keyboard shortcut hint such as "⌘,". */
@Composable
fun KeyHint(text: String, modifier: Modifier = Modifier) {
    // The modifier order matters: clip before background rounds the fill, and padding after
    // background keeps the fill under the padding.
    Text(
        text,
        modifier.clip(RoundedCornerShape(4.dp)).background(ConductorChromeTokens.bg2).padding(horizontal = 4.dp),
        color = ConductorChromeTokens.textMuted,
        fontSize = 11.sp,
    )
}

/** A square button that draws [icon]. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    icon: @Composable () -> Unit,
) {
    // Clip comes before clickable so the press indication stays inside the rounded corners; the
    // semantics description names a button that has only an icon and no text.
    Box(
        modifier.size(size).clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { icon() }
}

/** Shows [text] in a tooltip while the pointer rests on [content]. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    // TooltipArea is experimental foundation API, hence the opt-in on this function.
    TooltipArea(
        tooltip = {
            Surface(shape = RoundedCornerShape(4.dp), color = ConductorChromeTokens.bg2) {
                Text(text, Modifier.padding(6.dp), color = ConductorChromeTokens.text, fontSize = 12.sp)
            }
        },
    ) { content() }
}

object InsetCards {
    val gap: Dp = 12.dp
}

/** A rounded card on the first background. */
@Composable
fun InsetCard(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The same shape is used for clip and border so the outline follows the rounded corners; the
    // Soft theme swaps the opaque bg1 fill for a translucent white.
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier.clip(shape)
            .background(if (ConductorChromeTokens.isGlass) GlassFills.card else ConductorChromeTokens.bg1)
            .border(1.dp, PillControls.line, shape),
        content = content,
    )
}

/** The spring every panel width change moves on. */
val panelAnimationSpec: AnimationSpec<Float> = spring(dampingRatio = 0.85f, stiffness = 500f)

/** A thin draggable strip; [onDelta] gets each drag step, [onDragEnd] the release. */
@Composable
fun GapResizeHandle(
    orientation: Orientation,
    onDelta: (Dp) -> Unit,
    onDragCancel: () -> Unit = {},
    onDragEnd: suspend () -> Unit = {},
) {
    // onDragEnd is suspend but the gesture end callback is not, so it is launched in this scope,
    // which is cancelled when the handle leaves composition.
    val scope = rememberCoroutineScope()
    // Horizontal means a vertical strip dragged sideways, gap wide and full height; vertical is
    // gap high and full width.
    val base = if (orientation == Orientation.Horizontal) Modifier.width(InsetCards.gap).fillMaxHeight()
    else Modifier.height(InsetCards.gap).fillMaxWidth()
    Box(
        base.uiId("chrome.resizeHandle").pointerInput(orientation) {
            // Wrapping the launch returns Unit for the detectors' end callback; pointerInput is
            // keyed on orientation, so changing it restarts detection with the other detector.
            val end = { scope.launch { onDragEnd() }; Unit }
            if (orientation == Orientation.Horizontal) {
                // Each drag step is consumed so enclosing scrollables or gesture handlers don't
                // also act on it.
                detectHorizontalDragGestures(onDragEnd = end, onDragCancel = onDragCancel) { change, amount ->
                    change.consume()
                    // The pixel amount becomes dp through the pointer scope's density; for example
                    // 3 px at density 2 is 1.5 dp.
                    onDelta(amount.toDp())
                }
            } else {
                detectVerticalDragGestures(onDragEnd = end, onDragCancel = onDragCancel) { change, amount ->
                    change.consume()
                    onDelta(amount.toDp())
                }
            }
        },
    )
}

/** A one-pixel horizontal rule. */
@Composable
fun HDivider() {
    // Uses the pill outline colour, which is bg2, so dividers match card borders.
    Box(Modifier.fillMaxWidth().height(1.dp).background(PillControls.line))
}

/** The keyboard focus outline. */
fun Modifier.focusRing(shape: Shape): Modifier = border(2.dp, ConductorChromeTokens.primary, shape)

/** A message with one button that closes it. */
@Composable
fun NoticeDialog(title: String, message: String, button: String, onDismiss: () -> Unit) {
    // A dismiss request from outside the dialog and the button both call onDismiss, so the caller
    // can't tell them apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(button) } },
        title = { Text(title) },
        text = { Text(message) },
    )
}
