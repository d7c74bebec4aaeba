package app.velrerel

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// 31-band ISO peaking EQ (Q 4.32), left and right.
class Eq31(private val fs: Double) {
    private val L = Array(31) { Biquad() }
    private val R = Array(31) { Biquad() }
    /**
     * Coefficients are recomputed for every band, but process() skips bands whose flag is false.
     */
    var active = BooleanArray(31)   // gain above 0.01 dB and below 0.45·fs → applied in process()

    // Extra bell pairs for a user-defined band set (up to 32 points).
    private val UL = Array(32) { Biquad() }
    private val UR = Array(32) { Biquad() }
    private val uOn = BooleanArray(32)
    private var uCount = 0

    companion object {
        const val UMAX = 32

        // Bell Q for k log-spaced bands over 20 Hz..20 kHz; 4.32 below two bands.
        fun uQ(k: Int) = if (k < 2) 4.32 else
            2.0.pow(ln(1000.0) / ln(2.0) / (k - 1)).let { sqrt(it) / (it - 1) }

        // Fits the user-band gains so the summed bell response matches u at each
        // band's frequency; bands at or above 0.45·fs stay at 0.
        fun fitUser(fs: Double, u: DoubleArray): DoubleArray {
            val K = u.size
            val ucf = Params.freqsN(K)
            val uq = uQ(K)
            val bq = Array(K) { Biquad() }
            val g = u.copyOf()
            // cos/sin of ω and 2ω per band centre are computed once for mag2 instead of once per
            // iteration.
            val cu = DoubleArray(K) { cos(2 * PI * ucf[it] / fs) }
            val su = DoubleArray(K) { sin(2 * PI * ucf[it] / fs) }
            val c2u = DoubleArray(K) { cos(4 * PI * ucf[it] / fs) }
            val s2u = DoubleArray(K) { sin(4 * PI * ucf[it] / fs) }
            // Bands at or above 0.45·fs are excluded from the product and keep gain 0.
            val ok = BooleanArray(K) { ucf[it] < fs * 0.45 }
            for (i in 0 until K) if (!ok[i]) g[i] = 0.0
            // Sixteen damped passes (step 0.75 of the error). Filters are rebuilt only at the
            // start of each pass, so updates inside a pass see the previous gains.
            for (it in 0 until 16) {
                for (i in 0 until K) if (ok[i]) bq[i].peaking(fs, ucf[i], uq, g[i])
                for (i in 0 until K) if (ok[i]) {
                    var tot = 1.0
                    for (j in 0 until K) if (ok[j]) tot *= bq[j].mag2(cu[i], su[i], c2u[i], s2u[i])
                    val resp = 10 * log10(tot.coerceAtLeast(1e-30))
                    g[i] = (g[i] + (u[i] - resp) * 0.75).coerceIn(-24.0, 24.0)
                }
            }
            return g
        }

        // Response in dB of the user bells with gains g at the frequencies f.
        fun userResp(fs: Double, g: DoubleArray, f: DoubleArray): DoubleArray {
            val K = g.size
            val ucf = Params.freqsN(K)
            val uq = uQ(K)
            val bells = (0 until K).filter { abs(g[it]) > 0.01 && ucf[it] < fs * 0.45 }.map { Biquad().apply { peaking(fs, ucf[it], uq, g[it]) } }
            return DoubleArray(f.size) { i ->
                var tot = 1.0
                for (bi in bells.indices) tot *= bells[bi].mag2(cos(2 * PI * f[i] / fs), sin(2 * PI * f[i] / fs),
                    cos(4 * PI * f[i] / fs), sin(4 * PI * f[i] / fs))
                10 * log10(tot.coerceAtLeast(1e-30))
            }
        }

        // Bells for the user bands stored after the 31 ISO gains in g (K = g.size - 31).
        fun userBells(fs: Double, g: DoubleArray): List<Biquad> {
            val K = g.size - 31
            // Fewer than 2 or more than UMAX extra gains give no user bells.
            if (K < 2 || K > UMAX) return emptyList()
            val ucf = Params.freqsN(K)
            val uq = uQ(K)
            return (0 until K).filter { abs(g[31 + it]) > 0.01 && ucf[it] < fs * 0.45 }
                .map { Biquad().apply { peaking(fs, ucf[it], uq, g[31 + it]) } }
        }

        // Iteratively fits the 31 ISO gains so that the summed response of all bells
        // matches the target t at the band centres.
        fun fitGains(fs: Double, t: DoubleArray): DoubleArray {
            val bq = Array(31) { Biquad() }
            val g = t.copyOf()
            repeat(16) {
                for (i in 0 until 31) bq[i].peaking(fs, ISO31[i], 4.32, g[i])
                for (i in 0 until 31) {
                    var resp = 0.0
                    // Summing magDb is the same as the log of the product used in fitUser.
                    for (j in 0 until 31) resp += bq[j].magDb(fs, ISO31[i])
                    g[i] = (g[i] + (t[i] - resp) * 0.75).coerceIn(-24.0, 24.0)
                }
            }
            return g
        }
    }

