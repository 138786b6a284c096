package app.ui;

import java.util.Map;

/** A project's flows (or chains) as scenarios: item id to title and description. */
public record ScenarioGroup(String id, String name, Map<String, ScenarioItem> items) {
}
