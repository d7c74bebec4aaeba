/*
 * Applies a four-band stereo tone control in place to interleaved float frames. Positive boosts
 * are eased by each band's measured energy, and bass and treble get extra lift as the volume
 * drops. configure stores the settings and sets up the band detectors on its first call only.
 * process walks the buffer in 8-frame blocks: it updates band energy from the mono mix, glides
 * each gain toward its target, rebuilds filter coefficients when a gain moves, then filters the
 * block.
 */
package app.velrerel

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.min
import kotlin.ranges.coerceIn

/** 4-полосный EQ (80 / 300 / 3k / 9k Гц) с адаптивным смягчением подъёмов и тонкомпенсацией громкости. */
class Tone4(private val rate: Double) {
    companion object { val FREQ = doubleArrayOf(80.0, 300.0, 3000.0, 9000.0) }

    private val leftFilters = Array(4) { Biquad() }
    private val rightFilters = Array(4) { Biquad() }
    // по паре фильтров на полосу: выделяют полосу для оценки её энергии
    private val detectors = Array(4) { arrayOf(Biquad(), Biquad()) }

    private var enabled = false
    private val env = DoubleArray(4)
    private val user = DoubleArray(4)
    private val cur = DoubleArray(4)
    private val set = DoubleArray(4)           // последние выставленные (dB)
    private var soft = 0.5
    private var loud = 0.0
    private var ready = false
    private var bassComp = false

    /**
     * Stays true after switching off until every band has glided to zero and its filter is
     * bypassed.
     */
    val active: Boolean get() = enabled || cur.any { it != 0.0 } || set.any { it != 0.0 }
    val now: DoubleArray = DoubleArray(4)

    fun configure(p: Params) {
        enabled = p.toneOn
        soft = if (p.toneSoftOn) p.toneSoft.coerceIn(0.0, 1.0) else 0.0
        loud = p.toneLoud.coerceIn(0.0, 1.0)
        bassComp = p.bass.on && p.bass.cOn
        // While disabled every target is 0 dB, so process ramps the gains down instead of cutting
        // them.
        for (i in 0 until 4) user[i] = if (enabled) p.tone[i].coerceIn(-12.0, 12.0) else 0.0
        if (!ready) {
            ready = true
            detectors[0][0].pass(rate, 120.0, 0.7071, false); detectors[0][1].pass(rate, 120.0, 0.7071, false)
            detectors[1][0].pass(rate, 150.0, 0.7071, true);  detectors[1][1].pass(rate, 600.0, 0.7071, false)
            detectors[2][0].pass(rate, 1500.0, 0.7071, true); detectors[2][1].pass(rate, 6000.0, 0.7071, false)
            detectors[3][0].pass(rate, 6000.0, 0.7071, true); detectors[3][1].pass(rate, 6000.0, 0.7071, true)
        }
    }

    /**
     * Bands 0 and 3 are shelves and bands 1 and 2 are peaks with Q 0.6; set records the gain the
     * filters now hold.
     */
    private fun coef(b: Int, g: Double) {
        when (b) {
            0 -> { leftFilters[0].lowShelf(rate, FREQ[0], g); rightFilters[0].lowShelf(rate, FREQ[0], g) }
            3 -> { leftFilters[3].highShelf(rate, FREQ[3], g); rightFilters[3].highShelf(rate, FREQ[3], g) }
            else -> { leftFilters[b].peaking(rate, FREQ[b], 0.6, g); rightFilters[b].peaking(rate, FREQ[b], 0.6, g) }
        }
        set[b] = g
    }

    fun process(buf: FloatArray, n: Int, volDb: Double) {
        // One-pole smoothing with a 0.15 s time constant; at 48 kHz, dc is about 0.99986.
        val dc = exp(-1.0 / (rate * 0.15))
        // A volume of -20 dB gives 20, any positive volume gives 0, and anything below -40 dB
        // gives 40.
        val loudCtx = (-volDb).coerceIn(0.0, 40.0)
        var i = 0
        while (i < n) {
            val blk = min(8, n - i)
            val s = i * 2
            val e = (i + blk) * 2
            var f = s
            while (f < e) {
                val m = (buf[f] + buf[f + 1]) * 0.5
                for (b in 0 until 4) {
                    val x = detectors[b][1].process(detectors[b][0].process(m))
                    env[b] = env[b] * dc + (1 - dc) * x * x
                }
                f += 2
            }
            i += blk
            for (b in 0 until 4) {
                var g = user[b]
                // Only boosts are softened, and the bass band is exempt while bass compensation is
                // on.
                if (g > 0 && soft > 0 && !(b == 0 && bassComp)) {
                    val db = 10 * log10((env[b] + 1e-12))
                    // over runs from 0 at -33 dB band energy to 1 at -13 dB; with soft 0.5, a full
                    // over scales the boost by 0.625.
                    val over = ((db + 3) + 30) / 20
                    g *= 1 - soft * 0.75 * over.coerceIn(0.0, 1.0)
                }
                // With loud 1 at -20 dB volume, this adds 4.4 dB at 80 Hz and 1.6 dB at 9 kHz.
                if (enabled && loud > 0) g += loud * loudCtx * when (b) { 0 -> 0.22; 3 -> 0.08; else -> 0.0 }
                val tgt = g.coerceIn(-12.0, 15.0)
                // Each block moves 0.8% of the remaining distance, so gain changes fade in rather
                // than step.
                cur[b] += (tgt - cur[b]) * 0.008
                if (abs(cur[b]) < 0.005 && abs(tgt) < 0.005) cur[b] = 0.0
                // Coefficients are rebuilt only when the gain drifts more than 0.004 dB from set,
                // or once on reaching exactly zero, so set becomes zero and the band is skipped.
                if (abs(cur[b] - set[b]) > 0.004 || (cur[b] == 0.0 && set[b] != 0.0)) coef(b, cur[b])
                now[b] = cur[b]
            }
            // фильтруем блок только полосами с ненулевым усилением
            for (b in 0 until 4) {
                if (set[b] != 0.0) {
                    val l = leftFilters[b]
                    val r = rightFilters[b]
                    var j = s
                    while (j < e) {
                        buf[j] = l.process(buf[j].toDouble()).toFloat()
                        buf[j + 1] = r.process(buf[j + 1].toDouble()).toFloat()
                        j += 2
                    }
                }
            }
        }
    }

}
