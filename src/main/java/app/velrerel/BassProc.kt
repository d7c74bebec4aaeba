package app.velrerel

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

class BassProc(private val fs: Double) {
    /**
     * This is the coefficient of a one-pole follower with a time constant of about 10 ms.
     */
    private val envK = exp(-1.0 / (fs * 0.010))
    private val lowPass  = Array(2) { Array(2) { Biquad() } }
    private val highPass = Array(2) { Array(2) { Biquad() } }
    private val subsonic = Array(2) { Array(2) { Biquad() } }   // optional subsonic high-pass
    private val subS = Array(2) { Biquad() }                    // gentle 45 Hz sub-tilt
    private val boom = Array(2) { Biquad() }                    // dip in the 60–250 Hz boom region
    private val smooth = Array(2) { Biquad() }                  // gentle low-pass to soften the bass band's upper edge (smoothing)
    private var gain = 1.0; private var thr = -20.0; private var ratio = 3.0; private var knee = 10.0; private var pg = 1.0
    private var cOn = true
    private var on = false
    private var key = ""                // last applied filter settings
    private var subsonicOn = false

    // Sag: pulls the limiter gain down when the bass output rises well above its slow mean-square envelope.
    private var sagOn = false
    private var sagLin = 2.0
    private val sagCoef = exp(-1.0 / (fs * 0.300))   // ~300 ms sag envelope
    private var sEnv = 0.0
    @Volatile var sagAmt = 0.0          // sag depth (0..1)

    private var attackCoef = 0.0; private var releaseCoef = 0.0; private var env = 0.0; private var gr = 0.0
    // Warmth: a tanh soft-clip inside the sub chain. Drive the level-normalized waveform, then
    // blend toward the clipped wave (dry-compensated).
    private var warm = 0.0; private var wEnv = 0.0; private var drive = 1.0
    // Mono-fold the low band below the crossover.
    private var mono = true
    // Peak limiter after the compressor: soft knee below the ceiling, hold, then smooth release.
    private var limGain = 1.0
    private var lKnee = 0.0          // soft-knee width (dB) from limSoft (0..100 → 0..12)
    private var lKneeLin = 1.0       // linear level where the knee starts below the ceiling
    private val lEnvK = exp(-1.0 / (fs * 0.010))   // ~10 ms level-detect envelope
    private var lEnv = 0.0           // mean-square level envelope for the RMS detector
    private var lRms = false
    private var ceilDb = -1.0
    private var ceilBase = Double.NaN; private var adjNow = Double.NaN  // ceiling base and the trim it was last computed with
    private var ceilLin = 0.0
    @Volatile var ceilAdjDb = 0.0       // ceiling trim (dB), applied lazily in process()
    private var limHoldCount = 0; private var lHold = 1.0; private var lHoldN = (0.035 * fs).toInt()
    private var limRelCoef = exp(-1.0 / (fs * 0.080))
    // Pre-delay that keeps the high band and the processed bass aligned with the limiter's gain.
    private val delaySamples = max(1, (fs * 0.003).toInt())
    private val delayHp0 = FloatArray(delaySamples); private val delayHp1 = FloatArray(delaySamples)
    private val delayBand0 = DoubleArray(delaySamples); private val delayBand1 = DoubleArray(delaySamples)
    private var delayWrite = 0
    private val warmRel = exp(-1.0 / (fs * 0.060))  // warmth follower release
    private var limAtkCoef = exp(-1.0 / (fs * 0.004))
    private var mixS = 0.0                   // smoothed 0..1 bypass (1 = bass applied)
    private var warmN = 0               // post-flush countdown that holds the crossfade while the delay line refills
    /**
     * warmN holds mixS for one delay length, so the zeroed line refills with real signal before
     * the fade starts.
     */
    fun flush() { delayHp0.fill(0f); delayHp1.fill(0f); delayBand0.fill(0.0); delayBand1.fill(0.0); delayWrite = 0; limGain = 1.0; lHold = 1.0; limHoldCount = 0; lEnv = 0.0; warmN = delaySamples }
    val latency get() = delaySamples
    /** True if the bass path can change the audio (on, or with a remaining crossfade wet). */
    val active: Boolean get() = on || mixS > 0.0001

