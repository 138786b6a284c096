package ge.devtool.app.plugin.api;

/** A scenario a chain's flows link to. */
public record LinkedScenario(String id, String name) {
}
