/*
 * Drives an equalizer chip through an object created by reflection (or testTw), fitting sixteen
 * fixed-frequency peaking bands to a target curve and writing their gains, Q values and filter
 * coefficients as registers. open() creates that object once and registers a Handler on a
 * background HandlerThread; onMsg then receives the chip type string and register dumps, releasing
 * the latches that probe and readRegs wait on. apply, reached through the debounced push or
 * through pushNow, first saves the chip's registers as "stock" in SharedPreferences, then runs fit
 * and capFit and sends only bands whose register value differs from lastSent. The "t" preference
 * marks that the chip holds written values, so restore and restoreNow can write the stock back,
 * while "bad", set by fail, blocks writes until setOn clears it. When Remote.isClient() is true,
 * several queries answer from Dev.ho("tw") instead of the device.
 */
package app.velrerel

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

object TwDsp {
    /**
     * Band centre frequencies in Hz; index b is band b+1, whose gain goes to register b+1 and
     * whose Q goes to register b+17.
     */
    val FC = intArrayOf(30, 60, 95, 150, 235, 375, 600, 860, 1100, 1500, 2400, 3800, 6000, 9500, 14000, 17000)
    /**
     * Chip type codes, compared against the hex digit that parseType extracts from the TYPE reply.
     */
    const val PT2313 = 3
    const val ROHM = 6
    const val AK7602 = 7
    const val AK7604 = 8
    const val SI47925 = 9
    /**
     * Each value serves as a channel passed to open(), as the first argument of write, and as the
     * Message.what that onMsg dispatches on.
     */
    const val CMD = 0x101
    const val TYPE = 0x10A
    /**
     * Cached once open() succeeds; later calls return it without reopening.
     */
    @Volatile private var device: Any? = null
    private var thread: HandlerThread? = null
    /**
     * A new latch is installed before each request, and onMsg counts down whichever latch is
     * current when the reply arrives.
     */
    @Volatile private var typeLatch: CountDownLatch? = null
    @Volatile private var regLatch: CountDownLatch? = null
    @Volatile var regs: ByteArray? = null
    @Volatile var chip = -1
    @Volatile var chipStr = ""
    /**
     * Q multiplied by ten, so 14 means Q 1.4; it is written to register band+16 and checked
     * against the readback in stale.
     */
    @Volatile var Q10 = 14
    @Volatile private var presentC: Boolean? = null
    /**
     * When set, it stands in for the reflected object in both present() and open().
     */
    @Volatile var testTw: Any? = null

    /**
     * Set by onMsg when a register dump arrives unrequested after writes were made; heal clears
     * it.
     */
    @Volatile var drift = false

    /**
     * Time of the last readRegs request; dumps arriving more than 3000 ms later are counted as
     * unrequested.
     */
    @Volatile internal var askedAt = 0L

    /**
     * Checked in order: the Dev.ho("tw") answer when Remote.isClient() is true, then testTw, then
     * the cached result, then a class lookup whose outcome is cached.
     */
    fun present(): Boolean {
        if (Remote.isClient()) return Dev.ho("tw").optBoolean("p")
        val t = testTw
        if (t != null) return true
        presentC?.let { return it }
        return (runCatching { Class.forName("android.tw.john.TWUtil"); true }.getOrNull() ?: false)
            .also { presentC = it }
    }

    /**
     * -1 means the type is not known yet; any other code outside the five constants falls to the
     * generic label.
     */
    fun chipName(t: Int = chip): String = when (t) {
        PT2313 -> "PT2313"
        ROHM -> "ROHM"
        AK7602 -> "AK7602"
        AK7604 -> "AK7604"
        SI47925 -> "SI47925"
        -1 -> "?"
        else -> "ASP3702 / обычный ($t)"
    }

    /**
     * Takes the fourth dash-separated field and reads its fourth character as hex; for example
     * "A-B-C-XYZ8" gives 8 (AK7604). A short string or a non-hex character gives -1.
     */
    fun parseType(s: String): Int = runCatching {
        s.split("-")[3].substring(3, 4).toInt(16)
    }.getOrDefault(-1)

    /**
     * Only these two types get band writes from apply, restoreNow and importTo.
     */
    fun eqChipOk(t: Int = chip): Boolean = t == ROHM || t == AK7604

