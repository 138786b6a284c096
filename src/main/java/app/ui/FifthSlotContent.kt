package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fifth panel slot's content: its slot name. */
@Composable
fun FifthSlotContent() {
    Text("Fifth slot")
}
