/*
 * Exposes composable lambdas that render a short 12sp label naming the test backend for Android
 * and iOS devices; each public value forwards to a private composable that picks the text.
 */
package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object AutomationBackendLabels {
    val androidBackendLabel: @Composable (AndroidTestBackend) -> Unit = { AndroidBackendLabelContent(it) }

    val iosBackendLabel: @Composable (IosTestBackend) -> Unit = { IosBackendLabelContent(it) }

    @Composable
    private fun AndroidBackendLabelContent(backend: AndroidTestBackend) {
        // Every value other than IN_APP_SDK falls through to the UIAutomator text.
        Text(
            if (backend == AndroidTestBackend.IN_APP_SDK) "In-app SDK" else "UIAutomator",
            fontSize = 12.sp,
        )
    }

    @Composable
    private fun IosBackendLabelContent(backend: IosTestBackend) {
        Text(
            if (backend == IosTestBackend.IN_APP_SDK) "In-app SDK" else "XCUITest runner",
            fontSize = 12.sp,
        )
    }
}
