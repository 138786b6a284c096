/*
 * Models navigation destinations as a sealed set: two fixed screens with constant keys and titles,
 * plus a plugin entry whose route and label come from its descriptor.
 */
package app.ui

import ge.devtool.app.plugin.api.PluginDescriptor

internal sealed class NavRoute {
    abstract val route: String
    abstract val label: String

    object HomeRoute : NavRoute() {
        private const val NAME_LOWER = "home"
        private const val NAME_TITLE = "Home"

        override val route: String get() = NAME_LOWER
        override val label: String get() = NAME_TITLE
    }

    object FlowsRoute : NavRoute() {
        private const val NAME_LOWER = "flows"
        private const val NAME_TITLE = "Flows"

        override val route: String get() = NAME_LOWER
        override val label: String get() = NAME_TITLE
    }

    data class PluginRoute(val descriptor: PluginDescriptor) : NavRoute() {
        /**
         * The prefix keeps plugin routes distinct from the fixed keys, so an id of abc gives
         * plugin::abc.
         */
        override val route: String get() = "plugin::" + descriptor.id
        override val label: String get() = descriptor.name
    }
}
