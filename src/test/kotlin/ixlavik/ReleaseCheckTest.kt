/*
 * Serves a stored release feed from a local HTTP server and points the release check at it through
 * a system property. It checks the parsed releases and the error reported for a missing path.
 */
package ixlavik

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReleaseCheckTest {
    @Test
    fun `the release check reads a feed served on this machine, and reports a failed fetch`() = runBlocking {
        val feed = File("stubs/release-feed/releases.json").readBytes()
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/releases.json") { exchange ->
            exchange.sendResponseHeaders(200, feed.size.toLong())
            exchange.responseBody.use { it.write(feed) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            System.setProperty("ixlavik.releasesUrl", "$base/releases.json")
            val releases = loadLatestIxlavikReleases().value()
            assertEquals(36, releases[ReleaseType.Stable]!!.versionCode)
            assertEquals("1.10.0-dev2", releases[ReleaseType.Development]!!.versionName)

            System.setProperty("ixlavik.releasesUrl", "$base/missing.json")
            // The unregistered path gets the server's 404 response, and the failure text includes
            // that status.
            assertTrue("Response status: 404" in loadLatestIxlavikReleases().failure())
        } finally {
            // The property is cleared and the server stopped even if an assertion fails, so later
            // tests see no leftover URL.
            System.clearProperty("ixlavik.releasesUrl")
            server.stop(0)
        }
    }
}
