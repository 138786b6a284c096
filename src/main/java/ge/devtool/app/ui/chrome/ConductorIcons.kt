/*
 * Draws placeholder icons: each IconDef pairs a name with one of six solid shapes, and Icon paints
 * that shape on a Canvas of the given size in the caller's tint. ConductorIcons and NavIcons are
 * named catalogues of these definitions; several share a shape, such as folder and layers, so they
 * look identical when drawn.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/** The solid shape a placeholder icon draws. */
enum class IconShape { Circle, Square, Rounded, Triangle, Diamond, Bar }

/** A placeholder icon: one solid shape, tinted by the caller. */
@Immutable
data class IconDef(val name: String, val shape: IconShape)

object ConductorIcons {
    val folder = IconDef("folder", IconShape.Rounded)
    val changes = IconDef("changes", IconShape.Diamond)
    val refresh = IconDef("refresh", IconShape.Circle)
    val close = IconDef("close", IconShape.Square)
    val more = IconDef("more", IconShape.Bar)
    val export = IconDef("export", IconShape.Triangle)
    val toolbarClose = IconDef("toolbarClose", IconShape.Square)
    val toolbarSecondary = IconDef("toolbarSecondary", IconShape.Diamond)
    val layers = IconDef("layers", IconShape.Rounded)
    val clock = IconDef("clock", IconShape.Circle)
    val plugin = IconDef("plugin", IconShape.Square)
}

object NavIcons {
    val home = IconDef("home", IconShape.Square)
    val flows = IconDef("flows", IconShape.Triangle)
    val network = IconDef("network", IconShape.Circle)
    val deepLinks = IconDef("deepLinks", IconShape.Diamond)
    val accessibility = IconDef("accessibility", IconShape.Circle)
    val firebase = IconDef("firebase", IconShape.Triangle)
    val assistant = IconDef("assistant", IconShape.Rounded)
    val testCases = IconDef("testCases", IconShape.Bar)
    val migrate = IconDef("migrate", IconShape.Diamond)
}

/** Draws [icon]'s shape at [size] in [tint]. */
@JvmName("Icon_PP81a7o")
@Composable
fun Icon(icon: IconDef, modifier: Modifier = Modifier, size: Dp, tint: Color, contentDescription: String? = null) {
    // Semantics are added only when a description is given, so an icon without one carries no
    // content description.
    val described = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
    // Inside the draw lambda the bare name size would mean the Dp parameter, so this.size is used
    // for the canvas's pixel size.
    Canvas(described.size(size)) {
        val w = this.size.width
        val h = this.size.height
        when (icon.shape) {
            // With no centre or radius given, the circle is centred and its radius is half the
            // smaller side.
            IconShape.Circle -> drawCircle(tint)
            // Square leaves a 10% margin on every side: at 20 px it covers 2 to 18 on both axes.
            IconShape.Square -> drawRect(tint, Offset(w * 0.1f, h * 0.1f), this.size * 0.8f)
            // Rounded spans the full width and the middle 70% of the height with a corner radius
            // of 20% of the width; at 20 px that is y 3 to 17 with radius 4.
            IconShape.Rounded -> drawRoundRect(tint, Offset(0f, h * 0.15f), this.size.copy(height = h * 0.7f), CornerRadius(w * 0.2f))
            // Bar is a full-width strip over the middle fifth of the height, from 40% to 60%.
            IconShape.Bar -> drawRect(tint, Offset(0f, h * 0.4f), this.size.copy(height = h * 0.2f))
            // The apex sits at top centre and the base runs along the bottom edge.
            IconShape.Triangle -> drawPath(Path().apply { moveTo(w / 2, 0f); lineTo(w, h); lineTo(0f, h); close() }, tint)
            // Each point of the diamond touches the midpoint of one edge of the canvas.
            IconShape.Diamond -> drawPath(Path().apply { moveTo(w / 2, 0f); lineTo(w, h / 2); lineTo(w / 2, h); lineTo(0f, h / 2); close() }, tint)
        }
    }
}
