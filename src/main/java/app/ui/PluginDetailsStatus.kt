package app.ui

/**
 * Per-details-page state, bundled into one value.
 */
internal data class PluginDetailsStatus(
    val installed: Boolean,
    val enabled: Boolean,
    val downloading: Boolean,
    val progress: Float?,
    val error: String?,
    val updateVersion: String?,
    val blocked: Boolean,
    val lockedPlan: String?,
    /** Trial plan that applies to this plugin, or null when there is none. */
    val trialPlan: String?,
)
