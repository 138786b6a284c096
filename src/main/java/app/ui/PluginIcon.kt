/*
 * Turns a plugin's icon key into its drawable definition in two steps: the key is first resolved
 * through PluginIcon.named, then each resulting value picks one fixed icon.
 */
package app.ui

import ge.devtool.app.plugin.api.PluginIcon
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.NavIcons

/**
 * Resolve a plugin's icon [key] to the [IconDef] drawn for it.
 */
fun resolveIcon(key: String): IconDef = when (PluginIcon.named(key)) {
    // These seven values use the navigation icon set.
    PluginIcon.NETWORK -> NavIcons.network
    PluginIcon.DEEP_LINKS -> NavIcons.deepLinks
    PluginIcon.ACCESSIBILITY -> NavIcons.accessibility
    PluginIcon.FIREBASE -> NavIcons.firebase
    PluginIcon.ASSISTANT -> NavIcons.assistant
    PluginIcon.TEST_CASES -> NavIcons.testCases
    PluginIcon.MIGRATE -> NavIcons.migrate
    // The last three come from ConductorIcons instead.
    PluginIcon.LAYERS -> ConductorIcons.layers
    PluginIcon.CLOCK -> ConductorIcons.clock
    PluginIcon.PLUGIN -> ConductorIcons.plugin
}
