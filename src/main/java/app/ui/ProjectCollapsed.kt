/*
 * Builds the project panel's header row and the narrow bar shown when the panel is collapsed, both
 * drawn with the chrome tokens and icons. ProjectHeader is stateless: the caller passes the
 * current tab, and each pill reports its tab back through onSelect. CollapsedBar is a fixed column
 * of icon buttons that adds its optional entries only when their callback or count is non-null. In
 * both, a null changesCount hides the changes control, while zero shows it without a number. The
 * options menu keeps its own open flag locally, so no caller state tracks it.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.uiId

/**
 * Applied to the collapsed changes button only when a count is shown, leaving room for the number
 * stacked under the icon.
 */
private val ChangesButtonHeight = 34.dp

/**
 * The highlight moves only when the caller updates tab in response to onSelect, since this
 * function holds no selection state of its own.
 */
@Composable
internal fun ProjectHeader(
    tab: ProjectTab,
    changesCount: Int?,
    onSelect: (ProjectTab) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChromeTooltip("Project") { ProjectRowButton(tab, onSelect) }
        // A null count means the changes view is not offered at all, so its pill is left out
        // rather than shown empty.
        if (changesCount != null) {
            ChromeTooltip("Changes") { ChangesRow(tab, changesCount, onSelect) }
        }
    }
}

/**
 * Controls are stacked top to bottom in a fixed order inside a 30dp strip, and each optional one
 * appears only when its argument is non-null.
 */
@Composable
internal fun CollapsedBar(
    changesCount: Int?,
    onShowProject: () -> Unit,
    onChanges: () -> Unit,
    onLocateSelection: (() -> Unit)? = null,
    onExportProject: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .uiId("flows.projectCollapsed")
            .fillMaxHeight()
            .width(30.dp)
            .background(ConductorChromeTokens.bg1)
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChromeTooltip("Show project") { ShowProjectButton(onShowProject) }
        if (onLocateSelection != null) {
            ChromeTooltip("Locate selection") { LocateSelectionButton(onLocateSelection) }
        }
        if (changesCount != null) {
            ChromeTooltip("Changes") { ChangesButton(changesCount, onChanges) }
        }
        // Not wrapped in ChromeTooltip here because ProjectOptionsMenu already wraps its own
        // button in one.
        if (onExportProject != null) ProjectOptionsMenu(onExportProject)
    }
}

@Composable
private fun ProjectOptionsMenu(onExport: () -> Unit) {
    // The button click sets this to true and onDismiss sets it back to false, so the menu exists
    // in composition only while the flag is set.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        ChromeTooltip("Project options") { ProjectOptionsButton { open = true } }
        if (open) {
            val density = LocalDensity.current
            DropdownMenu(
                items = listOf(
                    MenuItem("Export project…", ConductorIcons.export, onClick = onExport),
                ),
                offset = IntOffset(density.run { 28.dp.roundToPx() }, 0),
                onDismiss = { open = false },
            )
        }
    }
}

@Composable
private fun ProjectRowButton(tab: ProjectTab, onSelect: (ProjectTab) -> Unit) {
    CountPill(
        isSelected = tab == ProjectTab.PROJECT,
        count = null,
        onClick = { onSelect(ProjectTab.PROJECT) },
        icon = ToolbarIcons.projectIcon,
    )
}

@Composable
private fun ChangesRow(tab: ProjectTab, count: Int, onSelect: (ProjectTab) -> Unit) {
    CountPill(
        isSelected = tab == ProjectTab.CHANGES,
        count = count.takeIf { it > 0 },
        onClick = { onSelect(ProjectTab.CHANGES) },
        icon = ToolbarIcons.changesIcon,
    )
}

@Composable
private fun CountPill(
    isSelected: Boolean,
    count: Int?,
    onClick: () -> Unit,
    icon: @Composable (Color) -> Unit,
) {
    // One source feeds both hoverable and clickable, so the hover state read below matches the
    // pointer over this exact pill.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Selection is checked before hover, so a selected pill keeps its selected fill even while the
    // pointer is over it.
    val pillBg = when {
        // Glass theme: the selected pill uses the raised glass fill.
        isSelected && ConductorChromeTokens.isGlass -> GlassFills.raised
        isSelected -> ConductorChromeTokens.accentBg
        hovered -> ConductorChromeTokens.bg2
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier
            .height(28.dp)
            .widthIn(min = 28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(pillBg)
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the icon tint follows selection; the count text below is always drawn in the indigo
        // foreground.
        val tinted = if (isSelected) ConductorChromeTokens.PillBg.indigoFg else ConductorChromeTokens.textDim
        icon(tinted)
        if (count != null) {
            Text(
                text = count.toString(),
                color = ConductorChromeTokens.PillBg.indigoFg,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun ProjectOptionsButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        contentDescription = "Project options",
        size = 24.dp,
        icon = ToolbarIcons.moreIcon,
    )
}

@Composable
private fun ShowProjectButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        contentDescription = "Show project",
        size = 24.dp,
        icon = ToolbarIcons.closeIcon,
    )
}

@Composable
private fun LocateSelectionButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        contentDescription = "Locate selection",
        size = 24.dp,
        icon = ToolbarIcons.secondaryIcon,
    )
}

@Composable
private fun ChangesButton(count: Int, onClick: () -> Unit) {
    // The height grows only when count is above zero, because ChangesCountIcon then adds a text
    // line beneath the icon; at zero the modifier adds no height.
    val modifier = if (count > 0) Modifier.height(ChangesButtonHeight) else Modifier
    IconButton(
        onClick = onClick,
        contentDescription = "Changes",
        modifier = modifier,
        size = 24.dp,
        icon = {
            ChangesCountIcon(count)
        },
    )
}

@Composable
private fun ChangesCountIcon(count: Int) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(ConductorIcons.changes, size = 14.dp, tint = ConductorChromeTokens.textDim)
        // At zero, only the icon is drawn, which matches the case where ChangesButton applies no
        // height.
        if (count > 0) {
            Text(
                text = count.toString(),
                color = ConductorChromeTokens.PillBg.indigoFg,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
