package app.ui;

/** A run's case badge: where its case comes from and how the run compares. */
public record RunBadgeData(
      String srcWorkspace,
      String srcScenario,
      String srcModel,
      String srcViewName,
      int diffs,
      boolean replaySettled,
      boolean replayFailed,
      String replayError) {
}
