/*
 * Drives the Flows panel of an opened project: listing, starring, renaming and adding definitions;
 * running flows, pipelines and chains; the editor split; import and export; file watching;
 * plugin-gated panels; and the project side panel. Most tests use ui with openFlows. The runner
 * tests instead build a FileRef with a ConnectedDevice and poll its flowResults through t.waitFor.
 * Tests that need the TestHome server start it and stop it in finally, and FilePickers.chooser is
 * reset after every test because several replace it.
 */
package app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.storage.AppNotifications
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The Flows panel of an open project, run on the device stand-ins. */
@OptIn(ExperimentalTestApi::class)
class FlowsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The chooser is shared across tests, so resetting it keeps one test's file from reaching the
     * next.
     */
    @After fun tearDown() { FilePickers.chooser = null }


    /** Opens the example project's Flows tab with the Android device selected. */
    private fun ComposeUiTest.openFlows(t: TestHome, vararg plugins: String): AppObjects =
        openProject(t, *plugins).also {
            click("section.flows")
            until { tag("flows.workspace") }
        }

    @Test fun listsSelectsAddsRenamesStarsAndRereadsTheDefinitions() = ui {
        val t = TestHome(tmp)
        openFlows(t)
        // Rows show the kind and the title joined by a middle dot.
        assertTrue(text("pipeline \u00b7 Smoke") && text("chain \u00b7 Release check") && text("Browse the catalog"))
        click("row.pipeline:smoke")
        until { tag("pipeline.detail") && text("1. Log in") }
        click("star.pipeline:smoke")
        // The star is still shown after leaving the tab and coming back.
        until { text("\u2605 Starred") }
        click("section.home")
        click("section.flows")
        until { text("\u2605 Starred") }
        click("row.flow:login")
        click("flows.rename")
        onNodeWithTag("flows.renameField").performTextClearance()
        onNodeWithTag("flows.renameField").performTextInput("Sign in")
        onNodeWithText("Save").performClick()
        // Renaming rewrites the title line at the top of the flow's file.
        until { File(t.project, "flows/login.flow").readText().startsWith("title: Sign in\n") }
        onNodeWithTag("flows.newId").performTextInput("logout")
        click("flows.add")
        // Adding creates a file named after the id under flows and a matching row.
        until { File(t.project, "flows/logout.flow").isFile && tag("flow.logout") }
        // This file is written outside the app, so it only shows up after the reread button is
        // pressed.
        File(t.project, "flows/extra.flow").writeText("title: Extra\necho hi\n")
        click("flows.collapse")
        until { tag("flows.projectCollapsed") }
        onNodeWithText("\u21bb").performClick()
        // Rereading leaves the project panel collapsed.
        onNodeWithTag("flows.projectCollapsed").assertExists()
        until { tag("flow.extra") }
        onNodeWithContentDescription("Show project").performClick()
        until { tag("projectItem.flows/logout.flow") && tag("projectItem.flows/extra.flow") }
    }

    @Test fun runsAFlowAPipelineAndAChainAndAFailingSlotNamesItself() = ui {
        val t = TestHome(tmp)
        // A chain of two inline slots and a flow. The second inline step fails, so the login slot
        // after it never runs.
        File(t.project, "chains/broken.chain").writeText("title: Broken\ninline:log first\ninline:fly away\nflow:login\n")
        t.startServer()
        try {
            openFlows(t)
            click("row.chain:release")
            click("run.start")
            // Waits for PASSED and for OperationsStore to hold nothing running, so the next run
            // does not overlap.
            until { text("PASSED \u00b7") && OperationsStore.state.value.running.isEmpty() }
            assertTrue(text("\u2500\u2500 \u25b6 Slot 1: Check out \u2500\u2500") && text("Slot 2: Smoke") && text("Slot 3: (inline)"))
            click("row.chain:broken")
            click("run.start")
            until { text("Failed at slot 2: (inline)") && OperationsStore.state.value.running.isEmpty() }
            // The failure stops the chain before slot 3.
            assertTrue(!text("Slot 3: Log in"))
            click("row.pipeline:smoke")
            click("run.start")
            until { text("PASSED \u00b7") && text("\u2500\u2500 Browse the catalog \u2500\u2500") }
            // The pipeline run leaves a screenshot per flow under screens.
            assertTrue(File(t.project, "screens/login/login.png").isFile && File(t.project, "screens/browse/catalog.png").isFile)
        } finally {
            t.stop()
        }
    }

    @Test fun theRunnerFailsAStepTheDeviceRefusesOrThatTimesOutAndAStopStopsTheRun() {
        val t = TestHome(tmp)
        // The second step's non-numeric tap arguments are refused by the device, and echo never
        // must not run after it.
        File(t.project, "flows/bad.flow").writeText("title: Bad\nam start -n com.example.shop/.MainActivity\ninput tap left top\necho never\n")
        // sleep 3 is used twice: once to be stopped mid-run and once to exceed a timeout.
        File(t.project, "flows/slow.flow").writeText("title: Slow\nsleep 3\necho late\n")
        val device = ConnectedDevice("R58M40ABCDE", "Galaxy S21", DevicePlatform.ANDROID, DeviceKind.ANDROID_DEVICE, true)
        val network = NetworkLogStore()
        val url = t.startServer()
        // The network store passed in collects the requests that runs make.
        val ref = FileRef(t.project, DeviceTools(), { device }, {}, network)
        try {
            ref.actions.runFlow("bad")
            t.waitFor { !ref.running && ref.flowResults["bad"]?.finishedAt != null }
            val bad = ref.flowResults.getValue("bad")
            assertEquals(RunStatus.FAILED, bad.status)
            // The error carries the step number, the step text and the device's message.
            assertEquals("Step 2 failed: input tap left top: Error: invalid arguments for tap", bad.error)
            assertTrue(bad.lines.none { "echo never" in it })
            ref.actions.runFlow("login")
            t.waitFor { !ref.running && ref.flowResults["login"]?.finishedAt != null }
        } finally {
            t.stop()
        }
        // Across both runs exactly one request is logged: a 200 for latest-version.txt from the
        // server's URL.
        assertEquals(listOf("GET $url/latest-version.txt 200"), network.state.value.map { "${it.method} ${it.url} ${it.status}" })
        ref.actions.runFlow("slow")
        // Waits until the sleep step has started, so the stop lands mid-run.
        t.waitFor { ref.flowResults["slow"]?.lines.orEmpty().any { "sleep 3" in it } }
        ref.stop()
        t.waitFor { !ref.running }
        assertEquals(RunStatus.STOPPED, ref.flowResults.getValue("slow").status)
        // The next run reads run.timeout=1000 from the project file, so sleep 3 times out.
        File(t.project, "project.properties").appendText("run.timeout=1000\n")
        ref.actions.runFlow("slow")
        t.waitFor { !ref.running && ref.flowResults["slow"]?.finishedAt != null }
        assertEquals("Step 1 failed: sleep 3: adb timed out after 1000 ms", ref.flowResults.getValue("slow").error)
        var asked: String? = null
        // With no device, the runner passes the flow's title to the second lambda instead of
        // running.
        FileRef(t.project, DeviceTools(), { null }, { asked = it }).actions.runFlow("login")
        assertEquals("Log in", asked)
    }

    @Test fun aSimulatorTakesAStepAsSeparateWordsWithQuotedPartsKeptTogether() {
        val t = TestHome(tmp)
        // The quoted part keeps its two spaces as one word, and again stays a separate word.
        File(t.project, "flows/say.flow").writeText("title: Say\necho \"hello  world\" again\n")
        val phone = ConnectedDevice("6F1B3A2C-1D4E-4F5A-9B8C-7D6E5F4A3B21", "iPhone 15", DevicePlatform.IOS, DeviceKind.IOS_SIMULATOR, true)
        DeviceTools().boot(phone)
        val ref = FileRef(t.project, DeviceTools(), { phone })
        ref.actions.runFlow("say")
        t.waitFor { !ref.running && ref.flowResults["say"]?.finishedAt != null }
        assertEquals(RunStatus.PASSED, ref.flowResults.getValue("say").status)
        // The output line is indented by two spaces, and the inner double space survives.
        assertTrue("  hello  world again" in ref.flowResults.getValue("say").lines)
    }

    @Test fun theEditorSplitOpensPreviewsSwapsThemAndSavesEdits() = ui {
        val t = TestHome(tmp)
        openFlows(t)
        click("row.pipeline:smoke")
        onNodeWithText("1. Log in").performClick()
        // Clicking a pipeline step opens its flow in the editor.
        until { tag("editor.text.flows/login.flow") }
        onNodeWithText("2. Browse the catalog").performClick()
        // The second step replaces the first preview rather than opening next to it.
        until { tag("editor.text.flows/browse.flow") && !tag("editor.text.flows/login.flow") }
        click("editor.close.flows/browse.flow")
        // Closing the preview brings the file it displaced back.
        until { tag("editor.text.flows/login.flow") && !tag("editor.text.flows/browse.flow") }
        onNodeWithTag("editor.text.flows/login.flow").performTextInput("# edited\n")
        click("editor.save.flows/login.flow")
        // Saving writes the typed text at the start of the file.
        until { File(t.project, "flows/login.flow").readText().startsWith("# edited") }
        onNodeWithTag("pipeline.addField").performTextInput("checkout")
        onNodeWithText("Add").performClick()
        // Adding checkout shows it as step 3 and writes it as the pipeline file's last line.
        until { text("3. Check out") }
        assertTrue(File(t.project, "pipelines/smoke.pipeline").readText().endsWith("checkout\n"))
    }

    @Test fun importsAndExportsFlowsAndReportsAFailedExport() = ui {
        val t = TestHome(tmp)
        openFlows(t)
        // Both flags are set so the import and export actions appear.
        click("flag.import"); click("flag.export")
        val extra = File(tmp.root, "extra.flow").apply { writeText("title: Extra\necho hi\n") }
        // The chooser returns a single file, and the import copies it into flows.
        FilePickers.chooser = { _, _ -> extra }
        click("flows.import")
        until { tag("flow.extra") && File(t.project, "flows/extra.flow").isFile }
        val out = tmp.newFolder("out")
        // Given a folder, export writes every flow, the imported one included.
        FilePickers.chooser = { _, _ -> out }
        click("flows.export")
        until { File(out, "extra.flow").isFile && File(out, "login.flow").isFile }
        // An existing file given as the target makes the export fail, and the notification names
        // it.
        FilePickers.chooser = { _, _ -> File(tmp.root, "extra.flow") }
        click("flows.export")
        until { AppNotifications.state.value.any { it.title == "Export failed" && "extra.flow" in it.message } }
    }

    @Test fun aWatchedFlowRunsAgainWhenItsFileChangesUpToItsMaxRuns() = ui {
        val t = TestHome(tmp)
        openFlows(t)
        click("flow.checkout")
        click("watch.checkout")
        // The more button raises the run limit, shown as 0 of 6.
        click("watch.more.checkout")
        until { text("Unwatch (0/6)") }
        // The modification time is moved 2 s ahead so the change shows in lastModified.
        File(t.project, "flows/checkout.flow").apply { appendText("echo watched-change\n"); setLastModified(lastModified() + 2000) }
        // One rerun is counted, and the appended step appears in its output.
        until { text("Unwatch (1/6)") && text("\u25b6 echo watched-change") }
        click("watch.checkout")
        until { !text("Unwatch") }
    }

    @Test fun caseLinksAndTheNetworkLogShowOnlyWithTheirPlugins() = ui {
        val t = TestHome(tmp)
        val url = t.startServer()
        try {
            // Both plugins are enabled, so the case chip and the network log can show.
            openFlows(t, "case-links", "network-inspector")
            until { tag("case.chip") && text("linked to Sign-in works") }
            click("row.flow:login")
            click("run.start")
            // The login run logs one request to the server's URL.
            until { text("Network (1)") && text("$url/latest-version.txt") }
            // The log entry names the device in parentheses.
            onNodeWithText("(Galaxy S21)", substring = true).assertIsDisplayed()
            click("network.clear")
            until { text("Network (0)") }
        } finally {
            t.stop()
        }
    }

    @Test fun theProjectTabOpensItemsAndThePanelCollapsesRevealsAndResizes() = ui {
        val t = TestHome(tmp)
        openFlows(t)
        onNodeWithContentDescription("Project").performClick()
        until { tag("flows.projectPanel") }
        click("projectItem.chains/release.chain")
        click("projectItem.open")
        until { tag("chain.detail") }
        // The first node described as Changes returns to the workspace.
        onAllNodesWithContentDescription("Changes")[0].performClick()
        until { tag("flows.workspace") }
        click("flows.collapse")
        until { tag("flows.projectCollapsed") }
        // Locate selection reopens the workspace with the release row in view.
        onNodeWithContentDescription("Locate selection").performClick()
        until { tag("flows.workspace") && tag("row.chain:release") }
        // Dropping the divider below half the default width collapses the panel.
        onNodeWithTag("chrome.resizeHandle").performTouchInput { swipeLeft(centerX, centerX - 300f) }
        until { tag("flows.projectCollapsed") }
        onNodeWithContentDescription("Changes").performClick()
        until { tag("flows.workspace") }
        // Dragging right widens the workspace to more than 400.
        onNodeWithTag("chrome.resizeHandle").performTouchInput { swipeRight(centerX, centerX + 200f) }
        until { onNodeWithTag("flows.workspace").fetchSemanticsNode().size.width > 400 }
    }
}
