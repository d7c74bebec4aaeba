package app.velrerel

// An impulse response compiled once into frequency-domain partitions for the
// convolver: [P] blocks of [B] samples per channel, each zero-padded to [F]
// samples and transformed.
class ConvKernel(irIn: Array<FloatArray>, val B: Int = 1024) {
    /**
     * Padding to 2B keeps a B-sample block times a B-sample partition (2B-1 samples) free of
     * wraparound.
     */
    val F = B * 2
    val ch = irIn.size
    /**
     * Ceiling division: 3000 samples with B 1024 give 3 partitions, and an empty IR still gives 1.
     */
    val P = Math.max(1, (irIn[0].size + B - 1) / B)

    // Planar [ch][part], interleaved complex spectra.
    val H: Array<Array<DoubleArray>> =
        Array(ch) { Array(P) { DoubleArray(F * 2) } }

    init {
        for (c in 0 until ch) for (p in 0 until P) {
            val sp = H[c][p]
            for (i in 0 until B) {
                val t = p * B + i
                // zero-pad: only t < irLen contributes, the rest stays 0
                if (t < irIn[c].size) sp[2*i] = irIn[c][t].toDouble()  // re; im 0
            }
            Convolver.fft(sp, false)
        }
    }
}
