package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fourth panel slot's content: its slot name. */
@Composable
fun FourthSlotContent() {
    Text("Fourth slot")
}
