package app.velrerel

import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.tanh

// Reverb chain + delay/slapback (Haas/ping-pong/fb).
// Parameter changes and on/off switching are smoothed to avoid clicks.
class SpaceProc(private val fs: Double) {

    // ---- optional impulse-response convolver ----
    @Volatile
    var conv: Convolver? = null
    /**
     * When true, set() leaves norm at 1.0 instead of deriving it from the calibration table.
     */
    var calib = false   // skip output-level calibration

    // ---- reverb (8-line FDN + pre-diffusion) ----
    private val N = 8
    /**
     * Line lengths in samples at 48 kHz; set() rescales them by the size factor and the actual
     * sample rate.
     */
    private val baseLen = intArrayOf(1687, 1601, 2053, 1931, 2251, 1777, 2399, 2111)
    private val maxLen = (fs * 4420.0 / 48000).toInt() + 64
    private val line = Array(N) { FloatArray(maxLen) }
    private val pos = IntArray(N)
    private val len = IntArray(N)
    /**
     * Per-line loop gain derived from decay time and that line's length.
     */
    private val gFb = DoubleArray(N)
    private val lpZ = DoubleArray(N)
    private var lpA = 0.5
    /**
     * Pre-delay ring of about 0.32 s per channel; pre-delay and early-reflection tap offsets are
     * clamped to size - 2 in set().
     */
    private val preBuf = Array(2) { FloatArray((fs * 0.32).toInt() + 8) }
    private var preN = 0
    private var preW = 0
    private val erT = IntArray(12)
    private val erG = DoubleArray(12)
    private val erSide = IntArray(12)
    private var erT0 = 0.0
    private val apLen = intArrayOf(149, 113, 383, 281)
    /**
     * Each all-pass buffer holds 408 floats, enough for the longest apLen of 383.
     */
    private val ap = Array(2) { Array(4) { FloatArray(408) } }
    private val apP = Array(2) { IntArray(4) }
    private var apG = 0.6
    private val wetHp = Array(2) { Biquad() }
    private val wetLp = Array(2) { Biquad() }
    private var widthT = 1.0
    /**
     * Maximum per-sample change of the sends, so a full 0 to 1 ramp takes 20 ms (960 samples at 48
     * kHz).
     */
    private val sendK = 1.0 / (0.020 * fs)
    private var mixT = 0.0
    private var mixS = 0.0
    private var rSendT = 0.0
    private var rSend = 0.0
    /**
     * Samples of tail left; while it is above zero the reverb wet path keeps running.
     */
    private var rTail = 0
    private var rTailMax = 0
    private var revOn = false
    // sidechain ducker
    private var duck = 0.0
    private var env = 0.0
    private var lfo = 0.0
    /**
     * Phase increment for a 0.37 Hz LFO.
     */
    private val lfoK = 2 * Math.PI * 0.37 / fs
    /**
     * One-pole coefficients for a 5 ms attack and a 250 ms release of the ducker envelope.
     */
    private val envA = Math.exp(-1.0 / (fs * 0.005))
    private val envR = Math.exp(-1.0 / (fs * 0.250))
    // output-level calibration
    private var norm = 1.0
    /**
     * Grown on demand in process() and never shrunk.
     */
    private var convBuf = FloatArray(0)
    private val calSz = doubleArrayOf(0.30, 0.60, 1.00)
    private val calDc = doubleArrayOf(0.3, 0.5, 1.0, 1.5, 3.0, 6.0)
    /**
     * Rows follow calSz and columns follow calDc; rawDb() interpolates across both and set()
     * negates the result to get norm.
     */
    private val calDb = arrayOf(
        doubleArrayOf(-12.61, -9.76, -6.99, -5.70, -3.81, -2.22), // size 0.3
        doubleArrayOf(-15.54, -11.81, -8.37, -6.86, -4.75, -3.06), // size 0.6
        doubleArrayOf(-19.11, -14.23, -9.94, -8.15, -5.76, -3.91)) // size 1.0
    /**
     * Per-line outputs after damping and feedback gain, reused by the Householder mix and the
     * output taps within one sample.
     */
    private val fo = DoubleArray(N)
    private val fi = DoubleArray(N)

