// Stand-in for the two outside hosts of the headphone and room libraries: the AutoEQ results host
// (autoeq.example/results: INDEX.md and "<Name> ParametricEQ.txt" per profile) and the IR pack host
// (ir-packs.example/rooms: index.json and a zip per pack). An in-process HTTP server on 127.0.0.1;
// every answer is built from the request and the small tables below (EqualizerAPO text from the
// filters, WAV files synthesised as decaying noise). Point AutoEqDb.raw at url("results/") and
// RoomLib.host at url("").
package app.velrerel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.exp

object PackHost {
    // source, type folder, name, preamp, filters (type, Fc, gain, Q)
    class Hp(val src: String, val type: String, val name: String, val pre: Double, val f: List<Array<Any>>)
    val hps = listOf(
        Hp("oratory1990", "over-ear", "Test Phone HD 1", -6.2, listOf(arrayOf("LSC", 105.0, 6.0, 0.7), arrayOf("PK", 2500.0, -3.5, 1.41), arrayOf("HSC", 10000.0, 2.0, 0.7))),
        Hp("crinacle", "in-ear", "Test Bud IE 2", -3.1, listOf(arrayOf("PK", 200.0, 3.0, 0.9), arrayOf("PK", 6000.0, -4.0, 3.0))),
    )
    // pack id, name, rooms (file name, RT60 s, channels)
    class Pk(val id: String, val name: String, val rooms: List<Triple<String, Double, Int>>)
    val packs = listOf(Pk("testhalls", "Test halls", listOf(Triple("small_room.wav", 0.3, 2), Triple("big_hall.wav", 1.2, 2))))

    private var srv: HttpServer? = null
    fun url(path: String) = "http://127.0.0.1:${srv!!.address.port}/$path"

    fun start(): PackHost {
        if (srv != null) return this
        srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
        return this
    }
    fun stop() { srv?.stop(0); srv = null }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun hpPath(h: Hp) = "${h.src}/${h.type}/${h.name}"

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val body: ByteArray? = when {
            path == "results/INDEX.md" -> ("# Index\n\n" + hps.joinToString("") {
                "- [${it.name}](./${hpPath(it).split('/').joinToString("/") { s -> enc(s) }}) by ${it.src}\n" }).toByteArray()
            path.startsWith("results/") && path.endsWith(" ParametricEQ.txt") ->
                hps.firstOrNull { path == "results/" + hpPath(it) + "/" + it.name + " ParametricEQ.txt" }?.let { h ->
                    ("Preamp: ${h.pre} dB\n" + h.f.withIndex().joinToString("") { (i, f) ->
                        "Filter ${i + 1}: ON ${f[0]} Fc ${f[1]} Hz Gain ${f[2]} dB Q ${f[3]}\n" }).toByteArray()
                }
            path == "rooms/index.json" -> ("{\"packs\":[" + packs.joinToString(",") { p ->
                "{\"id\":\"${p.id}\",\"name\":\"${p.name}\",\"about\":\"${p.rooms.size} rooms\"," +
                    "\"url\":\"https://ir-packs.example/rooms/${p.id}.zip\",\"license\":\"CC0\"," +
                    "\"page\":\"https://ir-packs.example/\",\"skip\":[],\"count\":${p.rooms.size}}" } + "]}").toByteArray()
            path.startsWith("rooms/") && path.endsWith(".zip") ->
                packs.firstOrNull { path == "rooms/${it.id}.zip" }?.let { zip(it) }
            else -> null
        }
        if (body == null) { ex.sendResponseHeaders(404, -1); return }
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun zip(p: Pk): ByteArray {
        val b = ByteArrayOutputStream()
        ZipOutputStream(b).use { z ->
            for ((name, rt, ch) in p.rooms) {
                z.putNextEntry(ZipEntry("${p.id}/$name")); z.write(wav(rt, ch, name.hashCode().toLong())); z.closeEntry()
            }
            z.putNextEntry(ZipEntry("${p.id}/LICENSE")); z.write("CC0\n".toByteArray()); z.closeEntry()
        }
        return b.toByteArray()
    }

    // 16-bit 48 kHz noise decaying by 60 dB over rt seconds.
    fun wav(rt: Double, ch: Int, seed: Long, fs: Int = 48000): ByteArray {
        val n = (rt * fs).toInt(); val r = Random(seed)
        val bb = ByteBuffer.allocate(44 + n * ch * 2).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()).putInt(36 + n * ch * 2).put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(ch.toShort()).putInt(fs)
            .putInt(fs * ch * 2).putShort((ch * 2).toShort()).putShort(16)
        bb.put("data".toByteArray()).putInt(n * ch * 2)
        for (i in 0 until n) for (c in 0 until ch)
            bb.putShort((r.nextGaussian() * 8000 * exp(-6.9 * i / (rt * fs))).toInt().coerceIn(-32768, 32767).toShort())
        return bb.array()
    }
}
