package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/** Runs a scenario or chain by (project id, item id, title, args). */
public record CatalogCallbacks(
      Function4<String, String, String, String, Unit> onRunScenario,
      Function4<String, String, String, String, Unit> onRunChain) {
}