    // ---- delay ----
    private val dMax = (fs * 2.05).toInt()
    private val dl = Array(2) { FloatArray(dMax) }
    private var dW = 0
    private var dT = doubleArrayOf(0.0, 0.0)
    private var dCur = doubleArrayOf(0.0, 0.0)
    private var dOld = doubleArrayOf(0.0, 0.0)
    /**
     * Crossfade position from 0 (all dOld) to 1 (all dCur).
     */
    private var dXf = 1.0
    /**
     * Compared against "stereo", "haas", "ping" and "mono"; any other string takes the default
     * branch in process().
     */
    private var dMode = "stereo"
    private var fbT = 0.0
    private var dMixT = 0.0
    private var dMixS = 0.0
    private var dSendT = 0.0
    private var dSend = 0.0
    private val dHp = Array(2) { Biquad() }
    private val dLp = Array(2) { Biquad() }
    private var dOn = false
    private var dTail = 0
    private var dTailMax = 0

    /**
     * Stays true after both effects are switched off, until both tail counters have reached zero.
     */
    val active get() = revOn || dOn || rTail > 0 || dTail > 0

    fun set(s: Space) {
        // reverb
        val d = 0.4 + s.size * 1.2
        for (i in 0 until N) {
            len[i] = (baseLen[i] * d * fs / 48000).toInt().coerceIn(64, maxLen - 8)
            // Each pass scales by 10^(-3·len/(fs·T)), so the signal falls by 60 dB after T =
            // decay·1.12 s; for example, len 1687, fs 48000 and decay 2 give g ≈ 0.897.
            gFb[i] = 10.0.pow(-3.0 * len[i] / (fs * s.decay * 1.12))
        }
        norm = if (calib) 1.0 else Params.db2lin(-rawDb(s.size, s.decay))
        // The damping cutoff is 2000 + 14000·bright² Hz, so it runs from 2 kHz at bright 0 to 16
        // kHz at bright 1.
        lpA = exp(-2 * Math.PI * (2000.0 + s.bright * 14000.0 * s.bright) / fs)
        preN = (s.pre * 0.001 * fs).toInt().coerceIn(0, preBuf[0].size - 2)
        // The fixed seed makes the early-reflection timing identical on every call with the same
        // size.
        val rng = Random(11)
        for (i in 0 until 12) {
            // The 12 taps spread from 4 ms to 4 + (10 + 70·size) ms with per-tap jitter; at size
            // 0, tap i lands near 4 + 10·(i + r)/12 ms.
            val ms = 4.0 + (10.0 + s.size * 70.0) * (i + rng.nextDouble()) / 12.0
            erT[i] = (fs * ms * 0.001).toInt().coerceAtMost(preBuf[0].size - 2)
            // Tap gains decay by exp(-i/4.5), and every third tap is inverted.
            erG[i] = 0.55 * exp(-i / 4.5) * (if (i % 3 == 2) -1.0 else 1.0)
            erSide[i] = i % 2
        }
        erT0 = s.er
        apG = 0.45 + s.diff * 0.30
        widthT = s.width
        for (c in 0..1) {
            wetHp[c].pass(fs, s.lowCut, 0.7071, true)
            wetLp[c].pass(fs, s.highCut.coerceAtMost(fs * 0.45), 0.7071, false)
        }
        val wasRevOn = revOn
        revOn = s.revOn; mixT = Params.db2lin(s.mix); rSendT = if (revOn) 1.0 else 0.0
        // Re-enabling only after the tail has fully ended clears stale buffers and snaps the mix
        // smoother, so old audio never fades back in.
        if (revOn && !wasRevOn && rTail == 0) { clearRev(); mixS = mixT }
        rTailMax = (fs * (s.decay * 1.5 + 0.4)).toInt()
        // Switching on rearms the countdown; switching off keeps the current count so the tail
        // rings out.
        rTail = if (revOn) rTailMax else rTail
        duck = s.duck
        // delay
        dMode = s.dlMode
        val ms = s.dlMs * 0.001 * fs
        // In haas mode the left time is 0 (clamped to 1 sample below); in stereo mode the right
        // time is scaled by dlRatio; the other modes use ms on both sides.
        val mt = doubleArrayOf(if (dMode == "haas") 0.0 else ms,
            if (dMode == "stereo") ms * s.dlRatio else ms)
        val delayTarget = DoubleArray(2) { mt[it].coerceIn(1.0, dMax - 4.0) }
        // A new crossfade starts only when a target moves by more than half a sample, so tiny
        // parameter jitter does not restart it.
        if (abs(delayTarget[0] - dT[0]) > 0.5 || abs(delayTarget[1] - dT[1]) > 0.5) {
            // start a crossfade between the old and new delay times
            if (dCur[0] == 0.0 && dCur[1] == 0.0) { dCur = delayTarget.copyOf(); dOld = dCur.copyOf(); dXf = 1.0 }
            else { dOld = dCur.copyOf(); dCur = delayTarget.copyOf(); dXf = 0.0 }
        }
        dT = delayTarget
        fbT = if (dMode == "haas") 0.0 else s.fb
        for (c in 0..1) {
            dHp[c].pass(fs, s.dlLow, 0.7071, true)
            dLp[c].pass(fs, s.dlHigh.coerceAtMost(fs * 0.45), 0.7071, false)
        }
        val wasDOn = dOn
        dOn = s.dlOn; dMixT = Params.db2lin(s.dlMix); dSendT = if (dOn) 1.0 else 0.0
        if (dOn && !wasDOn && dTail == 0) { for (b in dl) b.fill(0f); dHp.forEach { it.reset() }; dLp.forEach { it.reset() }; dMixS = dMixT }
        // Delay tail length is the delay time times (1 + 8·fb) plus 0.3 s; for example, 250 ms at
        // fb 0.5 gives 1.55 s.
        dTailMax = (fs * (s.dlMs * 0.001 * (1 + 8 * s.fb) + 0.30)).toInt()
        dTail = if (dOn) dTailMax else dTail
    }