    @Volatile var red = 0.0             // compressor gain reduction (dB)
    @Volatile var cut = 0.0             // limiter cut (dB)
    @Volatile var inDb = -120.0         // compressor envelope (dB, -120 at idle)
    @Volatile var limInDb = -120.0      // peak level into the limiter (dB, -120 at idle)
    @Volatile var pause = false         // freezes the compressor's release (gain reduction can still deepen)

    private fun curve(x: Double): Double {
        val d = x - thr
        if (2 * d < -knee) return 0.0
        // The quadratic is zero at the knee start and meets the linear slope at its end. With thr
        // -20, ratio 3 and knee 10, input -10 dB gives -3.33 dB either way.
        if (2 * abs(d) <= knee && knee > 0) return (1 / ratio - 1) * (d + knee / 2).pow(2) / (2 * knee)
        return (1 / ratio - 1) * d
    }

    /**
     * buf holds n interleaved stereo frames, so buf and lowOut need at least 2 * n samples.
     */
    fun process(buf: FloatArray, n: Int, lowOut: FloatArray? = null) {
        val drt = tanh(drive)              // warmth normalizer; drive only changes on set()
        var mxGr = 0.0; var mxLimCut = 0.0; var mxEnv = 0.0; var mxLimIn = 0.0
        for (i in 0 until n * 2 step 2) {
            // Linear crossfade toward the on/off target, held during the post-flush warm-up.
            if (warmN > 0) warmN-- else mixS += ((if (on) 1.0 else 0.0) - mixS) * 0.002
            // The bass path always runs, so filter and delay state stay current across toggles.
            val inL = buf[i].toDouble(); val inR = buf[i + 1].toDouble()
            var lowL = lowPass[0][1].process(lowPass[0][0].process(inL))
            var lowR = lowPass[1][1].process(lowPass[1][0].process(inR))
            val hiL = highPass[0][1].process(highPass[0][0].process(inL))
            val hiR = highPass[1][1].process(highPass[1][0].process(inR))
            if (mono) { val c = 0.5 * (lowL + lowR); lowL = c; lowR = c }
            if (subsonicOn) { lowL = subsonic[0][1].process(subsonic[0][0].process(lowL)); lowR = subsonic[1][1].process(subsonic[1][0].process(lowR)) }
            // Detection uses the band before the sub-tilt, boom dip and gain.
            val detect = max(abs(lowL), abs(lowR))
            var oL = boom[0].process(subS[0].process(lowL)) * gain
            var oR = boom[1].process(subS[1].process(lowR)) * gain
            if (cOn) {
                env = envK * env + (1 - envK) * detect * detect
                if (env > mxEnv) mxEnv = env
                // Doubling the mean square makes a sine of amplitude A read as 20·log10(A), its
                // peak level.
                val gdb = curve(log10(env * 2 + 1e-12) * 10.0)      // dB
                // A lower target means deeper reduction and uses the attack. Pause keeps gr only
                // when it would rise.
                gr = if (gdb < gr) attackCoef * gr + (1 - attackCoef) * gdb
                     else if (pause) gr else releaseCoef * gr + (1 - releaseCoef) * gdb
                val m = 10.0.pow(gr / 20.0) * pg; oL *= m; oR *= m; if (-gr > mxGr) mxGr = -gr
            }
            // Warmth — tanh soft-saturation after the compressor, blended toward the clipped wave.
            if (warm > 0.001) {
                val wPk = max(abs(oL), abs(oR))
                // Track the output peak instantly, release slowly.
                wEnv = if (wPk > wEnv) wPk else warmRel * wEnv + (1 - warmRel) * wPk
                val mx = max(wEnv, 1e-6)
                val w = warm * 0.4
                // Dividing by tanh(drive) maps a sample at the envelope peak to itself, so only
                // lower levels are bent.
                val dL = (1 - w) * oL + w * (mx * tanh(drive * oL / mx) / drt)
                val dR = (1 - w) * oR + w * (mx * tanh(drive * oR / mx) / drt)
                oL = dL; oR = dR
            }
            val sm = smooth[0].process(oL); val sm2 = smooth[1].process(oR)
            // Delay line: read the oldest sample, then store the current one.
            val dSamples = delaySamples
            val dB0 = delayBand0; val dB1 = delayBand1; val dH0 = delayHp0; val dH1 = delayHp1; var dW = delayWrite
            // The read comes before the write, so each slot returns the sample from delaySamples
            // ago (144 samples at 48 kHz).
            val outB0 = dB0[dW]; val outB1 = dB1[dW]; val outH0 = dH0[dW]; val outH1 = dH1[dW]
            dB0[dW] = sm; dB1[dW] = sm2; dH0[dW] = hiL.toFloat(); dH1[dW] = hiR.toFloat()
            dW++; if (dW >= dSamples) dW = 0; delayWrite = dW
            // Apply the ceiling trim only when it changed.
            if (ceilLin > 0.0 && ceilAdjDb != adjNow) { adjNow = ceilAdjDb; ceilLin = 10.0.pow((ceilBase + adjNow).coerceIn(-30.0, 0.0) / 20.0); ceilDb = 20.0 * Math.log10(ceilLin.coerceAtLeast(1e-9)) }
            val sagOnNow = sagOn && sagAmt > 0.01
            if (sagOnNow) { val pp0 = max(abs(sm), abs(sm2)); sEnv = sagCoef * sEnv + (1 - sagCoef) * pp0 * pp0 }
            // The negated test also treats a NaN ceiling as off.
            if (!(ceilLin > 0.0) && !sagOnNow) { limGain = 1.0 } else {
                val pk = max(abs(sm), abs(sm2))
                val level = if (lRms) {
                    // This uses the same doubling as the compressor, so a sine reads at its peak
                    // amplitude.
                    lEnv = lEnvK * lEnv + (1 - lEnvK) * pk * pk; sqrt(2 * lEnv)
                } else pk
                if (level > mxLimIn) mxLimIn = level
                // The knee starts lKnee/2 dB below the ceiling. With a knee under 0.01 dB the
                // ceiling is hard, and the gain is simply ceiling over level.
                val tgt = if (ceilLin <= 0 || level <= lKneeLin * ceilLin) 1.0 else if (lKnee < 0.01) ceilLin / level else {
                    // Soft knee in dB relative to the ceiling.
                    var x = 20.0 * Math.log10(level) - ceilDb
                    // x is dB above the ceiling. Within ±lKnee/2 the reduction follows a
                    // quadratic, and above that it equals x. With lKnee 12 the reduction is 1.5 dB
                    // at the ceiling and 6 dB at x = 6, meeting the straight line there.
                    if (2 * x <= lKnee) x = (x + lKnee / 2).pow(2) / (2 * lKnee)
                    10.0.pow(-x / 20.0)
                }
                // Sag: extra reduction when the peak rises above the scaled slow envelope.
                val dyn = if (sagOnNow && pk > 0.1) {
                    val sB = sqrt(2 * sEnv) * sagLin
                    // The ratio is floored at 0.5, so sag cuts at most sagAmt / 2. For example,
                    // sagAmt 0.5 with pk at twice sB gives 0.75.
                    if (pk > sB) min(tgt, 1 - sagAmt * (1 - max(sB / pk, 0.5))) else tgt
                } else tgt
                // A deeper target restarts the hold. Otherwise the gain holds for lHoldN samples,
                // then releases toward unity.
                lHold = if (dyn < lHold) { limHoldCount = lHoldN; dyn }
                    else { if (limHoldCount > 0) { limHoldCount--; lHold } else limRelCoef * lHold + (1 - limRelCoef) * 1.0 }
                // Smoothed attack toward the held gain.
                limGain = min(if (lHold < limGain) limAtkCoef * limGain + (1 - limAtkCoef) * lHold else lHold, 1.0)
                val dB = -20.0 * Math.log10(limGain); if (dB > mxLimCut) mxLimCut = dB
            }
            val lLi = outB0 * limGain; val rLi = outB1 * limGain          // delayed + limited bass
            val outLwC = lLi
            val outRwC = rLi
            // Linear crossfade between the dry input and the processed bands.
            val mix = mixS
            val dm = 1 - mix
            if (lowOut != null) {
                // The caller receives the bass separately; buf keeps only the high band.
                buf[i] = (dm * inL + mix * outH0).toFloat(); buf[i + 1] = (dm * inR + mix * outH1).toFloat()
                lowOut[i] = (mix * outLwC).toFloat(); lowOut[i + 1] = (mix * outRwC).toFloat()
            } else { buf[i] = (dm * inL + mix * (outH0 + outLwC)).toFloat(); buf[i + 1] = (dm * inR + mix * (outH1 + outRwC)).toFloat() }
        }
        // The meters read idle while the path is off, even though processing continues.
        red = if (on && cOn) mxGr else 0.0; cut = if (on) mxLimCut else 0.0
        inDb = if (on && cOn && mxEnv > 1e-12) 10.0 * log10(mxEnv * 2) else -120.0
        limInDb = if (on && ceilLin > 0.0 && mxLimIn > 1e-6) 20.0 * log10(mxLimIn) else -120.0
    }
    fun set(b: BassFx, eqLow: Double = 0.0) {
        // The flush happens only when turning on from a fully faded-out state, so a fade still in
        // progress keeps its state.
        if (b.on && !on && mixS <= 0.0001) flush()
        on = b.on
        val (gainDb, sh) = b.eff(eqLow)
        // The filters are redesigned only when these values change, so biquad state survives gain
        // or dynamics edits.
        val key = "${b.fc}|$sh|${b.subsonic}|${b.boomF}|${b.boomCut}|${b.boomQ}|${b.smooth}"     // the filter settings
        if (key != this.key) {
            this.key = key
            val fc = b.fc.coerceIn(40.0, 250.0)
            for (c in 0..1) {
                for (stage in 0..1) { lowPass[c][stage].pass(fs, fc, 0.7071, false); highPass[c][stage].pass(fs, fc, 0.7071, true) }
                subsonicOn = b.subsonic >= 10.0
                if (subsonicOn) for (stage in 0..1) subsonic[c][stage].pass(fs, b.subsonic.coerceIn(10.0, 45.0), 0.7071, true)
                subS[c].lowShelf(fs, 45.0, sh.coerceIn(0.0, 12.0))        // gentle sub-tilt
                boom[c].peaking(fs, b.boomF.coerceIn(60.0, 250.0), b.boomQ.coerceIn(0.4, 4.0), b.boomCut.coerceIn(-15.0, 0.0))  // boom dip
                // Smooth 0 gives 300 Hz and smooth 100 gives max(60, 1.15·fc). With fc 100 and
                // smooth 50 the corner is 207.5 Hz.
                val smHz = 300.0 - (b.smooth.coerceIn(0.0, 100.0) / 100.0) * (300.0 - max(60.0, 1.15 * fc))
                smooth[c].pass(fs, smHz, 0.60, false)
            }
        }
        gain = 10.0.pow(gainDb.coerceIn(-12.0, 15.0) / 20.0)
        cOn = b.cOn; thr = b.thr; ratio = max(1.0, b.ratio); knee = max(0.0, b.knee)
        pg = 10.0.pow(b.makeup() / 20.0)
        attackCoef = exp(-1.0 / (max(1.0, b.atk) * 0.001 * fs))
        releaseCoef = exp(-1.0 / (max(20.0, b.rel) * 0.001 * fs))
        warm = b.warm.coerceIn(0.0, 100.0) / 100.0
        drive = 1.0 + warm * 1.5
        mono = b.mono
        // A ceiling of -0.05 dB or higher falls back to -1 dB.
        ceilBase = if (b.limOn) (if (b.ceil < -0.05) b.ceil else -1.0).coerceIn(-18.0, 0.0) else Double.NaN
        adjNow = Double.NaN                    // force the lazy ceiling recompute
        ceilLin = if (b.limOn) 10.0.pow((ceilBase + ceilAdjDb) / 20.0) else 0.0
        ceilDb = 20.0 * Math.log10(ceilLin.coerceAtLeast(1e-9))
        limRelCoef = exp(-1.0 / (b.limRel.coerceIn(20.0, 500.0) * 0.001 * fs))
        // The attack time constant is one third of limAtk, so 3 ms gives 1 ms.
        limAtkCoef = exp(-1.0 / (b.limAtk.coerceIn(0.5, 30.0) / 3.0 * 0.001 * fs))
        lHoldN = (b.limHold.coerceIn(0.0, 100.0) * 0.001 * fs).toInt()
        lKnee = b.limSoft.coerceIn(0.0, 100.0) / 100.0 * 12.0
        // 10^(-lKnee/40) is lKnee/2 dB below the ceiling, so a 12 dB knee gives 0.708.
        lKneeLin = 10.0.pow(-lKnee / 40.0)                       // level at half the knee width below the ceiling
        lRms = b.limRms
        sagOn = b.on && b.sag
        sagLin = 10.0.pow(b.sagDb.coerceIn(3.0, 12.0) / 20.0)
    }
}
