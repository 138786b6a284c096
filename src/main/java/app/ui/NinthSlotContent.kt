package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The ninth panel slot's content: its slot name. */
@Composable
fun NinthSlotContent() {
    Text("Ninth slot")
}