    /**
     * Linear below 0.89, then a tanh knee with matching slope that approaches 1.0 but never
     * reaches it, which bounds what enters the delay loop.
     */
    private inline fun sat(x: Double): Double {
        val ax = abs(x)
        return if (ax < 0.89) x else sign(x) * (0.89 + 0.11 * tanh((ax - 0.89) / 0.11))
    }

    /**
     * Reads t samples behind the write head with linear interpolation; for example, dW 10 and t
     * 3.25 give 0.25·dl[6] + 0.75·dl[7].
     */
    private fun rd(c: Int, t: Double): Double {
        var r = dW - t
        while (r < 0) r += dMax
        val i = r.toInt(); val f = r - i
        return dl[c][i % dMax] * (1 - f) + dl[c][(i + 1) % dMax] * f
    }

    companion object {
        /**
         * Piecewise-linear in ln(decay) over calDc; decay is clamped to 0.2..12, and values beyond
         * the grid are extrapolated from the end segment.
         */
        private fun rawDb_row(d: Double, proc: SpaceProc, ds: DoubleArray): Double {
            val lx = ln(d.coerceIn(0.2, 12.0)); val lc = proc.calDc.map { ln(it) }
            if (lx <= lc[0]) { val f=(lx-lc[0])/(lc[1]-lc[0]); return ds[0]+(ds[1]-ds[0])*f }
            if (lx >= lc[5]) { val f=(lx-lc[5])/(lc[5]-lc[4]); return ds[5]+(ds[5]-ds[4])*f }
            // Finds the highest grid point not above lx; for example, decay 2.0 gives k = 3 (1.5)
            // and f = ln(2/1.5)/ln 2 ≈ 0.415.
            var k=5; for (kk in 5 downTo 0) if (lc[kk] <= lx) { k=kk; break }
            val f=(lx-lc[k])/(lc[k+1]-lc[k])
            return ds[k]+(ds[k+1]-ds[k])*f
        }
    }

    /**
     * Linear interpolation between size rows; sizes below 0.3 are extrapolated from the first two
     * rows.
     */
    private fun rawDb(sz: Double, dc: Double): Double { val s=sz.coerceIn(0.0,1.0)
        return if (s<=0.60) { val a=rawDb_row(dc,this,calDb[0]); val b=rawDb_row(dc,this,calDb[1]); a+(b-a)*((s-0.30)/0.30) }
               else { val a=rawDb_row(dc,this,calDb[1]); val b=rawDb_row(dc,this,calDb[2]); a+(b-a)*((s-0.60)/0.40) } }

    /**
     * Zeroes every FDN, pre-delay, all-pass and wet-filter state.
     */
    private fun clearRev() {
        for (c in 0..1) {
            for (b in line) b.fill(0f)
            lpZ.fill(0.0)
            for (b in preBuf) b.fill(0f)
            for (k in 0..3) ap[c][k].fill(0f)
            wetHp[c].reset(); wetLp[c].reset()
        }
    }

