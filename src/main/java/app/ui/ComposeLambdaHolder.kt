package app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Holds a shared composable lambda for column content.
 */
object ComposeLambdaHolder {

    /** Column content that shows [SpacerContent]. */
    val contentLambda: @Composable (ColumnScope) -> Unit = { SpacerContent.Content() }
}
