package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The sixth panel slot's content: its slot name. */
@Composable
fun SixthSlotContent() {
    Text("Sixth slot")
}
