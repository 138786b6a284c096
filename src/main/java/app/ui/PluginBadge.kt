package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ge.devtool.app.ui.chrome.ConductorChromeTokens

/**
 * Small warning-coloured status dot pinned to the top-end corner of the
 * enclosing box, outlined with [color].
 */
@Composable
fun BoxScope.StatusBadge(color: Color, modifier: Modifier = Modifier) {
    // Order matters: clip precedes background so the warn fill is circular, and border follows it
    // so the ring in color is drawn over the fill's edge. The caller's modifier is applied before
    // all of these.
    Box(
        modifier = modifier
            .align(Alignment.TopEnd)
            // Sit slightly past the top-right corner so it reads as an
            // attached status dot.
            .offset(x = 3.dp, y = (-3).dp)
            .size(7.dp)
            .clip(CircleShape)
            .background(ConductorChromeTokens.warn)
            .border(1.dp, color, CircleShape),
    )
}
