package app.velrerel

import java.io.File
import java.io.FileInputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Подготовка импульса под конкретный конфиг: ресэмплинг под fs, обрезка тишины
 * в начале и хвоста, фейд-аут, нормировка. Кэширует ядро по (сигнатура конфига, fs).
 */
object Ir {
    private val cache = HashMap<String, ConvKernel>()
    private val loading = HashSet<String>()
    @Volatile var error = ""

    /**
     * Ядро импульса под fs — только из кэша. Если его нет — запускает фоновую
     * сборку (чтение, ресемплинг, обрезка) и возвращает null. fs в ключе кэша —
     * после смены частоты ядро тоже собирается фоном.
     */
    fun kernelFor(c: IrCfg, fs: Double): ConvKernel? {
        // fs is truncated to whole Hz in the key, so rates differing only by a fraction share one
        // kernel.
        val sig = c.sig() + "@" + fs.toInt()
        synchronized(cache) {
            cache[sig]?.let { return it }
            // A build for this key is already running, so a second thread is not started and the
            // caller gets null until it finishes.
            if (sig in loading) return null
            loading.add(sig)
        }
        Thread {
            val res = runCatching {
                val room = RoomLib.rooms.find { it.key == c.key }
                val f = room?.file ?: File(RoomLib.dir(Engine.app), c.key)
                ConvKernel(prepare(RoomLib.readAudio(f), fs, c))
            }
            synchronized(cache) {
                loading.remove(sig)
                res.getOrNull()?.let {
                    // Checked before inserting, so the cache holds at most five kernels, and
                    // overflow drops every fs variant at once.
                    if (cache.size > 4) cache.clear()   // кэш переполнен — сбрасываем целиком
                    cache[sig] = it
                }
            }
            if (res.isFailure) {
                error = c.key + ": " + res.exceptionOrNull()?.message
                Engine.note("Импульс " + c.key + " не загрузился: " +
                        res.exceptionOrNull()?.message)
            } else { error = ""; Engine.ver++ }
        }.start()
        return null
    }

    /** Сбросить ядра импульса — пересоберутся фоном. */
    fun forget(key: String) {
        synchronized(cache) {
            // Keys start with the config key followed by "|", so this drops the kernels for every
            // fs of that key.
            cache.keys.filter { it.startsWith(key + "|") }.forEach { cache.remove(it) }
        }
    }

    fun prepare(a: Pair<Array<FloatArray>, Int>, fs: Double, c: IrCfg): Array<FloatArray> {
        val (x, fsr) = a
        // 3 или больше 4 каналов — берём только первые два
        val src = if (x.size == 3 || x.size > 4)
            arrayOf(x[0], x[1]) else x
        // ресэмплинг под fs — до любой обрезки
        val r = src.map { RoomLib.resample(it, fsr.toDouble(), fs) }.toTypedArray()
        // пик по всем каналам — для порога тишины в начале
        val pk = r.maxOf { peakAbs(it) }.coerceAtLeast(1e-9f)
        val eps = pk * 1e-3f                                  // -60 dB — порог тишины
        // Earliest onset over all channels; a channel that never crosses eps counts as its full
        // length.
        val start0 = r.minOf { x -> x.indexOfFirst { kotlin.math.abs(it) > eps }
            .let { if (it < 0) x.size else it } }
        // 0.5 ms pre-roll before the onset; at 48000 Hz this is 24 samples.
        val lead = (0.0005 * fs).toInt()
        // The user offset is added after the pre-roll; start 10 ms at 48000 Hz skips 480 more
        // samples.
        val a0 = maxOf(0, start0 - lead) + (c.start.coerceIn(0.0, 500.0) * 0.001 * fs).toInt()
        // обрезка хвоста: len в секундах, 0.005..4; len 0 = 4 с
        val maxLen = ((if (c.len > 0.001) c.len.coerceIn(0.005, 4.0) else 4.0) * fs).toInt()
        // Clamped so the cut keeps at least one sample even if the offset runs past the end.
        val a = a0.coerceAtMost(r[0].size - 1)
        val b = minOf(r[0].size, a + maxLen)
        val cut = r.map { it.copyOfRange(a, b) }.toTypedArray()
        // короткий линейный фейд-аут — при заданной длине или если вырез упёрся в предел
        if (c.len > 0.001 || (b - a) >= maxLen) {
            // The fade covers 5% of the cut, at least one sample, and the last sample becomes
            // zero; 4800 samples give a 240-sample fade.
            val fade = maxOf((cut[0].size * 0.05).toInt(), 1)
            for (ch in cut) for (i in 0 until minOf(fade, ch.size)) ch[ch.size - 1 - i] *= i.toFloat() / fade
        }
        // нормировка ядра
        when (c.norm) {
            "energy" -> for (ch in cut) { // нормировка по энергии каждого канала
                // This scales each channel to unit energy; the 1e-12 floor keeps an all-zero
                // channel finite.
                val g = (1.0 / kotlin.math.sqrt(ch.sumOf { it.toDouble() * it }.coerceAtLeast(1e-12))).toFloat()
                for (i in ch.indices) ch[i] *= g
            }
            "off" -> {}
            else -> { // по умолчанию: пик АЧХ ядра = 1
                // Scales so the largest spectral magnitude of the kernel is 1.
                val pk = maxMag(cut)
                if (pk > 1e-9) { val g = (1.0 / pk).toFloat(); for (ch in cut) for (i in ch.indices) ch[i] *= g }
            }
        }
        return cut
    }

