package app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.storage.AppPaths
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.File
import java.util.zip.ZipFile

enum class RunStatus { RUNNING, PASSED, FAILED, STOPPED }

/** One run's outcome: its status, its log lines, its error and its times (epoch ms). */
data class RunResult(
    val id: String,
    val status: RunStatus = RunStatus.RUNNING,
    val lines: List<String> = emptyList(),
    val error: String = "",
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
)

/** A pipeline's run: its own status, times and error, and the results by pipeline and flow id. */
data class PipelineRun(
    val id: String,
    val status: RunStatus,
    val error: String,
    val startedAt: Long?,
    val finishedAt: Long?,
    val results: Map<String, RunResult>,
)

/** A chain's run: per slot key its log lines and status, and the slot running now. */
data class ChainRun(
    val chainId: String,
    val slots: List<String>,
    val slotLogs: Map<String, List<String>>,
    val slotStatuses: Map<String, RunStatus>,
    val currentIndex: Int,
    val status: RunStatus,
    val startedAt: Long?,
    val finishedAt: Long?,
)

/** A language of the project's assets: the card's name and its folder (`<lang>/assets`). */
data class AssetSpec(val id: String, val lang: String)

/** Starts runs of flows, pipelines and chains. */
class RunActions(private val ref: FileRef) {
    fun runFlow(id: String) = ref.launchRun("flow:$id", ref.findFlow(id)?.title ?: id) { device -> ref.execFlowRun(id, device) }
    fun runPipeline(id: String) = ref.launchRun("pipeline:$id", ref.findPipeline(id)?.title ?: id) { device -> ref.execPipeline(id, device) }
    fun runChain(id: String) = ref.launchRun("chain:$id", ref.findChain(id)?.title ?: id) { device -> ref.execChain(id, device) }
}

/**
 * An open project's flows: the definitions read from its folder [root], the runs on the selected
 * device and their results. Runs go one at a time; each step of a flow is a device command, except
 * `screenshot <name>`, which saves the screen to `screens/<flow>/<name>.png`.
 */
