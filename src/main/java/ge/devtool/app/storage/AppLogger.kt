/*
 * Writes timestamped, levelled log lines to a file under the app home; the four level methods all
 * funnel into one synchronized write, so lines from different threads don't interleave.
 */
package ge.devtool.app.storage

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Appends the app's log lines, with stack traces, to `logs/app.log` in the app home. */
object AppLogger {
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /**
     * A getter, so the path follows AppPaths.logsDir at every write.
     */
    val file: File get() = File(AppPaths.logsDir, "app.log")

    fun d(tag: String, message: String, throwable: Throwable? = null) = write("D", tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = write("I", tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = write("W", tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = write("E", tag, message, throwable)

    @Synchronized
    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        // When a throwable is given, its full stack trace follows the line; otherwise trace is
        // empty and only the line is written.
        val trace = throwable?.let { t -> StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString() } ?: ""
        // Failures creating the folder or appending are caught here, so a log call does not throw
        // from this block.
        runCatching {
            file.parentFile.mkdirs()
            file.appendText("${LocalDateTime.now().format(time)} $level/$tag: $message\n$trace")
        }
    }
}
