package app.ui

import kotlinx.coroutines.launch

/**
 * Wires the user-facing actions on a plugin (install, enable, toggle,
 * cancel, reload) to the underlying store. Holds no Compose state —
 * every method is a plain function the caller invokes from a click
 * handler.
 *
 * [allowedCheck] decides whether a plugin id may be enabled.
 * [planLookup] resolves the plan name shown for a plugin.
 * [gate] runs state changes in the background (by default launched on
 * [PluginScope]); [pendingKeys] supplies the ids the toggle treats as
 * switched on; [enabledSetter] flips the persisted enabled flag.
 */
class PluginActionController(
    private val store: PluginRepository,
    private val allowedCheck: (String) -> Boolean = PluginRegistry::isAllowed,
    private val planLookup: (String) -> String = { pluginId -> store.displayName(pluginId) },
    private val gate: (() -> Unit) -> Unit = { block -> PluginScope.scope().launch { block() } },
    private val pendingKeys: () -> Set<String> = { CaseLinksRepository.pending().value },
    private val enabledSetter: (String, Boolean) -> Unit = { pluginId, enabled ->
        if (enabled) CaseLinksRepository.setEnabled(pluginId)
        else CaseLinksRepository.setDisabled(pluginId)
    },
) {

    /** Whether [plugin] may be enabled. Local plugins also pass when their
     *  id is in [allowedIds]; otherwise [allowedCheck] decides. */
    fun isAllowed(plugin: PluginEntry, allowedIds: Set<String>): Boolean = when (plugin) {
        is PluginEntry.Local -> plugin.id in allowedIds || allowedCheck(plugin.id)
        is PluginEntry.Remote -> allowedCheck(plugin.id)
    }

    /** Display name of the plan that unlocks [plugin]. */
    fun planFor(plugin: PluginEntry): String = planLookup(plugin.id)

    /** Whether [plugin] is on the live blocklist. */
    fun isBlocked(plugin: PluginEntry): Boolean = PluginBlocklist.get().isBlocked(plugin.id)

    /** Pending update version for [plugin], or null when no update is
     *  pending. */
    fun updateVersionOf(plugin: PluginEntry): String? = CaseLinksRepository.versionOf(plugin.id)

    /** Display label for [plugin]. */
    fun labelOf(plugin: PluginEntry): String = PluginText.format(plugin.id)

    /** Called when the user taps Install on [plugin]. Does nothing when
     *  [plugin] is blocked or has a pending update. Local entries are
     *  enabled through [gate] when [allowedCheck] accepts them; remote
     *  entries are handed to the store for installation. */
    fun requestInstall(plugin: PluginEntry) {
        // Blocked entries are rejected before anything else, so neither a local enable nor a
        // remote install starts for them.
        if (isBlocked(plugin)) return
        // An entry with a pending update is not installed through this path.
        if (updateVersionOf(plugin) != null) return
        // Only the local branch goes through gate; the remote install call runs on the caller's
        // thread. A local entry rejected by allowedCheck is left unchanged, with no feedback.
        when (plugin) {
            // Local plugin: enabling it makes it active.
            is PluginEntry.Local -> if (allowedCheck(plugin.id)) gate { enabledSetter(plugin.id, true) }
            // Remote plugin: let the store install the entry.
            is PluginEntry.Remote -> store.install(plugin.entry)
        }
    }

    /** Returns the id of [plugin] when [allowedCheck] accepts it; otherwise
     *  switches the plugin off through [gate] and returns null. */
    fun requestEnable(plugin: PluginEntry): String? {
        if (allowedCheck(plugin.id)) return plugin.id
        // A rejected plugin is actively switched off, not just skipped. The disable runs later
        // through gate, so null returns before it takes effect.
        gate { enabledSetter(plugin.id, false) }
        return null
    }

    /** Uninstall path; delegates to the store. */
    fun deletePlugin(id: String) { store.delete(id) }

    /** Toggle through [gate]: switch [plugin] off when its id is in
     *  [pendingKeys], otherwise switch it on unless it is blocked, has
     *  a pending update or is not accepted by [allowedCheck]. */
    fun requestToggle(plugin: PluginEntry) {
        gate {
            // Membership is read inside gate, so it reflects the set when the block runs, not at
            // click time. Switching off skips the blocked, update and allowedCheck tests, so such
            // a plugin can still be turned off.
            val isPending = plugin.id in pendingKeys()
            if (isPending) {
                enabledSetter(plugin.id, false)
            } else if (!isBlocked(plugin) && updateVersionOf(plugin) == null && allowedCheck(plugin.id)) {
                enabledSetter(plugin.id, true)
            }
        }
    }

    /** Cancel the in-flight download for [plugin], if the store has one. */
    fun cancelDownload(plugin: PluginEntry) {
        // With no matching download the call is a no-op.
        val row = store.findDownload(plugin.id) ?: return
        store.cancel(row)
    }

    /** Marks the store as refreshing, then asks it to refresh. */
    fun reload() {
        store.setRefreshing(true)
        store.refresh()
    }
}
