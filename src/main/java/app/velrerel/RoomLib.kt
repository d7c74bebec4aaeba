package app.velrerel

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.zip.ZipInputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Impulse-response library. Rooms are audio files under filesDir/rooms/<pack>/;
 * packs are listed in an index (the bundled asset, or a downloaded copy that
 * takes precedence) and can be downloaded into that folder.
 *
 * Convolution kernels are prepared ONCE per (room, samplerate) — resampled,
 * leading silence cropped (−40 dB point, minus 1 ms), tail capped, energy
 * normalised — and cached.
 */
object RoomLib {

    const val INDEX_URL = "https://ir-packs.example/rooms/index.json"
    // a run points the pack host (index and its files) at a stand-in through this
    @Volatile var host = "https://ir-packs.example/"

    class Room(
        val key: String,        // "<pack>/<file>"
        val name: String,       // display name
        val pack: String,       // pack id
        val file: File,
        val ch: Int = 0,        // channels in the file header (0 = unknown)
        val sec: Double = 0.0,  // duration in seconds (0 = unknown)
    )

    private lateinit var app: Context
    @Volatile var packs = listOf<Pack>()
        private set
    @Volatile var rooms = listOf<Room>()
        private set
    // Human-readable note about the last load, decode or download problem.
    @Volatile var error = ""

    fun dir(c: Context) = File(c.filesDir, "rooms").also { it.mkdirs() }

