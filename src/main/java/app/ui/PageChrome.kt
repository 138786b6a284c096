package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

data class NotificationAction(val label: String, val onClick: () -> Unit)

/** A notification; a persistent one stays until dismissed, the others close after five seconds. */
data class DevNotification(
    val title: String,
    val message: String = "",
    val action: NotificationAction? = null,
    val persistent: Boolean = false,
    val kind: Kind = Kind.Info,
) {
    enum class Kind { Info, Success, Warning, Error }
}

/** Shows [AppNotifications] in the page's top-right corner, newest last. */
@Composable
fun OverlayHost() {
    val items by AppNotifications.state.collectAsState()
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopEnd) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items.takeLast(4).forEach { n -> NotificationCard(n) }
        }
    }
}

@Composable
private fun NotificationCard(n: DevNotification) {
    if (!n.persistent) {
        LaunchedEffect(n) {
            delay(5000)
            AppNotifications.dismiss(n)
        }
    }
    val accent = when (n.kind) {
        DevNotification.Kind.Success -> Color(0xFF2E9D5B)
        DevNotification.Kind.Warning -> Color(0xFFD08B16)
        DevNotification.Kind.Error -> Color(0xFFD04040)
        DevNotification.Kind.Info -> ConductorChromeTokens.primary
    }
    Surface(Modifier.width(320.dp).uiId("notification"), shape = RoundedCornerShape(8.dp), color = ConductorChromeTokens.bg2) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.width(4.dp).padding(vertical = 2.dp).background(accent)) { Text(" ", fontSize = 24.sp) }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(n.title, color = ConductorChromeTokens.text, fontSize = 13.sp)
                if (n.message.isNotEmpty()) Text(n.message, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
                n.action?.let { a -> TextButton(onClick = { a.onClick(); AppNotifications.dismiss(n) }) { Text(a.label) } }
            }
            TextButton(onClick = { AppNotifications.dismiss(n) }) { Text("Dismiss") }
        }
    }
}

/** The open popups and dialogs, each by its dismiss action. */
object PopupHost {
    val open = mutableStateListOf<() -> Unit>()

    fun dismissAll() {
        open.toList().forEach { it() }
        open.clear()
    }
}

/** Keeps [action] in [list] while the caller is shown; the newest [action] is the one run. */
@Composable
private fun RegisterWhileShown(list: MutableList<() -> Unit>, action: () -> Unit) {
    val latest by rememberUpdatedState(action)
    DisposableEffect(Unit) {
        val handler = { latest() }
        list += handler
        onDispose { list -= handler }
    }
}

/** Registers [onDismiss] with [PopupHost] while the caller is shown. */
@Composable
fun RegisterPopup(onDismiss: () -> Unit) = RegisterWhileShown(PopupHost.open, onDismiss)

/** Dims the page while a popup is open; a click on it closes them all. */
@Composable
fun DialogHost() {
    if (PopupHost.open.isEmpty()) return
    Box(Modifier.fillMaxSize().background(Color(0x33000000)).clickable { PopupHost.dismissAll() }.uiId("dialogHost.scrim"))
}

data class MenuItem(
    val label: String,
    val icon: IconDef? = null,
    val key: String = label,
    val description: String = "",
    val destructive: Boolean = false,
    val onClick: () -> Unit = {},
)

/** A popup menu of [items] at [offset]; choosing one runs it and closes the menu. */
@Composable
fun DropdownMenu(items: List<MenuItem>, offset: IntOffset, onDismiss: () -> Unit) {
    RegisterPopup(onDismiss)
    Popup(offset = offset, onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(8.dp), color = ConductorChromeTokens.bg2) {
            Column {
                items.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.label, color = if (item.destructive) Color(0xFFD04040) else ConductorChromeTokens.text) },
                        leadingIcon = item.icon?.let { { Icon(it, size = 14.dp, tint = ConductorChromeTokens.textDim) } },
                        onClick = { item.onClick(); onDismiss() },
                    )
                }
            }
        }
    }
}

