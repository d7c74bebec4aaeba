// Stand-in for the internet relay that Remote.SITE names (https://remote.example/api/remote): an in-process
// HTTP server on 127.0.0.1. Per 6-digit code it keeps the host's state and version, the queue of messages
// from the phone and when the phone was last seen; Remote talks to it through Remote.siteUrl = RelayStub.url.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class RelayStub : AutoCloseable {
    private class Room { var state: JSONObject? = null; var v = 0; val queue = ArrayList<String>(); var clientAliveAt = 0L }
    private val rooms = HashMap<String, Room>()
    private val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${srv.address.port}/api/remote"

    init {
        srv.createContext("/api/remote") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val r = synchronized(rooms) { answer(ex.requestMethod, q, if (body.isBlank()) JSONObject() else JSONObject(body)) }
            val b = (r?.toString() ?: "no such code").toByteArray()
            ex.sendResponseHeaders(if (r == null) 404 else 200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
    }

    private fun alive(r: Room) = System.currentTimeMillis() - r.clientAliveAt < 10_000

    private fun answer(method: String, q: Map<String, String>, b: JSONObject): JSONObject? {
        val now = System.currentTimeMillis()
        if (method == "POST") {
            val room = rooms.getOrPut(b.optString("code")) { Room() }
            when (b.optString("op")) {
                "host" -> { room.state = b.optJSONObject("state"); room.v = b.optInt("v", room.v + 1) }
                "cmd" -> { room.queue.add(b.optString("msg")); room.clientAliveAt = now }
                else -> return null
            }
            return JSONObject()
        }
        val room = rooms[q["code"]] ?: return null
        return when (q["op"]) {
            "poll" -> JSONObject().put("alive", alive(room)).put("q", JSONArray(room.queue)).also { room.queue.clear() }
            "wait" -> JSONObject().put("alive", alive(room)).put("n", room.queue.size)
            "state" -> { if (q["alive"] == "1") room.clientAliveAt = now
                val st = room.state ?: return null
                JSONObject().put("state", st).put("v", room.v) }
            else -> null
        }
    }

    override fun close() = srv.stop(0)
}
