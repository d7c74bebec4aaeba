/*
 * Splits a stereo stream into four outputs: front L, front R, rear L and rear R. It takes one
 * sample pair per process call and works on a short-time Fourier transform. Every HOP samples,
 * frame analyses both channels with one complex FFT and derives a per-bin rear share from smoothed
 * coherence and balance. It then rebuilds the front and rear pairs with two inverse FFTs and
 * overlap-adds the results. depth, bassF, bassR and coherent steer the split, while rearShare and
 * share report the latest frame.
 */
package app.velrerel

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Апмикс стерео → 4 канала (фронт L/R, тыл L/R) на STFT: окно N, шаг HOP, окно sqrt-Ханна.
 * Доля тыла в каждом бине растёт с некогерентностью L/R и падает при перекосе баланса;
 * сглажена по времени (alpha, glide) и по частоте. Ниже ~150 Гц в тыл не уходит (gate).
 */
class Upmix(private val fs: Double) {
    /**
     * Square-root Hann is applied both before the FFT and after the IFFT, so each sample is
     * weighted by a full Hann window. At a hop of N/4, overlapping Hann windows sum to 2.
     */
    private val win = DoubleArray(N) { sqrt(0.5 - 0.5 * cos(2.0 * PI * it / N)).toDouble() }
    /**
     * Position inside the current hop, always 0..HOP-1, shared by the input tail and ready.
     */
    private var pos = 0
    // новые сэмплы дописываются в хвост окна (N-HOP..N-1), кадр считается раз в HOP сэмплов
    private val inBufL = DoubleArray(N); private val inBufR = DoubleArray(N)
    private val olaBuf = Array(4) { DoubleArray(N) }
    /**
     * Finished output for the current hop, one row per channel. process reads it one column at a
     * time.
     */
    private val ready = Array(4) { FloatArray(HOP) }
    private val numBins = N / 2 + 1

    // сглаженные авто- и взаимные мощности L/R по бинам
    private val powLl = DoubleArray(numBins); private val powRr = DoubleArray(numBins)
    private val crossRe = DoubleArray(numBins); private val crossIm = DoubleArray(numBins)
    // спектры L и R текущего кадра (re, im попарно)
    private val spec = DoubleArray(N + 2); private val specR = DoubleArray(N + 2)
    /**
     * Bin k sits at k*fs/N Hz. At fs 48000, bin 4 is 187.5 Hz, so its gate is 0.25.
     */
    private val gate = DoubleArray(numBins) { (((it * fs / N) - 150.0) / 150.0).coerceIn(0.0, 1.0) }  // 0 ниже 150 Гц, 1 от 300 Гц
    // L и R идут одним комплексным FFT: L — в действительной части, R — в мнимой
    private val bufRe = DoubleArray(N); private val bufIm = DoubleArray(N)
    private val bufRe2 = DoubleArray(N); private val bufIm2 = DoubleArray(N)
    /**
     * Builds the bit-reversed index by incrementing j as a reversed counter, which needs N to be a
     * power of two. For N=8, index 1 maps to 4.
     */
    private val bitRev = IntArray(N).also { t ->
        var j = 0; for (i in 0 until N) { t[i] = j; var m = N shr 1; while (j and m != 0) { j = j xor m; m = m shr 1 }; j = j or m }
    }
    /**
     * Twiddles exp(-2πik/N) for k < N/2. Stage len reads every N/len-th entry.
     */
    private val cosTab = DoubleArray(N / 2) { cos(-2.0 * PI * it / N) }
    private val sinTab = DoubleArray(N / 2) { sin(-2.0 * PI * it / N) }

    /**
     * In-place radix-2 FFT without scaling. With inv set, only the twiddle sign flips, so the
     * inverse comes out N times too large, and frame corrects for this.
     */
    private fun fft(re: DoubleArray, im: DoubleArray, inv: Boolean) {
        for (i in 0 until N) { val j = bitRev[i]; if (i < j) {
            var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t } }
        var len = 2
        while (len <= N) {
            val step = N / len
            var i = 0
            while (i < N) {
                for (j in 0 until len / 2) {
                    val wr = cosTab[j * step]; val wi = if (inv) -sinTab[j * step] else sinTab[j * step]
                    val uRe = re[i + j]; val uIm = im[i + j]
                    val vRe = re[i + j + len / 2] * wr - im[i + j + len / 2] * wi
                    val vIm = re[i + j + len / 2] * wi + im[i + j + len / 2] * wr
                    re[i + j + len / 2] = uRe - vRe; im[i + j + len / 2] = uIm - vIm
                    re[i + j] = uRe + vRe; im[i + j] = uIm + vIm
                }
                i += len
            }
            len = len shl 1
        }
    }

