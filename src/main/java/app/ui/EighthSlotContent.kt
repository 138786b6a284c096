package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The eighth panel slot's content: its slot name. */
@Composable
fun EighthSlotContent() {
    Text("Eighth slot")
}
