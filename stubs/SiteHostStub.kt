// Stand-in for the site update host that SiteSync.BASE names (https://site-host.example/): an in-process HTTP
// server on 127.0.0.1 that publishes a site build. sw.js carries the build number (myford-v<build>);
// index.html is the bundled page with its version (var xR) set to this build's and padded to the size of a
// full page; the other files SiteSync fetches are small scripts naming the build. SiteSync.base = url.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class SiteHostStub(val build: Int, val version: String) : AutoCloseable {
    private val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${srv.address.port}/"

    init {
        srv.createContext("/") { ex ->
            val b = file(ex.requestURI.path.removePrefix("/"))
            ex.sendResponseHeaders(if (b == null) 404 else 200, b?.size?.toLong() ?: -1); ex.responseBody.use { b?.let(it::write) }
        }
        srv.start()
    }

    private fun file(path: String): ByteArray? = when {
        path == "sw.js" -> "var CACHE='myford-v$build';\n".toByteArray()
        path == "index.html" -> {
            val page = File("src/main/assets/site/index.html").readText().replace(Regex("var xR=\"[^\"]*\""), "var xR=\"$version\"")
            (page + "<!--" + " ".repeat(maxOf(0, 200_000 - page.length)) + "-->").toByteArray()
        }
        path == "privacy.html" -> File("src/main/assets/site/privacy.html").readBytes()
        path.startsWith("lang/") -> File("src/main/assets/site/$path").takeIf { it.isFile }?.readBytes()
        path.endsWith(".js") -> "// $path, build $build\n".toByteArray()
        else -> null
    }

    override fun close() = srv.stop(0)
}
