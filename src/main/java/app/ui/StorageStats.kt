package app.ui

/** Sizes of the three storage tiers; null until measured. */
data class StorageStats(
    val cache: Long? = null,
    val runnerArtifacts: Long? = null,
    val updates: Long? = null,
)
