package app.velrerel

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URL
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Звук треков YouTube Music: адрес потока из /player, загрузка кусками (Range) в кэш [dir].
 * Полностью скачанный трек лежит файлом `<id>` и играет без сети; качающийся — `<id>.part`,
 * его читает [Chunked], дожидаясь нужного куска. Кэш ужимается до [limitMb].
 */
object YtStream {
    @Volatile var dir: File? = null
    @Volatile var limitMb = 600
    // клиент, чей ответ /player в последний раз дал поток: с него и начинаем
    @Volatile var good = ""
    /** videoId → громкость трека, LUFS (loudnessDb у YouTube — относительно −14). */
    val loud = ConcurrentHashMap<String, Double>()

    private const val CHUNK = 256 * 1024
    private val CLIENTS = listOf("WEB_REMIX" to "1.20241127.01.00", "ANDROID_MUSIC" to "7.27.52")
    private val live = HashMap<String, Chunked>()

    /** Файл, что докачивается кусками; кусок, которого ждёт чтение, качается первым. */
    class Chunked(val id: String, private val url: String, val size: Long, private val part: File) {
        private val n = ((size + CHUNK - 1) / CHUNK).toInt()
        private val have = BitSet(n)
        private val raf = RandomAccessFile(part, "rw").apply { setLength(size) }
        private val lock = Object()
        @Volatile private var want = -1
        @Volatile private var stop = false
        @Volatile private var err: IOException? = null
        internal var users = 0

        internal fun start() = Thread({ load() }, "cs-yt").apply { isDaemon = true }.start()

        private fun load() {
            var at = 0
            var fails = 0
            while (!stop) {
                val k = synchronized(lock) { want.takeIf { it >= 0 && !have[it] } ?: have.nextClearBit(at).takeIf { it < n } ?: have.nextClearBit(0) }
                if (k >= n) break
                try {
                    val a = k.toLong() * CHUNK
                    val b = minOf(size, a + CHUNK) - 1
                    val d = range(url, a, b)
                    if (d.size.toLong() != b - a + 1) throw IOException("short range")
                    synchronized(lock) { raf.seek(a); raf.write(d); have.set(k); lock.notifyAll() }
                    at = k + 1; fails = 0
                } catch (e: IOException) {
                    YtNet.failed(e)
                    if (++fails >= 4) { err = e; break }
                    Thread.sleep(500L * fails)
                }
            }
            synchronized(lock) {
                if (have.cardinality() == n) dir?.let { part.renameTo(File(it, id)) }
                lock.notifyAll()
            }
            synchronized(live) { if (live[id] === this) live.remove(id); if (users == 0) close() }
            trim()
        }

        /** Правила MediaDataSource: ждём данные, −1 — конец, отмена или обрыв загрузки. */
        fun readAt(pos: Long, buf: ByteArray, off: Int, len: Int, cancel: () -> Boolean): Int {
            if (pos >= size) return -1
            if (len == 0) return 0
            val k = (pos / CHUNK).toInt()
            synchronized(lock) {
                while (!have[k]) {
                    if (cancel() || stop || err != null || !raf.channel.isOpen) return -1
                    want = k
                    lock.wait(50)
                }
                val m = minOf(len.toLong(), size - pos, (k + 1L) * CHUNK - pos).toInt()
                raf.seek(pos); raf.readFully(buf, off, m)
                return m
            }
        }

        /** Проигрыватель отпустил поток: недокачанное бросаем (продолжит только предзагрузка). */
        fun release() {
            synchronized(live) {
                if (--users > 0) return
                if (have.cardinality() < n) { stop = true; live.remove(id) }
                close()
            }
        }

        private fun close() = synchronized(lock) {
            runCatching { raf.close() }
            if (have.cardinality() < n) part.delete()
            lock.notifyAll()
        }
    }

    private fun range(url: String, a: Long, b: Long): ByteArray {
        val c = YtNet.open(URL(url))
        try {
            c.connectTimeout = 12_000; c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", Ytm.UA)
            c.setRequestProperty("Range", "bytes=$a-$b")
            if (c.responseCode != 206) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    /** Адрес и размер потока: лучший аудиоформат (Opus 251, иначе AAC 140, иначе любой звук с адресом). */
    private fun locate(id: String): Pair<String, Long> {
        var last: IOException? = null
        for (cl in CLIENTS.sortedBy { it.first != good }) {
            val r = try { Ytm.post("player", JSONObject().put("videoId", id), cl) } catch (e: IOException) { last = e; continue }
            val st = Ytm.obj(r, "playabilityStatus")
            if (st?.optString("status") != "OK") { last = IOException(st?.optString("reason").orEmpty().ifEmpty { "Трек недоступен" }); continue }
            val fs = Ytm.objs(Ytm.obj(r, "streamingData")?.optJSONArray("adaptiveFormats"))
                .filter { it.optString("mimeType").startsWith("audio/") && it.optString("url").isNotEmpty() }
            val f = fs.firstOrNull { it.optInt("itag") == 251 } ?: fs.firstOrNull { it.optInt("itag") == 140 }
                ?: fs.maxByOrNull { it.optInt("bitrate") } ?: run { last = IOException("Нет звуковой дорожки"); null } ?: continue
            Ytm.obj(r, "playerConfig", "audioConfig")?.takeIf { it.has("loudnessDb") }?.let { loud[id] = it.optDouble("loudnessDb") - 14.0 }
            good = cl.first
            val url = f.optString("url")
            val size = f.optString("contentLength").toLongOrNull() ?: total(url)
            return url to size
        }
        throw last ?: IOException("Трек недоступен")
    }

    // размер по Content-Range, когда формат его не назвал
    private fun total(url: String): Long {
        val c = YtNet.open(URL(url))
        try {
            c.setRequestProperty("User-Agent", Ytm.UA)
            c.setRequestProperty("Range", "bytes=0-0")
            return c.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
                ?: throw IOException("HTTP ${c.responseCode}")
        } finally { c.disconnect() }
    }

    private fun cached(id: String) = dir?.let { File(it, id) }?.takeIf { it.length() > 0 }

    private fun open(id: String, user: Boolean): Any {
        synchronized(live) {
            cached(id)?.let { it.setLastModified(System.currentTimeMillis()); return it }
            live[id]?.let { if (user) it.users++; return it }
        }
        val (url, size) = locate(id)
        val d = dir ?: File(System.getProperty("java.io.tmpdir"), "ytm").apply { mkdirs() }
        return synchronized(live) {
            cached(id)?.let { it.setLastModified(System.currentTimeMillis()); return it }
            live[id]?.let { if (user) it.users++; return it }
            Chunked(id, url, size, File(d, "$id.part")).also { if (user) it.users++; live[id] = it; it.start() }
        }
    }

    /** Для проигрывателя (блокирует): файл из кэша или [Chunked]; бросает, если трек не достать. */
    fun source(id: String): Any = open(id, true)

    /** Заранее начинаем качать следующий трек. */
    fun prefetch(id: String) {
        if (cached(id) != null || synchronized(live) { live.containsKey(id) }) return
        Thread { runCatching { open(id, false) } }.start()
    }

    private fun files() = dir?.listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }.orEmpty()

    /** Ужать кэш до [limitMb]: сначала давно не игравшие. */
    fun trim() {
        val fs = files().sortedBy { it.lastModified() }
        var t = fs.sumOf { it.length() }
        for (f in fs) { if (t <= limitMb * 1024L * 1024) break; t -= f.length(); f.delete() }
    }

    fun clearCache() = files().forEach { it.delete() }

    fun cacheMb(): Long = files().sumOf { it.length() } / (1024 * 1024)
}
