/*
 * Measures peak and three-band peak levels for four channels and publishes them in dB to
 * Procs.chLev and Procs.chBand. Samples enter one at a time through acc, or as interleaved stereo
 * blocks through lr, which fills only channels 0 and 1. huMap or mirrorRear then derives channels
 * 2 and 3 from those two. Call levels and flush after feeding a block: they convert, publish and
 * reset the accumulators, and flush also carries a decaying band envelope over to the next block.
 */
package app.velrerel

class ChanMeters(private val fs: Double) {
    private val chPeak = DoubleArray(4)
    private val bandState = Array(4) { DoubleArray(8) }
    private val bandPeak = Array(4) { DoubleArray(3) }
    private val bEnv = Array(4) { DoubleArray(3) }

    /**
     * One-pole coefficient a = exp(-2π·fc/fs); at fs 48000 and fc 120 this gives about 0.984, so
     * each low-pass stage moves only 1.6% toward the input per sample.
     */
    private val bandLoCoef = Math.exp(-2.0 * Math.PI * 120.0 / fs)
    private val bandHiCoef = Math.exp(-2.0 * Math.PI * 4000.0 / fs)

    fun acc(k: Int, y: Double) {
        val ay = Math.abs(y); if (ay > chPeak[k]) chPeak[k] = ay
        band(k, y)
    }

    // Splits the sample into low (< 120 Hz), mid (120 Hz - 4 kHz) and high (> 4 kHz) bands
    // with cascaded one-pole filters and tracks the peak of each band.
    private fun band(k: Int, y: Double) {
        // Eight filter memories per channel: 0-1 for the low branch, 2-3 for the high branch and
        // 4-7 for the mid branch; every band uses two stages for a steeper slope.
        val bs = bandState[k]
        val lo = bandLoCoef; val hi = bandHiCoef
        bs[0] = y + (bs[0] - y) * lo
        bs[1] = bs[0] + (bs[1] - bs[0]) * lo
        val lp120 = bs[1]
        bs[2] = y + (bs[2] - y) * hi
        val hp4k = y - bs[2]
        bs[3] = hp4k + (bs[3] - hp4k) * hi
        val hi4k = hp4k - bs[3]
        bs[4] = y + (bs[4] - y) * lo
        val hp120 = y - bs[4]
        bs[5] = hp120 + (bs[5] - hp120) * lo
        val h0 = hp120 - bs[5]
        bs[6] = h0 + (bs[6] - h0) * hi
        bs[7] = bs[6] + (bs[7] - bs[6]) * hi
        val mid = bs[7]
        val bp = bandPeak[k]
        val m0 = Math.abs(lp120); val m1 = Math.abs(mid); val m2 = Math.abs(hi4k)
        if (m0 > bp[0]) bp[0] = m0
        if (m1 > bp[1]) bp[1] = m1
        if (m2 > bp[2]) bp[2] = m2
    }

  /**
   * out must hold at least 2n values; this sets chPeak for channels 0 and 1 to this block's peak
   * instead of taking the max with the old value as acc does.
   */
  fun lr(out: FloatArray, n: Int) {
      var fl = 0f; var fr = 0f
      var i = 0
      while (i < n * 2) {
          val a = kotlin.math.abs(out[i]); val b = kotlin.math.abs(out[i + 1])
          if (a > fl) fl = a; if (b > fr) fr = b
          band(0, out[i].toDouble()); band(1, out[i + 1].toDouble())
          i += 2
      }
      chPeak[0] = fl.toDouble(); chPeak[1] = fr.toDouble()
  }
  fun huMap(huG: DoubleArray) {
      val fl = chPeak[0]; val fr = chPeak[1]
      for (ch in 0 until 4) chPeak[ch] = (if (ch % 2 == 0) fl else fr) * huG[ch]
      // Rear bands are built from the still-unscaled front bands, so this loop must run before the
      // front scaling below. With huG[2] = 0.5 and a front peak of 0.8, the rear peak becomes 0.4.
      for (ch in 2 until 4) for (b in 0 until 3) bandPeak[ch][b] = bandPeak[ch - 2][b] * huG[ch]
      for (ch in 0 until 2) for (b in 0 until 3) bandPeak[ch][b] *= huG[ch]
  }
  fun mirrorRear() {
      chPeak[2] = chPeak[0]; chPeak[3] = chPeak[1]
      for (b in 0 until 3) { bandPeak[2][b] = bandPeak[0][b]; bandPeak[3][b] = bandPeak[1][b] }
  }

    /**
     * With pub false this only resets. Peaks below 1e-6 report a floor of -120 dB; a peak of 0.5
     * gives about -6.02 dB.
     */
    fun levels(pub: Boolean) {
        for (ch in 0 until 4) {
            if (pub) Procs.chLev[ch] = if (chPeak[ch] < 1e-6) -120.0 else 20 * Math.log10(chPeak[ch])
            chPeak[ch] = 0.0
        }
    }

    fun flush(n: Int, pub: Boolean = true) {
        // Time constant of 150 ms: n = 480 at fs 48000 gives exp(-480/7200) ≈ 0.935 per call.
        val decay = Math.exp(-n / (fs * 0.150))
        for (ch in 0 until 4) for (b in 0 until 3) {
            val env = Math.max(bandPeak[ch][b], bEnv[ch][b] * decay)
            // A non-finite envelope is reset to zero so that one bad sample cannot stay held in
            // the meter.
            bEnv[ch][b] = if (env.isInfinite() || env.isNaN()) 0.0 else env
            bandPeak[ch][b] = 0.0
            if (pub) Procs.chBand[ch][b] = if (bEnv[ch][b] < 1e-6) -120.0 else 20 * Math.log10(bEnv[ch][b])
        }
    }
}