class FileRef(
    val root: File,
    private val tools: DeviceTools,
    private val device: () -> ConnectedDevice?,
    private val needDevice: (String) -> Unit = {},
    private val networkLog: NetworkLogStore? = null,
    private val journal: RunJournal? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    var definitions by mutableStateOf(DefinitionFiles.load(root))
        private set
    var flowResults by mutableStateOf<Map<String, RunResult>>(emptyMap())
        private set
    private var pipelineRuns by mutableStateOf<Map<String, PipelineRun>>(emptyMap())
    var currentPipelineRun by mutableStateOf<PipelineRun?>(null)
        private set
    var chainRun by mutableStateOf<ChainRun?>(null)
        private set
    var running by mutableStateOf(false)
        private set
    /** The message of the last failed export, or null. */
    var exportError by mutableStateOf<String?>(null)
        private set

    val actions = RunActions(this)

    /** The asset languages `project.properties` lists as `assets=Name:folder,...`. */
    val files: List<AssetSpec>
        get() = ProjectFiles.read(root).getProperty("assets").orEmpty().split(',').map { it.trim() }
            .filter { it.isNotEmpty() }.map { AssetSpec(it.substringBefore(':'), it.substringAfter(':', it)) }

    fun findFlow(id: String): FlowDef? = definitions.flows[id]
    fun findPipeline(id: String): PipelineDef? = definitions.pipelines[id]
    fun findChain(id: String): ChainDef? = definitions.chains[id]
    fun pipelineRun(id: String): PipelineRun? = pipelineRuns[id]

    /** Keys of every definition, `flow:`, `pipeline:` and `chain:` prefixed. */
    fun entries(): List<String> = definitions.flows.keys.map { "flow:$it" } +
        definitions.pipelines.keys.map { "pipeline:$it" } + definitions.chains.keys.map { "chain:$it" }

    fun errors(): List<String> = definitions.errors
    fun warnings(): List<String> = definitions.warnings

    /** Re-reads the definitions from the project folder. */
    suspend fun refresh() = withContext(Dispatchers.IO) { reload() }

    /** Re-reads the definitions and rescans the Project tab's listing of the folder. */
    internal fun reload() {
        definitions = DefinitionFiles.load(root)
        FileTasks.scan(root)
    }

    /** This project's flows as one scenario group. */
    fun scenarios(): List<ScenarioGroup> = listOf(
        ScenarioGroup("project", ProjectFiles.read(root).getProperty("name") ?: root.name,
            definitions.flows.mapValues { ScenarioItem(it.value.title, it.value.description) }),
    )

    fun chains(): List<ScenarioGroup> = listOf(
        ScenarioGroup("project", ProjectFiles.read(root).getProperty("name") ?: root.name,
            definitions.chains.mapValues { ScenarioItem(it.value.title, it.value.description) }),
    )

    fun callbacks(): CatalogCallbacks = CatalogCallbacks(
        { _, id, _, _ -> actions.runFlow(id) },
        { _, id, _, _ -> actions.runChain(id) },
    )

    // ---- Edits ----

    /** Makes `flows/<id>.flow`; the id must be a free portable name. */
    fun addFlow(id: String) {
        val name = id.trim()
        require(NameValidator.isPortableName(name) && !name.startsWith(".")) { "\"$name\" can't be a flow's id" }
        val file = DefinitionFiles.fileOf(root, DefinitionFiles.FLOWS, name)
        check(!file.exists()) { "A flow $name exists already" }
        file.parentFile.mkdirs()
        file.writeText(DefinitionFiles.format(DefinitionText(name, "", emptyList())))
        reload()
    }

    /** Gives flow [id] the title [title]. */
    fun renameFlow(id: String, title: String) = edit(DefinitionFiles.FLOWS, id) { it.copy(title = title.trim()) }

    /** Adds flow [flowId] at the end of pipeline [pipelineId]. */
    fun appendToPipeline(pipelineId: String, flowId: String) =
        edit(DefinitionFiles.PIPELINES, pipelineId) { it.copy(lines = it.lines + flowId.trim()) }

    /** Adds [slot] at the end of chain [chainId]. */
    fun appendToChain(chainId: String, slot: String) =
        edit(DefinitionFiles.CHAINS, chainId) { it.copy(lines = it.lines + slot.trim()) }

    private fun edit(folder: String, id: String, change: (DefinitionText) -> DefinitionText) {
        val file = DefinitionFiles.fileOf(root, folder, id)
        require(file.isFile) { "No ${file.name} in the project" }
        file.writeText(DefinitionFiles.format(change(DefinitionFiles.parse(file.readText(), id))))
        reload()
    }

    /** Writes [text] to the project file at [relativePath] and re-reads the definitions. */
    fun saveFile(relativePath: String, text: String) {
        File(root, relativePath).writeText(text)
        reload()
    }

    /**
     * Copies the `.flow` files of [source] (a flow file, a folder or a zip bundle) into the
     * project; a flow that exists already is skipped. Returns the ids copied.
     */
    fun importFlows(source: File): List<String> {
        val flowsDir = File(root, DefinitionFiles.FLOWS).apply { mkdirs() }
        val copied = mutableListOf<String>()
        fun take(name: String, text: () -> String) {
            val id = File(name).nameWithoutExtension
            val target = File(flowsDir, "$id.flow")
            if (File(name).extension == "flow" && !target.exists()) { target.writeText(text()); copied += id }
        }
        when {
            source.isDirectory -> source.walkTopDown().filter { it.isFile }.forEach { f -> take(f.name) { f.readText() } }
            source.extension == "zip" -> ZipFile(source).use { zip ->
                zip.entries().toList().filter { !it.isDirectory }.forEach { e -> take(e.name) { zip.getInputStream(e).reader().readText() } }
            }
            else -> take(source.name) { source.readText() }
        }
        reload()
        return copied
    }

    /** Copies every flow file into [target]; a failure is kept in [exportError]. */
    fun exportFlows(target: File): Result<Int> = runCatching {
        target.mkdirs()
        val files = File(root, DefinitionFiles.FLOWS).listFiles { f -> f.extension == "flow" }.orEmpty()
        files.forEach { it.copyTo(File(target, it.name), overwrite = true) }
        files.size
    }.also { exportError = it.exceptionOrNull()?.let { e -> "Couldn't export the flows to ${target.path}: ${e.message}" } }

    // ---- Runs ----

    /** Stops the running run, if any. */
    fun stop() {
        job?.cancel()
    }

    fun close() = scope.cancel()

    internal fun launchRun(key: String, title: String, block: suspend (ConnectedDevice) -> Unit) {
        if (running) return
        val target = device()?.takeIf { it.online }
        if (target == null) {
            needDevice(title)
            return
        }
        running = true
        val operation = OperationsStore.start("Run $title") { stop() }
        journal?.started(key, title)
        // Atomic: a stop before the run starts still reaches the finally block below.
        job = scope.launch(start = CoroutineStart.ATOMIC) {
            var before: Int? = null
            try {
                before = runInterruptible { tools.log(target).size }
                block(target)
            } finally {
                withContext(NonCancellable) {
                    before?.let { collectNetwork(target, it) }
                    journal?.finished(key, title, resultOf(key))
                    running = false
                    OperationsStore.finish(operation)
                }
            }
        }
    }

    /** The result of the run [key] names: `flow:`, `pipeline:` or `chain:` and the id. */
    private fun resultOf(key: String): RunResult? {
        val id = key.substringAfter(':')
        return when (key.substringBefore(':')) {
            "flow" -> flowResults[id]
            "pipeline" -> pipelineRuns[id]?.let { it.results[id]?.copy(status = it.status) }
            else -> chainRun?.let { RunResult(id, it.status, it.slotLogs.values.flatten(), "", it.startedAt, it.finishedAt) }
        }
    }

    /** Adds the requests the device logged during the run to the network log. */
    private fun collectNetwork(target: ConnectedDevice, before: Int) {
        val store = networkLog ?: return
        val line = Regex("I/Network: (\\S+) (\\S+) -> (\\d+)")
        tools.log(target).drop(before).mapNotNull { line.find(it) }.forEach { m ->
            val (method, url, status) = m.destructured
            store.add(NetworkTransaction(method, url, status.toInt(), target.displayName))
        }
    }

    private fun header(target: ConnectedDevice): String {
        val backend = if (target.platform == DevicePlatform.IOS) {
            if (SettingsStore.iosBackend.value == IosTestBackend.IN_APP_SDK) "In-app SDK" else "XCUITest runner"
        } else {
            if (SettingsStore.androidBackend.value == AndroidTestBackend.IN_APP_SDK) "In-app SDK" else "UIAutomator"
        }
        return "Device: ${target.displayName} (${target.serial}), backend: $backend"
    }

    /** Runs one step for at most `run.timeout` of `project.properties`; returns its error text, or null when it passed. */
    private suspend fun execStep(step: String, flowId: String, target: ConnectedDevice, sink: (String) -> Unit): String? {
        sink("\u25b6 $step")
        val timeoutMs = ProjectFiles.read(root).getProperty("run.timeout")?.toLongOrNull() ?: Preferences().timeoutMs
        val result = runInterruptible {
            if (step.startsWith("screenshot ")) {
                val name = "$flowId/${step.removePrefix("screenshot ").trim()}.png"
                tools.screenshot(target, File(root, "screens/$name"), timeoutMs).also {
                    if (it.ok) ImageLoader.record(AppPaths.indexFile(root.path), name, File(root, "screens/$name").path)
                }
            } else {
                tools.shell(target, step, timeoutMs)
            }
        }
        result.answer.lines().filter { it.isNotBlank() }.forEach { sink("  $it") }
        return if (result.ok) null else "$step: ${result.answer.ifBlank { "exit ${result.exit}" }}"
    }

    /** Runs flow [flowId]'s steps, stopping at the first that fails; returns that error or null. */
    private suspend fun execFlow(flowId: String, target: ConnectedDevice, sink: (String) -> Unit): String? {
        val flow = findFlow(flowId) ?: return "No flow $flowId"
        for ((index, step) in flow.steps.withIndex()) {
            execStep(step, flowId, target, sink)?.let { return "Step ${index + 1} failed: $it" }
        }
        return null
    }

    internal suspend fun execFlowRun(flowId: String, target: ConnectedDevice) {
        val started = System.currentTimeMillis()
        var result = RunResult(flowId, RunStatus.RUNNING, listOf(header(target)), "", started, null)
        flowResults = flowResults + (flowId to result)
        try {
            val error = execFlow(flowId, target) { line ->
                result = result.copy(lines = result.lines + line)
                flowResults = flowResults + (flowId to result)
            }
            result = result.copy(status = if (error == null) RunStatus.PASSED else RunStatus.FAILED, error = error.orEmpty())
        } catch (e: CancellationException) {
            result = result.copy(status = RunStatus.STOPPED, error = "Stopped")
            throw e
        } finally {
            flowResults = flowResults + (flowId to result.copy(finishedAt = System.currentTimeMillis()))
        }
    }

    /**
     * Runs pipeline [pipelineId]'s flows in order, stopping at the first that fails. A step failure
     * is the error of the stored result; the run's own error is for what stops the run itself.
     */
    internal suspend fun execPipeline(pipelineId: String, target: ConnectedDevice): PipelineRun {
        val started = System.currentTimeMillis()
        var stored = RunResult(pipelineId, RunStatus.RUNNING, listOf(header(target)), "", started, null)
        var run = PipelineRun(pipelineId, RunStatus.RUNNING, "", started, null, mapOf(pipelineId to stored))
        fun publish() {
            run = run.copy(results = run.results + (pipelineId to stored))
            currentPipelineRun = run
            pipelineRuns = pipelineRuns + (pipelineId to run)
        }
        publish()
        try {
            val pipeline = findPipeline(pipelineId)
            if (pipeline == null) {
                run = run.copy(status = RunStatus.FAILED, error = "No pipeline $pipelineId")
            } else {
                var error: String? = null
                for (flowId in pipeline.flows) {
                    stored = stored.copy(lines = stored.lines + "\u2500\u2500 ${findFlow(flowId)?.title ?: flowId} \u2500\u2500")
                    publish()
                    error = execFlow(flowId, target) { line -> stored = stored.copy(lines = stored.lines + line); publish() }
                    if (error != null) break
                }
                val status = if (error == null) RunStatus.PASSED else RunStatus.FAILED
                stored = stored.copy(status = status, error = error.orEmpty())
                run = run.copy(status = status)
            }
        } catch (e: CancellationException) {
            stored = stored.copy(status = RunStatus.STOPPED)
            run = run.copy(status = RunStatus.STOPPED, error = "Stopped")
            throw e
        } finally {
            val finished = System.currentTimeMillis()
            stored = stored.copy(finishedAt = finished)
            run = run.copy(finishedAt = finished)
            publish()
            currentPipelineRun = null
        }
        return run
    }

    /** Runs chain [chainId]'s slots in order, stopping at the first that fails. */
    internal suspend fun execChain(chainId: String, target: ConnectedDevice) {
        val chain = findChain(chainId) ?: return
        var run = ChainRun(chainId, chain.slots, emptyMap(), emptyMap(), -1, RunStatus.RUNNING, System.currentTimeMillis(), null)
        chainRun = run
        try {
            for ((index, slot) in chain.slots.withIndex()) {
                val key = SlotKeys.key(index, slot)
                run = run.copy(currentIndex = index, slotStatuses = run.slotStatuses + (key to RunStatus.RUNNING))
                chainRun = run
                val sink: (String) -> Unit = { line ->
                    run = run.copy(slotLogs = run.slotLogs + (key to (run.slotLogs[key].orEmpty() + line)))
                    chainRun = run
                }
                if (index == 0) sink(header(target))
                val passed = when {
                    isFlowSlot(slot) -> execFlow(slot.removePrefix("flow:"), target, sink)?.also(sink) == null
                    isInlineSlot(slot) -> execStep(slot.removePrefix("inline:"), chainId, target, sink)?.also(sink) == null
                    else -> {
                        val result = execPipeline(pipelineIdOf(slot) ?: slot, target)
                        val stored = result.results[result.id]
                        run = run.copy(slotLogs = run.slotLogs + (key to stored?.lines.orEmpty() +
                            listOf(result.error, stored?.error.orEmpty()).filter { it.isNotBlank() }))
                        result.status == RunStatus.PASSED
                    }
                }
                val status = if (passed) RunStatus.PASSED else RunStatus.FAILED
                run = run.copy(slotStatuses = run.slotStatuses + (key to status))
                chainRun = run
                if (!passed) {
                    run = run.copy(status = RunStatus.FAILED)
                    return
                }
            }
            run = run.copy(status = RunStatus.PASSED)
        } catch (e: CancellationException) {
            run = run.copy(status = RunStatus.STOPPED)
            throw e
        } finally {
            run = run.copy(finishedAt = System.currentTimeMillis())
            chainRun = run
        }
    }
}

/** The message of [fileRef]'s last failed export, or null when none failed. */
fun nameOrNull(fileRef: FileRef): String? = fileRef.exportError
