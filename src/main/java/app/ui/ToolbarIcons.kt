/*
 * Keeps the toolbar's icons as composable lambdas, each handing a ConductorIcons glyph, a size in
 * dp and a tint to Icon. projectIcon and changesIcon take their tint from the caller; the other
 * three use ConductorChromeTokens.textDim, which switches with the dark or light palette.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

object ToolbarIcons {
    /**
     * Draws the folder glyph at 15 dp, labelled "Project".
     */
    val projectIcon: @Composable (Color) -> Unit = { color ->
        Icon(ConductorIcons.folder, size = 15.dp, tint = color, contentDescription = "Project")
    }

    /** Draws the changes icon at 14 dp, labelled "Changes" and tinted with the passed color. */
    val changesIcon: @Composable (Color) -> Unit = { color ->
        Icon(ConductorIcons.changes, size = 14.dp, tint = color, contentDescription = "Changes")
    }

    /**
     * Passes no content description, unlike the two caller-tinted icons.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(ConductorIcons.toolbarClose, size = 15.dp, tint = ConductorChromeTokens.textDim)
    }

    val secondaryIcon: @Composable () -> Unit = {
        Icon(ConductorIcons.toolbarSecondary, size = 12.dp, tint = ConductorChromeTokens.textDim)
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(ConductorIcons.more, size = 12.dp, tint = ConductorChromeTokens.textDim)
    }
}
