package app.velrerel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * High-resolution 31-band EQ as an 8192-tap linear-phase FIR via
 * partitioned overlap-save convolution.  One FIR applies all 31 bands and
 * the user's bells together.
 *
 * Realtime discipline: audio thread does FFTs on FIXED buffers plus
 * multiply-accumulate over published filter partitions, containing no
 * other per-buffer allocations.  Gain changes rebuild the impulse responses
 * on [pool] and
 * publish by cheap volatile reference swap at a block boundary.
 */
class FirEq(private val fs: Double) {
    companion object {
        /**
         * Derived sizes: TAPS = 32 * 256 = 8192, LATENCY = 4096 + 256 = 4352 samples (about 90.7
         * ms at 48 kHz).
         */
        const val B = 256                        // samples per partition
        const val N = 512                        // FFT size, 2 * B
        const val P = 32                         // partitions: impulse length = 8192 taps
        const val TAPS = P * B
        const val LATENCY = TAPS / 2 + B         // group delay + block buffering, in samples

        /** One worker thread for all FIR designs. */
        private val pool: ExecutorService = Executors.newSingleThreadExecutor {
            Thread(it, "cs-fir").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }
    }

    /** Published filter: frequency-domain partitions.  re/im[p][k].  k runs
     *  0..B inclusive (Nyquist), positive frequencies only — a real
     *  impulse's spectrum is conjugate-symmetric, redundant half dropped. */
    private class Filt {
        /**
         * B + 1 = 257 bins, 0..256 inclusive.
         */
        val re = Array(P) { FloatArray(B + 1) }
        val im = Array(P) { FloatArray(B + 1) }
    }

    // Filter transitions happen in the time domain: both the outgoing and
    // incoming filters convolve during one block and the output is
    // crossfaded. This avoids hard partition swaps. The former filter
    // remains referenced while an edit is in flight and is released only
    // after the fade.
    @Volatile private var cur: Filt? = null
    @Volatile private var next: Filt? = null
    private val nextUpdater = AtomicReferenceFieldUpdater.newUpdater(FirEq::class.java, Filt::class.java, "next")
    var sync = false
    private val want = AtomicReference<DoubleArray?>(null)

    val ready: Boolean get() = cur != null || next != null

    fun setGains(g: DoubleArray) {
        // Copied so later edits to the caller's array can't reach a design.
        val gains = g.copyOf()
        // With sync set or nothing published yet, the design runs on the caller's thread and is
        // visible to the next block.
        if (sync || !ready) {
            next = design(gains); return
        }

        // Coalesce a continuous drag to the newest requested gain vector.
        want.set(gains)
        pool.execute {
            // Each task takes whatever is newest; tasks that find null were already covered by an
            // earlier task and do nothing.
            val requested = want.getAndSet(null) ?: return@execute
            next = design(requested)
        }
    }

    // audio-thread state and scratch buffers
    private val fft = Fft(N)
    /**
     * [0, B) holds the previous block and [B, N) the block being filled, so each FFT spans 2B
     * samples.
     */
    private val inBuf = Array(2) { DoubleArray(N) }   // previous + current block
    private val outQ = Array(2) { FloatArray(B) }     // ready output
    private var pos = 0
    private var head = 0
    /**
     * Ring of the last P input spectra per channel; [head] is the newest.
     */
    private val histRe = Array(2) { Array(P) { FloatArray(B + 1) } }
    private val histIm = Array(2) { Array(P) { FloatArray(B + 1) } }
    private val timeRe = DoubleArray(N); private val timeIm = DoubleArray(N)
    private val convRe = DoubleArray(N); private val convIm = DoubleArray(N)
    private val nextOut = FloatArray(B)

