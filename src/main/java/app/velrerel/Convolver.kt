/*
 * Convolves an interleaved stereo stream with the impulse responses held in a ConvKernel by
 * partitioned frequency-domain convolution. process() collects input one block at a time and
 * returns output computed at the previous block boundary, so output lags input by one block. Each
 * full block runs block(), which transforms the newest input window into a ring of partition
 * spectra and multiply-accumulates them against the IR partition spectra. It then
 * inverse-transforms the sum into outQ. The companion fft works in place on interleaved
 * real/imaginary arrays and serves both directions.
 */
package app.velrerel

import kotlin.math.cos
import kotlin.math.sin

class Convolver(val kernel: ConvKernel) {
    constructor(irIn: Array<FloatArray>, blockSize: Int = 1024)
        : this(ConvKernel(irIn, blockSize))

    private val blockSize = kernel.B
    private val fftSize = kernel.F
    private val channels = kernel.ch
    private val partitions = kernel.P
    private val irSpectra = kernel.H

    /**
     * Ring of the most recent input spectra per input channel, each fftSize complex bins
     * interleaved re/im; partIdx marks the newest slot.
     */
    private val inSpectra = Array(2) { Array(partitions) { DoubleArray(2 * fftSize) } }
    private var partIdx = 0
    /**
     * Per-channel time window: the first blockSize samples hold the previous block, and the block
     * being filled is written from offset blockSize.
     */
    private val inBuf = Array(2) { DoubleArray(fftSize) }
    private var fill = 0
    private val outB = Array(2) { DoubleArray(blockSize) }
    /**
     * Output of the last finished block, read out one sample per incoming sample.
     */
    private val outQ = Array(2) { DoubleArray(blockSize) }
    private val tmp = DoubleArray(2 * fftSize)
    private val accum = Array(2) { DoubleArray(2 * fftSize) }

    // mono: 1 × IR-канал · 4ch: L×{FL,RL}, R×{FR,RR}
    private val nPair = if (channels == 4) 2 else 1
    /**
     * With 4 IR channels each output sums both inputs: left = inL·IR0 + inR·IR2, right = inL·IR1 +
     * inR·IR3. With 1 or 2 channels each output convolves only its own input, through IR 0 or its
     * own IR.
     */
    private val srcOf = Array(2) { ch -> IntArray(nPair) { p -> if (channels == 4) p else ch } }
    private val irIndex = Array(2) { ch ->
        IntArray(nPair) { p ->
            when {
                channels == 1 -> 0
                channels == 2 -> ch
                p == 0 -> if (ch == 0) 0 else 1
                else -> if (ch == 0) 2 else 3
            }
        }
    }

    val latency: Int get() = blockSize

    /**
     * Filters n interleaved stereo frames of buf in place, so buf needs at least 2n values. Output
     * is zero until the first block completes.
     */
    fun process(buf: FloatArray, n: Int) {
        for (i in 0 until n) {
            for (ch in 0..1) inBuf[ch][blockSize + fill] = buf[i * 2 + ch].toDouble()
            buf[i * 2] = outQ[0][fill].toFloat()
            buf[i * 2 + 1] = outQ[1][fill].toFloat()
            if (++fill == blockSize) { block(); fill = 0 }
        }
    }

    private fun block() {
        // Advancing first makes partIdx the slot for the new spectrum, overwriting the oldest one.
        partIdx = (partIdx + 1) % partitions
        for (ch in 0..1) {
            val spec = inSpectra[ch][partIdx]
            spec.fill(0.0)
            // Transforms the whole window, previous plus current block, as a real signal.
            for (i in 0 until fftSize) spec[i * 2] = inBuf[ch][i]
            fft(spec, inv = false)
            // Moves the current block into the first half so it becomes the previous block of the
            // next window.
            System.arraycopy(inBuf[ch], blockSize, inBuf[ch], 0, blockSize)
        }
        for (ch in 0..1) accum[ch].fill(0.0)
        for (fi in 0 until partitions) {
            // свёртка по вкладу time-domain: y[b] += Σ_k IR[k]·in[b-k].
            // партиция k-1 лежит в буфере inSpectra[(partIdx-(k-1))]
            val src = ((partIdx - fi) % partitions + partitions) % partitions
            for (ch in 0..1) for (p in 0 until nPair) {
                val inS = inSpectra[srcOf[ch][p]][src]
                val irS = irSpectra[irIndex[ch][p]][fi]
                val acc = accum[ch]
                var k = 0
                while (k < fftSize * 2) {
                    val ar = inS[k]; val ai = inS[k + 1]
                    val br = irS[k]; val bi = irS[k + 1]
                    acc[k] += ar * br - ai * bi
                    acc[k + 1] += ar * bi + ai * br
                    k += 2
                }
            }
        }
        for (ch in 0..1) {
            System.arraycopy(accum[ch], 0, tmp, 0, 2 * fftSize)
            fft(tmp, inv = true)
            // The inverse fft is unscaled, hence the division by fftSize. Only the second half of
            // the window is kept, because the first half holds circular wrap-around
            // (overlap-save).
            for (i in 0 until blockSize) outQ[ch][i] = tmp[(blockSize + i) * 2] / fftSize
        }
    }

    companion object {
        /**
         * In-place iterative radix-2 transform on n = a.size/2 complex values; n must be a power
         * of two. inv flips the twiddle sign and applies no 1/n scaling.
         */
        fun fft(a: DoubleArray, inv: Boolean) {
            val n = a.size / 2
            var j = 0
            // Bit-reversal reorder: j is a reversed counter incremented from the top bit, and i <
            // j swaps each pair only once.
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) {
                    var t = a[i * 2]; a[i * 2] = a[j * 2]; a[j * 2] = t
                    t = a[i * 2 + 1]; a[i * 2 + 1] = a[j * 2 + 1]; a[j * 2 + 1] = t
                }
            }
            // Butterfly passes over sub-transforms of size 2, 4, … n.
            var len = 2
            while (len <= n) {
                val ang = 2 * Math.PI / len * (if (inv) 1 else -1)
                val wlr = cos(ang); val wli = sin(ang)
                var i = 0
                while (i < n) {
                    var wr = 1.0; var wi = 0.0
                    val half = len / 2
                    for (k in 0 until half) {
                        val ur = a[2 * (i + k)]; val ui = a[2 * (i + k) + 1]
                        val vr = a[2 * (i + k + half)] * wr - a[2 * (i + k + half) + 1] * wi
                        val vi = a[2 * (i + k + half)] * wi + a[2 * (i + k + half) + 1] * wr
                        a[2 * (i + k + half)] = ur - vr
                        a[2 * (i + k + half) + 1] = ui - vi
                        a[2 * (i + k)] = ur + vr
                        a[2 * (i + k) + 1] = ui + vi
                        // Advances the twiddle by one rotation step instead of calling cos/sin per
                        // k.
                        val nwr = wr * wlr - wi * wli
                        wi = wr * wli + wi * wlr
                        wr = nwr
                    }
                    i += len
                }
                len = len shl 1
            }
        }
    }
}
