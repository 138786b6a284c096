/*
 * Bundles five action callbacks, install through upgrade, into one value.
 */
package app.ui

internal data class PluginDetailsActions(
    val onInstall: () -> Unit,
    val onUninstall: () -> Unit,
    val onToggleEnabled: () -> Unit,
    val onUpdate: () -> Unit,
    val onUpgrade: () -> Unit,
)