    @Synchronized
    fun load(c: Context) {
        app = c.applicationContext
        val found = ArrayList<Pack>()
        fun parse(text: String) = runCatching {
            val arr = JSONObject(text).optJSONArray("packs") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                // The first entry with a given id wins. The downloaded index is parsed first, so
                // its packs override the bundled ones.
                if (found.any { it.id == p.optString("id") }) continue
                found.add(Pack(p.optString("id"), p.optString("name"), p.optString("about"),
                    // "files" lists several downloads; otherwise the single "url" field
                    (p.optJSONArray("files") ?: JSONArray().put(p.optString("url")))
                        .let { a -> (0 until a.length()).map { a.optString(it) } }
                        .filter { it.startsWith("https://") },
                    p.optString("license"), p.optString("page"),
                    (p.optJSONArray("skip") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } },
                    p.optDouble("mb", 0.0), p.optInt("count", 0)))
            }
        }
        // a downloaded index from an earlier session beats the shipped one
        runCatching { val f = File(c.filesDir, "rooms_index.json"); if (f.exists()) parse(f.readText()) }
        runCatching { parse(c.assets.open("rooms/index.json").bufferedReader().use { it.readText() }) }
        packs = found
        rescan(c)
    }

    /** Re-read the rooms directory (call after importing/removing files). */
    fun rescan(c: Context) {
        val out = ArrayList<Room>()
        dir(c).listFiles()?.sortedBy { it.name.lowercase() }?.forEach { pdir ->
            if (!pdir.isDirectory) return@forEach
            pdir.listFiles()?.filter { it.isFile && isAudio(it.name) }
                ?.sortedBy { it.name.lowercase() }?.forEach { f ->
                    out.add(Room("${pdir.name}/${f.name}", pretty(f.nameWithoutExtension),
                        pdir.name, f, wavCh(f), wavSec(f)))
                }
        }
        rooms = out
    }

    /** File names like h189_Venta_Luxor_3txts → human names: strip the hNNN_
     *  prefix and the _Ntxts suffix, underscores → spaces. */
    fun pretty(n: String) =
        n.replace(Regex("^h\\d{3}_"), "").replace(Regex("_\\d+txts$"), "").replace('_', ' ').trim()
            .ifEmpty { n }

    /**
     * "user" is the pack id that importFile uses by default.
     */
    fun packName(id: String): String = if (id == "user") L.t("Мои файлы")
        else packs.firstOrNull { it.id == id }?.name ?: id
    fun nameOf(key: String): String =
        rooms.firstOrNull { it.key == key }?.name ?: key.substringAfterLast('/').substringBeforeLast('.')

    // ---- kernel cache (prepared IRs) ----
    private val cache = HashMap<String, ConvKernel>()
    private val loading = HashSet<String>()

    /** Kernel for a room at the given rate. The first request starts decoding
     *  and preparation on a background thread and returns null; once the kernel
     *  is cached Engine.ver is bumped. */
    fun kernelFor(key: String, fs: Double = 48000.0): ConvKernel? {
        // The rate is truncated, so 44100.0 and 44100.9 share one entry, e.g.
        // "user/hall.wav@44100".
        val id = key + "@" + fs.toInt()
        synchronized(cache) {
            cache[id]?.let { return it }
            // Until load has stored a context, nothing is started. An id already decoding also
            // returns null, so each id is decoded once at a time.
            if (id in loading || !::app.isInitialized) return null
            loading.add(id)
        }
        Thread {
            val res = runCatching {
                val r = rooms.firstOrNull { it.key == key }
                // If the key isn't in the scanned list yet, it is resolved as a path under the
                // rooms folder.
                val f = r?.file ?: File(dir(app), key)
                val ir = prepare(readAudio(f), fs)
                ConvKernel(ir)
            }
            synchronized(cache) {
                loading.remove(id)
                res.getOrNull()?.let {
                    // Past six entries the whole cache is dropped, so it never holds more than
                    // seven kernels.
                    if (cache.size > 6) cache.clear()
                    cache[id] = it
                }
            }
            res.exceptionOrNull()?.let {
                error = "$key: ${it.message}"
                Engine.note("Комната $key не загрузилась: ${it.message}")
            } ?: Engine.ver++
        }.start()
        return null
    }

    /**
     * The "@" in the prefix keeps "a.wav" from matching "a.wav2@…".
     */
    fun forget(key: String) = synchronized(cache) {
        cache.keys.filter { it.startsWith("$key@") }.forEach { cache.remove(it) }
    }

    /** Keep the first two channels of 3- or 5+-channel files, resample to fs,
     *  crop leading silence (first sample above −40 dB of the peak, minus 1 ms),
     *  cap the length at maxSec, fade out the last 10 % and normalise the energy
     *  per channel. Four-channel kernels are normalised in pairs (0+2, 1+3). */
    fun prepare(a: Pair<Array<FloatArray>, Int>, fs: Double, maxSec: Double = 4.0): Array<FloatArray> {
        val (raw, r0) = a
        // 3- and 5+-channel files keep only channels 0 and 1. 1-, 2- and 4-channel files pass
        // through unchanged.
        val plain = if (raw.size == 3 || raw.size > 4) arrayOf(raw[0], raw[1]) else raw
        val resampled = plain.map { resample(it, r0.toDouble(), fs) }.toTypedArray()
        var peak = 1e-9f
        for (ch in resampled) for (v in ch) peak = maxOf(peak, abs(v))
        var k = resampled[0].size
        for (ch in resampled) {
            // 0.01 of the peak is the −40 dB point. A channel that never crosses it counts as its
            // full length, so it can't pull k earlier. Taking the minimum over channels keeps the
            // delays between channels intact.
            val s = ch.indexOfFirst { abs(it) > peak * 0.01f }.let { if (it < 0) ch.size else it }
            k = minOf(k, s)
        }
        // This backs off 1 ms before the onset, which is 48 samples at 48 kHz.
        k = maxOf(0, k - (0.001 * fs).toInt())
        // The length is capped at maxSec: 4 s at 48 kHz is 192000 samples.
        val end = minOf(resampled[0].size, k + (maxSec * fs).toInt())
        val cropped = resampled.map { it.copyOfRange(k, end) }.toTypedArray()
        // brief fade-out of the tail so a truncated IR doesn't click at the cut
        val fade = (cropped[0].size * 0.1).toInt().coerceAtLeast(1)
        // The gain ramps from 0 on the last sample upward. With 10000 samples, fade is 1000, and
        // the sample 999 from the end is scaled by 0.999.
        for (ch in cropped) for (i in 0 until fade) ch[ch.size - 1 - i] *= i.toFloat() / fade
        if (cropped.size == 4) {
            // Channels 0+2 and 1+3 are scaled together to unit combined energy, so the level ratio
            // inside each pair survives. The 1e-12 floor keeps a silent pair from dividing by
            // zero.
            val g1 = 1.0 / sqrt(maxOf(1e-12, en(cropped[0]) + en(cropped[2])))
            val g2 = 1.0 / sqrt(maxOf(1e-12, en(cropped[1]) + en(cropped[3])))
            for (i in cropped[0].indices) {
                cropped[0][i] *= g1.toFloat(); cropped[2][i] *= g1.toFloat()
                cropped[1][i] *= g2.toFloat(); cropped[3][i] *= g2.toFloat()
            }
        } else for (ch in cropped) {
            val g = 1.0 / sqrt(maxOf(1e-12, en(ch)))
            for (i in ch.indices) ch[i] *= g.toFloat()
        }
        return cropped
    }

    private fun en(x: FloatArray) = x.fold(0.0) { s, v -> s + v.toDouble() * v }

    /** Windowed-sinc resampler (32 taps), cutoff at 0.95 of the lower Nyquist. */
    fun resample(x: FloatArray, from: Double, to: Double): FloatArray {
        // Rates within 1 Hz count as equal, and the same array comes back. prepare copies via
        // copyOfRange before modifying it.
        if (abs(from - to) < 1) return x
        val ratio = to / from
        // 48000 samples going from 44100 to 48000 Hz give 52244 samples.
        val out = FloatArray((x.size * ratio).toInt())
        // fc is 0.95 of the lower Nyquist relative to the input. For 48000 → 44100 that is 0.919 ×
        // 0.95 ≈ 0.873. Multiplying by fc keeps the DC gain near 1.
        val fc = minOf(1.0, ratio) * 0.95
        val half = 16
        for (i in out.indices) {
            val p = i / ratio
            val c = floor(p).toInt()
            var acc = 0.0
            // This covers taps c−15 .. c+16 (32 in all). Taps outside the input are skipped, as if
            // it were zero-padded.
            for (k in (c - half + 1)..(c + half)) {
                if (k < 0 || k >= x.size) continue
                val t = p - k
                val s = if (abs(t) < 1e-9) 1.0 else sin(PI * t * fc) / (PI * t * fc)
                // This is a Blackman window over ±half. At t = ±16 it is 0.42 − 0.5 + 0.08 = 0.
                val w = 0.42 + 0.5 * cos(PI * t / half) + 0.08 * cos(2 * PI * t / half)
                acc += x[k] * fc * s * w
            }
            out[i] = acc.toFloat()
        }
        return out
    }

    /** WAV/RIFF is decoded directly; anything else goes through MediaCodec. */
    @Throws(IOException::class)
    fun readAudio(f: File): Pair<Array<FloatArray>, Int> {
        readWav(f.readBytes())?.let { return it }
        return decodeAndroid(f) ?: error(L.t("формат не поддерживается"))
    }

    fun readWav(b: ByteArray): Pair<Array<FloatArray>, Int>? {
        if (b.size < 44 || String(b, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(b, 8, 4, Charsets.ISO_8859_1) != "WAVE") return null
        fun u16(i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)
        fun u32(i: Int) = u16(i).toLong() or (u16(i + 2).toLong() shl 16)
        var fmt = 1; var ch = 1; var rate = 48000; var bits = 16
        var dataOff = -1; var dataLen = 0
        var p = 12
        while (p + 8 <= b.size) {
            val id = String(b, p, 4, Charsets.ISO_8859_1)
            // Chunk sizes are unsigned 32-bit. One that doesn't fit in an Int (for example
            // 0xFFFFFFFF) is taken to run to the end of the buffer.
            val size = u32(p + 4).toInt().let { if (it < 0) b.size - p - 8 else it }
            when (id) {
                "fmt " -> { fmt = u16(p + 8); ch = u16(p + 10); rate = u32(p + 12).toInt()
                    // For WAVE_FORMAT_EXTENSIBLE (0xFFFE), the real format code is the first two
                    // bytes of the sub-format, 24 bytes into the fmt body.
                    bits = u16(p + 22); if (fmt == 0xFFFE && size >= 40) fmt = u16(p + 32) }
                "data" -> { dataOff = p + 8; dataLen = minOf(size, b.size - dataOff) }
            }
            // Chunks are padded to an even length. A 7-byte chunk advances p by 7 + 8 + 1 = 16.
            p += size + 8 + (size and 1)
            // Parsing stops at the data chunk. A fmt chunk after it is never seen, so the defaults
            // (code 1, mono, 48000 Hz, 16 bit) apply.
            if (dataOff >= 0) break
        }
        if (dataOff < 0 || ch < 1 || ch > 16 || rate < 4000) return null
        val bps = bits / 8
        val n = dataLen / (bps * ch)
        if (n <= 0) return null
        val out = Array(ch) { FloatArray(n) }
        for (i in 0 until n) for (c in 0 until ch) {
            val off = dataOff + (i * ch + c) * bps
            out[c][i] = when {
                fmt == 3 && bits == 32 -> java.lang.Float.intBitsToFloat(u32(off).toInt())
                fmt == 3 && bits == 64 -> java.lang.Double.longBitsToDouble(u32(off) or (u32(off + 4) shl 32)).toFloat()
                bits == 16 -> (u16(off).toShort() / 32768f)
                // The top byte is left unmasked, so it sign-extends the 24-bit sample.
                bits == 24 -> (((b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8) or (b[off + 2].toInt() shl 16)) / 8388608f)
                bits == 32 -> (u32(off).toInt() / 2147483648f)
                // 8-bit WAV is unsigned with 128 as zero.
                bits == 8 -> ((b[off].toInt() and 0xff) - 128) / 128f
                else -> 0f
            }
        }
        return out to rate
    }

    /** MediaCodec decode of any other format into 16-bit PCM, all in memory.
     *  Anything unreadable (missing codec, io error, corrupt container) is a
     *  null, so readAudio reports the unsupported format instead. */
    private fun decodeAndroid(f: File): Pair<Array<FloatArray>, Int>? = runCatching {
        val ex = MediaExtractor()
        ex.setDataSource(f.absolutePath)
        val ti = (0 until ex.trackCount).firstOrNull {
            ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return null
        ex.selectTrack(ti)
        val fmt = ex.getTrackFormat(ti)
        val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
        try {
        codec.configure(fmt, null, null, 0)
        codec.start()
        var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val pcm = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        var inDone = false; var outDone = false
        var guard = 0
        // The guard caps the loop at 200000 rounds of up to two 5 ms waits, so a codec that never
        // signals end-of-stream can't spin forever.
        while (!outDone && guard++ < 200000) {
            if (!inDone) {
                val idx = codec.dequeueInputBuffer(5000)
                if (idx >= 0) {
                    val buf = codec.getInputBuffer(idx)!!
                    val n = ex.readSampleData(buf, 0)
                    // A negative size means the extractor is exhausted, so an empty end-of-stream
                    // buffer is queued.
                    if (n < 0) { codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                    else { codec.queueInputBuffer(idx, 0, n, ex.sampleTime, 0); ex.advance() }
                }
            }
            val oi = codec.dequeueOutputBuffer(info, 5000)
            if (oi >= 0) {
                val ob = codec.getOutputBuffer(oi)!!
                val chunk = ByteArray(info.size); ob.get(chunk); pcm.write(chunk)
                codec.releaseOutputBuffer(oi, false)
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true
                if (pcm.size() > 60_000_000) break // hard cap on a pathological file
            } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The decoder may report a different channel count or rate than the container, and
                // the last report wins.
                val f2 = codec.outputFormat
                ch = f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                rate = f2.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            }
        }
        val bytes = pcm.toByteArray()
        // The codec output is read as interleaved little-endian 16-bit samples. 96000 bytes in
        // stereo give 24000 frames.
        val n = bytes.size / 2 / ch
        val out = Array(ch) { FloatArray(n) }
        for (i in 0 until n) for (c in 0 until ch) {
            val off = (i * ch + c) * 2
            out[c][i] = ((bytes[off].toInt() and 0xff) or (bytes[off + 1].toInt() shl 8)).toShort() / 32768f
        }
        out to rate
        } finally { runCatching { codec.stop() }; runCatching { codec.release() }; ex.release() }
    }.getOrNull()

    /** Channel count from the wav header (0 when not a RIFF file). */
    private fun wavCh(f: File): Int {
        try { f.inputStream().use {
            val h = ByteArray(64); it.read(h)
            // This assumes the canonical layout, with the fmt chunk right after the 12-byte RIFF
            // header, so byte 22 is the channel count.
            if (String(h, 0, 4, Charsets.ISO_8859_1) == "RIFF") return h[22].toInt() and 0xff
        } } catch (_: Throwable) {}
        return 0
    }
    private fun wavSec(f: File): Double {
        // duration ~= (фактич. длина данных) / (байт/кадр * частоту)
        try { f.inputStream().use {
            val h = ByteArray(64); it.read(h)
            if (String(h, 0, 4, Charsets.ISO_8859_1) != "RIFF") return 0.0
            val ch = h[22].toInt() and 0xff
            val rate = (h[24].toInt() and 0xff) or ((h[25].toInt() and 0xff) shl 8) or ((h[26].toInt() and 0xff) shl 16)
            val bits = h[34].toInt() and 0xff
            if (ch == 0 || rate == 0 || bits == 0) return 0.0
            // A 1920044-byte stereo 16-bit 48 kHz file gives 1920000 / 4 / 48000 = 10 s.
            return (f.length() - 44).toDouble() / (ch * bits / 8) / rate
        } } catch (_: Throwable) {}
        return 0.0
    }

    // ---- user imports ----

    fun isAudio(n: String) = n.substringAfterLast('.', "").lowercase() in
        setOf("wav", "irs", "flac", "ogg", "mp3", "m4a", "aif", "aiff")

    /** Copy a user-picked file into the library; returns the new key. */
    @Throws(IOException::class)
    fun importFile(c: Context, name: String, bytes: ByteArray, pack: String = "user"): String {
        // Path separators and reserved characters become "_". An existing file with the same name
        // is overwritten.
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "room.wav" }
        val pdir = File(dir(c), pack).apply { mkdirs() }
        File(pdir, safe).writeBytes(bytes)
        rescan(c)
        return "$pack/$safe"
    }

    fun delete(c: Context, key: String): Boolean {
        // The cached kernels are dropped first, so a later request decodes from disk again.
        forget(key)
        val ok = File(dir(c), key).delete()
        rescan(c)
        return ok
    }

    /** Remove a whole pack folder. */
    fun deletePack(c: Context, id: String): Boolean {
        rooms.filter { it.pack == id }.forEach { forget(it.key) }
        val ok = File(dir(c), id).deleteRecursively()
        rescan(c)
        return ok
    }

    fun installed(id: String) = rooms.any { it.pack == id }

    // ---- shelf index + packs ----

    /** One downloadable pack from the index; only HTTPS URLs are kept. */
    class Pack(val id: String, val name: String, val about: String,
               val urls: List<String>,
               val license: String, val page: String,
               val skip: List<String>, val sizeMb: Double, val count: Int)

    @Throws(IOException::class)
    private fun get(url0: String, limit: Int): ByteArray {
        var url = url0.replace("https://ir-packs.example/", host)
        var hop = 0
        while (true) {
            val c = (URL(url).openConnection() as HttpURLConnection)
            c.connectTimeout = 15000; c.readTimeout = 30000
            c.instanceFollowRedirects = false; c.setRequestProperty("User-Agent", "DSP-app")
            try {
                val code = c.responseCode
                // Up to five redirects are followed, with a relative Location resolved against the
                // current URL. A sixth 3xx ends in the "HTTP" error.
                if (code in 300..399 && hop++ < 5) {
                    url = URL(URL(url), c.getHeaderField("Location")).toString(); continue
                }
                if (code != 200) error("HTTP $code")
                return c.inputStream.use { inp ->
                    val out = ByteArrayOutputStream(); val buf = ByteArray(65536); var n = 0
                    // Reading stops at limit bytes. A longer body is cut there without an error.
                    while (n < limit) { val r = inp.read(buf, 0, minOf(buf.size, limit - n)); if (r < 0) break
                        out.write(buf, 0, r); n += r }
                    out.toByteArray()
                }
            } finally { c.disconnect() }
        }
    }

    /** File `name` under `base`; fails when the resolved path leaves `base`. */
    @Throws(IOException::class)
    private fun inside(base: File, name: String): File {
        val f = File(base, name)
        // The trailing separator keeps a sibling such as "rooms2" from passing as inside "rooms".
        // A name that resolves to base itself also fails.
        if (!f.canonicalPath.startsWith(base.canonicalPath + File.separator)) throw IOException("bad path: $name")
        return f
    }

    /** Fetch the index again and reload; `done(packCount)`, or `done(null)` on
     *  failure, called on the worker thread. */
    fun refresh(c: Context, done: (Int?) -> Unit) {
        Thread { val res = runCatching {
            val text = String(get(INDEX_URL, 1_000_000), Charsets.UTF_8)
            // A response that doesn't parse throws here, before the cached index is overwritten.
            JSONObject(text) // parse check before caching
            File(c.filesDir, "rooms_index.json").writeText(text)
            load(c); packs.size
        }
            done(res.getOrNull()) }.start()
    }

    /** Download a pack: the zip's audio files (minus names containing a `skip` entry) or the plain files → rooms/<pack>/, then `done(count)`. */
    fun download(c: Context, p: Pack, progress: (String) -> Unit, done: (Int?) -> Unit) {
        Thread { val res = runCatching {
            progress(L.t("Качаю…") + " " + if (p.sizeMb > 0) "%.0f МБ".format(p.sizeMb) else "")
            val pdir = inside(dir(c), p.id).apply { mkdirs() }
            var n = 0
            p.urls.forEachIndexed { ui, url ->
                if (p.urls.size > 1) progress(L.t("Качаю…") + " ${ui + 1}/${p.urls.size}")
                val data = get(url, 200_000_000)
                // A zip is recognised by its extension or by the "PK" signature.
                val isZip = url.endsWith(".zip", true) || (data.size > 4 && data[0] == 'P'.code.toByte() && data[1] == 'K'.code.toByte())
                if (isZip) ZipInputStream(ByteArrayInputStream(data)).use { zin ->
                    var e = zin.nextEntry
                    while (e != null) {
                        // Only the last path component is used, so archive folders collapse into
                        // the pack folder. A later entry with the same name replaces an earlier
                        // one.
                        val base = e.name.substringAfterLast('/')
                        if (!e.isDirectory && isAudio(base) &&
                            p.skip.none { base.contains(it, true) }) {
                            File(pdir, base).writeBytes(zin.readBytes()); n++
                        }
                        // карточка лицензии из архива — рядом с файлами
                        if (!e.isDirectory && base.lowercase().startsWith("license"))
                            File(pdir, "LICENSE.txt").writeBytes(zin.readBytes())
                        e = zin.nextEntry
                    }
                } else { inside(pdir, URLDecoder.decode(url.substringAfterLast('/').substringBefore('?'), "UTF-8")).writeBytes(data); n++ }
            }
            File(pdir, "SOURCE.txt").writeText("${p.name}\n${p.page}\n${p.license}\n")
            rescan(c)
            n
        }
            // error is set only when the download fails.
            if (res.isFailure) error = res.exceptionOrNull()?.message ?: ""
            done(res.getOrNull()) }.start()
    }
}
