package app.ui;

/** A flow's case link as its row's chip shows it: the link state and where the case can go. */
public record ScenarioCaseLinkData(String state, boolean availableOdoo, boolean availableCodegen, boolean availableUft) {
}
