/*
 * Turns the project's case links into payloads for three composable renderers and draws them.
 * CaseData reads CaseLinksState and a FileRef to build the data for a flow, a chain or a run.
 * CaseSlots bundles one renderer per kind, and empty() hands out a single shared no-op set.
 * SlotRendererFactory picks a renderer by slot name and payload type.
 */
package app.ui

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import ge.devtool.app.plugin.api.ChainCaseLinks
import ge.devtool.app.plugin.api.LinkedScenario
import ge.devtool.app.plugin.api.RunCases
import ge.devtool.app.plugin.api.ScenarioCaseLink
import ge.devtool.app.ui.chrome.uiId

/** The case-link renderers of the flow rows, a chain's detail and a run; empty draws nothing. */
class CaseSlots(
    val scenario: @Composable (ScenarioCaseLinkData) -> Unit,
    val chain: @Composable (ChainCoverageData) -> Unit,
    val run: @Composable (RunBadgeData) -> Unit,
) {
    companion object {
        /**
         * One shared instance, so every empty() call returns the same object.
         */
        private val EMPTY = CaseSlots({}, {}, {})
        fun empty(): CaseSlots = EMPTY
    }
}

/** The data of the case links of the project (`cases.txt`) for a flow, a chain and a run. */
object CaseData {
    fun scenario(state: CaseLinksState, flowId: String): ScenarioCaseLinkData? {
        // A flow with no entry in the links gives null, so no chip data is built.
        val links = state.links[flowId] ?: return null
        val targets = links.flatMap { it.targets }.toSet()
        // For example, links to scenarios A and B with targets {odoo} and {uft} give "linked to A,
        // B", true, false, true.
        return ScenarioCaseLinkData("linked to ${links.joinToString { it.scenarioName }}", "odoo" in targets, "codegen" in targets, "uft" in targets)
    }

    fun chain(state: CaseLinksState, request: FileRef, chainId: String): ChainCoverageData {
        // An unknown chain has no slots, so its coverage is empty.
        val flows = request.findChain(chainId)?.slots.orEmpty().flatMap { slot ->
            when {
                isFlowSlot(slot) -> listOf(slot.removePrefix("flow:"))
                // Inline slots name no flow and add nothing; other slots are looked up as
                // pipelines and add all their flows.
                isInlineSlot(slot) -> emptyList()
                else -> request.findPipeline(pipelineIdOf(slot) ?: slot)?.flows.orEmpty()
            }
        }
        // distinctBy keeps the first link per scenario id, so a scenario reached from two flows is
        // listed once.
        return ChainCoverageData(flows.flatMap { state.links[it].orEmpty() }.distinctBy { it.scenarioId }.map { LinkedScenario(it.scenarioId, it.scenarioName) })
    }

    fun run(state: CaseLinksState, request: FileRef, result: RunResult): RunBadgeData? {
        // Only the flow's first link names the scenario on the badge.
        val link = state.links[result.id]?.firstOrNull() ?: return null
        // Diffs count the lines that start with "Failure" after trimming or contain "failed". Any
        // status but RUNNING counts as settled, and a blank error becomes null.
        return RunBadgeData(
            request.root.name, link.scenarioName, link.flowId, request.findFlow(result.id)?.title ?: result.id,
            result.lines.count { it.trim().startsWith("Failure") || it.contains("failed") },
            result.status != RunStatus.RUNNING, result.status == RunStatus.FAILED, result.error.ifBlank { null },
        )
    }
}

/** Draws the case-link payloads of the running CASE_LINKS plugin [slot]. */
object SlotRendererFactory {
    fun slotRenderer(slot: String, name: String, data: Any): (@Composable () -> Unit)? {
        // Draws nothing unless a loaded plugin descriptor has this slot's id.
        if (PluginRegistry.descriptors.value.none { it.id == slot }) return null
        // Both the name and the payload's type must match a branch; any other pair gives null.
        return when {
            name == "case_links.scenario_chip" && data is ScenarioCaseLink -> {
                { AssistChip(onClick = {}, label = { Text(data.state, fontSize = 11.sp) }, modifier = Modifier.uiId("case.chip")) }
            }
            name == "case_links.chain_coverage" && data is ChainCaseLinks -> {
                { Text("Covers ${data.scenarios.size} scenarios: ${data.scenarios.joinToString { it.name() }}", fontSize = 12.sp, modifier = Modifier.uiId("case.coverage")) }
            }
            name == "case_links.run_badge" && data is RunCases -> {
                { AssistChip(onClick = {}, label = { Text("${data.srcScenario}: ${if (!data.replaySettled) "running" else if (data.replayFailed) "failed" else "passed"}, ${data.diffs} diffs", fontSize = 11.sp) }, modifier = Modifier.uiId("case.badge")) }
            }
            else -> null
        }
    }
}
