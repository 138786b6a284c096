package app.ui;

import ge.devtool.app.plugin.api.LinkedScenario;
import java.util.List;

/** The scenarios a chain's flows link to. */
public record ChainCoverageData(List<LinkedScenario> linkedScenarios) {
}
