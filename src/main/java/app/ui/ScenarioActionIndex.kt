/*
 * Turns the catalog's scenario and chain projects into menu items whose keys hold the kind,
 * project id and item id. invokeAction then parses such a key back, looks the item up, and calls
 * the matching catalog callback with its title and the args.
 */
package app.ui

/**
 * builds menu items for the catalog's scenarios and chains, and runs the
 * one a "scenario::" or "chain::" key names.
 */
private class ScenarioActionIndex(private val catalog: FileRef) {

    fun buildMenuItems(): List<MenuItem> {
        val scenarioActions = catalog.scenarios().flatMap { project ->
            project.items().map { (itemId, it) ->
                MenuItem(
                    key = "scenario::${project.id()}/$itemId",
                    label = "${project.name()} › ${it.title()}",
                    description = it.description(),
                    destructive = false,
                )
            }
        }
        val chainActions = catalog.chains().flatMap { project ->
            project.items().map { (chainId, it) ->
                MenuItem(
                    key = "chain::${project.id()}/$chainId",
                    label = "${project.name()} › ${it.title()}",
                    description = it.description(),
                    destructive = false,
                )
            }
        }
        // Scenario items come first, then chain items, each in catalog order.
        return scenarioActions + chainActions
    }

    /** false only for keys that are neither scenarios nor chains */
    fun invokeAction(targetKey: String, args: String): Boolean {
        val payload = targetKey.substringAfter("::")
        // The split is at the last slash, so a project id may contain '/' but an item id may not:
        // "scenario::a/b/c" gives project "a/b" and item "c".
        val projectId = payload.substringBeforeLast('/')
        val itemId = payload.substringAfterLast('/')
        return when {
            targetKey.startsWith("scenario::") -> {
                val scenario = catalog.scenarios()
                    .firstOrNull { it.id() == projectId }?.items()?.get(itemId)
                // A stale key whose project or item is gone runs nothing, yet still returns true,
                // because the prefix alone decides the result.
                scenario?.let { catalog.callbacks().onRunScenario()(projectId, itemId, it.title(), args) }
                true
            }
            targetKey.startsWith("chain::") -> {
                val chain = catalog.chains()
                    .firstOrNull { it.id() == projectId }?.items()?.get(itemId)
                chain?.let { catalog.callbacks().onRunChain()(projectId, itemId, it.title(), args) }
                true
            }
            else -> false
        }
    }
}