    private fun peakAbs(x: FloatArray): Float {
        var m = 0f; for (v in x) { if (kotlin.math.abs(v) > m) m = kotlin.math.abs(v) }; return m
    }

    /**
     * max|Y(f)| по каналам: для 4 каналов — по суммам спектров пар (0,2) и (1,3),
     * иначе по каждому каналу отдельно. Размер FFT — степень двойки не меньше
     * удвоенной длины, но не больше 2^18.
     */
    fun maxMag(x: Array<FloatArray>): Double {
        // A 3000-sample kernel gives n = 8192; above the 2^18 cap the kernel is truncated to n
        // samples.
        var n = 1; while (n < x[0].size * 2) n = n shl 1; n = minOf(n, 1 shl 18)
        // Each pair's spectra are added as complex values before taking magnitude, so their phases
        // interact.
        val pairs = if (x.size == 4) listOf(listOf(x[0], x[2]), listOf(x[1], x[3]))
                    else x.map { listOf(it) }
        var peak = 0.0
        for (grp in pairs) {
            val spec = grp.map { spectrum(it, n) }   // спектры каналов группы
            // Only bins below n/2 are read; for real input the upper half mirrors them.
            for (i in 0 until n / 2) {
                var re = 0.0; var im = 0.0
                for (s in spec) { re += s[2 * i]; im += s[2 * i + 1] }
                peak = maxOf(peak, sqrt(re * re + im * im))
            }
        }
        return peak
    }

    private fun spectrum(x: FloatArray, n: Int): DoubleArray {
        val re = DoubleArray(2 * n)
        for (i in 0 until minOf(x.size, n)) re[2 * i] = x[i].toDouble()
        fft(re, n); return re
    }

    // FFT Кули–Тьюки на месте; re — interleaved пары (re,im) длиной 2n.
    private fun fft(re: DoubleArray, n: Int) {
        var j = 0
        // Bit-reversal reordering, required before the in-place butterflies.
        for (i in 1 until n) {
            var m = n shr 1
            while (j and m != 0) { j = j xor m; m = m shr 1 }
            j = j xor m
            if (i < j) {
                var t = 2 * i; var u = 2 * j
                var tmp = re[t]; re[t] = re[u]; re[u] = tmp; tmp = re[t + 1]; re[t + 1] = re[u + 1]; re[u + 1] = tmp
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wlr = cos(ang); val wli = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val a = 2 * (i + k); val b = 2 * (i + k + half)
                    val ur = re[a]; val ui = re[a + 1]
                    val tr = re[b] * wr - re[b + 1] * wi; val ti = re[b] * wi + re[b + 1] * wr
                    re[a] = ur + tr; re[a + 1] = ui + ti; re[b] = ur - tr; re[b + 1] = ui - ti
                    // The twiddle factor is advanced by rotation rather than by calling cos and
                    // sin per bin.
                    val nwr = wr * wlr - wi * wli; wi = wr * wli + wi * wlr; wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
    }

    class Info(val ch: Int, val sr: Int, val sec: Double, val bytes: Long)
    private val infoCache = HashMap<String, Info>()
    fun info(f: File): Info {   // лёгкий разбор заголовка WAV
        /**
         * Length and modification time are part of the key, so a rewritten file is parsed again.
         */
        val k = "${f.absolutePath}@${f.length()}@${f.lastModified()}"
        synchronized(infoCache) { infoCache[k]?.let { return it } }
        val r = runCatching {
            FileInputStream(f).use { s ->
                val hdr = ByteArray(4096); val n = s.read(hdr)
                // Only the first 4096 bytes are scanned, so a data chunk placed later is not
                // found.
                if (n < 44 || String(hdr, 0, 4, Charsets.ISO_8859_1) != "RIFF") null
                else {
                    var pos = 12; var ch = 0; var sr = 0; var bits = 0; var db = 0L
                    while (pos + 8 <= n) {
                        val id = String(hdr, pos, 4, Charsets.ISO_8859_1)
                        val size = u32(hdr, pos + 4)
                        if (id == "fmt ") { ch = u16(hdr, pos + 10); sr = u32(hdr, pos + 12).toInt(); bits = u16(hdr, pos + 22) }
                        // Clamped to the bytes present, so a truncated file reports its real
                        // duration.
                        if (id == "data") { db = minOf(size, f.length() - pos - 8); break }
                        // RIFF chunks are padded to an even size.
                        pos += 8 + size.toInt() + (size.toInt() and 1)
                    }
                    if (ch == 0 || sr == 0 || bits == 0) null
                    else Info(ch, sr, db.toDouble() / (bits * ch / 8) / sr, f.length())
                }
            }
        }.getOrNull() ?: Info(0, 0, 0.0, f.length())
        synchronized(infoCache) { infoCache[k] = r }
        return r
    }
    private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
    private fun u32(b: ByteArray, i: Int) = u16(b, i).toLong() or (u16(b, i + 2).toLong() shl 16)
}
