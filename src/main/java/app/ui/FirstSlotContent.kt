package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The first panel slot's content: its slot name. */
@Composable
fun FirstSlotContent() {
    Text("First slot")
}
