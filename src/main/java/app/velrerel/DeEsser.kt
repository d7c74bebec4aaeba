package app.velrerel

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

// ДЕ-ЭССЕР: детектор следит за полосой 5–10 кГц моно-суммы; когда она выступает над общим уровнем,
// сигнал смешивается со своей копией через ФНЧ 4.5 кГц — свист сглаживается, остальное не трогается.
internal class DeEsser(private val fs: Double) {
    var amount = 0.0; @Volatile var lastCutDb = 0.0
    private val lp = Array(2) { Biquad().also { it.pass(fs, 4500.0, 0.7071, false) } }       // пропускает ≤4.5 кГц
    private val detectHp = Biquad().also { it.pass(fs, 5000.0, 0.7071, true) }               // ess-полоса
    private val detectLp = Biquad().also { it.pass(fs, 10000.0, 0.7071, false) }             // верх полосы детектора
    /**
     * These are one-pole time constants: attack 0.8 ms and release 60 ms. At 48 kHz the attack is
     * about 38 samples.
     */
    private val attackCoef = exp(-1.0 / (fs * 0.0008)); private val releaseCoef = exp(-1.0 / (fs * 0.06))
    private val gainAttackCoef = exp(-1.0 / (fs * 0.001)); private val gainReleaseCoef = exp(-1.0 / (fs * 0.07))
    private var fastEnv = 0.0; private var slowEnv = 0.0; private var gain = 1.0
    val active get() = amount > 0.001 || gain < 0.9999
    fun process(buf: FloatArray, n: Int) {
        // порог и предел среза (дБ) растут с amount
        val thr = -10.0 - 6.0 * amount
        val ratio = 3.0 + 9.0 * amount
        var minRed = 1.0
        // buf is interleaved stereo: n frames in 2·n floats.
        for (i in 0 until n * 2 step 2) {
            val l = buf[i].toDouble(); val r = buf[i + 1].toDouble(); val m = (l + r) * 0.5
            val band = detectLp.process(detectHp.process(m))
            val mag2 = m * m; val band2 = band * band
            // огибающие: slowEnv — ess-полосы, fastEnv — всего сигнала; их отношение — признак свиста
            slowEnv = if (band2 > slowEnv) slowEnv * attackCoef + band2 * (1 - attackCoef) else slowEnv * releaseCoef + band2 * (1 - releaseCoef)
            fastEnv = if (mag2 > fastEnv) fastEnv * attackCoef + mag2 * (1 - attackCoef) else fastEnv * releaseCoef + mag2 * (1 - releaseCoef)
            // This is band energy relative to full energy, in dB, above the threshold. At amount
            // 0.5 thr is −13, so the band must come within 13 dB of the whole signal.
            val stableExcessDb = 10 * log10(slowEnv / fastEnv) - thr
            // The envelope floors keep silence, where the ratio is undefined or huge, from causing
            // a cut.
            val apply = amount > 0.001 && slowEnv > 1e-7 && fastEnv > 1e-9 && stableExcessDb > 0.0
            // превышение над порогом → срез в дБ, не глубже ratio
            val attackGain = if (apply) 10.0.pow(-minOf(ratio, stableExcessDb * 0.8) * 0.8 / 20) else 1.0
            gain = if (attackGain < gain) gainAttackCoef * gain + (1 - gainAttackCoef) * attackGain
                else gainReleaseCoef * gain + (1 - gainReleaseCoef) * attackGain
            if (gain < minRed) minRed = gain
            // ФНЧ обновляются всегда; выход меняется только пока идёт срез
            val lpL = lp[0].process(l); val lpR = lp[1].process(r)
            // Near unity the block is left bit-exact. The filters have still run, so their state
            // is current when a cut begins.
            if (gain < 0.9999) {
                val comp = 1 - gain
                buf[i] = (gain * l + comp * lpL).toFloat(); buf[i + 1] = (gain * r + comp * lpR).toFloat()
            }
        }
        // This is the deepest cut in this block. It is 0 dB when gain stayed at 1.
        lastCutDb = -20 * log10(minRed)
    }
}
