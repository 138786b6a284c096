/*
 * Tests the projects page the app shows before any project is selected, using start to render
 * AppContent on a new AppObjects. FilePickers.chooser is set to a lambda returning a chosen file,
 * so Add folder, Import and similar actions never open a real dialog, and tearDown puts it back to
 * null. Results are checked on screen, on disk, in the app's Renamer and in a fresh Renamer, which
 * shows what was persisted. Other tests reach the same state through CommandBus.handler,
 * BackShortcuts and OperationsStore.
 */
package app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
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
@OptIn(ExperimentalTestApi::class)
class ProjectScreenTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Resets the file chooser so a lambda from one test cannot answer a later test's dialog.
     */
    @After fun tearDown() { FilePickers.chooser = null }


    /**
     * Renders the whole app with no project selected, so the projects page is what shows.
     */
    private fun ComposeUiTest.start(t: TestHome): AppObjects = AppObjects().also { app -> setContent { AppContent(app) } }

    @Test fun addsAFolderRefusesOtherFoldersRemovesAndKeepsTheListAcrossStarts() = ui {
        val t = TestHome(tmp)
        val app = start(t)
        FilePickers.chooser = { _, _ -> t.project }
        onNodeWithText("Add folder").performClick()
        until { text("Shop tests") }
        onNodeWithText("Add folder").performClick()
        // Adding the same folder a second time is refused with a dialog.
        until { text("Already added") }
        onNodeWithText("OK").performClick()
        FilePickers.chooser = { _, _ -> tmp.newFolder("plain") }
        onNodeWithText("Add folder").performClick()
        // A folder without project files is refused with its own dialog.
        until { text("Not a project") }
        onNodeWithText("OK").performClick()
        // A fresh Renamer reads the persisted list, showing that only the example project was
        // kept.
        assertEquals(listOf("Shop tests"), Renamer().state.value.projects.map { it.name })
        onNodeWithText("Remove").performClick()
        until { Renamer().state.value.projects.isEmpty() }
        assertTrue(app.renamer.state.value.projects.isEmpty())
    }

    @Test fun importsAProjectFileAndReportsAFileThatIsNotAProject() = ui {
        val t = TestHome(tmp)
        val zip = File(tmp.root, "shipped.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            t.project.walkTopDown().filter { it.isFile }.forEach { f ->
                out.putNextEntry(ZipEntry(f.relativeTo(t.project).invariantSeparatorsPath)); out.write(f.readBytes()); out.closeEntry()
            }
        }
        val app = start(t)
        FilePickers.chooser = { _, _ -> zip }
        onNodeWithText("Import").performClick()
        until { tag("controlCenter") }
        assertTrue(File(tmp.root, "shipped/flows/login.flow").isFile)
        // The import unpacks into a folder named after the archive and selects it as the current
        // project.
        assertEquals("shipped", app.renamer.state.value.selectedId)
        app.store.onClose()
        until { tag("projects.list") }
        // An archive holding only an empty a.txt has no project files and must be refused.
        ZipOutputStream(File(tmp.root, "junk.zip").outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.closeEntry() }
        FilePickers.chooser = { _, _ -> File(tmp.root, "junk.zip") }
        onNodeWithText("Import").performClick()
        until { text("junk.zip is not a project file") }
    }

    @Test fun theDialogChecksTheNameCreatesAProjectAndTheCloseCommandDismissesIt() = ui {
        val t = TestHome(tmp)
        val app = start(t)
        app.renamer.add(t.project)
        onNodeWithText("New or open…").performClick()
        onNodeWithTag("newProject.name").performTextInput("shop tests")
        // "shop tests" collides with the existing "Shop tests", so the name check ignores case.
        until { text("A project named \"shop tests\" exists already.") }
        // The close command dismisses the dialog without creating anything.
        CommandBus.sendClose()
        until { !tag("newProject.name") }
        onNodeWithText("New or open…").performClick()
        onNodeWithTag("newProject.name").performTextInput("Fresh")
        // The folder field is cleared before typing, since text input appends; the project is
        // created as Fresh under the temporary root.
        onNodeWithTag("newProject.folder").performTextClearance()
        onNodeWithTag("newProject.folder").performTextInput(tmp.root.path)
        onNodeWithText("Create").performClick()
        until { tag("controlCenter") }
        assertTrue(File(tmp.root, "Fresh/project.properties").isFile)
        // CommandBus.handler is set while the app runs, and an unknown project id gives a null
        // name.
        val handler = CommandBus.handler!!
        assertEquals("Fresh", handler.projectName(handler.selectedProjectId()!!))
        assertNull(handler.projectName("nope"))
        handler.closeProject()
        until { tag("projects.list") }
        // The example project is selected through its id, which opens the control center again.
        handler.selectProject("shop-tests")
        until { tag("controlCenter") }
        BackShortcuts.back()
        until { tag("projects.list") }
    }

    @Test fun deleteUninstallsTheAppFromTheAndroidDeviceWithTheDevicesOwnAnswer() = ui {
        val t = TestHome(tmp)
        // The Android device is stored as selected before the app starts, so the project opens
        // with it.
        SettingsStore.put("device.selected", "R58M40ABCDE")
        val app = start(t)
        app.renamer.select(app.renamer.add(t.project).id)
        until { onAllNodesWithText("Device: Galaxy S21", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("cc.delete").performClick()
        until { text("Delete Shop tests") && text("Deep uninstall from Galaxy S21") }
        onNodeWithTag("delete.deepUninstall").performClick()
        // The first deep uninstall succeeds and names the package and the device.
        until { AppNotifications.state.value.any { it.title.startsWith("Uninstalled com.example.shop from Galaxy S21") } }
        onNodeWithTag("delete.deepUninstall").performClick()
        // The second fails, and the notification carries the device's own failure text as its
        // message.
        until { AppNotifications.state.value.any { it.title == "Deep uninstall failed" && it.message == "Failure [DELETE_FAILED_INTERNAL_ERROR]" } }
        onNodeWithTag("delete.confirm").performClick()
        until { tag("projects.list") }
        assertTrue(app.renamer.state.value.projects.isEmpty())
        // Deleting removes the project from the list but leaves its folder on disk.
        assertTrue(t.project.isDirectory)
    }

    @Test fun theFrameShowsTheHeaderOperationsAndNoLicenceBadgeWhileTheServerRefuses() = ui {
        val t = TestHome(tmp)
        t.startServer()
        try {
            start(t)
            // The server refuses the licence, so the status starts with "Unlicensed: " and no
            // badge is drawn.
            until { text("Projects") && LicenseCorner.status.value.startsWith("Unlicensed: ") }
            assertTrue(!tag("license.badge"))
            val op = OperationsStore.start("Export flows")
            until { tag("operations.corner") && text("Export flows") }
            OperationsStore.setMaximized(op, true)
            // A started operation shows in the corner, and maximizing it switches to the full
            // operations screen.
            until { tag("operations.screen") }
            OperationsStore.finish(op)
            // Finishing the operation removes both the corner and the screen.
            until { !tag("operations.corner") && !tag("operations.screen") }
            AppNotifications.failure("Something broke", "details")
            until { text("Something broke") }
        } finally {
            t.stop()
        }
    }
}
