/*
 * Drives the opened project's window through ui, covering section tabs and the profile switch,
 * bookmarks and notes written to entries.txt, the Flows toolbar, project rename, and analytics
 * with inspector state that a new view model reads back. Each UI test builds a TestHome in the
 * temporary folder, opens the project, then clicks tags and expects tags or texts to appear. The
 * last test runs without a window: it collects distinctEventKeys and distinctChanges in coroutines
 * over Compose snapshot state. Tests share stores such as CatalogStore, FilePickers.chooser and
 * ScenarioRegistry.
 */
package app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.networkstore.NetworkLogStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The control center's inspector: sections, routes, profile content, rename and its effects. */
@OptIn(ExperimentalTestApi::class)
class ControlCenterTest {
    /**
     * A fresh folder per test holds the home, the project and any bundle or second project.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun sectionsListHomeFlowsAndPluginsInTabOrderAndSwapWithTheProfile() = ui {
        // The extra text lists two hidden names, which Home later reports as "2 hidden".
        val t = TestHome(tmp, "hidden=token,password\n")
        // The order is saved before opening, so the plugin tabs come up with network-inspector
        // ahead of case-links.
        CatalogStore.saveTabOrder(listOf("network-inspector", "case-links"))
        openProject(t, "case-links", "network-inspector")
        val tabs = listOf("section.home", "section.flows", "section.network-inspector", "section.case-links")
        // Comparing left edges checks the order as laid out on screen rather than by position in
        // the semantics tree.
        val xs = tabs.map { onNodeWithTag(it).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(xs.sorted(), xs)
        assertTrue(text("2 hidden") && tag("sections.simple"))
        click("section.case-links")
        until { tag("plugin.page") && text("Case Links 2.0.0") }
        // Advanced replaces the simple section set with the advanced one.
        click("profile.advanced")
        until { tag("sections.advanced") && !tag("sections.simple") }
        // Turning case-links off in the profile only hides its tab, as the asserted state shows:
        // Advanced with just network-inspector.
        click("profile.plugin.case-links")
        until { !tag("section.case-links") }
        assertEquals(ProfileState(ProfileKind.Advanced, setOf("network-inspector")), CatalogStore.profileState.value)
        // Hidden by the profile the page stays; switched off, the route falls back to Home.
        assertTrue(tag("plugin.page"))
        CaseLinksRepository.setDisabled("case-links")
        until { tag("home") }
    }

    @Test fun homeListsTheBookmarksAndNotesAddedFromTheFlowsTabOldestFirst() = ui {
        val t = TestHome(tmp)
        openProject(t)
        click("section.flows")
        until { tag("flows.workspace") }
        // Selecting the login flow first gives the bookmark the value flow:login.
        click("row.flow:login")
        click("entry.bookmark")
        until { text("Bookmarked") }
        onNodeWithTag("entry.note").performTextInput("check the banner")
        click("entry.addNote")
        click("section.home")
        until { text("Bookmark: flow:login") && text("Note: check the banner") }
        val lines = File(t.project, "entries.txt").readLines()
        // Only the text after the first tab is compared, so the leading field of each line is
        // ignored; a bookmark is stored as Primary and a note as Secondary.
        assertEquals(listOf("Primary\tflow:login", "Secondary\tcheck the banner"), lines.map { it.substringAfter('\t') })
        // Attaching a Logger to the same project reads the file back in the same oldest-first
        // order.
        Logger.attach("shop-tests", t.project)
        assertEquals(listOf("flow:login", "check the banner"), Logger.entries.value.map { it.value })
    }

    @Test fun theFlowsControlsReachTheInspectorAndTheNavigator() = ui {
        val t = TestHome(tmp)
        val zip = File(tmp.root, "bundle.zip")
        // A one-entry zip holding flows/promo.flow gives the import something to offer.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("flows/promo.flow")); it.write("title: Promo\necho promo\n".toByteArray()); it.closeEntry() }
        openProject(t)
        click("section.flows")
        until { tag("flows.workspace") }
        click("flows.pin")
        until { tag("flows.unpin") }
        click("flows.follow")
        // Following swaps the button to Stop following and hides Log now.
        until { text("Stop following") && !text("Log now") }
        // Read-only hides the import action. Clearing it and setting the import flag brings the
        // action back.
        click("flag.readOnly")
        until { !tag("flows.import") }
        click("flag.readOnly")
        click("flag.import")
        // The replaced chooser hands the zip to the import without opening a dialog, and it is
        // reset once the import is done.
        FilePickers.chooser = { _, _ -> zip }
        click("flows.import")
        until { tag("bundle.section") && text("flows/promo.flow") }
        click("bundle.import")
        until { !tag("bundle.section") && tag("flow.promo") }
        FilePickers.chooser = null
        // Searching for promo filters the login row out and keeps the imported flow.
        onNodeWithTag("flows.search").performTextInput("promo")
        until { !tag("flow.login") && tag("flow.promo") }
    }

    @Test fun renameShowsTheProjectsNameRefusesEmptyAndTakenNamesAndRenames() = ui {
        val t = TestHome(tmp)
        val app = openProject(t)
        // A second project named Other gives the rename a taken name to refuse.
        app.renamer.add(tmp.newFolder("other").apply { File(this, "project.properties").writeText("name=Other\n") })
        // Only the file on disk changes, so the header picks up the new name after Refresh.
        File(t.project, "project.properties").writeText("name=Shop tests (disk)\n")
        click("section.flows")
        // The header shows the name on disk only after a background re-read, which moves Rename.
        onNodeWithText("Refresh").performClick()
        until { text("Shop tests (disk)") }
        click("profile.rename")
        // The field's semantics must contain the name from disk, which shows the field starts
        // filled with the current name.
        until { tag("rename.field") && onNodeWithTag("rename.field").fetchSemanticsNode().config.toString().contains("Shop tests (disk)") }
        onNodeWithTag("rename.field").performTextClearance()
        // Confirming an empty field is refused with a prompt.
        click("rename.confirm")
        until { text("Enter a name for the project.") }
        onNodeWithTag("rename.field").performTextInput("Other")
        click("rename.confirm")
        until { text("A project named \"Other\" exists already.") }
        onNodeWithTag("rename.field").performTextClearance()
        onNodeWithTag("rename.field").performTextInput("Shop")
        click("rename.confirm")
        // A successful rename closes the field and updates both the properties file and the
        // renamer's project list.
        until { !tag("rename.field") && text("Shop") }
        assertEquals("Shop", ProjectFiles.read(t.project).getProperty("name"))
        assertEquals("Shop", app.renamer.state.value.projects.first().name)
    }

    @Test fun effectsTrackTheInspectorOfferTheUpdateAndTheStateComesBackOnTheNextStart() = ui {
        val t = TestHome(tmp)
        t.startServer()
        try {
            val app = openProject(t)
            click("section.flows")
            until { tag("flows.workspace") }
            click("row.chain:release")
            click("cc.plugins")
            until { tag("plugins.dialog") }
            click("plugins.close")
            until { text("View update") }
            onNodeWithText("View update").performClick()
            // View update reopens the plugins dialog straight on the Updates tab.
            until { tag("plugins.dialog") && app.store.pluginsTab == ExtensionTab.Updates }
            click("plugins.close")
            val events = Analytics.events().joinToString("\n")
            // Each event is looked for as a substring of the joined log and passed as the assert
            // message, so a failure names the missing event.
            listOf("inspector_opened", "plugins_dialog_opened", "tab_opened tab=flows").forEach { assertTrue(it, it in events) }
            // The registry keeps the selected chain and the Flows route for this project.
            until { ScenarioRegistry.get("shop-tests").let { it.connection == "chain:release" && it.route == "flows" } }
            val entry = app.renamer.state.value.projects.single()
            // A fresh view model built from the same entry gets the saved connection and route
            // back, as a next start would.
            val next = InspectorViewModel(ProjectState(entry, DeviceTools(), NetworkLogStore()), entry.id)
            assertEquals(ConnectionState.ChainRef("release"), next.connection)
            assertEquals(NavRoute.FlowsRoute, next.currentRoute())
        } finally {
            t.stop()
        }
    }

    /**
     * Runs on snapshot state outside composition. set applies a change, sends apply notifications
     * and yields five times so both collectors can react before the next change.
     */
    @Test fun eventKeysSkipTheCurrentRouteAndOpenedFlagsCountOnlyOpenings() = runBlocking {
        var route by mutableStateOf<NavRoute>(NavRoute.HomeRoute)
        var open by mutableStateOf(true)
        val keys = mutableListOf<String>()
        var openings = 0
        val jobs = listOf(launch { distinctEventKeys { route }.collect { keys += it } }, launch { distinctChanges { open }.collect { openings++ } })
        suspend fun set(change: () -> Unit) { change(); Snapshot.sendApplyNotifications(); repeat(5) { yield() } }
        // An empty step lets the collectors read their initial values: the Home route adds no key
        // and the initial open counts as no opening.
        set {}
        val plugin = ge.devtool.app.plugin.api.PluginDescriptor("net", "Net", "network", "", "1", ge.devtool.app.plugin.api.PluginCategory.DEBUGGING, emptyList(), "", "", emptySet())
        set { route = NavRoute.FlowsRoute }
        set { route = NavRoute.PluginRoute(plugin) }
        // The renamed plugin keeps the id net, so it adds no key; keys follow the plugin id, not
        // its name.
        set { route = NavRoute.PluginRoute(plugin.copy(name = "Renamed")) }
        set { open = false }
        // Only the change from false back to true counts; setting true again is no change.
        set { open = true }
        set { open = true }
        // The collectors never end on their own, so they are cancelled before the asserts.
        jobs.forEach { it.cancel() }
        assertEquals(listOf("flows", "net"), keys)
        assertEquals(1, openings)
    }
}
