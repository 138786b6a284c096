package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The second panel slot's content: its slot name. */
@Composable
fun SecondSlotContent() {
    Text("Second slot")
}
