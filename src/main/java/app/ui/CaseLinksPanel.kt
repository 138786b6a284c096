package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import ge.devtool.app.plugin.api.ChainCaseLinks
import ge.devtool.app.plugin.api.LinkedScenario
import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.plugin.api.RunCases
import ge.devtool.app.plugin.api.ScenarioCaseLink

/**
 * Reads the repository's keys, descriptors and case state, then looks up the CASE_LINKS capability
 * slot and turns it into scenario, chain and run renderers; with no slot it returns
 * CaseSlots.empty().
 */
@Composable
fun rememberCaseLinks(): CaseSlots {
    // Reading these values during composition makes the caller recompose whenever any of the three
    // repository states changes.
    val keys = readKeys(CaseLinksRepository.keys().collectAsState())
    val descriptors = readDescriptors(CaseLinksRepository.descriptors().collectAsState())
    val caseState = readCaseState(CaseLinksRepository.caseState().collectAsState())
    // The three values serve only as remember keys, so the capability lookup reruns only when one
    // of them changes.
    val slot = remember(keys, descriptors, caseState) {
        CaseLinksRepository.capabilitySlot(PluginCapability.CASE_LINKS)
    }
    // Keyed on the slot id alone, so the renderer lambdas are rebuilt only when the slot itself
    // changes.
    return remember(slot) {
        slot?.slotsFor() ?: CaseSlots.empty()
    }
}

@Composable
private fun renderSlot(slot: String, name: String, data: Any) {
    // When the factory has no renderer for this slot and name, it returns null and nothing is
    // drawn.
    SlotRendererFactory.slotRenderer(slot, name, data)?.invoke()
}

private fun readKeys(state: State<Set<String>>): Set<String> = state.value
private fun readDescriptors(state: State<List<PluginDescriptor>>): List<PluginDescriptor> = state.value
private fun readCaseState(state: State<CaseLinksState>): CaseLinksState = state.value

// Builds the three case-link slot renderers bound to the plugin slot id.
private fun String.slotsFor(): CaseSlots = CaseSlots(
    scenario = { data: ScenarioCaseLinkData -> scenarioChipSlot(this, data) },
    chain    = { data: ChainCoverageData -> chainCoverageSlot(this, data) },
    run      = { data: RunBadgeData -> runBadgeSlot(this, data) },
)

@Composable
private fun scenarioChipSlot(slot: String, data: ScenarioCaseLinkData) =
    renderSlot(slot, "case_links.scenario_chip",
        ScenarioCaseLink(data.state(), data.availableOdoo(), data.availableCodegen(), data.availableUft()))

@Composable
private fun chainCoverageSlot(slot: String, data: ChainCoverageData) {
    // Keeps each linked scenario's id and name in list order; an empty list gives a payload with
    // no scenarios.
    val payload = ChainCaseLinks(data.linkedScenarios().map { LinkedScenario(it.id(), it.name()) })
    renderSlot(slot, "case_links.chain_coverage", payload)
}

@Composable
private fun runBadgeSlot(slot: String, data: RunBadgeData) {
    // Copies each RunBadgeData accessor into the RunCases field of the same name.
    val payload = RunCases(
        srcWorkspace = data.srcWorkspace(),
        srcScenario  = data.srcScenario(),
        srcModel     = data.srcModel(),
        srcViewName  = data.srcViewName(),
        diffs        = data.diffs(),
        replaySettled = data.replaySettled(),
        replayFailed  = data.replayFailed(),
        replayError   = data.replayError(),
    )
    renderSlot(slot, "case_links.run_badge", payload)
}
