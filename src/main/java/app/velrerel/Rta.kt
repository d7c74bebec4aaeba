package app.velrerel

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * Живой спектр (РТА) выхода своего движка. Виды зовут attach/detach парами; пока никто не
 * подключён, push с аудиопотока сразу выходит. Аудиопоток кладёт моно-смесь в кольцо, окно
 * читает спектр через levelDb: БПФ 8192 точек (48 кГц → шаг ~5.9 Гц, хватает и на бас).
 */
object Rta {
    private const val N = 8192
    private val refs = AtomicInteger(0)
    private var ring: FloatArray? = null
    @Volatile private var pos = 0
    @Volatile private var lastPush = 0L
    @Volatile private var pushes = 0L

    fun attach() { refs.incrementAndGet() }
    fun detach() { refs.updateAndGet { if (it > 0) it - 1 else 0 } }

    /** Есть подписчики и звук приходил за последние ~0.5 с. */
    fun live(): Boolean = refs.get() > 0 && SystemClock.uptimeMillis() - lastPush < 500

    /** С аудиопотока: n кадров чередующегося стерео. */
    fun push(buf: FloatArray, n: Int) {
        if (refs.get() == 0) return
        val r = ring ?: FloatArray(N).also { ring = it }
        var p = pos
        for (i in 0 until n) { r[p] = (buf[i * 2] + buf[i * 2 + 1]) * 0.5f; p = (p + 1) and (N - 1) }
        pos = p; pushes++; lastPush = SystemClock.uptimeMillis()
    }

    // ---- сторона окна: БПФ по последнему окну кольца, пересчёт только при новых данных ----
    private val re = DoubleArray(N); private val im = DoubleArray(N)
    private val pw = DoubleArray(N / 2)
    private var doneAt = -1L
    private val win = DoubleArray(N) { 0.5 - 0.5 * cos(2 * PI * it / (N - 1)) }
    const val FS = 48000.0

    @Synchronized private fun refresh() {
        val at = pushes
        if (at == doneAt) return
        doneAt = at
        val r = ring ?: return
        val p = pos
        for (i in 0 until N) { re[i] = r[(p + i) and (N - 1)] * win[i]; im[i] = 0.0 }
        fft(re, im)
        // Синусоида амплитуды A даёт в сумме полосы A² (0 дБ при полной шкале): |X| = A·N/4 у окна
        // Ханна, а шумовая полоса окна — 1.5 бина.
        val k = 4.0 / N
        for (i in 0 until N / 2) { val a = re[i] * k; val b = im[i] * k; pw[i] = (a * a + b * b) / 1.5 }
    }

    /**
     * Уровень в дБ полосы вокруг f: 1/6 октавы, для баса 1/24 (не уже одного бина).
     * Без звука — -120.
     */
    fun levelDb(f: Double, bass: Boolean = false): Double {
        if (!live()) return -120.0
        refresh()
        val h = 2.0.pow(if (bass) 1.0 / 48 else 1.0 / 12)
        val bw = FS / N
        val lo = (f / h / bw).toInt().coerceIn(1, N / 2 - 1)
        val hi = (f * h / bw).toInt().coerceIn(lo, N / 2 - 1)
        var s = 0.0
        synchronized(this) { for (i in lo..hi) s += pw[i] }
        return if (s < 1e-12) -120.0 else 10 * log10(s)
    }

    private fun fft(x: DoubleArray, y: DoubleArray) {
        val n = x.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = x[i]; x[i] = x[j]; x[j] = t; t = y[i]; y[i] = y[j]; y[j] = t }
        }
        var len = 2
        while (len <= n) {
            val a = -2 * PI / len; val wr = cos(a); val wi = sin(a)
            var i = 0
            while (i < n) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until len / 2) {
                    val u = i + k; val v = u + len / 2
                    val tr = x[v] * cr - y[v] * ci; val ti = x[v] * ci + y[v] * cr
                    x[v] = x[u] - tr; y[v] = y[u] - ti; x[u] += tr; y[u] += ti
                    val nr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
    }
}
