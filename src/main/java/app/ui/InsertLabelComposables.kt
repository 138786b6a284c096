/*
 * Provides the small "insert" label as a RowScope composable lambda, so callers can drop it
 * straight into a Row's content slot.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

object InsertLabelComposables {
    val insertLabel: @Composable RowScope.() -> Unit = { InsertLabelContent() }

    @Composable
    private fun RowScope.InsertLabelContent() {
        // The indigo color comes from the shared chrome tokens.
        Text(
            text = "insert",
            color = ConductorChromeTokens.indigo,
            fontSize = 10.sp,
        )
    }
}
