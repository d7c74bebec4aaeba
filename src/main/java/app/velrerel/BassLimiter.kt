package app.velrerel

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sign

class BassLimiter(private val fs: Double) {
    companion object {
        @JvmStatic @Volatile var share = 0.0
        @JvmStatic @Volatile var floorK = 0.708
        @JvmStatic @Volatile var floorPriK = 1.413
        @JvmStatic @Volatile var relMs = 150.0
    }

    /**
     * Read on every sample, so a change to relMs applies at once; 150 ms at 48 kHz gives 1/7200.
     */
    private val rel get() = 1.0 / (fs * relMs / 1000.0)
    /**
     * Lookahead of 6 ms; at 48 kHz, L = 288 samples.
     */
    private val L = (fs * 0.006).toInt()
    private var lp = Array(4) { Biquad() }
    private var hp = Array(4) { Biquad() }
    private var hb = FloatArray((L + 1) * 2)
    private var lb = FloatArray((L + 1) * 2)
    private var w = 0
    private val qv = DoubleArray(L + 2)
    private val qIdx = LongArray(L + 2)
    private var qh = 0
    private var qt = 0
    private var t = 0L
    private var gs = 1.0
    /**
     * Attack moves gs a third of the lookahead per sample (1/96 at L = 288), so a cut mostly
     * settles before the delayed sample reaches the output.
     */
    private val att = 1.0 / maxOf(1.0, L / 3.0)
    private var ch = 2

    init {
        init(2)
    }

    /** Mittlere Bass-Absenkung des letzten Blocks in dB. */
    var lastAvgDb = 0.0
        private set
    @Volatile var maxCut = 0.0

    var pri = false
    var old = false

    val gain get() = gs

    /**
     * Runs from the init block before the later property initializers, so it must not read
     * envHold, envRel, loA or hiA.
     */
    private fun init(c: Int) {
        ch = c
        // Weiche bei 140 Hz: je Kanal zwei Tiefpass- und zwei Hochpass-Stufen.
        lp = Array(c * 2) { Biquad().apply { pass(fs, 140.0, 0.7071, false) } }
        hp = Array(c * 2) { Biquad().apply { pass(fs, 140.0, 0.7071, true) } }
        hb = FloatArray((L + 1) * c)
        lb = FloatArray((L + 1) * c)
        w = 0; qh = 0; qt = 0; gs = 1.0; cEnv = 0.0; cHold = 0
    }
    fun reset() = init(ch)

    /** Latenz des Limiters in Samples (L). */
    val latency: Int get() = L

    /** ref: optionaler Referenzpegel je Frame; hebt die Bass-Verstärkung auf mindestens
     *  (floorK bzw. floorPriK) · refK · ref / Hüllkurve an (nicht im old-Modus). */
    fun process(b: FloatArray, n: Int, chans: Int, ceilIn: Double,
                ref: DoubleArray? = null, refK: Double = 1.0) {
        // A changed channel count rebuilds the filters and buffers and clears all state.
        if (chans != ch) init(chans)
        val win = L + 1; val qn = L + 2
        var sumOut = 0.0
        for (i in 0 until n) {
            var micro = 0.0
            for (c in 0 until ch) {
                val x = b[i * ch + c].toDouble()
                // Aufteilung bei 140 Hz: lo wird begrenzt, hi läuft unverändert durch.
                val lo = lp[c * 2 + 1].process(lp[c * 2].process(x))
                val hi = hp[c * 2 + 1].process(hp[c * 2].process(x))
                hb[w * ch + c] = hi.toFloat()
                lb[w * ch + c] = lo.toFloat()
                loA[c] = lo; hiA[c] = hi
                if (abs(lo) > micro) micro = abs(lo)
            }
            // Hüllkurve mit Haltezeit.
            if (micro >= cEnv) { cEnv = micro; cHold = envHold }
            else if (cHold > 0) { cHold-- }
            else cEnv *= envRel
            // Untergrenze der Bass-Verstärkung aus dem Referenzpegel.
            val refGain = if (ref != null && !old && cEnv > 1e-9)
                ((if (pri) floorPriK else floorK) * refK * ref[minOf(i, ref.size - 1)] / cEnv).coerceIn(0.0, 1.0)
            else 0.0
            var target = 1.0
            for (c in 0 until ch) {
                val lo = loA[c]; val hi = hiA[c]
                val peak = hi + lo
                // Nur gekappt, wenn lo die Summe in dieselbe Richtung über das Ceiling treibt (lo*peak>0).
                if (abs(peak) <= ceilIn || lo * peak <= 0.0 || abs(lo) <= 1e-9) continue
                // Ohne old-Modus: liegt hi schon am Ceiling, wird der Bass nicht gekappt.
                if (!old && abs(hi) >= ceilIn * 0.98) continue
                // Verstärkung, bei der hi + g*lo genau das Ceiling trifft.
                val suggestedG = if (abs(hi) < 0.98 * ceilIn)
                    ((sign(peak) * ceilIn - hi) / lo).coerceIn(0.25, 1.0)
                else 0.63  // Fallback ≈ -4 dB.
                // With powG = 2 and share = 0.5, the gain stays at least 0.707.
                val powG = abs(peak) / ceilIn
                val pf = if (share > 0) maxOf(suggestedG, powG.pow(-share)) else suggestedG
                // Im old-Modus bleiben starke Kappungen unterhalb der kubischen Grenze aus.
                val capped = if (old && suggestedG < 0.7 && suggestedG < 1.0 / (powG * powG * powG)) 1.0 else maxOf(pf, refGain)
                target = minOf(target, capped)
            }
            // Monotonic queue: a sliding minimum of target over the last win = L+1 samples. The
            // indices keep growing and are taken modulo qn.
            while (qt > qh && qv[(qt - 1) % qn] >= target) qt--
            qv[qt % qn] = target; qIdx[qt % qn] = t; qt++
            while (qIdx[qh % qn] <= t - win) qh++
            if (qh >= qn) { qh -= qn; qt -= qn }
            val m = qv[qh % qn]
            gs += (m - gs) * (if (m < gs) att else rel)
            // The oldest slot is read, so the output lags the input by L samples while the gain
            // already reflects what lies ahead.
            val rd = (w + 1) % win
            if (gs < 0.999) { val cutDb = -20.0 * log10(gs); if (cutDb > maxCut) maxCut = cutDb }
            for (c in 0 until ch) b[i * ch + c] =
                (hb[rd * ch + c] + gs.toFloat() * lb[rd * ch + c])
            sumOut += gs
            w = rd; t++
        }
        // The gain floor of 1e-6 limits the value to 120 dB.
        lastAvgDb = if (n > 0) -20.0 * log10(maxOf(1e-6, sumOut / n)) else 0.0
    }

    /** Hüllkurve des Tiefband-Anteils. */
    private var cEnv = 0.0
    private var cHold = 0
    private val envHold = (0.025 * fs).toInt()
    private val envRel = exp(-1.0 / (fs * 0.08))
    /**
     * Sized for at most four channels.
     */
    private val loA = DoubleArray(4)
    private val hiA = DoubleArray(4)
}
