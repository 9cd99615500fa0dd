/*
 * Tests the game server pair over real loopback HTTP. ManagedLocalGameServer decides when a
 * folder's server is reused or replaced and builds the local URL. LocalGameServer serves files
 * with CORS headers, content types, 404s and byte ranges. Servers take free ports, and stop()
 * shuts down both kinds after each test.
 */
package com.quavotix.vision.game

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class GameServerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val manager = ManagedLocalGameServer()
    private var server: LocalGameServer? = null

    @After
    fun stop() {
        // Both are stopped because a test uses either the manager or a bare server; stopServer is
        // skipped when server was never set.
        manager.cleanup()
        server?.stopServer()
    }

    private fun game(text: String): File = folder.newFolder().also { File(it, "index.html").writeText("<html>$text</html>") }

    /**
     * Returns the connection unsent; the request goes out on the first read of responseCode, a
     * header or the body.
     */
    private fun request(url: String, method: String = "GET", range: String? = null) =
        (URL(url).openConnection() as HttpURLConnection).also { c ->
            c.requestMethod = method
            range?.let { c.setRequestProperty("Range", it) }
        }

    @Test
    fun theManagerReusesItsServerForTheSameFolderAndRestartsItForAnother() {
        val first = game("A")
        // The game URL's query carries over to the local address, while its host and path are
        // dropped.
        val started = manager.startOrReuse(first.path, "https://games.test/a/index.html?level=2&mode=eye")!!
        assertEquals("http://127.0.0.1:${started.port}/index.html?level=2&mode=eye", started.url)
        // Same folder: the running server is kept but the URL is rebuilt from the new game URL, so
        // there is no query now, and useCount goes from 1 to 2.
        val reused = manager.startOrReuse(first.path, "https://games.test/a/index.html")!!
        assertEquals(ServerInfo(started.port, "http://127.0.0.1:${started.port}/index.html"), reused)
        assertEquals(2, manager.getStats()["useCount"])

        // A different folder replaces the server, and useCount starts again at 1.
        val restarted = manager.startOrReuse(game("B").path, "https://games.test/b/")!!
        assertEquals("<html>B</html>", URL(restarted.url).readText())
        assertEquals(1, manager.getStats()["useCount"])
        // The system may give the new server the old port, and then the old URL still answers;
        // only a changed port proves the old server is gone.
        if (restarted.port != started.port) {
            assertTrue(runCatching { URL(started.url).readText() }.isFailure)
        }

        // index.html is found in a subfolder, and its relative path dist/index.html goes into the
        // URL before the query.
        val nested = folder.newFolder().also { File(it, "dist").mkdir(); File(it, "dist/index.html").writeText("<html>C</html>") }
        val inSubfolder = manager.startOrReuse(nested.path, "https://games.test/c/?level=3")!!
        assertEquals("http://127.0.0.1:${inSubfolder.port}/dist/index.html?level=3", inSubfolder.url)
        assertEquals("<html>C</html>", URL(inSubfolder.url).readText())
        // Repeating folder and URL gives an equal ServerInfo, the same port and URL.
        assertEquals(inSubfolder, manager.startOrReuse(nested.path, "https://games.test/c/?level=3"))
    }

    @Test
    fun theManagerRefusesAFolderThatFailsValidation() {
        val file = folder.newFile("game.zip")
        val noIndex = folder.newFolder("empty")
        val emptyIndex = folder.newFolder("blank").also { File(it, "index.html").writeText("") }
        // An index.html five folders down under d0 is rejected while one under dist is found, so
        // the search depth is limited.
        File(folder.newFolder("d0", "d1", "d2", "d3", "d4"), "index.html").writeText("<html></html>")
        val missing = File(folder.root, "missing")
        for (dir in listOf(missing, file, noIndex, emptyIndex, File(folder.root, "d0"))) {
            assertNull(dir.path, manager.startOrReuse(dir.path, "https://games.test/"))
        }
        // No rejected folder leaves a server running.
        assertEquals(false, manager.getStats()["isRunning"])
    }

    @Test
    fun theLocalServerServesTheFolderWithCorsAndTypes() {
        val root = game("index")
        File(root, "js").mkdir()
        File(root, "js/App.JS").writeText("run()")
        File(root, "LICENSE").writeText("free")
        // Written beside the served folder, not inside it, to check that a request path cannot
        // climb out.
        File(folder.root, "secret.txt").writeText("secret")
        // Port 0 lets the system pick a free port, read back through listeningPort.
        server = LocalGameServer(root.path, 0).also { it.startServer() }
        val base = "http://127.0.0.1:${server!!.listeningPort}"

        val index = request("$base/")
        assertEquals(200, index.responseCode)
        // / answers with index.html, and responses carry an open CORS origin and no caching.
        assertEquals("text/html", index.contentType)
        assertEquals("*", index.getHeaderField("Access-Control-Allow-Origin"))
        assertEquals("no-cache, no-store, must-revalidate", index.getHeaderField("Cache-Control"))
        assertEquals("<html>index</html>", index.inputStream.reader().readText())
        // Types come from the extension regardless of case, and a file without one is
        // octet-stream.
        assertEquals("application/javascript", request("$base/js/App.JS").contentType)
        assertEquals("application/octet-stream", request("$base/LICENSE").contentType)

        // OPTIONS answers 200 even for a path that does not exist, as a CORS preflight needs.
        val options = request("$base/nowhere", "OPTIONS")
        assertEquals(200, options.responseCode)
        assertEquals("GET, POST, OPTIONS", options.getHeaderField("Access-Control-Allow-Methods"))

        // 404 for a missing file, for a folder, and for an encoded .. that would reach secret.txt
        // outside the root.
        for (path in listOf("/missing.png", "/js", "/%2e%2e/secret.txt")) {
            assertEquals(path, 404, request(base + path).responseCode)
        }
    }

    @Test
    fun rangeRequestsAnswerWithPartialContent() {
        val root = game("index")
        File(root, "sound.mp3").writeBytes(ByteArray(10) { it.toByte() })
        server = LocalGameServer(root.path, 0).also { it.startServer() }
        val url = "http://127.0.0.1:${server!!.listeningPort}/sound.mp3"

        // Both ends are inclusive: 2-5 of a 10-byte file is the 4 bytes 2, 3, 4, 5.
        val closed = request(url, range = "bytes=2-5")
        assertEquals(206, closed.responseCode)
        assertEquals("audio/mpeg", closed.contentType)
        assertEquals("bytes 2-5/10", closed.getHeaderField("Content-Range"))
        assertArrayEquals(byteArrayOf(2, 3, 4, 5), closed.inputStream.readBytes())

        // An open end runs to the last byte, index 9, so 3 bytes.
        val open = request(url, range = "bytes=7-")
        assertEquals("bytes 7-9/10", open.getHeaderField("Content-Range"))
        assertArrayEquals(byteArrayOf(7, 8, 9), open.inputStream.readBytes())
    }
}
