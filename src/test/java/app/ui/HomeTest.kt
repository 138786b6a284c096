/*
 * Exercises the Home sections of the example project mostly through desktop Compose UI tests, with
 * a few direct calls into device tools, stores and path rules. A UI test usually builds a TestHome
 * for a fresh app home and project copy, then openProject renders the app with the Android device
 * selected and the project open. Each step pairs an action (click, text input) with an until wait,
 * because the app applies actions asynchronously. Results are read from the semantics tree by tag
 * and text, from files under the project, or from global state such as AppNotifications,
 * AssetClipboard and OperationsStore.
 */
package app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ge.devtool.app.storage.AppNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Home's sections of the open example project. */
@OptIn(ExperimentalTestApi::class)
class HomeTest {
    /**
     * JUnit gives each test a new root and deletes it afterwards, so the home, tools and project
     * copy that TestHome makes there never carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun devicesAreListedSelectedBootedAndTakeCommandsWithTheirLog() = ui {
        val t = TestHome(tmp)
        openProject(t)
        assertTrue(text("Android package com.example.shop") && text("iOS simulator") && text("Android emulator"))
        // Toggling the AVD entry boots it, and the row is expected to come back under its running
        // serial with a "Shut down" action.
        click("device.toggle.avd:Pixel_7_API_34")
        until { tag("device.emulator-5554") && text("Shut down") }
        click("device.emulator-5554")
        until { text("Device: Pixel 7 API 34") }
        onNodeWithTag("devices.command").performTextInput("getprop ro.product.model")
        click("devices.run")
        // The output panel shows the command after "$ " and the device's reply on the next line,
        // while the same command also lands in the log as an I/Shell line, which is what clearLog
        // empties.
        until { text("\$ getprop ro.product.model\nsdk_gphone64_x86_64") }
        until { text("I/Shell: getprop ro.product.model") }
        click("devices.clearLog")
        until { !text("I/Shell: getprop") }
        // performTextInput appends to whatever the field holds, so the field is cleared before the
        // next command is typed.
        onNodeWithTag("devices.command").performTextClearance()
        onNodeWithTag("devices.command").performTextInput("x")
        click("devices.run")
        until { text("inaccessible or not found") }
        // Toggling the running serial shuts the emulator down, and the row returns to its avd:
        // key.
        click("device.toggle.emulator-5554")
        until { tag("device.avd:Pixel_7_API_34") }
    }

    @Test fun bootLeavesTheEmulatorRunningAndListsItOnceByItsAvdName() {
        // No UI here: TestHome is built only for what its init sets up, the home and tools system
        // properties and the copied tool files, before DeviceTools is used.
        TestHome(tmp)
        val tools = DeviceTools()
        // single fails unless the AVD appears exactly once among the listed devices before the
        // boot.
        assertTrue(tools.boot(tools.listDevices().single { it.serial == "avd:Pixel_7_API_34" }).ok)
        val listed = tools.listDevices().filter { it.displayName == "Pixel 7 API 34" }
        // Once booted, only the running serial carries the display name, so the AVD is not also
        // listed under its avd: key.
        assertEquals(listOf("emulator-5554"), listed.map { it.serial })
        assertTrue(tools.shutdown(listed.single()).ok)
        assertEquals(listOf("avd:Pixel_7_API_34"), tools.listDevices().filter { it.displayName == "Pixel 7 API 34" }.map { it.serial })
    }

    @Test fun assetsMakeFoldersRenameMoveAndDeleteAndReportRefusals() = ui {
        val t = TestHome(tmp)
        openProject(t)
        // Making the French folder writes fr/assets/.gitkeep so the folder exists on disk, and
        // only then does French get its own new-folder field.
        click("assets.make.French")
        until { File(t.project, "fr/assets/.gitkeep").isFile && tag("assets.newFolder.French") }
        onNodeWithTag("assets.newFolder.English").performTextInput("strings")
        click("assets.makeFolder.English")
        // The English assets already hold a strings folder, so the refusal arrives as a
        // notification with this title and message rather than as a new row.
        until { AppNotifications.state.value.any { it.title == "Couldn't make the folder strings" && it.message == "assets has a strings already" } }
        onNodeWithTag("assets.newFolder.English").performTextInput("Sounds")
        click("assets.makeFolder.English")
        until { text("Sounds") }
        // The asset row's tag carries its path inside the assets folder, so after the move it
        // changes from strings/welcome.txt to Sounds/welcome.txt.
        onNodeWithText("Move to Sounds").performClick()
        until { tag("asset.Sounds/welcome.txt") }
        onNodeWithText("Rename").performClick()
        onNodeWithTag("asset.renameField").performTextClearance()
        onNodeWithTag("asset.renameField").performTextInput(".hidden")
        click("asset.renameConfirm")
        // A name starting with a dot is refused, and the field keeps its text, which is why it is
        // cleared again before the valid name.
        until { AppNotifications.state.value.any { it.message == "\".hidden\" can't be an asset's name" } }
        onNodeWithTag("asset.renameField").performTextClearance()
        onNodeWithTag("asset.renameField").performTextInput("hello.txt")
        click("asset.renameConfirm")
        until { tag("asset.Sounds/hello.txt") }
        click("asset.delete.Sounds/hello.txt")
        // Deleting must remove both the row and the file under en/assets.
        until { !tag("asset.Sounds/hello.txt") && !File(t.project, "en/assets/Sounds/hello.txt").exists() }
    }

    @Test fun copyRecordsTheFilesPathInsideItsAssetsFolder() = ui {
        openProject(TestHome(tmp))
        until { tag("asset.strings/welcome.txt") }
        // Several rows can offer Copy, and onNodeWithText fails on more than one match, so the
        // first node is clicked.
        onAllNodesWithText("Copy")[0].performClick()
        // The recorded path runs from the project root: module folder, then assets, then the
        // asset's own path.
        assertEquals("en/assets/strings/welcome.txt", AssetClipboard.lastCopied?.fullPath)
    }

    @Test fun savedPicturesListTheUnusedAndDeleteOnlyThose() = ui {
        val t = TestHome(tmp)
        listOf("pictures/login/login.png", "pictures/login/old.png", "screens/login/login.png").forEach {
            // Both login pictures hold the same three bytes, but only pictures/login/login.png has
            // a screen at screens/login/login.png, so old.png alone counts as unused.
            File(t.project, it).apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        }
        openProject(t)
        until { text("login/old.png (unused)") && tag("picture.login/login.png") }
        click("pictures.deleteUnused")
        until { !tag("picture.login/old.png") }
        // Deleting the unused pictures must leave the one still matched by a screen.
        assertFalse(File(t.project, "pictures/login/old.png").exists())
        assertTrue(File(t.project, "pictures/login/login.png").exists())
    }

    @Test fun aScreenMatchingItsSavedPictureOpensTheReviewAndTheDecisionIsWritten() = ui {
        val t = TestHome(tmp)
        listOf("pictures/login/login.png", "screens/login/login.png").forEach {
            // The saved picture and the screen hold identical bytes, so the login screen counts as
            // matching its picture.
            File(t.project, it).apply { parentFile.mkdirs(); writeBytes(byteArrayOf(7, 7)) }
        }
        // Lines of checks.txt read as flow, screen, check name and status; this one gives the
        // login flow a menu screen with a pending colours check.
        File(t.project, "checks.txt").appendText("login menu colours PENDING\n")
        openProject(t)
        until { tag("screen.login.login") && tag("screen.login.menu") }
        click("screen.login.login")
        until { text("Review login") }
        click("review.approve")
        // Approving the review appends a line for the layout check of the login screen.
        until { "login login layout APPROVED" in File(t.project, "checks.txt").readText() }
        click("screen.login.menu")
        // The menu screen exists only through its checks.txt line, so clicking it shows its
        // checks, with the status in lower case.
        until { text("Checks of menu") && text("colours: pending") }
    }

    @Test fun exportsOpenSupportedFilesInTheAppAndSessionListsTheRuns() = ui {
        val t = TestHome(tmp)
        openProject(t)
        click("export.open.login.welcome")
        until { tag("fileChooser") && text("Welcome to the shop") }
        onNodeWithText("Close").performClick()
        click("section.flows")
        click("row.flow:checkout")
        click("run.start")
        // Waits for the running operations to drain as well as for PASSED, so the run has fully
        // finished before Home is checked.
        until { OperationsStore.state.value.running.isEmpty() && text("PASSED") }
        click("section.home")
        until { tag("home.record") && text("Check out: passed") }
    }

    @Test fun copiedPathsAreRewrittenOnlyForTheirModuleAndUnsafeEntriesAreNotResolved() {
        val copied = AssetClipboard.CopiedAsset("en", "icons/a.png")
        // A path is rewritten to start at assets only when the module matches the copied one; " EN
        // " matches "en", so the comparison ignores surrounding spaces and case.
        assertEquals("assets/icons/a.png", AssetClipboard.resolveCopiedPath("en/assets/icons/a.png", " EN ", copied))
        assertEquals("en/assets/icons/a.png", AssetClipboard.resolveCopiedPath("en/assets/icons/a.png", "fr", copied))
        // The module matches, but the path is not the copied asset, so it stays as given.
        assertEquals("en/assets/other.png", AssetClipboard.resolveCopiedPath("en/assets/other.png", "en", copied))
        val targets = mapOf("login" to TargetInfo("en", "login"))
        assertEquals("en", resolveTarget("login", listOf(NamedPath("login", "strings/a.txt")), targets))
        // A target name resolves to its module only when every path given for it is safe;
        // "../secret" climbs out and yields null, as does a null name.
        assertNull(resolveTarget("login", listOf(NamedPath("login", "../secret")), targets))
        assertNull(resolveTarget(null, emptyList(), targets))
        // Absolute paths and ".." segments are unsafe even with backslash separators, while ".."
        // inside a file name is not.
        assertTrue(PathValidator.isUnsafe("/etc/passwd") && PathValidator.isUnsafe("a\\..\\b") && !PathValidator.isUnsafe("a/b..c"))
    }

    @Test fun checksKeepScreensWithStatusesAndTheReviewStateFollowsTheRules() {
        val root = tmp.root
        File(root, "screens/f").mkdirs()
        listOf("a", "b", "c").forEach { File(root, "screens/f/$it.png").writeText(it) }
        // Screen a has one APPROVED and one REJECTED check and reads as REJECTED; the line for c
        // starts with #, so c has no check and stays PENDING.
        File(root, "checks.txt").writeText("f a one APPROVED\nf a two REJECTED\nf b one APPROVED\n# f c one APPROVED\n")
        val checks = CheckStore.readChecks(File(root, "screens/f").path).associate { it.name to it.status }
        assertEquals(mapOf("a" to CheckStatus.REJECTED, "b" to CheckStatus.APPROVED, "c" to CheckStatus.PENDING), checks)
        // With the first flag set the result is REVIEW whatever the second; with it clear, the
        // second chooses SAVED or NONE.
        assertEquals(ReviewSaveState.REVIEW, ScreenshotRules.reviewSaveState(true, true))
        assertEquals(ReviewSaveState.SAVED, ScreenshotRules.reviewSaveState(false, true))
        assertEquals(ReviewSaveState.NONE, ScreenshotRules.reviewSaveState(false, false))
        // combine returns the union of both sets, sorted, with a listed once.
        assertEquals(listOf("a", "b", "c"), ScreenshotRules.combine(setOf("c", "a"), setOf("b", "a")))
        // A missing second picture never counts as the same.
        assertFalse(ScreenshotRules.same(byteArrayOf(1), null))
    }
}
