package ge.devtool.app.plugin.api

import java.util.Properties

enum class PluginCategory { DEBUGGING, TESTING, PRODUCTIVITY, INTEGRATIONS }

enum class PluginCapability { CASE_LINKS, NETWORK_CAPTURE }

enum class PluginIcon {
    NETWORK, DEEP_LINKS, ACCESSIBILITY, FIREBASE, ASSISTANT, TEST_CASES, MIGRATE, LAYERS, CLOCK, PLUGIN;

    companion object {
        /** The icon a descriptor's key ("network", "test_cases", ...) names; PLUGIN when none. */
        fun named(key: String): PluginIcon = entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: PLUGIN
    }
}

/**
 * An installed or downloadable plugin, read from its properties file. [plan] is empty for a free
 * plugin, else the plan that unlocks it.
 */
data class PluginDescriptor(
    val id: String,
    val name: String,
    val icon: String,
    val description: String,
    val version: String,
    val category: PluginCategory,
    val dependencies: List<String>,
    val releaseNotes: String,
    val plan: String,
    val capabilities: Set<PluginCapability>,
) {
    companion object {
        fun from(p: Properties) = PluginDescriptor(
            id = p.getProperty("id", ""),
            name = p.getProperty("name", ""),
            icon = p.getProperty("icon", "plugin"),
            description = p.getProperty("description", ""),
            version = p.getProperty("version", ""),
            category = runCatching { PluginCategory.valueOf(p.getProperty("category", "").uppercase()) }
                .getOrDefault(PluginCategory.INTEGRATIONS),
            dependencies = list(p.getProperty("dependencies")),
            releaseNotes = p.getProperty("releaseNotes", ""),
            plan = p.getProperty("plan", ""),
            capabilities = list(p.getProperty("capabilities"))
                .mapNotNull { runCatching { PluginCapability.valueOf(it) }.getOrNull() }.toSet(),
        )

        internal fun list(value: String?): List<String> =
            value.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}

/** Payload of the scenario chip a CASE_LINKS plugin draws on a flow row. */
data class ScenarioCaseLink(val state: String, val availableOdoo: Boolean, val availableCodegen: Boolean, val availableUft: Boolean)

/** Payload of a chain's coverage: the scenarios its flows link to. */
data class ChainCaseLinks(val scenarios: List<LinkedScenario>)

/** Payload of a run's badge. */
data class RunCases(
    val srcWorkspace: String,
    val srcScenario: String,
    val srcModel: String,
    val srcViewName: String,
    val diffs: Int,
    val replaySettled: Boolean,
    val replayFailed: Boolean,
    val replayError: String?,
)