/** Global commands: the window's menu and keys reach the page that answers them. */
object CommandBus {
    interface ProjectHandler {
        fun selectedProjectId(): String?
        fun closeProject()
        fun selectProject(id: String)
        fun projectName(id: String): String?
    }

    private val handlers = mutableStateListOf<ProjectHandler>()
    private val closeListeners = mutableListOf<() -> Unit>()

    /** The handler of the page shown now, or null. */
    val handler: ProjectHandler? get() = handlers.lastOrNull()

    fun registerHandler(handler: ProjectHandler) { handlers += handler }
    fun unregisterHandler(handler: ProjectHandler) { handlers -= handler }
    fun addCloseListener(listener: () -> Unit) { closeListeners += listener }
    fun removeCloseListener(listener: () -> Unit) { closeListeners -= listener }

    /** The close command (Esc): closes the dialogs and popups of the page. */
    fun sendClose() = closeListeners.toList().forEach { it() }
}

/** The back key's handlers; the newest shown answers it. */
object BackShortcuts {
    val handlers = mutableStateListOf<() -> Unit>()
    fun back(): Boolean = handlers.lastOrNull()?.let { it(); true } ?: false
}

/** Runs [onBack] when the back shortcut (Alt+Left) is pressed while the caller is shown. */
@Composable
fun BackShortcut(onBack: () -> Unit) = RegisterWhileShown(BackShortcuts.handlers, onBack)

object ScreenModifiers {
    fun page(modifier: Modifier): Modifier = modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)
}

/** The custom title bar's hit-test switch, when the window has one (macOS). */
object TitleBarCallbacks {
    private var callback: ((Boolean) -> Unit)? = null
    fun register(cb: ((Boolean) -> Unit)?) { callback = cb }
    fun setHitTest(enabled: Boolean) { callback?.invoke(enabled) }
}

/** The page header with [title], [subtitle] and [detail] above [content]. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HeaderHitbox(title: String, subtitle: String, detail: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(ConductorChromeTokens.bg1).padding(horizontal = 16.dp, vertical = 8.dp)
                .onPointerEvent(PointerEventType.Enter) { TitleBarCallbacks.setHitTest(true) }
                .onPointerEvent(PointerEventType.Exit) { TitleBarCallbacks.setHitTest(false) }
                .uiId("header"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = ConductorChromeTokens.text, fontSize = 15.sp)
            if (subtitle.isNotEmpty()) Text(subtitle, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
            if (detail.isNotEmpty()) Text(detail, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}

/** The version and the server the program talks to, in the page's corner. */
@Composable
fun CornerStatus(modifier: Modifier) {
    val server = SettingsStore.serverUrl() ?: "no server set"
    Text(
        "v${ThemeProvider.APP_VERSION} \u00b7 $server",
        modifier.padding(8.dp).uiId("cornerStatus"),
        color = ConductorChromeTokens.textMuted,
        fontSize = 11.sp,
    )
}

/** Asks the window to come to the front, for example when a run waits on the user. */
class FocusRequestBus {
    private val flow = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    fun requests(): Flow<Unit> = flow
    fun request() {
        flow.tryEmit(Unit)
    }

    companion object {
        private val instance = FocusRequestBus()
        fun get(): FocusRequestBus = instance
    }
}

/**
 * The UI state the page's dialogs share: the plugins dialog and its tab, and the settings sheet's
 * section. [onClose] backs out one step: a dialog, a maximized operation, then the project.
 */
class UiStore(private val closeProject: () -> Unit) {
    var pluginsDialogOpen by mutableStateOf(false)
    var pluginsTab by mutableStateOf(ExtensionTab.Marketplace)
    var settingsSection by mutableStateOf<String?>(null)

    fun openPlugins(tab: ExtensionTab) {
        pluginsTab = tab
        pluginsDialogOpen = true
    }

    fun onClose() {
        val op = OperationsStore.state.value.current
        when {
            pluginsDialogOpen -> pluginsDialogOpen = false
            settingsSection != null -> settingsSection = null
            op.isMaximized -> OperationsStore.setMaximized(op.id, false)
            else -> closeProject()
        }
    }
}
