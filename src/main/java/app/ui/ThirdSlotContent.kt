package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The third panel slot's content: its slot name. */
@Composable
fun ThirdSlotContent() {
    Text("Third slot")
}
