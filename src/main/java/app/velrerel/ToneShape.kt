package app.velrerel

import kotlin.math.exp
import kotlin.math.ln

/** Приближённая кривая усиления 4-полосного тембра Tone4. */
object ToneShape {
    /** Усиление (дБ) на частоте f: low shelf, два пика и high shelf на частотах Tone4.FREQ. */
    fun at(t: DoubleArray, f: Double): Double {
        // Short arrays or non-positive frequencies give a flat 0 dB.
        if (t.size < 4 || f <= 0) return 0.0
        val fr = Tone4.FREQ
        return t[0] / (1 + (f / fr[0]) * (f / fr[0])) +
            peakResponse(f, t[1], fr[1]) +
            peakResponse(f, t[2], fr[2]) +
            t[3] / (1 + (fr[3] / f) * (fr[3] / f))
    }

    private fun peakResponse(f: Double, gain: Double, center: Double): Double {
        val octaves = ln(f / center) / ln(2.0)
        // Gaussian in octaves: one octave from center leaves about 0.41 of gain.
        return gain * exp(-(octaves * octaves) / 1.125)
    }
}
