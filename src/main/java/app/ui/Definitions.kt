package app.ui

import java.io.File

data class FlowDef(val id: String, val title: String, val description: String, val steps: List<String>)
data class PipelineDef(val id: String, val title: String, val description: String, val flows: List<String>)
data class ChainDef(val id: String, val title: String, val description: String, val slots: List<String>)

/**
 * The project's flows, pipelines and chains as read from `flows/<id>.flow`,
 * `pipelines/<id>.pipeline` and `chains/<id>.chain`, with what is wrong in them.
 */
data class Definitions(
    val flows: Map<String, FlowDef> = emptyMap(),
    val pipelines: Map<String, PipelineDef> = emptyMap(),
    val chains: Map<String, ChainDef> = emptyMap(),
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
)

/** A definition file: a `title:` line, an optional `description:` line, then one item a line. */
data class DefinitionText(val title: String, val description: String, val lines: List<String>)

object DefinitionFiles {
    const val FLOWS = "flows"
    const val PIPELINES = "pipelines"
    const val CHAINS = "chains"

    fun parse(text: String, fallbackTitle: String): DefinitionText {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val title = lines.firstOrNull { it.startsWith("title:") }?.removePrefix("title:")?.trim()
        val description = lines.firstOrNull { it.startsWith("description:") }?.removePrefix("description:")?.trim()
        val body = lines.filterNot { it.startsWith("title:") || it.startsWith("description:") }
        return DefinitionText(title ?: fallbackTitle, description.orEmpty(), body)
    }

    fun format(def: DefinitionText): String = buildString {
        append("title: ").append(def.title).append('\n')
        if (def.description.isNotEmpty()) append("description: ").append(def.description).append('\n')
        def.lines.forEach { append(it).append('\n') }
    }

    fun fileOf(root: File, folder: String, id: String): File = File(root, "$folder/$id.${extensionOf(folder)}")

    private fun extensionOf(folder: String) = when (folder) { FLOWS -> "flow"; PIPELINES -> "pipeline"; else -> "chain" }

    /** The definitions of [folder]: only its own extension, so an editor backup such as `login.flow~` is skipped. */
    private fun read(root: File, folder: String): Map<String, DefinitionText> =
        File(root, folder).listFiles { f -> f.isFile && !f.name.startsWith(".") && f.extension == extensionOf(folder) }.orEmpty()
            .sortedBy { it.name.lowercase() }
            .associate { it.nameWithoutExtension to parse(it.readText(), it.nameWithoutExtension) }

    fun load(root: File): Definitions {
        val flows = read(root, FLOWS).mapValues { (id, d) -> FlowDef(id, d.title, d.description, d.lines) }
        val pipelines = read(root, PIPELINES).mapValues { (id, d) -> PipelineDef(id, d.title, d.description, d.lines) }
        val chains = read(root, CHAINS).mapValues { (id, d) -> ChainDef(id, d.title, d.description, d.lines) }
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        pipelines.values.forEach { p ->
            p.flows.filter { it !in flows }.forEach { errors += "Pipeline ${p.id} names a missing flow $it" }
            if (p.flows.isEmpty()) warnings += "Pipeline ${p.id} has no flows"
        }
        chains.values.forEach { c ->
            c.slots.forEach { slot ->
                val missing = when {
                    isInlineSlot(slot) -> false
                    isFlowSlot(slot) -> slot.removePrefix("flow:") !in flows
                    else -> (pipelineIdOf(slot) ?: slot) !in pipelines
                }
                if (missing) errors += "Chain ${c.id} names a missing slot $slot"
            }
            if (c.slots.isEmpty()) warnings += "Chain ${c.id} has no slots"
        }
        flows.values.filter { it.steps.isEmpty() }.forEach { warnings += "Flow ${it.id} has no steps" }
        return Definitions(flows, pipelines, chains, errors, warnings)
    }
}

/** A chain slot `flow:<id>` runs one flow. */
fun isFlowSlot(slot: String): Boolean = slot.startsWith("flow:")

/** A chain slot `inline:<step>` runs one step. */
fun isInlineSlot(slot: String): Boolean = slot.startsWith("inline:")

/** The pipeline id of a `pipeline:<id>` slot; null for any other slot (a bare id names a pipeline too). */
fun pipelineIdOf(slot: String): String? = slot.takeIf { it.startsWith("pipeline:") }?.removePrefix("pipeline:")

/** The title of the flow or pipeline [slot] of chain [chainId] names; null for inline or unknown slots. */
fun resolveSlotName(request: FileRef, chainId: String, slot: String): String? {
    if (request.findChain(chainId)?.slots?.contains(slot) != true) return null
    return when {
        isInlineSlot(slot) -> null
        isFlowSlot(slot) -> request.findFlow(slot.removePrefix("flow:"))?.title
        else -> request.findPipeline(pipelineIdOf(slot) ?: slot)?.title
    }
}

object SlotKeys {
    /** The key of the slot at [index]; the index keeps two equal slots of one chain apart. */
    fun key(index: Int, slot: String): String = "$index:$slot"
}

/** A node of a pipeline's or chain's graph: a flow, a pipeline, a chain or an inline step. */
data class GraphNode(val label: String, val kind: String, val children: List<GraphNode> = emptyList())

object GraphBuilder {
    /** The graph of pipeline or chain [id]: a chain's slots, each pipeline with its flows; null when unknown. */
    fun build(definitions: Definitions, id: String): GraphNode? {
        fun flow(flowId: String) = GraphNode(definitions.flows[flowId]?.title ?: "$flowId (missing)", "flow")
        fun pipeline(pid: String) = definitions.pipelines[pid]?.let { p -> GraphNode(p.title, "pipeline", p.flows.map(::flow)) }
            ?: GraphNode("$pid (missing)", "pipeline")
        definitions.pipelines[id]?.let { return pipeline(id) }
        val chain = definitions.chains[id] ?: return null
        return GraphNode(chain.title, "chain", chain.slots.map { slot ->
            when {
                isFlowSlot(slot) -> flow(slot.removePrefix("flow:"))
                isInlineSlot(slot) -> GraphNode(slot.removePrefix("inline:"), "step")
                else -> pipeline(pipelineIdOf(slot) ?: slot)
            }
        })
    }
}