    private fun design(g: DoubleArray): Filt {
        val n = TAPS
        val f = Fft(n)
        val re = DoubleArray(n); val im = DoubleArray(n)
        val bells = ArrayList<Biquad>()
        // g needs at least 31 entries. Bands with near-zero gain, or centred at or above 0.45 *
        // fs, add no bell.
        for (i in 0 until 31) if (abs(g[i]) > 0.01 && ISO31[i] < fs * 0.45) {
            val b = Biquad(); b.peaking(fs, ISO31[i], 4.32, g[i]); bells.add(b)
        }
        bells.addAll(Eq31.userBells(fs, g))
        // Zero-phase linear-phase design: sample |H(f)| once per
        // frequency, place it at the matching circular-FFT bin (folding with
        // conjugate symmetry for negative frequencies), inverse transform,
        // then center it to create linear phase.
        for (k in 0..n / 2) {
            // Bin spacing is fs / 8192, about 5.86 Hz at 48 kHz.
            val w = 2.0 * PI * k / n
            val cw = cos(w); val sw = sin(w); val c2 = cos(2 * w); val s2 = sin(2 * w)
            // Cascaded bells multiply, so squared magnitudes multiply; sqrt gives the combined
            // |H|.
            var mag2 = 1.0
            for (b in bells) mag2 *= b.mag2(cw, sw, c2, s2)
            val m = sqrt(mag2)
            re[k] = m
            if (k in 1 until n / 2) re[n - k] = m   // Nyquist stays single
        }
        // A real, even spectrum gives a real, symmetric impulse. The inverse is unscaled, hence
        // the / n below.
        f.run(re, im, inverse = true)               // zero-phase impulse, centered at 0
        // Center + taper the outer 30% into [0..TAPS) so it's linear-phase,
        // then split into 32 partitions, each transformed to the frequency domain
        val t2 = DoubleArray(n)
        for (i in 0 until n) {
            // Rotating by n/2 moves the peak from 0 to 4096, the TAPS / 2 part of LATENCY.
            val src = (i + n / 2) % n              // circular center to start
            val d = (abs(i - n / 2).toDouble() / (n / 2)).coerceAtMost(1.0)
            // Flat within 70% of the half-length, then a raised cosine to 0 at the edge. At d =
            // 0.85, w = 0.5.
            val w = if (d < 0.7) 1.0 else 0.5 + 0.5 * cos(PI * (d - 0.7) / 0.3)
            t2[i] = re[src] / n * w
        }
        val filt = Filt()
        val tr = DoubleArray(N); val ti = DoubleArray(N)
        for (p in 0 until P) {
            // Zero-padding each 256-tap partition to 512 keeps overlap-save linear, not circular.
            for (i in 0 until N) { tr[i] = 0.0; ti[i] = 0.0 }
            for (i in 0 until B) tr[i] = t2[p * B + i]
            fft.run(tr, ti, inverse = false)
            for (k in 0..B) { filt.re[p][k] = tr[k].toFloat(); filt.im[p][k] = ti[k].toFloat() }
        }
        return filt
    }

    fun reset() {
        for (ch in 0..1) {
            inBuf[ch].fill(0.0); outQ[ch].fill(0f)
            for (p in 0 until P) { histRe[ch][p].fill(0f); histIm[ch][p].fill(0f) }
        }
        pos = 0; head = 0
    }

    /**
     * buf is interleaved stereo, 2 * n floats. Output runs one block behind the input.
     */
    fun process(buf: FloatArray, n: Int) {
        for (i in 0 until n) {
            val l = buf[i * 2]; val r = buf[i * 2 + 1]
            // emit the ready sample, ingest the new one
            buf[i * 2] = outQ[0][pos]; buf[i * 2 + 1] = outQ[1][pos]
            inBuf[0][B + pos] = l.toDouble(); inBuf[1][B + pos] = r.toDouble()
            pos++
            if (pos == B) { pos = 0; block() }
        }
    }

    /** Frequency-domain multiply-accumulate of one filter against the
     *  channel's input history partitions; the resulting time-domain block
     *  is written into [dst]. */
    private fun conv(c: Int, f: Filt, dst: FloatArray) {
        convRe.fill(0.0); convIm.fill(0.0)
        for (p in 0 until P) {
            // Partition p pairs with the input from p blocks ago. Adding P keeps the index
            // non-negative.
            val hr = histRe[c][(head - p + P) % P]
            val hi = histIm[c][(head - p + P) % P]
            val fr = f.re[p]; val fi = f.im[p]
            for (k in 0..B) {
                convRe[k] += (hr[k] * fr[k] - hi[k] * fi[k]).toDouble()
                convIm[k] += (hr[k] * fi[k] + hi[k] * fr[k]).toDouble()
            }
        }
        // Rebuild the negative bins by conjugate symmetry so the inverse is real. Bins 0 and B
        // have no mirror.
        for (k in 1 until B) { convRe[N - k] = convRe[k]; convIm[N - k] = -convIm[k] }
        fft.run(convRe, convIm, inverse = true)
        // The first B outputs carry circular wrap-around; only the last B are valid.
        for (i in 0 until B) dst[i] = (convRe[B + i] / N).toFloat()
    }