    /**
     * Synchronized so concurrent callers share one device; the handler thread is created once and
     * kept even if open fails, so later attempts reuse it.
     */
    @Synchronized
    private fun open(): Any? {
        device?.let { return it }
        val t = testTw ?: runCatching { Class.forName("android.tw.john.TWUtil").getConstructor().newInstance() }.getOrNull()
        if (t == null) return null
        val h = thread ?: HandlerThread("cs-tw").also { it.start(); thread = it }
        val handler = object : Handler(h.looper) {
            override fun handleMessage(m: Message) {
                // Exceptions from onMsg are swallowed so they cannot end the handler thread.
                runCatching { onMsg(m.what, m.arg1, m.obj) }
            }
        }
        // Only a return value of 0 from open(short[]) counts as success; a missing method or a
        // wrong return type counts as failure.
        val opened = runCatching {
            val open = t.javaClass.getMethod("open", ShortArray::class.java)
            (open.invoke(t, shortArrayOf(CMD.toShort(), TYPE.toShort())) as Int) == 0
        }.getOrDefault(false)
        if (!opened) {
            Engine.note("Topway: TWUtil не открылся"); return null
        }
        // Failures of addHandler and start are ignored, and the device is still cached.
        runCatching {
            t.javaClass.getMethod("addHandler", String::class.java, Handler::class.java).invoke(t, "cs-dsp", handler)
        }
        runCatching { t.javaClass.getMethod("start").invoke(t) }
        device = t
        return t
    }

    /**
     * Chooses the reflected overload by argument count: two or three ints, otherwise three ints
     * plus an Object, which apply uses for the coefficient bytes. It returns false if the device
     * cannot be opened or the call throws.
     */
    private fun write(vararg a: Any): Boolean {
        val t = open() ?: return false
        return runCatching {
            when (a.size) {
                2 -> t.javaClass.getMethod("write", Int::class.java, Int::class.java).invoke(t, a[0], a[1])
                3 -> t.javaClass.getMethod("write", Int::class.java, Int::class.java, Int::class.java).invoke(t, a[0], a[1], a[2])
                else -> t.javaClass.getMethod(
                    "write", Int::class.java, Int::class.java, Int::class.java, Any::class.java
                ).invoke(t, *a)
            }
            true
        }.getOrDefault(false)
    }

    fun onMsg(what: Int, arg1: Int, obj: Any?) {
        when (what) {
            // Only a reply with arg1 0 and a String payload sets the chip; other replies leave
            // typeLatch waiting until it times out.
            TYPE -> if (arg1 == 0 && obj is String) {
                chipStr = obj
                chip = parseType(chipStr)
                typeLatch?.countDown()
            }
            CMD -> {
                val b = obj as? ByteArray
                if (b != null && !b.isEmpty()) {
                    // The copy keeps regs from sharing the array passed in the message.
                    regs = b.copyOf()
                    regLatch?.countDown()
                    if (SystemClock.elapsedRealtime() - askedAt > 3000 && lastSent.any { it != Int.MIN_VALUE }) {
                        drift = true
                    }
                }
            }
        }
    }

    /**
     * Waits up to waitMs for the type reply and again for the registers, so it can block for about
     * twice waitMs. A type timeout is not an error in itself, because the result only asks whether
     * chip has become known.
     */
    fun probe(c: Context? = null, waitMs: Long = 1500): Boolean {
        if (!present()) return false
        val tl = CountDownLatch(1); typeLatch = tl
        if (!write(TYPE, 0xFF)) return false
        tl.await(waitMs, TimeUnit.MILLISECONDS)
        readRegs(waitMs)
        if (chip >= 0 && c != null) prefs(c).edit().putInt("chip", chip).putString("str", chipStr).apply()
        return chip >= 0
    }

    /**
     * askedAt is stamped before sending so the reply is not flagged as drift. The method returns
     * the shared regs, or null if the send fails or no dump arrives in time.
     */
    fun readRegs(waitMs: Long = 1500): ByteArray? {
        val rl = CountDownLatch(1); regLatch = rl
        askedAt = SystemClock.elapsedRealtime()
        if (!write(CMD, 0xFF)) return null
        return if (rl.await(waitMs, TimeUnit.MILLISECONDS)) regs else null
    }

    private fun prefs(c: Context) = c.getSharedPreferences("twdsp", Context.MODE_PRIVATE)
    /**
     * Prefers the live chip value and falls back to the type persisted by probe.
     */
    fun knownChip(c: Context): Int =
        if (Remote.isClient()) Dev.ho("tw").optInt("t", -1)
        else if (chip >= 0) chip else prefs(c).getInt("chip", -1)

    fun wanted(c: Context): Boolean =
        if (Remote.isClient()) Dev.ho("tw").optBoolean("w")
        else prefs(c).getBoolean("on", false)

    /**
     * Requires the user switch, a present device, an EQ-capable chip, and no earlier failure.
     */
    fun on(c: Context): Boolean =
        if (Remote.isClient()) Dev.ho("tw").optBoolean("on")
        else wanted(c) && present() && eqChipOk(knownChip(c)) && !prefs(c).getBoolean("bad", false)