    fun setGains(g: DoubleArray) {
        for (i in 0 until 31) {
            val on = abs(g[i]) > 0.01 && ISO31[i] < fs * 0.45
            // Without this reset, a band would start from state left over from its last use.
            if (on && !active[i]) { L[i].reset(); R[i].reset() }   // a band that switches on starts from clean state
            L[i].peaking(fs, ISO31[i], 4.32, g[i])
            R[i].peaking(fs, ISO31[i], 4.32, g[i])
            active[i] = on
        }
        // user bells: gains follow the 31 ISO gains in g
        val k = (g.size - 31).coerceIn(0, UMAX)
        // With fewer than 2 extra gains, ucf is null and every user bell goes off. g[31+i] is read
        // only when i < k.
        val ucf = if (k >= 2) Params.freqsN(k) else null
        val q = uQ(k)
        for (i in 0 until UMAX) {
            val on = ucf != null && i < k && abs(g[31 + i]) > 0.01 && ucf[i] < fs * 0.45
            if (on && !uOn[i]) { UL[i].reset(); UR[i].reset() }
            if (on) { UL[i].peaking(fs, ucf!![i], q, g[31 + i]); UR[i].peaking(fs, ucf[i], q, g[31 + i]) }
            uOn[i] = on
        }
        uCount = if (ucf != null) k else 0
    }

    // Fits the 31 ISO gains to the target; rightDiff is not used.
    fun set(target: DoubleArray, rightDiff: DoubleArray? = null) { setGains(fitGains(fs, target)) }

    /**
     * buf is interleaved stereo, with L at even indices and R at odd, and must hold at least 2·n
     * samples. Bands run in series, each over the whole buffer.
     */
    fun process(buf: FloatArray, n: Int) {
        for (i in 0 until 31) {
            if (!active[i]) continue
            val l = L[i]; val r = R[i]
            var k = 0
            while (k < 2 * n) { buf[k] = l.process(buf[k].toDouble()).toFloat(); buf[k + 1] = r.process(buf[k + 1].toDouble()).toFloat(); k += 2 }
        }
        for (i in 0 until uCount) {
            if (!uOn[i]) continue
            val l = UL[i]; val r = UR[i]
            var k = 0
            while (k < 2 * n) { buf[k] = l.process(buf[k].toDouble()).toFloat(); buf[k + 1] = r.process(buf[k + 1].toDouble()).toFloat(); k += 2 }
        }
    }

    fun reset() { for (b in L) b.reset(); for (b in R) b.reset(); for (b in UL) b.reset(); for (b in UR) b.reset() }

    // Copies filter state and band flags from o.
    fun copyFrom(o: Eq31) {
        for (i in 0 until 31) { L[i].copyFrom(o.L[i]); R[i].copyFrom(o.R[i]); active[i] = o.active[i] }
        for (i in 0 until UMAX) { UL[i].copyFrom(o.UL[i]); UR[i].copyFrom(o.UR[i]); uOn[i] = o.uOn[i] }
        uCount = o.uCount
    }
}
