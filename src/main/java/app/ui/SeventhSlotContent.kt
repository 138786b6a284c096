package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The seventh panel slot's content: its slot name. */
@Composable
fun SeventhSlotContent() {
    Text("Seventh slot")
}
