/*
 * Tests the plugins dialog, the plugin tabs in the app and PluginActionController against a server
 * process that TestHome.startServer runs from stubs/server, whose data folder holds the catalog
 * and the downloadable plugin .properties files. withServer wraps most tests so that the server is
 * stopped even when an assertion fails, and installOld seeds an older network-inspector so that an
 * update is on offer. UI tests check tags and text plus the files under home/plugins and
 * settings.properties. The controller and download tests call PluginRepository directly and poll
 * with TestHome.waitFor, because refreshes and downloads finish in the background; the last test
 * covers the tab-order helpers with plain lists.
 */
package app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The plugins dialog, the plugin tabs and their order, against the stand-in marketplace. */
@OptIn(ExperimentalTestApi::class)
class PluginsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Copies the network-inspector 1.2.0 download with its version rewritten to 1.0.0, so the
     * marketplace's 1.2.0 reads as an update for it.
     */
    private fun TestHome.installOld(id: String = "network-inspector") = File(home, "plugins/$id.properties").apply {
        parentFile.mkdirs()
        writeText(File("stubs/server/data/downloads/network-inspector-1.2.0.properties").readText().replace("version=1.2.0", "version=1.0.0"))
    }

    /**
     * The finally stops the server process and clears devtool.server whether the block returns or
     * throws.
     */
    private fun <T> withServer(block: (TestHome) -> T): T {
        val t = TestHome(tmp)
        t.startServer()
        try { return block(t) } finally { t.stop() }
    }

    @Test fun theDialogFiltersSearchesAndShowsEachCardsStatus() = ui {
        withServer { t ->
            t.installOld()
            openProject(t)
            click("cc.plugins")
            until { tag("plugin.card.ai-assistant") && text("Blocked") }
            // Each card shows its own status: ai-assistant is blocked, deep-links needs Pro, and
            // the seeded network-inspector offers 1.2.0 with an update dot.
            assertTrue(text("Needs Pro") && text("Blocked") && text("Update 1.2.0") && tag("plugin.updateDot.network-inspector"))
            assertTrue(text("Marketplace \u00b7 integrations \u00b7 Opens screens"))
            click("plugins.category.TESTING")
            // The TESTING category keeps case-links and hides deep-links.
            until { !tag("plugin.card.deep-links") && tag("plugin.card.case-links") }
            click("plugins.tab.Installed")
            // The category choice stays while switching to Installed, where case-links drops out
            // because it is not installed.
            until { !tag("plugin.card.case-links") }
            click("plugins.category.DEBUGGING")
            until { tag("plugin.card.network-inspector") && text("Dev Scenario") }
            onNodeWithTag("plugins.search").performTextInput("nothing like it")
            // A search that matches no plugin shows the empty message.
            until { text("Nothing here.") }
        }
    }

    @Test fun installEnableDisableUpdateAndUninstallThroughTheDetails() = ui {
        withServer { t ->
            t.installOld()
            openProject(t)
            click("cc.plugins")
            until { tag("plugin.card.case-links") }
            click("plugin.card.case-links")
            // plugin.main acts on the plugin's current state: the first click installs, the second
            // switches it on so its section appears, the third switches it off again.
            click("plugin.main")
            until { File(t.home, "plugins/case-links.properties").isFile && text("Installed and off.") }
            click("plugin.main")
            until { tag("section.case-links") && text("The plugin is on.") }
            click("plugin.main")
            until { !tag("section.case-links") }
            click("plugin.uninstall")
            until { !File(t.home, "plugins/case-links.properties").exists() }
            click("plugins.tab.Updates")
            click("plugin.card.network-inspector")
            click("plugin.main")
            // On the Updates tab the main button rewrites the installed file to the marketplace
            // version.
            until { "version=1.2.0" in File(t.home, "plugins/network-inspector.properties").readText() }
            click("plugins.tab.Marketplace")
            click("plugin.card.ai-assistant")
            until { text("on the blocklist") }
            click("plugin.main")
            // A blocked plugin's main button installs nothing, so no file may appear.
            assertFalse(File(t.home, "plugins/ai-assistant.properties").exists())
            click("plugins.tab.Marketplace")
            click("plugin.card.deep-links")
            until { text("needs the Pro plan") }
            click("plugin.main")
            // For a plugin that needs the Pro plan the main button opens the settings sheet on the
            // licence status instead of installing.
            until { tag("settings.sheet") && text("Unlicensed: ") }
        }
    }

    @Test fun installAfterUninstallOnAnInstalledPluginsDetailsDownloadsIt() = ui {
        withServer { t ->
            openProject(t, "case-links")
            click("cc.plugins")
            until { tag("plugin.card.case-links") }
            click("plugins.tab.Installed")
            click("plugin.card.case-links")
            click("plugin.uninstall")
            until { !File(t.home, "plugins/case-links.properties").exists() }
            // The details stay open after the uninstall, and the same main button now downloads
            // the plugin again.
            click("plugin.main")
            until { File(t.home, "plugins/case-links.properties").isFile && text("Installed and off.") }
        }
    }

    @Test fun aLockedPluginTabOffersTheLicenceAndTheTabOrderMovesAndPersists() = ui {
        withServer { t ->
            openProject(t, "case-links", "network-inspector", "deep-links")
            click("section.deep-links")
            until { text("Locked: Deep Links needs the Pro plan.") }
            click("plugin.license")
            until { tag("settings.sheet") && tag("settings.tabOrder") }
            // The tab names also appear as section tabs, so each lookup is limited to nodes inside
            // the tabOrder list.
            fun tab(name: String) = onNode(hasText(name) and hasAnyAncestor(hasTestTag("settings.tabOrder")))
            tab("Case Links").requestFocus()
            tab("Case Links").performKeyInput { pressKey(Key.DirectionRight) }
            // Pressing right on the focused Case Links moves it one place to the right, giving
            // this order.
            until { CatalogStore.state.value.tabOrder() == listOf("deep-links", "case-links", "network-inspector") }
            // Centres are taken in root coordinates before the drag starts.
            val from = tab("Deep Links").fetchSemanticsNode().boundsInRoot.center
            val to = tab("Network Inspector").fetchSemanticsNode().boundsInRoot.center
            onNodeWithTag("settings.tabOrder").performTouchInput {
                // swipe coordinates are relative to the node receiving the touch input, so the
                // list's top-left corner is subtracted from both centres; the drag lasts 400 ms.
                val origin = onNodeWithTag("settings.tabOrder").fetchSemanticsNode().boundsInRoot.topLeft
                swipe(from - origin, to - origin, 400)
            }
            until { CatalogStore.state.value.tabOrder() == listOf("case-links", "network-inspector", "deep-links") }
            // The order is saved as the comma-joined ids under tabs.order.
            assertEquals("tabs.order=case-links,network-inspector,deep-links", File(t.home, "settings.properties").readLines().first { it.startsWith("tabs.order") })
            click("settings.close")
            val xs = listOf("section.flows", "section.case-links", "section.network-inspector", "section.deep-links")
                .map { onNodeWithTag(it).fetchSemanticsNode().boundsInRoot.left }
            // After the sheet closes, the sections' left edges must increase in the saved order,
            // with flows first.
            assertEquals(xs.sorted(), xs)
        }
    }

    @Test fun theControllerGuardsBlockedPendingAndDisallowedPluginsButAlwaysSwitchesOff() {
        withServer { t ->
            t.installOld()
            // Reloading the registry picks up the seeded old network-inspector before the
            // controller looks at installed plugins.
            PluginRegistry.reload()
            PluginRepository.setRefreshing(true)
            PluginRepository.refresh()
            // The entries below need the marketplace, so this waits until the refresh has ended
            // and returned plugins.
            t.waitFor { !PluginRepository.refreshing.value && PluginRepository.marketplace.value.isNotEmpty() }
            val calls = mutableListOf<Pair<String, Boolean>>()
            var on = emptySet<String>()
            // gate runs each action at once, allowedCheck refuses deep-links, pendingKeys reads
            // the current value of on, and enabledSetter records every enable or disable as an id
            // and flag pair.
            val c = PluginActionController(PluginRepository, allowedCheck = { it != "deep-links" }, gate = { it() },
                pendingKeys = { on }, enabledSetter = { id, enabled -> calls += id to enabled })
            // Uses the installed descriptor when there is one, otherwise loads it from the
            // matching file in the downloads folder.
            fun local(id: String) = PluginEntry.Local(PluginRegistry.find(id) ?: ge.devtool.app.plugin.api.PluginDescriptor.from(
                java.util.Properties().apply { File("stubs/server/data/downloads").listFiles()!!.first { it.name.startsWith("$id-") }.reader().use { load(it) } }))
            fun remote(id: String) = PluginEntry.Remote(PluginRepository.entry(id)!!, null)
            c.requestInstall(local("ai-assistant"))
            c.requestInstall(local("network-inspector"))
            c.requestInstall(local("deep-links"))
            c.requestToggle(local("network-inspector"))
            assertEquals("1.2.0", c.updateVersionOf(local("network-inspector")))
            // None of these requests for the blocked, outdated and disallowed plugins may reach
            // enabledSetter.
            assertTrue(calls.isEmpty())
            c.requestInstall(local("case-links"))
            // Installing an allowed plugin with nothing in the way enables it once.
            assertEquals(listOf("case-links" to true), calls)
            assertNull(c.requestEnable(remote("deep-links")))
            // Enabling the disallowed deep-links returns null and records it as switched off.
            assertEquals("deep-links" to false, calls.last())
            // The allowed set lets the installed deep-links through but not its remote entry.
            assertTrue(c.isAllowed(local("deep-links"), setOf("deep-links")) && !c.isAllowed(remote("deep-links"), setOf("deep-links")))
            on = setOf("ai-assistant")
            c.requestToggle(local("ai-assistant"))
            // With ai-assistant among the pending keys, toggling it records it as switched off.
            assertEquals("ai-assistant" to false, calls.last())
            c.cancelDownload(remote("case-links"))
            c.requestInstall(remote("case-links"))
            // A cancel with no download running comes first; the install afterwards still
            // completes and its download entry is removed.
            t.waitFor { File(t.home, "plugins/case-links.properties").isFile && PluginRepository.findDownload("case-links") == null }
            assertEquals("Pro", c.planFor(remote("deep-links")))
            assertEquals("Case Links", c.labelOf(remote("case-links")))
        }
    }

    @Test fun aDownloadInProgressCanBeCancelledAndLeavesNothingInstalled() {
        val t = TestHome(tmp)
        // A marketplace whose download trickles, so the cancel lands mid-way.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/catalog.txt") { ex ->
            val body = "id=slow\nname=Slow\nversion=1.0\nfile=slow.properties\n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/blocklist.txt") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.close() }
        server.createContext("/slow.properties") { ex ->
            ex.sendResponseHeaders(200, 100_000)
            runCatching { ex.responseBody.use { out -> repeat(100) { out.write(ByteArray(1000)); out.flush(); Thread.sleep(100) } } }
        }
        server.start()
        try {
            System.setProperty("devtool.server", "http://127.0.0.1:${server.address.port}")
            PluginRepository.refresh()
            t.waitFor { PluginRepository.entry("slow") != null }
            val c = PluginActionController(PluginRepository)
            val slow = PluginEntry.Remote(PluginRepository.entry("slow")!!, null)
            c.requestInstall(slow)
            // Waiting for progress above zero makes the cancel hit a download that is under way.
            t.waitFor { (PluginRepository.findDownload("slow")?.progress ?: 0f) > 0f }
            c.cancelDownload(slow)
            t.waitFor { PluginRepository.findDownload("slow") == null }
            // Neither the finished file nor the partial .part file may remain.
            assertFalse(File(t.home, "plugins/slow.properties").exists() || File(t.home, "plugins/slow.part").exists())
        } finally {
            // Stops the server with no grace period, then stops TestHome's server process and
            // clears devtool.server.
            server.stop(0)
            t.stop()
        }
    }

    @Test fun tabsSortByTheSavedOrderAndAMoveKeepsTheRest() {
        TestHome(tmp)
        // Ids in the saved order come first and the unknown x is skipped, then the rest keep their
        // order: a,b,c,d with x,b,a gives b,a,c,d.
        assertEquals(listOf("b", "a", "c", "d"), TabOrder.sortByOrder(listOf("a", "b", "c", "d"), listOf("x", "b", "a")) { it })
        // Moving index 0 to index 2 in a,b,c gives b,c,a, which becomes the stored order.
        CatalogStore.moveTab(listOf("a", "b", "c"), 0, 2)
        assertEquals(listOf("b", "c", "a"), CatalogStore.state.value.tabOrder())
        assertEquals(listOf("b"), filterBy(listOf("a", "b"), setOf("b")) { it })
        // A null filter keeps every item, while a set keeps only its members.
        assertEquals(listOf("a", "b"), filterBy(listOf("a", "b"), null) { it })
    }
}
