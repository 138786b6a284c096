package app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** What the page header shows, and the plugin tab order. */
data class CatalogState(
    val title: String = "Projects",
    val subtitle: String = "",
    val detail: String = "",
    private val order: List<String> = emptyList(),
) {
    fun tabOrder(): List<String> = order
}

enum class ProfileKind { Simple, Advanced }

/** The inspector profile: its layout kind and the plugin ids it shows (null shows all). */
data class ProfileState(val kind: ProfileKind = ProfileKind.Simple, val selected: Set<String>? = null)

/** The header, the tab order, the profile and the UI scale; the last three persist in the settings. */
object CatalogStore {
    private val header = MutableStateFlow(CatalogState())
    private val profile = MutableStateFlow(ProfileState())
    private val uiScale = MutableStateFlow(1f)

    val state: StateFlow<CatalogState> get() = ensureLoaded().let { header }
    val profileState: StateFlow<ProfileState> get() = ensureLoaded().let { profile }
    val uiScaleState: StateFlow<Float> get() = ensureLoaded().let { uiScale }

    private var loaded = false

    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        header.update { it.copy(order = SettingsStore.get("tabs.order").orEmpty().split(',').filter { id -> id.isNotBlank() }) }
        profile.value = ProfileState(
            if (SettingsStore.get("profile.kind") == ProfileKind.Advanced.name) ProfileKind.Advanced else ProfileKind.Simple,
            SettingsStore.get("profile.selected")?.split(',')?.filter { it.isNotBlank() }?.toSet(),
        )
        uiScale.value = SettingsStore.get("ui.scale")?.toFloatOrNull() ?: 1f
    }

    /** Re-reads the installed plugins and the persisted catalog values. */
    fun reload() {
        loaded = false
        SettingsStore.ensureLoaded()
        ensureLoaded()
        PluginRegistry.reload()
    }

    fun setHeader(title: String, subtitle: String, detail: String) {
        ensureLoaded()
        header.update { it.copy(title = title, subtitle = subtitle, detail = detail) }
    }

    fun saveTabOrder(order: List<String>) {
        ensureLoaded()
        SettingsStore.put("tabs.order", order.joinToString(","))
        header.update { it.copy(order = order) }
    }

    /** Moves the tab at [from] in [order] to [to] and saves the result. */
    fun moveTab(order: List<String>, from: Int, to: Int) {
        val moved = order.toMutableList().apply { add(to, removeAt(from)) }
        saveTabOrder(moved)
    }

    fun setProfile(kind: ProfileKind, selected: Set<String>?) {
        ensureLoaded()
        SettingsStore.put("profile.kind", kind.name)
        SettingsStore.put("profile.selected", selected?.joinToString(","))
        profile.value = ProfileState(kind, selected)
    }

    /** The density the UI draws at: the screen's [density] times the user's UI scale. */
    fun scale(density: Float): Float = density * uiScaleState.value

    /** Sets the UI scale, kept between half and twice the normal size. */
    fun setScale(scale: Float) {
        ensureLoaded()
        uiScale.value = scale.coerceIn(0.5f, 2f)
        SettingsStore.put("ui.scale", uiScale.value.toString())
    }
}

/** The items of [list] whose key is in [selected]; all of them when nothing is selected. */
fun <T> filterBy(list: List<T>, selected: Set<String>?, key: (T) -> String): List<T> =
    if (selected == null) list else list.filter { key(it) in selected }

object TabOrder {
    /** [items] in the saved [order]; items the order does not name keep their place after them. */
    fun <T> sortByOrder(items: List<T>, order: List<String>, key: (T) -> String): List<T> =
        items.sortedBy { item -> order.indexOf(key(item)).let { if (it < 0) Int.MAX_VALUE else it } }
}
