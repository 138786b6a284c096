package ge.devtool.app.storage

import java.io.File

/**
 * Where the app keeps its data: the folder the system property `devtool.home` names, else
 * `~/.devtool`. Read on each call, so tests can point it at a temporary folder.
 */
object AppPaths {
    val home: File
        get() = File(System.getProperty("devtool.home") ?: File(System.getProperty("user.home"), ".devtool").path)

    val settingsFile: File get() = File(home, "settings.properties")
    val projectsFile: File get() = File(home, "projects.properties")
    val pluginsDir: File get() = File(home, "plugins")
    val cacheDir: File get() = File(home, "cache")
    val runnerArtifactsDir: File get() = File(home, "runner-artifacts")
    val updatesDir: File get() = File(home, "updates")
    val logsDir: File get() = File(home, "logs")

    /** The picture index of the project at [projectPath]: saved picture name to its source screen. */
    fun indexFile(projectPath: String): File =
        File(home, "pictures/" + Integer.toHexString(File(projectPath).absolutePath.hashCode()) + ".index")

    fun cacheSize(): Long = sizeOf(cacheDir)
    fun runnerArtifactsSize(): Long = sizeOf(runnerArtifactsDir)
    fun updatesSize(): Long = sizeOf(updatesDir)

    /** Deletes everything in the cache and returns the bytes freed. */
    fun clearCache(): Long {
        val freed = cacheSize()
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        return freed - cacheSize()
    }

    private fun sizeOf(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}

object HostOs {
    val isMac: Boolean get() = System.getProperty("os.name").orEmpty().lowercase().contains("mac")
}
