/*
 * Measures how squashed the output is compared with the input. Each input call adds block energy,
 * and the next output call turns that sum and the output energy into one (input dB, output dB)
 * point for a least-squares fit. After about 2 s of frames, the slope, the input spread and the
 * mean limiter, compressor and bass reductions are smoothed into the Procs flat fields and stamped
 * with flatAt. Because output consumes and clears the input sum, input must come before each
 * output call.
 */
package app.velrerel

import android.os.SystemClock
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

// Монитор ужатия: МНК-наклон уровня выхода от уровня входа (дБ) по блокам около 2 с
// плюс средние вклады сжатия. Наклон ~1 — без ужатия, ~0 — сильно ужато.
class FlatWatch(private val fs: Double) {
    private var sx = 0.0; private var sy = 0.0; private var sxx = 0.0; private var sxy = 0.0; private var cnt = 0
    private var inE = 0.0; private var inN = 0
    private var limSum = 0.0; private var compSum = 0.0; private var bassSum = 0.0; private var blk = 0
    private var first = true

    fun input(buf: FloatArray, n: Int) {
        // The buffer is read as interleaved stereo: n frames give n*2 samples.
        var e = 0.0; val m = n * 2
        for (i in 0 until m) { val v = buf[i].toDouble(); e += v * v }
        inE += e; inN += m
    }

    fun output(oe: Double, n: Int, ch: Int, limDb: Double, compDb: Double, bassDb: Double) {
        // The 1e-20 floor keeps log10 finite, so silence gives about -200 dB and is rejected by
        // the x > -50 check.
        val x = 10 * log10(inE / max(1, inN) + 1e-20); inE = 0.0; inN = 0
        // This is the mean output power per sample times 2/ch. With ch = 2 the factor is 1.
        val y = 10 * log10(oe / max(1, n * ch) * 2.0 / ch + 1e-20)
        if (x > -50 && y > -90 && !x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN()) {
            sx += x; sy += y; sxx += x * x; sxy += x * y; cnt++
        }
        limSum += limDb * n; compSum += compDb * n; bassSum += bassDb * n; blk += n
        // The window closes at 2*fs frames, for example 96000 at fs = 48000.
        if (blk < (fs * 2).toInt()) return
        val den = sxx - sx * sx / max(1.0, cnt.toDouble())
        // The window needs at least 60 points and an input variance above 1 dB squared. Otherwise
        // Procs stays unchanged and the sums below are still cleared.
        if (cnt >= 60 && den / cnt > 1.0) {
            val s = ((sxy - sx * sy / cnt) / den).coerceIn(0.0, 1.5)
            // The first accepted window sets the values outright. Later windows move them 25% of
            // the way (flatIn moves 10%).
            val a = if (first) 1.0 else 0.25; first = false
            Procs.flatDb += (s - Procs.flatDb) * a
            // flatIn is the input level's standard deviation in dB: den/cnt = 9 gives 3.
            Procs.flatIn += (sqrt(den / cnt) - Procs.flatIn) * (if (a >= 1.0) 1.0 else 0.1)
            Procs.flatLim += (limSum / blk - Procs.flatLim) * a
            Procs.flatComp += (compSum / blk - Procs.flatComp) * a
            Procs.flatBass += (bassSum / blk - Procs.flatBass) * a
            Procs.flatAt = SystemClock.uptimeMillis()
        }
        sx = 0.0; sy = 0.0; sxx = 0.0; sxy = 0.0; cnt = 0
        limSum = 0.0; compSum = 0.0; bassSum = 0.0; blk = 0
    }
}