    fun flatWanted(c: Context): Boolean = DspLearn.flatWanted(c)

    /**
     * Clearing lastSent makes the next apply rewrite every band under the new setting.
     */
    fun setFlat(c: Context, v: Boolean) {
        DspLearn.setFlat(c, v)
        Arrays.fill(lastSent, Int.MIN_VALUE)
    }

    private fun usable(c: Context): Boolean =
        present() && eqChipOk(knownChip(c)) && !prefs(c).getBoolean("bad", false)

    /**
     * 0 sends nothing, 1 writes a flat curve, and 2 writes q.chipCurve. For example, with wanted
     * true, huDelay true and chipCurve null, neither test passes and the result is 0.
     */
    fun mode(c: Context, q: Params): Int {
        if (Remote.isClient() || !q.enabled || !usable(c)) return 0
        if (wanted(c) && q.huDelay && q.eqChip && q.chipCurve != null) return 2
        if (!q.huDelay && flatWanted(c)) return 1
        return 0
    }

    /**
     * "t" is set by apply after writing, and removed only by a successful restoreNow.
     */
    fun engaged(c: Context): Boolean = !Remote.isClient() && usable(c) && prefs(c).getBoolean("t", false)

    /**
     * Turning off restores the stock values; turning on probes in the background only when the
     * chip or the registers are still unknown. Removing "bad" allows writes again after a fail.
     */
    fun setOn(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("on", on).remove("bad").apply()
        Arrays.fill(lastSent, Int.MIN_VALUE)
        if (!on) restore(c) else pool.execute { runCatching { if (knownChip(c) < 0 || regs == null) probe(c) } }
    }

    fun probeAsync(c: Context, done: (() -> Unit)? = null) {
        if (Remote.isClient() || !present()) return
        pool.execute { runCatching { probe(c) }; done?.invoke() }
    }

    /**
     * Returns the register value that means 0 dB on the ROHM constant path: 12 or 14, chosen from
     * system properties. A set eqtype property takes precedence over the version strings.
     */
    private fun rohmZero(): Int {
        val p = prop("persist.sys.eqtype.rohm")
        if (p.isNotEmpty()) return if (p == "rohm_daynight") 12 else 14
        val v = prop("ro.systemtw.version").ifEmpty { prop("ro.tw.version") }
        return if (v.startsWith("TS10S") || v.contains("V13")) 12 else 14
    }

