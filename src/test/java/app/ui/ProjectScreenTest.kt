package app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.storage.AppNotifications
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The projects page as the start shows it. */
class ProjectScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createComposeRule()

    @After fun tearDown() { FilePickers.chooser = null }

    private fun text(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tag(t: String) = compose.onAllNodesWithTag(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { check() }

    private fun start(t: TestHome): AppObjects = AppObjects().also { app -> compose.setContent { AppContent(app) } }

    @Test fun addsAFolderRefusesOtherFoldersRemovesAndKeepsTheListAcrossStarts() {
        val t = TestHome(tmp)
        val app = start(t)
        FilePickers.chooser = { _, _ -> t.project }
        compose.onNodeWithText("Add folder").performClick()
        until { text("Shop tests") }
        compose.onNodeWithText("Add folder").performClick()
        until { text("Already added") }
        compose.onNodeWithText("OK").performClick()
        FilePickers.chooser = { _, _ -> tmp.newFolder("plain") }
        compose.onNodeWithText("Add folder").performClick()
        until { text("Not a project") }
        compose.onNodeWithText("OK").performClick()
        assertEquals(listOf("Shop tests"), Renamer().state.value.projects.map { it.name })
        compose.onNodeWithText("Remove").performClick()
        until { Renamer().state.value.projects.isEmpty() }
        assertTrue(app.renamer.state.value.projects.isEmpty())
    }

    @Test fun importsAProjectFileAndReportsAFileThatIsNotAProject() {
        val t = TestHome(tmp)
        val zip = File(tmp.root, "shipped.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            t.project.walkTopDown().filter { it.isFile }.forEach { f ->
                out.putNextEntry(ZipEntry(f.relativeTo(t.project).invariantSeparatorsPath)); out.write(f.readBytes()); out.closeEntry()
            }
        }
        val app = start(t)
        FilePickers.chooser = { _, _ -> zip }
        compose.onNodeWithText("Import").performClick()
        until { tag("controlCenter") }
        assertTrue(File(tmp.root, "shipped/flows/login.flow").isFile)
        assertEquals("shipped", app.renamer.state.value.selectedId)
        app.store.onClose()
        until { tag("projects.list") }
        ZipOutputStream(File(tmp.root, "junk.zip").outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.closeEntry() }
        FilePickers.chooser = { _, _ -> File(tmp.root, "junk.zip") }
        compose.onNodeWithText("Import").performClick()
        until { text("junk.zip is not a project file") }
    }

    @Test fun theDialogChecksTheNameCreatesAProjectAndTheCloseCommandDismissesIt() {
        val t = TestHome(tmp)
        val app = start(t)
        app.renamer.add(t.project)
        compose.onNodeWithText("New or open…").performClick()
        compose.onNodeWithTag("newProject.name").performTextInput("shop tests")
        until { text("A project named \"shop tests\" exists already.") }
        CommandBus.sendClose()
        until { !tag("newProject.name") }
        compose.onNodeWithText("New or open…").performClick()
        compose.onNodeWithTag("newProject.name").performTextInput("Fresh")
        compose.onNodeWithTag("newProject.folder").performTextClearance()
        compose.onNodeWithTag("newProject.folder").performTextInput(tmp.root.path)
        compose.onNodeWithText("Create").performClick()
        until { tag("controlCenter") }
        assertTrue(File(tmp.root, "Fresh/project.properties").isFile)
        val handler = CommandBus.handler!!
        assertEquals("Fresh", handler.projectName(handler.selectedProjectId()!!))
        assertNull(handler.projectName("nope"))
        handler.closeProject()
        until { tag("projects.list") }
        handler.selectProject("shop-tests")
        until { tag("controlCenter") }
        BackShortcuts.back()
        until { tag("projects.list") }
    }

    @Test fun deleteUninstallsTheAppFromTheAndroidDeviceWithTheDevicesOwnAnswer() {
        val t = TestHome(tmp)
        SettingsStore.put("device.selected", "R58M40ABCDE")
        val app = start(t)
        app.renamer.select(app.renamer.add(t.project).id)
        until { compose.onAllNodesWithText("Device: Galaxy S21", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("cc.delete").performClick()
        until { text("Delete Shop tests") && text("Deep uninstall from Galaxy S21") }
        compose.onNodeWithTag("delete.deepUninstall").performClick()
        until { AppNotifications.state.value.any { it.title.startsWith("Uninstalled com.example.shop from Galaxy S21") } }
        compose.onNodeWithTag("delete.deepUninstall").performClick()
        until { AppNotifications.state.value.any { it.title == "Deep uninstall failed" && it.message == "Failure [DELETE_FAILED_INTERNAL_ERROR]" } }
        compose.onNodeWithTag("delete.confirm").performClick()
        until { tag("projects.list") }
        assertTrue(app.renamer.state.value.projects.isEmpty())
        assertTrue(t.project.isDirectory)
    }

    @Test fun theFrameShowsTheHeaderOperationsAndNoLicenceBadgeWhileTheServerRefuses() {
        val t = TestHome(tmp)
        t.startServer()
        try {
            start(t)
            until { text("Projects") && LicenseCorner.status.value.startsWith("Unlicensed: ") }
            assertTrue(!tag("license.badge"))
            val op = OperationsStore.start("Export flows")
            until { tag("operations.corner") && text("Export flows") }
            OperationsStore.setMaximized(op, true)
            until { tag("operations.screen") }
            OperationsStore.finish(op)
            until { !tag("operations.corner") && !tag("operations.screen") }
            AppNotifications.failure("Something broke", "details")
            until { text("Something broke") }
        } finally {
            t.stop()
        }
    }
}