    /**
     * Output is read before pos advances, because frame refills ready once pos reaches HOP. out
     * must hold at least four values. A sample comes out N samples after it goes in: it enters at
     * window index N-HOP+pos and moves one HOP toward ready per frame, so 4 × 256 = 1024, which
     * matches LATENCY.
     */
    fun process(l: Float, r: Float, out: FloatArray) {
        for (i in 0 until 4) out[i] = ready[i][pos]
        inBufL[pos + N - HOP] = l.toDouble()
        inBufR[pos + N - HOP] = r.toDouble()
        pos++
        if (pos == HOP) { pos = 0; frame() }
    }

    private fun frame() {
        for (i in 0 until N) { bufRe[i] = inBufL[i] * win[i]; bufIm[i] = inBufR[i] * win[i] }
        fft(bufRe, bufIm, false)
        for (k in 0 until numBins) {
            // This is the mirror bin. For k=0 and k=N/2, the bin is its own mirror, so the
            // imaginary parts of L and R come out zero there.
            val k2 = (N - k) % N
            // разделяем спектры L и R из общего комплексного
            val lRe = (bufRe[k] + bufRe[k2]) * 0.5
            val lIm = (bufIm[k] - bufIm[k2]) * 0.5
            val rRe = (bufIm[k] + bufIm[k2]) * 0.5
            val rIm = (bufRe[k] - bufRe[k2]) * -0.5
            // One-pole smoothing per frame, where alpha sets a 150 ms time constant.
            powLl[k] = powLl[k] * alpha + (1 - alpha) * (lRe * lRe + lIm * lIm)
            powRr[k] = powRr[k] * alpha + (1 - alpha) * (rRe * rRe + rIm * rIm)
            crossRe[k] = crossRe[k] * alpha + (1 - alpha) * (lRe * rRe + lIm * rIm)
            crossIm[k] = crossIm[k] * alpha + (1 - alpha) * (lIm * rRe - lRe * rIm)
            val pp = powLl[k] * powRr[k]
            val ps = powLl[k] + powRr[k]
            // Coherence is |cross| / sqrt(PLL·PRR). Identical L and R give 1, so nothing goes to
            // the rear. Near-silent bins also count as fully coherent.
            val coh = if (pp < 1e-24) 1.0 else (hypot(crossRe[k], crossIm[k]) / sqrt(pp)).coerceIn(0.0, 1.0)
            // Balance runs from -1 to 1. A hard-panned bin gives ±1, so its target is 0.
            val bal = if (ps < 1e-12) 0.0 else (powLl[k] - powRr[k]) / ps
            // For example, coh 0.5, bal 0 and depth 0.6 give 0.5 × 0.6 × 1.6 = 0.48, which is
            // capped at 0.9. At 225 Hz the gate of 0.5 halves this to 0.24.
            target[k] = ((1 - coh) * (1 - bal * bal) * depth * 1.6).coerceIn(0.0, 0.9) * gate[k]
            spec[2 * k] = lRe; spec[2 * k + 1] = lIm
            specR[2 * k] = rRe; specR[2 * k + 1] = rIm
        }
        preSum[0] = 0.0; powSum[0] = 0.0
        for (k in 0 until numBins) {
            // The tiny offset keeps every window's power sum above zero, so the average below
            // never divides by zero.
            val p = powLl[k] + powRr[k] + 1e-20
            preSum[k + 1] = preSum[k] + target[k] * p
            powSum[k + 1] = powSum[k] + p
        }
        var total = 0.0; var rear = 0.0
        for (k in 0 until numBins) {
            // взвешенное по мощности среднее target в окне ±k/12 бинов
            val w = max(1, k / 12)
            val lo = max(0, k - w)
            val hi = min(numBins - 1, k + w)
            val avg = (preSum[hi + 1] - preSum[lo]) / (powSum[hi + 1] - powSum[lo])
            // share moves a glide fraction of the way toward avg each frame.
            share[k] += (avg - share[k]) * glide
            val low = 1 - gate[k]
            // With coherent set, front and back amplitudes add to 1. Otherwise their squares add
            // to 1, which keeps power. Below the gate, front is scaled toward bassF and back gains
            // bassR. A bin under 150 Hz gets front × bassF and back share + bassR.
            val front = (if (coherent) 1 - share[k] else sqrt(1 - share[k])) * (1 - (1 - bassF) * low)
            val back = (if (coherent) share[k] else sqrt(share[k])) + low * bassR
            val lRe = spec[2 * k]; val lIm = spec[2 * k + 1]
            val rRe = specR[2 * k]; val rIm = specR[2 * k + 1]
            val e = lRe * lRe + lIm * lIm + (rRe * rRe + rIm * rIm)
            // rearShare becomes the energy-weighted mean of share over all bins.
            rear += share[k] * e
            total += e
            val k2 = (N - k) % N
            val fLRe = front * lRe; val fLIm = front * lIm
            val fRRe = front * rRe; val fRIm = front * rIm
            val bLRe = lRe * back; val bLIm = back * lIm
            val bRRe = rRe * back; val bRIm = back * rIm
            // Packs L + iR into one spectrum, so that after the IFFT, L is in the real part and R
            // in the imaginary part.
            bufRe[k] = fLRe - fRIm; bufIm[k] = fLIm + fRRe
            bufRe2[k] = bLRe - bRIm; bufIm2[k] = bLIm + bRRe
            // зеркальные бины, чтобы L и R после IFFT вышли вещественными
            if (k in 1 until N / 2) {
                bufRe[k2] = fLRe + fRIm; bufIm[k2] = -fLIm + fRRe
                bufRe2[k2] = bLRe + bRIm; bufIm2[k2] = -bLIm + bRRe
            }
        }
        rearShare = if (total > 1e-12) rear / total else 0.0
        // Channel order in olaBuf, ready and out is: 0 front L, 1 front R, 2 rear L, 3 rear R.
        fft(bufRe, bufIm, true)
        fft(bufRe2, bufIm2, true)
        for (i in 0 until N) {
            // 1/(2N): нормировка IFFT и перекрытия окон
            olaBuf[0][i] += bufRe[i] * win[i] * 0.00048828125
            olaBuf[1][i] += bufIm[i] * win[i] * 0.00048828125
            olaBuf[2][i] += bufRe2[i] * win[i] * 0.00048828125
            olaBuf[3][i] += bufIm2[i] * win[i] * 0.00048828125
        }
        for (c in 0 until 4) {
            // The first HOP samples are finished. The rest shift left and the tail is zeroed for
            // the next frame's overlap.
            for (i in 0 until HOP) ready[c][i] = olaBuf[c][i].toFloat()
            System.arraycopy(olaBuf[c], HOP, olaBuf[c], 0, N - HOP)
            olaBuf[c].fill(0.0, N - HOP, N)
        }
        // The input slides left by one hop, so the next HOP process calls refill the tail.
        System.arraycopy(inBufL, HOP, inBufL, 0, N - HOP)
        System.arraycopy(inBufR, HOP, inBufR, 0, N - HOP)
    }