    /**
     * Reads android.os.SystemProperties.get by reflection; any failure yields an empty string.
     */
    private fun prop(k: String): String = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, k) as String
    }.getOrNull() ?: ""

    /**
     * The limit applied to both target and gains in fit and capFit; for non-AK7604 chips it
     * follows rohmZero, so a zero of 12 gives ±12 dB.
     */
    fun maxDb(t: Int = chip): Double =
        if (Remote.isClient()) Dev.ho("tw").optDouble("max", 12.0)
        else if (t == AK7604) 12.0 else if (rohmZero() == 12) 12.0 else 14.0

    /**
     * Computes a peaking biquad at gainDb, Q and fc, normalised by a0 and ordered b2, b1, -a2,
     * -a1, b0. Bands 9–16 use 3 bytes per coefficient, leaving the last 15 of the 30 bytes zero.
     * Bands 1–8 use 6 bytes each: a high word and a 23-bit fraction.
     */
    fun akCoeffs(fs: Int, gainDb: Double, q: Double, fc: Int, band: Int): ByteArray {
        // Scales by 2^(23-sh), clamps to the signed 24-bit range, and wraps negatives by adding
        // 2^24. For example, x=0.5 and sh=1 gives 2097152 (0x200000).
        fun fix24(x: Double, sh: Int): Long {
            val v = max(-8388608.0, min(8388607.0, x * 2.0.pow(23 - sh)))
            return ((if (v < 0) v + 16777216.0 else v) + 0.5).coerceIn(0.0, 16777215.0).toInt().toLong()
        }
        // Takes the 16-bit integer part of x·2^(15-sh) and multiplies it by 256 to shift it into
        // the upper bytes. For example, x=0.5 and sh=1 gives 8192·256 = 0x200000.
        fun fix24H(x: Double, sh: Int): Long {
            val v = max(-32768.0, min(32767.99998474, x * 2.0.pow(15 - sh)))
            return ((if (v < 0) v + 65536.0 else v).coerceIn(0.0, 65535.0).toInt().toLong()) * 256
        }
        // Takes the fractional remainder of the same scaled value and scales it to 23 bits; for
        // x=0.5 the remainder is 0, so the low word is 0.
        fun fix24L(x: Double, sh: Int): Long {
            val v = max(-32768.0, min(32767.99998474, x * 2.0.pow(15 - sh)))
            val w = if (v < 0) v + 65536.0 else v
            val lo = w - w.toLong()
            return (lo * 8388608.0 + 0.5).coerceIn(0.0, 8388607.0).toLong()
        }
        val w0 = 2 * Math.PI * fc / fs
        val al = sin(w0) / (2 * q)
        val A = 10.0.pow(gainDb / 40.0)
        val b0 = 1 + al * A
        val b1 = -2 * cos(w0)
        val b2 = 1 - al * A
        val a0 = 1 + al / A
        val a1 = -2 * cos(w0)
        val a2 = 1 - al / A
        val co = doubleArrayOf(b2 / a0, b1 / a0, -a2 / a0, -a1 / a0, b0 / a0)
        val out = ByteArray(30)
        if (band > 8) {
            for (i in 0 until 5) {
                val v = fix24(co[i], 1)
                out[i * 3] = (v shr 16).toByte(); out[i * 3 + 1] = (v shr 8).toByte(); out[i * 3 + 2] = v.toByte()
            }
        } else {
            for (i in 0 until 5) {
                val hh = fix24H(co[i], 1); val ll = fix24L(co[i], 1)
                out[i * 6] = (hh shr 16).toByte(); out[i * 6 + 1] = (hh shr 8).toByte(); out[i * 6 + 2] = hh.toByte()
                out[i * 6 + 3] = (ll shr 16).toByte(); out[i * 6 + 4] = (ll shr 8).toByte(); out[i * 6 + 5] = ll.toByte()
            }
        }
        return out
    }

    /**
     * Also a peaking biquad, but alpha is multiplied by 10^(|gain|/40), which widens the band as
     * the gain grows. Each coefficient is scaled by 2^27, truncated and stored as 4 big-endian
     * bytes; at 0 dB, b0/a0 = 1 becomes 08 00 00 00.
     */
    fun rohmCoeffs(fs: Int, gainDb: Double, q: Double, fc: Int): ByteArray {
        val A = 10.0.pow(gainDb / 40.0)
        val gq = 10.0.pow(abs(gainDb) / 40.0)
        val w0 = 6.28318530716 * fc / fs
        val al = sin(w0) / (q * 2 / gq)
        val a0 = 1 + al / A
        val co = doubleArrayOf(
            (al * A + 1) / a0, -2 * cos(w0) / a0, (1 - al * A) / a0, 2 * cos(w0) / a0, -(1 - al / A) / a0
        )
        val out = ByteArray(20)
        for (i in co.indices) {
            val v = (co[i] * 134217728.0).toLong()
            for (b in 0 until 4) out[i * 4 + b] = ((v shr (24 - b * 8)) and 0xFFL).toByte()
        }
        return out
    }

    /**
     * Predicts one band's magnitude in dB at frequency f as |B(e^jw)|²/|A(e^jw)|², using the same
     * alpha widening as rohmCoeffs for the ROHM constant. At g=0 the numerator and denominator
     * match, so the result is 0 dB.
     */
    private fun bandDb(t: Int, fs: Int, g: Double, fc: Int, f: Double): Double {
        val q = Q10 / 10.0
        val fA = 10.0.pow(g / 40.0)
        val w0 = 2 * Math.PI * fc / fs
        val al = sin(w0) / (q * 2) * (if (t == ROHM) 10.0.pow(abs(g) / 40.0) else 1.0)
        val b0 = 1 + al * fA
        val b1 = -2 * cos(w0)
        val b2 = 1 - al * fA
        val a0 = 1 + al / fA
        val a1 = -2 * cos(w0)
        val a2 = 1 - al / fA
        val w = 2 * Math.PI * f / fs
        val cw = cos(w); val sw = sin(w); val c2 = cos(2 * w); val s2 = sin(2 * w)
        val bre = b0 + b1 * cw + b2 * c2; val bim = -(b1 * sw + b2 * s2)
        val fre = a0 + cw * a1 + c2 * a2; val fim = -(a1 * sw + a2 * s2)
        return 10 * log10((bre * bre + bim * bim) / (fre * fre + fim * fim))
    }

    /**
     * Uses 48 log-spaced points from 25 Hz to 18000 Hz. B holds each band's response at +1 dB and
     * acts as a fixed sensitivity matrix. Six rounds compute the residual against the true summed
     * response, solve for a correction, and clamp each gain to ±maxDb.
     */
    fun fit(t: Int, fs: Int, target: (Double) -> Double): DoubleArray {
        val mx = maxDb(t)
        val n = 48; val grid = DoubleArray(n) { 25.0 * 720.0.pow(it.toDouble() / (n - 1)) }
        val tg = DoubleArray(n) { target(grid[it]).coerceIn(-mx, mx) }
        val B = Array(n) { f -> DoubleArray(16) { b -> bandDb(t, fs, 1.0, FC[b], grid[f]) } }
        val x = DoubleArray(16)
        repeat(6) {
            val r = DoubleArray(n) { f -> tg[f] - (0 until 16).sumOf { b -> bandDb(t, fs, x[b], FC[b], grid[f]) } }
            val dx = leastSquares(B, r, 0.02)
            for (b in 0 until 16) x[b] = (x[b] + dx[b]).coerceIn(-mx, mx)
        }
        return capFit(t, fs, x, target)
    }

    // срезаем полосы, пока суммарная кривая выше потолка цели больше чем на 0.2 дБ
    private fun capFit(t: Int, fs: Int, xin: DoubleArray, target: (Double) -> Double): DoubleArray {
        // Uses 200 log-spaced points from 22 Hz to 19000 Hz, a finer grid than fit.
        val mx = maxDb(t)
        val n = 200; val grid = DoubleArray(n) { 22.0 * 863.6363636363636.pow(it.toDouble() / (n - 1)) }
        val tg = DoubleArray(n) { target(grid[it]).coerceIn(-mx, mx) }
        // Never below 0 dB, so even an all-negative target lets the sum reach 0.2 dB.
        val ceiling = max(0.0, tg.max())
        // Starts from the gains quantised through gainReg and regDb, so every returned value maps
        // exactly to a register.
        val x = DoubleArray(16) { regDb(t, gainReg(t, xin[it])) }
        val step = if (t == AK7604) 0.1 else 1.0
        val zero = rohmZero()
        fun reg(d: Double) = if (t == AK7604)
            (120 + Math.round(d * 10)).toInt().coerceIn(0, 240) else (Math.round(d).toInt() + zero).coerceIn(0, zero * 2)
        fun dbOf(g: Int) = if (t == AK7604) (g - 120) / 10.0 else (g - zero).toDouble()
        val cur = Array(16) { b -> DoubleArray(n) { f -> bandDb(t, fs, x[b], FC[b], grid[f]) } }
        val tot = DoubleArray(n) { f -> (0 until 16).sumOf { cur[it][f] } }
        // Each band's response at +6 dB, used only to pick the band with the most influence at the
        // worst frequency.
        val E = Array(16) { b -> DoubleArray(n) { f -> bandDb(t, fs, 6.0, FC[b], grid[f]) } }
        // Each pass lowers one band at the frequency with the largest excess; it stops when no
        // point exceeds the limit, when the chosen band is already at -maxDb, or after n passes.
        for (pass in 0 until n) {
            var f = -1; var best = 0.0
            for (i in 0 until n) {
                val over = tot[i] - ceiling - 0.2
                if (over > 1e-9 + best) { best = over; f = i }
            }
            if (f < 0) break
            val bq = (0 until 16).maxByOrNull { E[it][f] } ?: break
            if (x[bq] <= -mx + 1e-9) break
            // шаг не меньше шага регистра; для AK — на величину превышения
            val dbLow = if (t == AK7604) ceil(best * 10) / 10.0 else 1.0
            // For example, on AK7604 an excess of 0.23 dB gives ceil(2.3)/10 = 0.3 dB; other chips
            // always step 1 dB.
            val nd = max(step, dbLow)
            x[bq] = dbOf(reg(x[bq] - nd))
            val col = DoubleArray(n) { bandDb(t, fs, x[bq], FC[bq], grid[it]) }
            val old = cur[bq]
            // Only the changed band's column is replaced in the running total, rather than summing
            // all 16 bands again.
            for (i in 0 until n) tot[i] += col[i] - old[i]
            cur[bq] = col
        }
        return x
    }

    /**
     * Solves (BᵀB + λI)x = Bᵀr as a 16×17 augmented matrix by Gauss–Jordan elimination with
     * partial pivoting. Columns whose pivot is near zero are skipped, and their unknowns are
     * returned as 0.
     */
    private fun leastSquares(basis: Array<DoubleArray>, r: DoubleArray, lam: Double): DoubleArray {
        val n = 16
        val a = Array(n) { i ->
            DoubleArray(n + 1) { j ->
                if (j < n) basis.indices.sumOf { f -> basis[f][i] * basis[f][j] } + if (i == j) lam else 0.0
                else basis.indices.sumOf { f -> basis[f][i] * r[f] }
            }
        }
        for (i in 0 until n) {
            var p = i; for (j in i + 1 until n) if (abs(a[j][i]) > abs(a[p][i])) p = j
            val tmp = a[i]; a[i] = a[p]; a[p] = tmp
            val piv = a[i][i]; if (abs(piv) < 1e-12) continue
            for (j in 0 until n) if (j != i) {
                val f = a[j][i] / piv
                if (f != 0.0) for (k in i..n) a[j][k] -= f * a[i][k]
            }
        }
        return DoubleArray(n) { i -> if (abs(a[i][i]) < 1e-12) 0.0 else a[i][n] / a[i][i] }
    }

    /**
     * Predicted chip response at the 31 ISO31 frequencies at 48 kHz, or null when the current chip
     * takes no band writes.
     */
    fun realDb(sh: DoubleArray): DoubleArray? {
        val t = chip
        if (!eqChipOk(t)) return null
        val g = fit(t, 48000) { Ak7604.curveAt(sh, it) }
        return DoubleArray(31) { respDb(t, 48000, g, ISO31[it]) }
    }

    fun respDb(t: Int, fs: Int, g: DoubleArray, f: Double): Double =
        (0 until 16).sumOf { b -> bandDb(t, fs, g[b], FC[b], f) }

    fun resend() = lastSent.fill(Int.MIN_VALUE)

    // разошёлся, если «стоит моё» есть, а железо потеряло
    fun differs(): Boolean? = stale()?.isNotEmpty()

    /**
     * Lists index 0 if register 0 was set to 1 and no longer reads 1, plus every sent band whose
     * gain or Q readback differs. Bytes past the dump's end read as 0. Null means no dump arrived.
     */
    private fun stale(): List<Int>? {
        val b = readRegs() ?: return null
        fun r(u: Int) = (b.getOrElse(u) { 0 }.toInt() and 0xFF)
        val todo = mutableListOf<Int>()
        if (lastSent[0] == 1 && r(0) != 1) todo.add(0)
        for (i in 1..16) {
            val s = lastSent[i]
            if (s != Int.MIN_VALUE && (r(i) != s || r(i + 16) != Q10)) todo.add(i)
        }
        return todo
    }

    // прошивка переписала полосы — сбрасываем их и шлём своё заново
    fun heal(c: Context, q: Params, allow: () -> Boolean = { true }): Boolean {
        if (!engaged(c) || mode(c, q) == 0) return false
        drift = false
        // drift is cleared before the readback, so a dump arriving during this check does not flag
        // it again.
        val todo = stale() ?: return false
        if (todo.isEmpty()) return false
        if (!allow()) return false
        // Forgetting only the stale bands makes apply resend exactly those.
        for (i in todo) lastSent[i] = Int.MIN_VALUE
        runCatching { apply(c, q) }
        Engine.note("Topway: EQ чипа переписала прошивка — дослал своё")
        return true
    }

    /**
     * A single daemon thread serialises push, restore, probeAsync and the probe started by setOn.
     */
    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "cs-tw-push").apply { isDaemon = true } }
    private val pend = AtomicReference<Params?>(null)
    /**
     * Coalesces bursts: the first call queues a task, and later calls within the 80 ms sleep only
     * replace the snapshot, so the task applies the latest one.
     */
    fun push(c: Context, p: Params) {
        if (Remote.isClient()) return
        if (!(wanted(c) || flatWanted(c) || prefs(c).getBoolean("t", false)) || !present() ||
            prefs(c).getBoolean("bad", false)
        ) return
        // The snapshot keeps later edits to p from reaching the queued apply; enabled is assigned
        // explicitly on the copy.
        val snap = p.copy().also { it.enabled = p.enabled }
        if (pend.getAndSet(snap) != null) return
        pool.execute {
            Thread.sleep(80)
            pend.getAndSet(null)?.let { s -> runCatching { apply(c, s) } }
        }
    }

    /**
     * Runs apply on the caller's thread, without the debounce and the preference checks in push.
     */
    @Throws(IOException::class)
    fun pushNow(c: Context, p: Params) = apply(c, p)

    /**
     * Queues an empty task and waits up to 5 s for it, so work queued earlier has finished; a
     * timeout is ignored.
     */
    fun drain() {
        runCatching { pool.submit { }.get(5, TimeUnit.SECONDS) }
    }

    /**
     * ROHM with byte 33 equal to 0 gives 44100; every other case, including a dump of 33 bytes or
     * fewer, gives 48000.
     */
    private fun fsOf(t: Int, r: ByteArray?): Int =
        if (t == ROHM && r != null && r.size > 33 && r[33].toInt() == 0) 44100 else 48000

    /**
     * For AK7604, +3.25 dB gives 120 + round(32.5) = 153, within 0..240. Otherwise, with a zero of
     * 14, -2.6 dB gives 14 - 3 = 11, clamped to 0..28.
     */
    fun gainReg(t: Int, db: Double): Int {
        if (t == AK7604) return (120 + Math.round(db * 10)).toInt().coerceIn(0, 240)
        val zero = rohmZero()
        return (Math.round(db).toInt() + zero).coerceIn(0, zero * 2)
    }

    /**
     * Inverse of gainReg; for AK7604, 153 gives 3.3 dB.
     */
    fun regDb(t: Int, v: Int): Double =
        if (t == AK7604) (v - 120) / 10.0 else (v - rohmZero()).toDouble()

    /**
     * Index 0 tracks register 0, and indices 1–16 hold the last gain register written for each
     * band. Int.MIN_VALUE means unknown and forces a write.
     */
    private val lastSent = IntArray(17) { Int.MIN_VALUE }

    /**
     * Shares the object monitor with open and restoreNow, so a write pass and a restore never
     * interleave.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun apply(c: Context, q: Params) {
        if (chip < 0 && !probe(c)) return
        val t = chip
        if (!eqChipOk(t)) return
        val mode = mode(c, q)
        if (mode == 0) {
            // When nothing should be sent but the chip still holds written values, the stock
            // values go back.
            if (prefs(c).getBoolean("t", false)) restoreNow(c)
            return
        }
        val live = mode == 2
        // Flat mode fits a curve of 31 zeros.
        val tdb = if (live) q.chipCurve!! else DoubleArray(31)
        // On first use the live registers become the stock snapshot, and failing to read them
        // marks the chip bad. Later passes use the cached regs or a fresh read.
        val stock = if (!prefs(c).contains("stock")) (readRegs() ?: return fail(c, "MCU не прислал регистры звука")) else null
        val regs = stock ?: TwDsp.regs ?: readRegs() ?: return
        if (stock != null) saveStock(c, stock)
        var n = 0
        val fs = fsOf(t, regs)
        val gains = fit(t, fs) { Ak7604.curveAt(tdb, it) }
        val reg0 = regs[0].toInt() and 0xFF
        // регистр 0 ≥ 6 — родной EQ на пресете; один раз переводим его в 1
        if (reg0 >= 6 && lastSent[0] != 1 && write(CMD, 0, 0x01)) { lastSent[0] = 1; n++ }
        for (i in 1..16) {
            val g = gainReg(t, gains[i - 1])
            // Bands whose quantised gain matches what was last written are skipped, so repeated
            // pushes of the same curve send nothing.
            if (lastSent[i] != g) {
                val gdb = regDb(t, g)
                val co = if (t == AK7604)
                    akCoeffs(fs, gdb, Q10 / 10.0, FC[i - 1], i)
                else rohmCoeffs(fs, gdb, Q10 / 10.0, FC[i - 1])
                if (!write(CMD, i, g, co)) {
                    // Earlier writes in this pass already changed the chip, so restore must run.
                    if (n > 0) prefs(c).edit().putBoolean("t", true).apply()
                    return fail(c, "MCU не принял полосу EQ")
                }
                write(CMD, i + 16, Q10)
                lastSent[i] = g
                n++
            }
        }
        if (n > 0) {
            // "t" records that the chip now differs from stock, so mode 0, restore or fail will
            // write the stock back.
            prefs(c).edit().putBoolean("t", true).apply()
            Engine.note("Topway ${chipName(t)}: ${if (mode == 1) "родной EQ — ровно" else "отправлено"} ($n)")
        }
    }

    /**
     * Setting "bad" makes usable() false, which stops push and mode until setOn clears it. Stock
     * is written back only if "t" was already set.
     */
    private fun fail(c: Context, why: String) {
        prefs(c).edit().putBoolean("bad", true).putString("why", why).apply()
        Engine.note("Topway: EQ чипом выключен — $why")
        if (prefs(c).getBoolean("t", false)) runCatching { restoreNow(c) }
        // сообщаем об изменении на главном потоке
        runCatching { Handler(Looper.getMainLooper()).post { runCatching { Engine.changed(false) } } }
    }

    fun badWhy(c: Context): String? = if (Remote.isClient()) {
        Dev.ho("tw").optString("bad").takeIf { it.isNotEmpty() }
    } else if (prefs(c).getBoolean("bad", false)) prefs(c).getString("why", "") else null

    /**
     * Stored once as comma-separated unsigned decimals; for example, bytes 0x01 and 0xFE become
     * "1,254".
     */
    @Throws(IOException::class)
    private fun saveStock(c: Context, r: ByteArray) {
        if (prefs(c).contains("stock")) return
        prefs(c).edit().putString("stock", r.joinToString(",") { (it.toInt() and 0xFF).toString() }).apply()
    }

    /**
     * Parses the saved stock back into signed bytes with the same bit patterns; fewer than 17
     * values, or a parse error, gives null.
     */
    private fun stock(c: Context): ByteArray? {
        val s = prefs(c).getString("stock", null) ?: return null
        return runCatching { s.split(',').map { it.trim().toInt().toByte() }.toByteArray() }.getOrNull()?.takeIf { it.size > 16 }
    }

    /**
     * Runs only when "t" shows the chip was changed; the work happens on pool.
     */
    fun restore(c: Context) {
        if (Remote.isClient() || !prefs(c).getBoolean("t", false)) return
        pool.execute { runCatching { restoreNow(c) } }
    }

    /**
     * Writes each band's stock gain and Q, with Q outside 5..200 replaced by Q10, and register 0
     * last. Only when every write succeeds are "t" and stock removed, so the next apply takes a
     * fresh snapshot. lastSent is cleared in both outcomes.
     */
    @Synchronized
    fun restoreNow(c: Context) {
        val s = stock(c) ?: return
        val t = knownChip(c)
        if (!eqChipOk(t)) return
        val fs = fsOf(t, s)
        var ok = true
        for (i in 1..16) {
            val g = s.getOrElse(i) { 0 }.toInt() and 0xFF
            val q10 = s.getOrElse(i + 16) { Q10.toByte() }.toInt() and 0xFF
            val q = if (q10 in 5..200) q10 else Q10
            val co = if (t == AK7604)
                akCoeffs(fs, regDb(t, g), q / 10.0, FC[i - 1], i)
            else rohmCoeffs(fs, regDb(t, g), q / 10.0, FC[i - 1])
            ok = write(CMD, i, g, co) && ok
            ok = write(CMD, i + 16, q) && ok
        }
        ok = write(CMD, 0, s[0].toInt() and 0xFF) && ok
        if (!ok) {
            Arrays.fill(lastSent, Int.MIN_VALUE)
            Engine.note("Topway: EQ чипа вернуть не удалось")
            return
        }
        regs = s.copyOf()
        prefs(c).edit().remove("t").remove("stock").apply()
        Arrays.fill(lastSent, Int.MIN_VALUE)
        Engine.note("Topway: EQ чипа — как было")
    }

    /**
     * Converts the stock (or live) band registers into (centre Hz, dB) pairs in p.eqTarget. It
     * returns a message string, or null when the device is absent, not identified or unsupported.
     */
    fun importTo(c: Context, p: Params): String? {
        if (Remote.isClient() || !present()) return null
        if (chip < 0 && !probe(c)) return null
        val t = chip
        if (!eqChipOk(t)) return null
        val b = stock(c) ?: readRegs() ?: return "Topway: MCU не прислал регистры звука"
        if ((b[0].toInt() and 0xFF) >= 6)
            return "Родной EQ Topway стоит на пресете магнитолы — его полосы не прочитать (только режим «Свой»)"
        p.eqTarget = (1..16).map { u -> FC[u - 1].toDouble() to regDb(t, b.getOrElse(u) { 0 }.toInt() and 0xFF) }
        return "эквалайзер"
    }

    // индексы байтов 0..32 совпадают с регистрами, дальше — сдвиг на 1
    fun regOf(byteIdx: Int): Int = if (byteIdx <= 32) byteIdx else byteIdx + 1

    /**
     * On EQ-capable chips, byte indices 1..32 (band gains and Qs) are reserved for apply; other
     * chips allow every index.
     */
    fun learnOk(byteIdx: Int, t: Int = chip): Boolean = !eqChipOk(t) || byteIdx !in 1..32

    fun writeReg(byteIdx: Int, v: Int): Boolean =
        learnOk(byteIdx) && v in 0..255 && write(CMD, regOf(byteIdx), v)

    /**
     * Builds one status line from the chip type, the raw type string, the register count and
     * whether band writes are possible.
     */
    fun describe(c: Context): String = if (Remote.isClient()) Dev.ho("tw").optString("d") else {
        val t = knownChip(c)
        val line = (if (t < 0) L.t("чип не ответил") else "${L.t("чип")} ${chipName(t)}") +
            (if (chipStr.isNotEmpty()) " («$chipStr»)" else "") +
            (regs?.let { " · ${L.t("регистров")} ${it.size}" } ?: "") +
            " · " + L.t(if (eqChipOk(t)) "EQ чипом — можно" else "EQ чипом — нет (обучение)")
        "Topway TS: $line"
    }
}