    /**
     * Schroeder all-pass; because the index wraps at l, b[p] is exactly l samples old when it is
     * read.
     */
    private fun allpass(c: Int, k: Int, x: Double): Double {
        val b = ap[c][k]; val l = apLen[k]; val g = apG
        val p = apP[c][k]
        val bp = b[p].toDouble()
        val v = x + g * bp
        b[p] = v.toFloat()
        apP[c][k] = (p + 1) % l
        return bp - g * v
    }

    /**
     * Returns the sample written back samples earlier; back must be smaller than the buffer size.
     */
    private fun preTap(c: Int, back: Int): Float {
        val b = preBuf[c]; var i = preW - back; if (i < 0) i += b.size
        return b[i]
    }

    /**
     * buf is interleaved L/R with n frames; both effects are added onto the dry signal in place.
     */
    fun process(buf: FloatArray, n: Int) {
        // convolver first: processes the pre-effect dry for the whole block
        val cv = conv
        if (cv != null) { if (convBuf.size < n * 2) convBuf = FloatArray(n * 2) }
        // The convolver sees the send-scaled input. It runs only while the
        // reverb is on or its mix is still audible.
        if (cv != null && (revOn || mixS > 1e-6)) {
            System.arraycopy(buf, 0, convBuf, 0, n * 2)
            // The ramp is simulated on a local copy, so the convolver input follows the same send
            // curve the main loop applies to rSend below.
            var rs = rSend
            for (j in 0 until n * 2 step 2) {
                rs += (rSendT - rs).coerceIn(-sendK, sendK)
                convBuf[j] = (convBuf[j] * rs).toFloat(); convBuf[j + 1] = (convBuf[j + 1] * rs).toFloat()
            }
            cv.process(convBuf, n)
        }
        for (i in 0 until n * 2 step 2) {
            val il = buf[i].toDouble(); val ir = buf[i + 1].toDouble()
            // One-pole smoothing with a time constant of about 667 samples.
            mixS += (mixT - mixS) * 0.0015
            dMixS += (dMixT - dMixS) * 0.0015
            // click-free send ramp (linear, bounded slew)
            rSend += (rSendT - rSend).coerceIn(-sendK, sendK)
            dSend += (dSendT - dSend).coerceIn(-sendK, sendK)
            val si = il * rSend; val sr = ir * rSend
            // sidechain envelope → duck gain for both wet paths
            val peak = max(abs(il), abs(ir))
            val ea = if (peak > env) envA else envR
            env = env * ea + (1 - ea) * peak
            // With the envelope at 0.25 or above, the gain bottoms out at 1/(1 + 4·duck); for
            // example, duck 0.5 gives one third.
            val g = if (duck > 0.01) 1.0 / (1.0 + duck * 4.0 * min(1.0, env * 4.0)) else 1.0
            // ---- REVERB: wet pass runs while the tail is live ----
            val active = rTail > 0
            var wl = 0.0; var wr = 0.0
            if (active) {
                val cvw = cv
                // With a convolver present, the FDN is skipped entirely and preW does not advance.
                if (cvw != null) { wl = convBuf[i].toDouble(); wr = convBuf[i + 1].toDouble() }
                else {
                preBuf[0][preW] = si.toFloat(); preBuf[1][preW] = sr.toFloat()
                var tl = preTap(0, preN).toDouble(); var tr = preTap(1, preN).toDouble()
                var el = 0.0; var er = 0.0
                // Early reflections read further back than the main pre-delay tap: erT plus a
                // third of preN.
                if (erT0 > 0.01) for (k in 0..11) { val v = preTap(erSide[k], erT[k] + preN / 3) * erG[k]
                    if (erSide[k] == 0) el += v else er += v }
                for (k in 0..3) { tl = allpass(0, k, tl); tr = allpass(1, k, tr) }
                lfo += lfoK; if (lfo > 2 * Math.PI) lfo -= 2 * Math.PI
                var lsum = 0.0
                for (k in 0 until N) {
                    val l = len[k]
                    val v = if (k < 2) {
                        // LFO-modulated fractional read (linear interpolation)
                        val reach = if (k == 0) sin(lfo) else cos(lfo)
                        val tt = pos[k] - l + 6.0 * reach
                        val fi = floor(tt).toInt(); val f = tt - fi
                        // Wraps negative read positions back into 0..maxLen-1.
                        val t0 = (fi % maxLen + maxLen) % maxLen; val t1 = (t0 + 1) % maxLen
                        line[k][t0 % maxLen] * (1 - f) + line[k][t1] * f
                    } else {
                        var rp = pos[k] - l; if (rp < 0) rp += maxLen
                        line[k][rp].toDouble()
                    }
                    // per-line HF damping inside the loop
                    lpZ[k] = (1 - lpA) * v + lpA * lpZ[k]
                    fo[k] = lpZ[k] * gFb[k]; lsum += fo[k]
                }
                // Householder mix
                val mu = 2.0 * lsum / N
                for (k in 0 until N) {
                    // Even lines take the left diffused input and odd lines the right, scaled by
                    // 0.35.
                    val pick = if (k % 2 == 0) tl else tr
                    val fin = fo[k] - mu + 0.35 * pick
                    // The tiny offset keeps recirculating values out of the subnormal range.
                    fi[k] = fin; line[k][pos[k]] = (fin + 1e-20).toFloat(); pos[k] = (pos[k] + 1) % maxLen
                }
                // stereo output taps with cross-feed from the opposite side
                val wetMonoL = fo[0] - fo[2] + fo[4] - fo[6]
                val wetMonoR = fo[1] - fo[3] + fo[5] - fo[7]
                val crossL = 0.5 * fo[1]
                val crossR = 0.5 * fo[0]
                wl = (wetMonoL + crossL) * norm + el * erT0
                wr = (wetMonoR + crossR) * norm + er * erT0
                preW = (preW + 1) % preBuf[0].size
                }
                val a = wetLp[0].process(wetHp[0].process(wl))
                val b = wetLp[1].process(wetHp[1].process(wr))
                // widthT 1 leaves the stereo image as is, and 0 collapses it to mono.
                val mid = (a + b) * 0.5; val side = (a - b) * 0.5 * widthT
                // the tail is refreshed while revOn and runs down after switch-off
                val mix = mixS * g
                wl = (mid + side) * mix; wr = (mid - side) * mix
                // Held at maximum while on; after switch-off it counts down one per sample.
                if (revOn) rTail = rTailMax else rTail--
            }
            // ---- DELAY: keep writing while the effect is on OR a tail is ringing ----
            var dlOutL = 0.0; var dlOutR = 0.0
            if (dTail > 0) {
                if (dOn) dTail = dTailMax else dTail--
                // advance the delay-time crossfade
                if (dXf < 1.0) dXf = min(1.0, dXf + 1.0 / (fs * 0.030))
                val tapa = rd(0, dCur[0]) * dXf + (if (dXf < 1.0) rd(0, dOld[0]) * (1 - dXf) else 0.0)
                val tapb = rd(1, dCur[1]) * dXf + (if (dXf < 1.0) rd(1, dOld[1]) * (1 - dXf) else 0.0)
                val fbA = dLp[0].process(dHp[0].process(tapa)) * fbT
                val fbB = dLp[1].process(dHp[1].process(tapb)) * fbT
                val inA = il * dSend; val inB = ir * dSend
                // Ping mode sends the summed input plus the right feedback into the left line and
                // only the left feedback into the right line; mono mode sums the input into both
                // lines.
                val (wa, wb) = when (dMode) {
                    "ping" -> { val mm = (inA + inB) * 0.5; (mm + fbB) to fbA }
                    "haas" -> { 0.0 to inB }
                    "mono" -> { val mm = (inA + inB) * 0.5; (mm + fbA) to (mm + fbB) }
                    else -> (inA + fbA) to (inB + fbB)
                }
                // Saturating before the write keeps the feedback loop bounded.
                dl[0][dW] = sat(wa).toFloat(); dl[1][dW] = sat(wb).toFloat(); dW = (dW + 1) % dMax
                // smoothed delay mix, ducked; haas only feeds the right tap, unducked
                dlOutL = tapa * dMixS * g; dlOutR = dMixS * tapb * g
                // Haas mode outputs only the delayed right tap, without ducking.
                if (dMode == "haas") { dlOutL = 0.0; dlOutR = dMixS * tapb }
            }
            buf[i] = (il + wl + dlOutL).toFloat(); buf[i + 1] = (ir + wr + dlOutR).toFloat()
        }
        // once idle, reset the sends and clear the buffers
        if (!revOn && rTail <= 0 && rSend != 0.0) { rSend = 0.0; rTail = 0; clearRev() }
        if (!dOn && dTail <= 0) {
            if (dSend != 0.0) { dSend = 0.0; dTail = 0; for (b in dl) b.fill(0f) }
        }
    }
}