    private fun block() {
        // with no filter yet, take the pending one directly; otherwise the
        // outgoing one keeps convolving through the crossfade below
        if (this.cur == null) {
            val pending = this.next
            // The first filter starts at full level, with no fade.
            if (pending != null) { this.cur = pending; nextUpdater.compareAndSet(this, pending, null) }
        }
        // Volatile fields are read once so both channels use the same pair for this block.
        val cur = this.cur
        val nxt = this.next

        // Advance before storing, so head is always the newest spectrum.
        head = (head + 1) % P
        for (ch in 0..1) {
            inBuf[ch].copyInto(timeRe, 0, 0, N)   // previous + current block
            timeIm.fill(0.0)
            fft.run(timeRe, timeIm, inverse = false)
            val hr = histRe[ch][head]; val hi = histIm[ch][head]
            for (k in 0..B) { hr[k] = timeRe[k].toFloat(); hi[k] = timeIm[k].toFloat() }
            // current block becomes the previous one
            inBuf[ch].copyInto(inBuf[ch], 0, B, N)

            val o = outQ[ch]
            if (cur == null) { o.fill(0f); continue }

            conv(ch, cur, o)
            if (nxt != null) {
                conv(ch, nxt, nextOut)
                for (i in 0 until B) {
                    // Weights run 1/256..1, so the last sample is entirely the incoming filter.
                    val w = (i + 1f) / B
                    o[i] = o[i] * (1f - w) + nextOut[i] * w
                }
            }
        }
        if (nxt != null) {
            this.cur = nxt
            // Compared by identity: a design published during this block stays pending and fades
            // in next block.
            nextUpdater.compareAndSet(this, nxt, null)
        }
    }

    /** In-place iterative radix-2 FFT (n power of two). */
    private class Fft(val n: Int) {
        val rev: IntArray
        val cs: DoubleArray
        val sn: DoubleArray
        init {
            // Precompute the bit-reversal permutation once (see run).
            rev = IntArray(n)
            // Counts j in bit-reversed order. For n = 8 this gives 0, 4, 2, 6, 1, 5, 3, 7.
            var j = 0
            for (i in 0 until n) {
                rev[i] = j
                var m = n shr 1
                while (m and j != 0) { j = j xor m; m = m shr 1 }
                j = j or m
            }
            // Precompute the FFT twiddle factors once, so no trig calls
            // run per audio block.
            cs = DoubleArray(n / 2) { i -> cos(-2.0 * PI * i / n) }
            sn = DoubleArray(n / 2) { i -> sin(-2.0 * PI * i / n) }
        }
        fun run(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
            // bit-reverse permutation from the precomputed table; the
            // comparison keeps each pair from swapping twice
            for (i in 0 until n) {
                val j = rev[i]
                if (i < j) {
                    var t = re[i]; re[i] = re[j]; re[j] = t
                    t = im[i]; im[i] = im[j]; im[j] = t
                }
            }
            var len = 2
            while (len <= n) {
                val step = n / len
                for (i in 0 until n step len) {
                    for (k in 0 until len / 2) {
                        // A stage of length len uses every step-th entry of the size-n table.
                        val tableIndex = k * step
                        val wr = cs[tableIndex]
                        // Inverse conjugates the twiddles but never divides by n; callers scale.
                        val wi = if (inverse) -sn[tableIndex] else sn[tableIndex]
                        val u = i + k; val v = i + k + len / 2
                        val tr = re[v] * wr - im[v] * wi
                        val ti = re[v] * wi + im[v] * wr
                        re[v] = re[u] - tr; im[v] = im[u] - ti
                        re[u] += tr; im[u] += ti
                    }
                }
                len = len shl 1
            }
        }
    }
}
