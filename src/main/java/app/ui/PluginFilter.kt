package app.ui

import ge.devtool.app.plugin.api.PluginCategory

/**
 * Filter for the extensions list: the selected [tab], an optional
 * [category] (null means all categories) and the search [query].
 */
data class PluginFilter(val tab: ExtensionTab, val category: PluginCategory?, val query: String)