    /**
     * Volatile, so a value set from another thread is seen by the next frame. bassF scales front
     * output below the gate.
     */
    @Volatile var bassF = 1.0
    /**
     * Added to the rear gain in proportion to how far a bin lies below the gate.
     */
    @Volatile var bassR = 0.0
    /**
     * Chooses the linear split over the power-preserving square-root split.
     */
    @Volatile var coherent = false
    // доля энергии кадра, ушедшая в тыл
    @Volatile var rearShare = 0.0

    /**
     * Public and rewritten in place every frame.
     */
    val share = DoubleArray(numBins)  // сглаженная доля тыла по бинам
    private val target = DoubleArray(numBins)  // мгновенная доля тыла, сглаживается в share
    private val preSum = DoubleArray(numBins + 1); private val powSum = DoubleArray(numBins + 1)  // префиксные суммы для усреднения по частоте
    var depth = 0.6
    /**
     * At fs 48000, alpha is exp(-256/7200) ≈ 0.965.
     */
    private val alpha = exp(-HOP / (fs * 0.15))   // постоянная 150 мс
    /**
     * At fs 48000, glide is about 0.057 per frame.
     */
    private val glide = 1.0 - exp(-HOP / (fs * 0.09))  // постоянная 90 мс

    companion object {
        // HOP is N/4, giving 75 % overlap. N must stay a power of two for fft and bitRev.
        const val HOP = 256
        const val LATENCY = 1024
        const val N = 1024
    }
}
