/*
 * Makes blocking HTTP calls through HttpURLConnection. Each call opens a connection with fixed
 * connect and read timeouts, checks for a 2xx status, then either reads the whole body as text or
 * streams it into a file. A response outside 2xx becomes an HttpError carrying the status code and
 * the server's error body.
 */
package app.ui

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Plain HTTP calls to the marketplace, update and licence server `devtool.server` names. */
object ServerClient {
    class HttpError(val code: Int, message: String) : IOException(message)

    private fun open(url: String, method: String = "GET"): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 15000
        }

    private fun check(c: HttpURLConnection) {
        // Reading responseCode sends the request; a missing or blank error body falls back to a
        // message such as "HTTP 404".
        if (c.responseCode !in 200..299) {
            val body = c.errorStream?.bufferedReader()?.readText().orEmpty()
            throw HttpError(c.responseCode, body.ifBlank { "HTTP ${c.responseCode}" })
        }
    }

    fun getText(url: String): String = open(url).let { c -> check(c); c.inputStream.bufferedReader().readText() }

    fun postText(url: String, body: String): String = open(url, "POST").let { c ->
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c)
        c.inputStream.bufferedReader().readText()
    }

    /** Downloads [url] into [target], reporting the share done (0..1) as it goes. */
    fun download(url: String, target: File, progress: (Float) -> Unit) {
        val c = open(url)
        check(c)
        // A length of -1 or 0 (unknown or empty) gives null, so no progress is reported during the
        // loop and only the final 1f arrives.
        val total = c.contentLengthLong.takeIf { it > 0 }
        target.parentFile.mkdirs()
        c.inputStream.use { input ->
            target.outputStream().use { out ->
                val buffer = ByteArray(8192)
                var done = 0L
                while (true) {
                    // Checked before each 8 KB read, so an interrupted worker thread stops between
                    // chunks, leaving the partly written target on disk.
                    if (Thread.currentThread().isInterrupted) throw InterruptedException("Download cancelled")
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    done += n
                    total?.let { progress(done.toFloat() / it) }
                }
            }
        }
        progress(1f)
    }
}
