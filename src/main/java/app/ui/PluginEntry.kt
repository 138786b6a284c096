/*
 * Gives the plugin list one shape for local plugin descriptors and marketplace entries. Local
 * copies a PluginDescriptor and is grouped as "Dev Scenario" with no version code; Remote wraps a
 * marketplace entry, is grouped as "Marketplace", and reports the installed version when there is
 * one.
 */
package app.ui

import ge.devtool.app.plugin.api.PluginCategory
import ge.devtool.app.plugin.api.PluginDescriptor

sealed class PluginEntry {
    abstract val id: String
    abstract val name: String
    abstract val icon: String
    abstract val description: String
    abstract val version: String
    abstract val category: PluginCategory
    abstract val group: String
    abstract val versionCode: Long?
    abstract val dependencies: List<String>
    abstract val releaseNotes: String

    data class Local(private val descriptor: PluginDescriptor) : PluginEntry() {
        override val id: String = descriptor.id
        override val name: String = descriptor.name
        override val icon: String = descriptor.icon
        override val description: String = descriptor.description
        override val version: String = descriptor.version
        override val category: PluginCategory = descriptor.category
        override val group: String = "Dev Scenario"
        override val versionCode: Long? = null
        /**
         * These are getters, so they read the descriptor on each access instead of copying its
         * values at construction.
         */
        override val dependencies: List<String> get() = descriptor.dependencies
        override val releaseNotes: String get() = descriptor.releaseNotes
    }

    data class Remote(
        val entry: MarketplacePluginEntry,
        private val installedVersion: String?,
    ) : PluginEntry() {
        override val id: String = entry.id
        override val name: String = entry.name
        override val icon: String = entry.icon
        override val description: String = entry.description
        /**
         * With installedVersion "1.2" and entry.version "1.4", this reports "1.2"; a null
         * installedVersion falls back to "1.4".
         */
        override val version: String = installedVersion ?: entry.version

        // Unknown category names fall back to INTEGRATIONS.
        override val category: PluginCategory = runCatching {
            // Uppercasing lets "integrations" match INTEGRATIONS; a failed valueOf throws inside
            // runCatching.
            PluginCategory.valueOf(entry.category.uppercase())
        }.getOrDefault(PluginCategory.INTEGRATIONS)
        override val group: String = "Marketplace"
        /**
         * Narrowed from Long? to non-null Long for marketplace entries.
         */
        override val versionCode: Long = entry.versionCode
        override val dependencies: List<String> get() = entry.dependencies
        override val releaseNotes: String get() = entry.releaseNotes
    }
}
