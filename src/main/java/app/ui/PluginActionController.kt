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

    /** Whether [pr] may be enabled. Local plugins also pass when their
     *  id is in [allowedIds]; otherwise [allowedCheck] decides. */
    fun isAllowed(pr: PluginEntry, allowedIds: Set<String>): Boolean = when (pr) {
        is PluginEntry.Local -> pr.id in allowedIds || allowedCheck(pr.id)
        is PluginEntry.Remote -> allowedCheck(pr.id)
    }

    /** Display name of the plan that unlocks [pr]. */
    fun planFor(pr: PluginEntry): String = planLookup(pr.id)

    /** Whether [pr] is on the live blocklist. */
    fun isBlocked(pr: PluginEntry): Boolean = PluginBlocklist.get().isBlocked(pr.id)

    /** Pending update version for [pr], or null when no update is
     *  pending. */
    fun updateVersionOf(pr: PluginEntry): String? = CaseLinksRepository.versionOf(pr.id)

    /** Display label for [pr]. */
    fun labelOf(pr: PluginEntry): String = PluginText.format(pr.id)

    /** Called when the user taps Install on [pr]. Does nothing when
     *  [pr] is blocked or has a pending update. Local entries are
     *  enabled through [gate] when [allowedCheck] accepts them; remote
     *  entries are handed to the store for installation. */
    fun requestInstall(pr: PluginEntry) {
        // Blocked entries are rejected before anything else, so neither a local enable nor a
        // remote install starts for them.
        if (isBlocked(pr)) return
        // An entry with a pending update is not installed through this path.
        if (updateVersionOf(pr) != null) return
        // Only the local branch goes through gate; the remote install call runs on the caller's
        // thread. A local entry rejected by allowedCheck is left unchanged, with no feedback.
        when (pr) {
            // Local plugin: enabling it makes it active.
            is PluginEntry.Local -> if (allowedCheck(pr.id)) gate { enabledSetter(pr.id, true) }
            // Remote plugin: let the store install the entry.
            is PluginEntry.Remote -> store.install(pr.entry)
        }
    }

    /** Returns the id of [pr] when [allowedCheck] accepts it; otherwise
     *  switches the plugin off through [gate] and returns null. */
    fun requestEnable(pr: PluginEntry): String? {
        if (allowedCheck(pr.id)) return pr.id
        // A rejected plugin is actively switched off, not just skipped. The disable runs later
        // through gate, so null returns before it takes effect.
        gate { enabledSetter(pr.id, false) }
        return null
    }

    /** Uninstall path; delegates to the store. */
    fun deletePlugin(id: String) { store.delete(id) }

    /** Toggle through [gate]: switch [pr] off when its id is in
     *  [pendingKeys], otherwise switch it on unless it is blocked, has
     *  a pending update or is not accepted by [allowedCheck]. */
    fun requestToggle(pr: PluginEntry) {
        gate {
            // Membership is read inside gate, so it reflects the set when the block runs, not at
            // click time. Switching off skips the blocked, update and allowedCheck tests, so such
            // a plugin can still be turned off.
            val isPending = pr.id in pendingKeys()
            val isActive = isPending
            if (isActive) {
                enabledSetter(pr.id, false)
            } else if (!isBlocked(pr) && updateVersionOf(pr) == null && allowedCheck(pr.id)) {
                enabledSetter(pr.id, true)
            }
        }
    }

    /** Cancel the in-flight download for [pr], if the store has one. */
    fun cancelDownload(pr: PluginEntry) {
        // With no matching download the call is a no-op.
        val row = store.findDownload(pr.id) ?: return
        store.cancel(row)
    }

    /** Marks the store as refreshing, then asks it to refresh. */
    fun reload() {
        store.setRefreshing(true)
        store.refresh()
    }
}
