/*
 * Tracks long tasks in one shared StateFlow and draws them. start makes a new operation the
 * current one and adds it to the running list. progress, setMaximized and finish rewrite it by id
 * in both places, and finish then drops it from the running list while leaving it as current. The
 * composables only read this state and call back into the store: the corner lists running tasks,
 * the toast follows the current one, the screen shows a single operation, and ProjectLayer
 * collects the store itself.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A long task the program runs: a run, a plugin download or an export. */
data class Operation(
    val id: Long = 0,
    val title: String = "",
    val progress: Float? = null,
    val running: Boolean = false,
    val isMaximized: Boolean = false,
    val cancel: (() -> Unit)? = null,
)

/** [current] is the newest operation, running or just finished; [running] all that still run. */
data class OperationsState(val current: Operation = Operation(), val running: List<Operation> = emptyList())

object OperationsStore {
    private val flow = MutableStateFlow(OperationsState())
    val state: StateFlow<OperationsState> = flow
    /**
     * Starts at 1, so no real operation shares id 0 with the empty default Operation.
     */
    private var nextId = 1L

    /**
     * Serialises id allocation so two concurrent starts never get the same id.
     */
    @Synchronized
    fun start(title: String, cancel: (() -> Unit)? = null): Long {
        val op = Operation(nextId++, title, null, true, false, cancel)
        // A new operation replaces current even while others run: starting A (id 1) and then B (id
        // 2) gives current B and running [A, B].
        flow.update { OperationsState(op, it.running + op) }
        return op.id
    }

    /**
     * Progress is a fraction, since the toast multiplies it by 100; an unknown id changes nothing.
     */
    fun progress(id: Long, progress: Float) = change(id) { it.copy(progress = progress) }

    fun finish(id: Long) {
        // The first update marks both copies as stopped and unmaximized; the second removes the
        // task from running, so current keeps the finished task with running false.
        change(id) { it.copy(running = false, isMaximized = false) }
        flow.update { s -> s.copy(running = s.running.filterNot { it.id == id }) }
    }

    fun setMaximized(id: Long, maximized: Boolean) = change(id) { it.copy(isMaximized = maximized) }

    /**
     * current and the running list hold separate copies, so the block is applied to each copy that
     * matches the id.
     */
    private fun change(id: Long, block: (Operation) -> Operation) = flow.update { s ->
        s.copy(
            current = if (s.current.id == id) block(s.current) else s.current,
            running = s.running.map { if (it.id == id) block(it) else it },
        )
    }
}

/** The running operations in the page's corner, each with Maximize and Cancel. */
@Composable
fun OperationCorner(operations: OperationsState, store: UiStore) {
    // Nothing is drawn while no task runs, even if current still holds a finished one.
    if (operations.running.isEmpty()) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        Surface(Modifier.padding(12.dp).width(300.dp).uiId("operations.corner"), shape = RoundedCornerShape(8.dp), color = ConductorChromeTokens.bg2) {
            Column(Modifier.padding(8.dp)) {
                operations.running.forEach { op ->
                    Text(op.title, color = ConductorChromeTokens.text, fontSize = 12.sp)
                    OperationProgress(op)
                    Row {
                        TextButton(onClick = { OperationsStore.setMaximized(op.id, true) }) { Text("Maximize") }
                        // Cancel appears only for tasks started with a cancel lambda; pressing it
                        // calls that lambda and does not call finish.
                        op.cancel?.let { TextButton(onClick = it) { Text("Cancel") } }
                    }
                }
            }
        }
    }
}

@Composable
private fun OperationProgress(op: Operation) {
    // Copied to a local so the null check smart-casts.
    val progress = op.progress
    // Shows a determinate bar when progress is known and an indeterminate bar while running; a
    // finished task without progress shows no bar.
    if (progress != null) LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth())
    else if (op.running) LinearProgressIndicator(Modifier.fillMaxWidth())
}

/** A maximized operation over the whole page. */
@Composable
fun OperationScreen(operation: Operation, store: UiStore, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(ConductorChromeTokens.bg1).padding(32.dp).uiId("operations.screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(operation.title, color = ConductorChromeTokens.text, fontSize = 20.sp)
        OperationProgress(operation)
        Row {
            // Clears the maximized flag in the store; onClose is left to the caller.
            TextButton(onClick = { OperationsStore.setMaximized(operation.id, false) }) { Text("Restore") }
            operation.cancel?.let { TextButton(onClick = it) { Text("Cancel") } }
            TextButton(onClick = onClose) { Text("Close") }
        }
    }
}

/** A line at the top while the newest operation runs. */
@Composable
fun OperationToast(operation: Operation) {
    // Hidden as soon as finish marks the operation as stopped.
    if (!operation.running) return
    Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.TopCenter) {
        Surface(shape = RoundedCornerShape(16.dp), color = ConductorChromeTokens.accentBg) {
            // A progress of 0.42 reads " 42 %"; without progress, an ellipsis is shown.
            val percent = operation.progress?.let { " ${(it * 100).toInt()} %" } ?: "…"
            Text(operation.title + percent, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = ConductorChromeTokens.text, fontSize = 12.sp)
        }
    }
}

/** A thin bar across the top of the control center while an operation runs. */
@Composable
fun ProjectLayer(modifier: Modifier) {
    // Reads the store directly rather than taking the state as a parameter.
    val operations by OperationsStore.state.collectAsState()
    if (operations.running.isEmpty()) return
    Box(modifier, contentAlignment = Alignment.TopCenter) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
