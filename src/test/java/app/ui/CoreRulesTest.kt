/*
 * Checks logic that needs no window: drag reordering of tabs, preview swapping, source key
 * encoding, the UI freeze watchdog, thread dump formatting, asset folder and file operations, a
 * delayed toggle and remote plugin categories. Each test calls the objects directly with small
 * fixed inputs, and the file tests work inside the temporary folder. The watchdog tests set the
 * time by passing millisecond values to checkFreeze, and they collect posted runnables and reports
 * in lists.
 */
package app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import ge.devtool.app.plugin.api.PluginCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The first commit's rules that need no window. */
class CoreRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Three 10-wide tabs at x 0, 20 and 40 leave gaps at 10–20 and 30–40 where a grab hits no tab.
     */
    private fun dragState() = DragReorderState(listOf("a", "b", "c")).apply {
        putItemBounds("a", Rect(0f, 0f, 10f, 10f))
        putItemBounds("b", Rect(20f, 0f, 30f, 10f))
        putItemBounds("c", Rect(40f, 0f, 50f, 10f))
    }

    @Test fun dragOntoALaterTabMovesItThereAndCommitsTheNewOrder() {
        val s = dragState()
        assertTrue(s.beginDrag(Offset(5f, 5f)))
        // Dragged 40 to the right, a sits over c's 40–50 bounds and ends last. itemOffset reports
        // the raw drag delta.
        s.moveDrag(Offset(40f, 0f))
        assertEquals(listOf("b", "c", "a"), s.items)
        assertEquals(Offset(40f, 0f), s.itemOffset("a"))
        assertEquals(listOf("b", "c", "a"), s.finishDrag())
        // finishDrag returns the committed order and clears the selection.
        assertNull(s.selectedKey)
    }

    @Test fun cancelledDragRestoresTheStartOrderAndAGrabOffAnyTabStartsNothing() {
        val s = dragState()
        // x 15 lies in the gap between a and b, so beginDrag returns false and no drag starts.
        assertFalse(s.beginDrag(Offset(15f, 5f)))
        s.beginDrag(Offset(25f, 5f))
        // b, grabbed at 25 and moved 20, reaches c's slot, so the two swap.
        s.moveDrag(Offset(20f, 0f))
        assertEquals(listOf("a", "c", "b"), s.items)
        // A cancelled drag returns null and puts back the order from the start of the drag.
        assertNull(s.finishDrag(cancelled = true))
        assertEquals(listOf("a", "b", "c"), s.items)
    }

    @Test fun anOrderChangeDuringADragIsParkedUntilRelease() {
        val s = dragState()
        s.beginDrag(Offset(5f, 5f))
        // The new list is held back during the drag. finishDrag then returns null and applies the
        // held list instead of the dragged order.
        s.updateItems(listOf("c", "a"))
        assertEquals(listOf("a", "b", "c"), s.items)
        assertNull(s.finishDrag())
        assertEquals(listOf("c", "a"), s.items)
    }

    @Test fun previewSwapTakesThePreviousSlotAndClosingBringsTheDisplacedFileBack() {
        // d takes b's slot, and the returned swap records what it displaced.
        val r = PreviewSwapper.swapOrAppend(listOf("a", "b", "c"), "b", "d")
        assertEquals(listOf("a", "d", "c"), r.openFiles)
        // Undoing puts b back just before d.
        assertEquals(listOf("a", "b", "d", "c"), PreviewSwapper.undoSwap(r.openFiles, r.swap, "d"))
        // When the file to replace is not open, d is appended at the end.
        assertEquals(listOf("a", "b", "d"), PreviewSwapper.swapOrAppend(listOf("a", "b"), "x", "d").openFiles)
        // When the new file is already open, the list stays as it is.
        assertEquals(listOf("a", "b"), PreviewSwapper.swapOrAppend(listOf("a", "b"), "a", "b").openFiles)
        // The replaced file is open again, so closing must not duplicate it.
        assertEquals(listOf("b", "d", "c"), PreviewSwapper.undoSwap(listOf("b", "d", "c"), r.swap, "d"))
    }

    @Test fun sourceKeysRoundTripAndBadKeysDecodeToNull() {
        listOf(ConnectionState.Connected("f"), ConnectionState.PipelineRef("p"), ConnectionState.ChainRef("c")).forEach {
            assertEquals(it, SourceKeyCodec.decodeSourceRef(SourceKeyCodec.encodeSourceRef(it)))
        }
        // Only the first colon splits the key, so a flow id may contain colons.
        assertEquals(ConnectionState.Connected("a:b"), SourceKeyCodec.decodeSourceRef("flow:a:b"))
        // An empty id, a key with no colon and an unknown prefix all decode to null.
        listOf("flow:", "flow", "job:x").forEach { assertNull(SourceKeyCodec.decodeSourceRef(it)) }
    }

    private class Watch {
        val posted = mutableListOf<Runnable>()
        val reports = mutableListOf<String>()
        /**
         * The snapshot text is fixed. Judging by the reports below, a first report comes after 3 s
         * without an answer and repeats 4 s later, then every 8 s.
         */
        val dog = UiFreezeWatchdog(posted::add, { "SNAPSHOT" }, reports::add, 3000, 4000, 8000, 10_000)
    }

    @Test fun watchdogReportsAFreezeRepeatsWithBackOffAndClosesWhenTheUiAnswers() {
        val w = Watch()
        (0L..2000L step 1000).forEach(w.dog::checkFreeze)
        assertTrue(w.reports.isEmpty())
        w.dog.checkFreeze(3000)
        assertEquals("UI thread not answering for 3 s\nSNAPSHOT", w.reports.single())
        (4000L..15000L step 1000).forEach(w.dog::checkFreeze)
        // Repeats 4 s after the first report, then 8 s later (doubled, capped at 8 s).
        assertEquals(listOf(3, 7, 15).map { it.toString() }, w.reports.map { it.substringAfter("for ").substringBefore(" s") })
        assertTrue(w.reports[1].startsWith("UI thread still not answering"))
        // Running the first posted runnable acts as the UI answering. The next check then reports
        // the recovery and posts a fresh probe, which makes two posts.
        w.posted.first().run()
        w.dog.checkFreeze(16000)
        assertEquals("UI thread answered again after about 16 s", w.reports.last())
        assertEquals(2, w.posted.size)
    }

    @Test fun watchdogResetsAfterAPauseInsteadOfReportingAFreeze() {
        val w = Watch()
        w.dog.checkFreeze(0)
        w.dog.checkFreeze(3000)
        // The 17 s jump from 3000 to 20000 is reported as a pause reset, not as a freeze.
        w.dog.checkFreeze(20_000)
        assertEquals("UI freeze check reset after a pause of 17 s", w.reports.last())
        // Tracking starts over with a new tick, so the old stall is not reported again.
        w.dog.checkFreeze(22_000)
        assertEquals(2, w.reports.size)
        assertEquals(2, w.posted.size)
    }

    @Test fun threadDumpsKeepTheThreeBusiestAndTruncateLongStacks() {
        // Each pair's span in nanoseconds becomes milliseconds. c, whose start is -1, is dropped
        // despite the largest span, and the rest are ranked highest first, keeping three.
        val samples = mapOf("a" to (0L to 50_000_000L), "b" to (0L to 4_000_000L), "c" to (-1L to 9_000_000_000L),
            "d" to (0L to 20_000_000L), "e" to (0L to 30_000_000L), "f" to (0L to 6_000_000L))
        assertEquals(listOf("a" to 50L, "e" to 30L, "d" to 20L), ThreadDumps.topBusiestThreads(samples))
        val stack = Array(45) { StackTraceElement("C", "m$it", "C.kt", it) }
        // 40 of the 45 frames are kept, so the dump ends with a count of the remaining 5.
        val text = ThreadDumps.formatThread("ui", "BLOCKED", stack, 40, "waits on x")
        assertTrue(text.startsWith("\"ui\" BLOCKED (waits on x)\n    at C.m0(C.kt:0)\n"))
        assertTrue(text.endsWith("    … 5 more\n"))
        // A header, 40 frames and the "… 5 more" line make 42 lines. The trailing newline leaves
        // one empty element, hence the -1.
        assertEquals(42, text.lines().size - 1)
    }

    @Test fun assetScanSkipsHiddenFoldersAndSortsAndFoldersRefuseBadOrTakenNames() {
        val root = tmp.root
        // The next four writes give two visible files, a hidden folder with a file inside and a
        // hidden file, for the scan to sort or skip.
        File(root, "en/assets/b.png").apply { parentFile.mkdirs(); writeText("b") }
        File(root, "en/assets/Icons/A.png").apply { parentFile.mkdirs(); writeText("a") }
        File(root, "en/assets/.cache/x.png").apply { parentFile.mkdirs(); writeText("x") }
        File(root, "en/assets/.hidden").writeText("h")
        // French has no folder on disk, so it is missing from the result.
        val scan = AssetFolders.scanAssetFolders(root, listOf(AssetSpec("English", "en"), AssetSpec("French", "fr")))
        assertEquals(setOf("English"), scan.keys)
        // Paths are relative to the assets folder and sorted, and nothing under a dotted name is
        // listed.
        assertEquals(listOf("b.png", "Icons/A.png"), scan.getValue("English").files.map { it.relativePath() })
        assertEquals(listOf("Icons"), scan.getValue("English").folders)
        val assets = File(root, "en/assets")
        // The new folder Icons/Small gets a .gitkeep file.
        assertTrue(File(AssetFolders.createFolder(assets, "Icons", "Small"), ".gitkeep").isFile)
        assertEquals("Icons has a Small already", runCatching { AssetFolders.createFolder(assets, "Icons", "Small") }.exceptionOrNull()?.message)
        // A leading dot, a slash, a blank name and a colon are all refused.
        listOf(".x", "a/b", " ", "a:b").forEach { assertFalse(it, AssetFolders.isValidFolderName(it)) }
    }

    @Test fun assetFileOpsCopyUnderFreeNamesSkipAncestorsAndRefuseTakenNames() {
        val dir = tmp.newFolder("assets")
        val src = File(tmp.root, "logo.png").apply { writeText("1") }
        File(dir, "logo.png").writeText("0")
        // sub does not exist yet. The source is copied in, the destination's own ancestor dir is
        // skipped, and the missing file shows up in neither list.
        val out = AssetFileOps.copyFilesInto(File(dir, "sub"), listOf(src, dir, File(tmp.root, "missing")))
        assertEquals(listOf("logo.png"), out.copied.map { it.name })
        assertEquals(listOf(dir), out.skipped)
        // A taken logo.png becomes "logo (2).png", and a name with no extension gets the suffix at
        // its end.
        assertEquals("logo (2).png", AssetFileOps.uniqueChildFile(dir, "logo.png").name)
        assertEquals("README (2)", AssetFileOps.uniqueChildFile(dir.apply { File(this, "README").writeText("") }, "README").name)
        val sub = File(dir, "sub")
        // sub now holds the copied logo.png, so the move is refused with a message naming the
        // folder.
        assertEquals("sub has a logo.png already", runCatching { AssetFileOps.moveInto(File(dir, "logo.png"), sub) }.exceptionOrNull()?.message)
        assertEquals("assets has a README already", runCatching { AssetFileOps.renameFile(File(dir, "logo.png"), "README") }.exceptionOrNull()?.message)
        assertEquals("new.png", AssetFileOps.renameFile(File(dir, "logo.png"), "new.png").name)
        // Deleting sub removes the folder together with the copy inside it.
        AssetFileOps.deleteFile(sub, null)
        assertFalse(sub.exists())
    }

    @Test fun delayedToggleReportsFalseAtOnceAndTrueAfterTheDelay() = runBlocking {
        val seen = mutableListOf<Pair<Boolean, Long>>()
        val start = System.nanoTime()
        // false is reported at once and true only after the 200 ms delay; the second call starts
        // only after the first returns.
        DelayedToggle.invokeAfterDelay(false, 200) { seen += it to (System.nanoTime() - start) / 1_000_000 }
        DelayedToggle.invokeAfterDelay(true, 200) { seen += it to (System.nanoTime() - start) / 1_000_000 }
        assertEquals(listOf(false, true), seen.map { it.first })
        // 150 ms leaves room for slow scheduling of the immediate call.
        assertTrue(seen[0].second < 150 && seen[1].second >= 200)
    }

    @Test fun remotePluginCategoryFallsBackToIntegrations() {
        fun remote(category: String) = PluginEntry.Remote(
            MarketplacePluginEntry("p", "P", "plugin", "", "1.0", category, 1, emptyList(), "", "", ""), "0.9")
        // An unknown category falls back to INTEGRATIONS. The match ignores case, and the version
        // comes from the second argument, not the entry's 1.0.
        assertEquals(PluginCategory.INTEGRATIONS, remote("navigation").category)
        assertEquals(PluginCategory.TESTING, remote("Testing").category)
        assertEquals("0.9", remote("testing").version)
    }
}
