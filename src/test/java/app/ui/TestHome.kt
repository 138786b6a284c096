package app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runDesktopComposeUiTest
import ge.devtool.app.storage.AppNotifications
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A fresh app home with its own copy of the device stand-ins (their state lives beside them), the
 * example project copied in, and, on request, the stand-in server on a free port.
 */
class TestHome(private val tmp: TemporaryFolder, settings: String = "") {
    val home: File = tmp.newFolder("home")
    val tools: File = tmp.newFolder("tools")
    val project: File = File(tmp.root, "shop-tests")
    private var server: Process? = null

    init {
        File(home, "settings.properties").writeText(settings)
        System.setProperty("devtool.home", home.path)
        System.setProperty("devtool.tools", tools.path)
        System.clearProperty("devtool.server")
        File("stubs/bin").listFiles()!!.filter { it.isFile }.forEach { f ->
            f.copyTo(File(tools, f.name)).setExecutable(f.canExecute())
        }
        File("example/shop-tests").copyRecursively(project)
        SettingsStore.ensureLoaded()
        CatalogStore.reload()
        AppNotifications.state.value.forEach(AppNotifications::dismiss)
    }

    /** Starts `stubs/server` on a free port and points `devtool.server` and the example's requests at it. */
    fun startServer(data: File = File("stubs/server/data")): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/server/StubServer.java", "0", data.path).redirectErrorStream(true).start()
        server = p
        val line = p.inputStream.bufferedReader().readLine()
        val url = line.substringAfter("listening on ").trim()
        System.setProperty("devtool.server", url)
        File(project, "flows").listFiles()!!.forEach { it.writeText(it.readText().replace("http://127.0.0.1:8765", url)) }
        return url
    }

    fun stop() {
        server?.destroy()
        server?.waitFor(5, TimeUnit.SECONDS)
        System.clearProperty("devtool.server")
    }

    /** Waits up to [seconds] for [condition]. */
    fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(50)
        }
    }
}

/** Runs [block] on a 1600×1100 test window. */
@Suppress("DEPRECATION")
@OptIn(ExperimentalTestApi::class)
fun ui(block: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(1600, 1100) { block() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.text(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tag(t: String) = onAllNodesWithTag(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.until(check: () -> Boolean) = waitUntil(timeoutMillis = 30_000) { check() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(tag: String) {
    // Scrolls a node below the fold of a scrolling page into view first.
    onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick()
}

/** Installs and enables [plugins], selects the Android device and opens the example project. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openProject(t: TestHome, vararg plugins: String): AppObjects {
    plugins.forEach { id ->
        File("stubs/server/data/downloads").listFiles()!!.first { it.name.startsWith("$id-") }
            .copyTo(File(t.home, "plugins/$id.properties"))
        CaseLinksRepository.setEnabled(id)
    }
    PluginRegistry.reload()
    SettingsStore.put("device.selected", "R58M40ABCDE")
    val app = AppObjects()
    setContent { AppContent(app) }
    app.renamer.select(app.renamer.add(t.project).id)
    until { tag("section.flows") && text("Device: Galaxy S21") }
    return app
}
