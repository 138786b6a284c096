package app.ui

/** Where a panel's runs go; DEFAULT is the selected device. */
enum class TargetSpec { DEFAULT }

/** A panel's saved state. */
data class PanelState(
    val name: String,
    val target: TargetSpec,
    val selection: String?,
    val index: Int,
    val collapsed: Boolean,
    val pinned: Boolean,
    val refreshSeconds: Int,
    val error: String?,
)
