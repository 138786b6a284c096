package app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.util.Properties

/** What the licence server granted. */
data class LicenseData(val plan: String, val holder: String)

/**
 * The licence: only the licence server grants one, at `<devtool.server>/license/...`. Nothing
 * local, no key format, date or setting passes the check.
 */
object LicenseCorner {
    private val granted = MutableStateFlow<LicenseData?>(null)
    private val message = MutableStateFlow("Not checked yet")

    val status: StateFlow<String> = message

    fun isLicensed(): Boolean = granted.value != null

    /** Asks the server for this machine's licence; sets [status] to its answer. */
    fun check() {
        granted.value = null
        val server = SettingsStore.serverUrl() ?: run { message.value = "Unlicensed: no licence server set"; return }
        message.value = runCatching { grant(ServerClient.getText("$server/license/status")) }
            .fold({ "Licensed: ${it.plan}" }, { "Unlicensed: ${it.message}" })
        PluginRegistry.update()
    }

    /** Sends [key] to the licence server; the server's refusal is the result's error. */
    fun activate(key: String): Result<LicenseData> {
        val server = SettingsStore.serverUrl() ?: return Result.failure(IllegalStateException("No licence server set (devtool.server)"))
        return runCatching {
            grant(ServerClient.postText("$server/license/activate", "key=$key"))
        }.onSuccess { PluginRegistry.update() }.onFailure { message.value = "Refused: ${it.message}" }
    }

    /** Holds the licence the server's answer grants: `plan=` and `holder=` lines, as in its catalog. */
    private fun grant(answer: String): LicenseData {
        val props = Properties().apply { load(answer.reader()) }
        val plan = props.getProperty("plan") ?: error("The licence server sent no licence")
        return LicenseData(plan, props.getProperty("holder").orEmpty()).also { granted.value = it }
    }

    /** Checks the licence once when the page first shows. */
    @Composable
    fun Prepare() {
        LaunchedEffect(Unit) { withContext(Dispatchers.IO) { check() } }
    }

    @Composable
    fun rememberLicense(): Pair<Boolean, LicenseData?> {
        val data by granted.collectAsState()
        return (data != null) to data
    }

    @Composable
    fun Badge(data: LicenseData?, onClick: () -> Unit) {
        Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomStart) {
            AssistChip(onClick = onClick, label = { Text(data?.plan ?: "Licensed") }, modifier = Modifier.uiId("license.badge"))
        }
    }
}
