package app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** The current [ClickAction]; disabled and a no-op by default. */
val LocalClickAction: ProvidableCompositionLocal<ClickAction> = compositionLocalOf { ClickAction(enabled = false) {} }
