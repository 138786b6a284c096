package app.ui

/**
 * Per-card state, grouped into one value so the card takes a single
 * argument instead of many positional ones.
 */
internal data class PluginCardStatus(
    val installed: Boolean,
    val downloading: Boolean,
    val progress: Float?,
    val blocked: Boolean,
    /** Plan the plugin is locked behind, or null when it isn't locked. */
    val lockedPlan: String?,
    /** Newer version available for the plugin, or null when there is none. */
    val updateVersion: String?,
    /** Trial plan that applies to this plugin, or null when there is none. */
    val trialPlan: String?,
)
