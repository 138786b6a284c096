/*
 * Bundles a mapper from any value to ClickActions with composable content.
 */
package app.ui

import androidx.compose.runtime.Composable

class ComposableSlot(
    val mapper: (Any) -> ClickActions,
    val content: @Composable () -> Unit
)
