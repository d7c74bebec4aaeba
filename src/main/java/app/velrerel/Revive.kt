/*
 * Applies a gentle automatic EQ to interleaved stereo buffers in place. It steers the EQ from a
 * smoothed long-term power spectrum of the mono mix. process collects mono samples into
 * 8192-sample windows; each full window runs analyse, which smooths the spectrum and sets target
 * gains, then step, which moves the current corrections toward those targets. coef then redesigns
 * only the filters whose gain moved. Each sample passes through a blended 25 Hz high-pass, five
 * correction filters, a hiss shelf and a dry/wet crossfade. Makeup gain is applied last. About 1.5
 * s of silence calls newTrack, which clears the analysis history and corrections.
 */
package app.velrerel

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Revive - mild spectrum-driven corrective EQ.
 *
 * Analyses a smoothed long-term spectrum built from 8192-point FFT windows,
 * measures band tilts and steps gentle shelf/peaking corrections toward a
 * balanced shape, scaled by the per-region amounts.
 *
 *   - lows / mud / box / presence / air   adaptive shelf/peaking corrections
 *   - rumble   blends in a 25 Hz high-pass when the 40-80 Hz band is weak against 110-220 Hz
 *   - hiss     treble-shelf cut driven by a steady high-band noise floor
 *   - makeup   loudness-weighted gain compensation, limited when the input peaks near full scale
 *   - track boundaries detected by ~1.5 s silences, to start fresh
 */
class Revive(private val fs: Double) {

    /**
     * Per-region amounts that scale the targets; a region whose amount is 0.001 or less has its
     * targets zeroed and its corrections ramped out.
     */
    var amtLow = 0.0
    var amtMid = 0.0
    var amtTop = 0.0
    /**
     * The largest region amount; processing counts as active only when this exceeds 0.001.
     */
    private val amt: Double get() = max(amtLow, max(amtMid, amtTop))

    /**
     * Published as true while the rumble high-pass is more than half blended in.
     */
    @Volatile var rumble = false

    @Volatile var low = 0.0
    @Volatile var mud = 0.0
    @Volatile var box = 0.0
    @Volatile var pres = 0.0
    @Volatile var top = 0.0
    @Volatile var hiss = 0.0
    /**
     * Becomes true once any window passes the energy check; newTrack does not clear it.
     */
    @Volatile var seen = false

    // adaptive targets (from the spectral analysis)
    private var tLow = 0.0; private var tMud = 0.0; private var tBox = 0.0; private var tPres = 0.0; private var tTop = 0.0
    private var tRumble = false
    // current corrections, stepped toward the targets
    private var cLow = 0.0; private var cMud = 0.0; private var cBox = 0.0; private var cPres = 0.0; private var cTop = 0.0
    private var cHiss = 0.0; private var aHiss = 0.0
    private var hpMix = 0.0

    private val N = 8192
    /**
     * Mono samples for the next window; windows do not overlap, and accN is the fill index.
     */
    private val acc = DoubleArray(N)
    /**
     * Interleaved re/im buffer for the in-place FFT, so it is twice N long.
     */
    private val fb = DoubleArray(2 * N)
    /**
     * Hann window over the N samples.
     */
    private val win = DoubleArray(N) { 0.5 - cos(it * (2 * PI) / N) * 0.5 }
    /**
     * spec is the smoothed power per bin; frm is the current window's power per bin.
     */
    private val spec = DoubleArray(N / 2)
    private val frm = DoubleArray(N / 2)
    /**
     * Five tilt values from shape, for the smoothed spectrum (shS) and the current frame (shF).
     */
    private val shS = DoubleArray(5); private val shF = DoubleArray(5)
    private var accN = 0
    /**
     * frames counts analysed windows since the track start, jump counts consecutive windows with a
     * moved shape, and fastN counts the remaining fast-smoothing windows.
     */
    private var frames = 0; private var jump = 0; private var fastN = 0

    // rumble high-pass fade in / fade out per sample
    private val hpIn = 1.0 / (fs * 2.0); private val hpOut = 1.0 / (fs * 0.3)

    // filters
    private val fLow = Array(2) { Biquad() }; private val fMud = Array(2) { Biquad() }
    private val fBox = Array(2) { Biquad() }; private val fPres = Array(2) { Biquad() }
    private val fTop = Array(2) { Biquad() }
    /**
     * 25 Hz high-pass per channel, blended in by hpMix; the true flag selects high-pass, matching
     * the hBand/mBand comment.
     */
    private val fHp = Array(2) { Biquad().apply { pass(fs, 25.0, 0.6, true) } }
    /**
     * Starts flat at 0 dB and is redesigned only when cHiss moves.
     */
    private val fHiss = Array(2) { Biquad().apply { highShelf(fs, 6000.0, 0.0) } }
    // gains the correction filters were last designed with
    private var aLow = Double.NaN; private var aMud = Double.NaN; private var aBox = Double.NaN
    private var aPres = Double.NaN; private var aTop = Double.NaN

    // hiss measurement: high band above 6.5 kHz, mid band 300 Hz - 3 kHz
    private val hBand = arrayOf(
        Biquad().apply { pass(fs, 6500.0, 0.7071, true) },
        Biquad().apply { pass(fs, 6500.0, 0.7071, true) }
    )
    /**
     * A 300 Hz high-pass and a 3 kHz low-pass in series form the mid band.
     */
    private val mBand = arrayOf(
        Biquad().apply { pass(fs, 300.0, 0.7071, true) },
        Biquad().apply { pass(fs, 3000.0, 0.7071, false) }
    )
    /**
     * Power envelopes start slightly above zero, so their dB values stay finite.
     */
    private var hEnv = 1e-12; private var mEnv = 1e-12
    /**
     * One-pole coefficients: a 10 ms attack while the power is rising and a 120 ms release
     * otherwise.
     */
    private val envA = exp(-1.0 / (fs * 0.01)); private val envR = exp(-1.0 / (fs * 0.12))

    // hiss measurement state (per-0.5 s segment noise floors)
    private val seg = DoubleArray(8) { 0.0 }; private var segI = 0; private var segMin = 0.0; private var segN = 0
    /**
     * Segment length in frames; segN grows in steps of up to 64 frames, so a segment can overrun
     * by up to 63 frames.
     */
    private val segLen = (fs * 0.5).toInt()
    // mid-band level range per segment, tells music apart from steady noise
    private val mSegLo = DoubleArray(8); private val mSegHi = DoubleArray(8)
    /**
     * In these trackers 0.0 means no value yet, and the same sentinel marks empty slots in the
     * segment rings.
     */
    private var mLo = 0.0; private var mHi = 0.0

    // makeup gain
    private var mkS = 1.0; private var mkT = 0.0; private var mkHi = 2.0

    /**
     * Consecutive silent frames; newTrack fires exactly once, when the count reaches silMin,
     * however long the silence lasts.
     */
    private var sil = 0
    private val silMin = (1.5 * fs).toInt()
    private var inPk = 0.0
    /**
     * The decay is applied once per process call, not per sample, so with 512-frame buffers the
     * held peak falls by 1/e over about 3 s.
     */
    private val pkRel = exp(-1.0 / (fs * 3.0 / 512))

    /**
     * Every filter, so they can all be reset together when leaving idle.
     */
    private val allF by lazy { arrayOf(fLow, fMud, fBox, fPres, fTop, fHp, fHiss, hBand, mBand) }

    // 20 ms crossfade between dry and processed signal when switching on or off
    private var xf = 0.0; private val xfStep = 1.0 / (0.02 * fs)
    /**
     * While idle and bypassed, process returns without touching the buffer.
     */
    private var idle = true

    // per-bin response (dB per dB of gain) of each correction filter, plus a
    // loudness weighting per bin, precomputed once for the makeup-gain estimate
    private val shL = DoubleArray(N / 2); private val shM = DoubleArray(N / 2)
    private val shB = DoubleArray(N / 2); private val shP = DoubleArray(N / 2)
    private val shT = DoubleArray(N / 2); private val kW = DoubleArray(N / 2)

    /**
     * Each 3 dB reference filter's response in dB is divided by 3 to give dB per dB of gain.
     * gainNow scales this linearly, so a bin reading 1.0 is assumed to move 2 dB when cLow is 2
     * dB. Bin 0 stays zero.
     */
    init {
        fun sh(c1: Double, s1: Double, c2: Double, s2: Double, bq: Biquad) = 10 * log10(bq.mag2(c1, s1, c2, s2)) / 3.0
        // Hz per bin; at 48 kHz this is about 5.86 Hz.
        val binHz = fs / N
        val tLlow = Biquad().apply { lowShelf(fs, 90.0, 3.0) }
        val tMmud = Biquad().apply { peaking(fs, 300.0, 1.1, 3.0) }
        val tBbox = Biquad().apply { peaking(fs, 1100.0, 1.2, 3.0) }
        val tPpres = Biquad().apply { peaking(fs, 3200.0, 0.8, 3.0) }
        val tTair = Biquad().apply { highShelf(fs, 7000.0, 3.0) }
        for (k in 1 until N / 2) {
            val f = k * binHz
            val w = f * (2 * PI) / fs
            val c1 = cos(w); val s1 = sin(w); val c2 = cos(2.0 * w); val s2 = sin(2.0 * w)
            shL[k] = sh(c1, s1, c2, s2, tLlow)
            shM[k] = sh(c1, s1, c2, s2, tMmud)
            shB[k] = sh(c1, s1, c2, s2, tBbox)
            shP[k] = sh(c1, s1, c2, s2, tPpres)
            shT[k] = sh(c1, s1, c2, s2, tTair)
            // loudness weighting: high shelf around 1.7 kHz times a high-pass around 38 Hz (power)
            val g = 10.0.pow(0.1)
            // The shelf power ratio is 1 near 0 Hz and tends to g^4 (+4 dB) far above the corner.
            // The high-pass term is 1 far above 38.135 Hz and 0.25 (about -6 dB) at exactly that
            // frequency.
            val x = f / 1681.97
            val q = sqrt(g) / 0.7071
            val nr = (1 - g * x * x) * g
            val ni = g * q * x
            val dr = g - x * x
            val di = q * x
            val y = f / 38.135
            kW[k] = (nr * nr + ni * ni) / (dr * dr + di * di) *
                (y.pow(4) / ((1 - y * y).pow(2.0) + (y / 0.5).pow(2.0)))
        }
    }

    /**
     * Sums bin powers between the rounded bin indices and divides by the number of octaves, giving
     * dB per octave. For example, 40-80 Hz at 48 kHz covers bins 7 to 14 over one octave. The
     * clamps keep at least one bin, and 1e-30 prevents log of zero.
     */
    private fun band(f0: Double, f1: Double, sp: DoubleArray = spec): Double {
        val bw = fs / N
        val a = max(1, (f0 / bw).roundToInt())
        val b = min(N / 2 - 1, max(a, (f1 / bw).roundToInt()))
        var s = 0.0
        for (k in a..b) s += sp[k]
        return 10 * log10(s / ln(f1 / f0) * ln(2.0) + 1e-30)
    }

    /**
     * The same five tilts that analyse computes, used here to tell whether the current frame's
     * shape has left the smoothed one.
     */
    private fun shape(sp: DoubleArray, o: DoubleArray) {
        fun b(lo: Double, hi: Double) = band(lo, hi, sp)
        o[0] = b(40.0, 80.0) - b(110.0, 220.0)
        o[1] = b(200.0, 450.0) - (b(90.0, 180.0) + b(700.0, 1400.0)) * 0.5
        o[2] = b(800.0, 1600.0) - (b(400.0, 700.0) + b(2000.0, 3500.0)) * 0.5
        o[3] = b(2000.0, 5000.0) - b(400.0, 1000.0)
        o[4] = b(6000.0, 12000.0) - b(1500.0, 3000.0)
    }

    // one spectral analysis of the accumulated window, then new EQ targets
    private fun analyse() {
        // window + forward FFT
        for (k in 0 until N) { fb[2 * k] = acc[k] * win[k]; fb[2 * k + 1] = 0.0 }
        // The false flag runs the forward transform, per the comment above.
        Convolver.fft(fb, false)
        val bins = N / 2
        // skip windows with negligible energy
        var sFull = 0.0
        for (k in 0 until bins) {
            val re = fb[2 * k]; val im = fb[2 * k + 1]; sFull += re * re + im * im
        }
        // Windows whose total power is below 0 dB (in unnormalised FFT units) are skipped and do
        // not advance frames or the smoothing.
        if (10 * log10(sFull + 1e-30) < 0.0) return
        for (k in 0 until bins) {
            val re = fb[2 * k]; val im = fb[2 * k + 1]; frm[k] = re * re + im * im
        }
        // a sustained change of the spectral shape speeds up the smoothing for a few frames
        if (frames >= 6 && fastN == 0) {
            shape(spec, shS)
            shape(frm, shF)
            var moved = 0
            for (i in 0 until 5) if (abs(shF[i] - shS[i]) > 6.0) moved++
            if (moved >= 2) {
                if (++jump >= 3) { fastN = 6; jump = 0 }
            } else {
                jump = 0
            }
        }
        // fastN is tested before it is decremented, so a fast phase covers six windows, starting
        // with the one that set it.
        val a = if (frames >= 6 && fastN <= 0) 0.12 else 0.5
        if (fastN > 0) fastN--
        for (k in 0 until bins) {
            // The first frame is copied directly, so smoothing does not start from zeros.
            spec[k] = if (frames != 0) frm[k] * a + spec[k] * (1 - a) else frm[k]
        }
        frames++
        seen = true
        // Targets wait for four analysed windows (about 2.7 s at 48 kHz).
        if (frames < 4) return

        val sub = band(40.0, 80.0); val sub2 = band(110.0, 220.0)
        val lo1 = band(90.0, 180.0); val lo2 = band(200.0, 450.0)
        val lm1 = band(400.0, 700.0); val lm2 = band(700.0, 1400.0)
        val sm1 = band(800.0, 1600.0); val sm2 = band(2000.0, 3500.0)
        val hi1 = band(400.0, 1000.0); val hi2 = band(2000.0, 5000.0)
        val top1 = band(6000.0, 12000.0); val top2 = band(1500.0, 3000.0)
        val lowTilt = sub - sub2
        val mudTilt = lo2 - (lo1 + lm2) * 0.5
        val boxTilt = sm1 - (lm1 + sm2) * 0.5
        val presTilt = hi2 - hi1
        val topTilt = top1 - top2
        // The boost is (-0.5 - lowTilt) * 0.5, clamped to 0-5 dB; for example, a lowTilt of -6.5
        // gives 3 dB. Below -24 dB of tilt the boost is capped at 2.5 dB.
        val lo = ((1.0 - lowTilt - 1.5) * 0.5).coerceIn(0.0, 5.0)
        tLow = (if (lowTilt < -24.0) min(lo, 2.5) else lo) * amtLow
        tRumble = lowTilt < -4.0 && amtLow > 0.001
        // A mud cut starts above a tilt of 0.5 dB; a mudTilt of 3 gives -2 dB before scaling by
        // amtMid.
        tMud = -((mudTilt - 0.5) * 0.8).coerceIn(0.0, 5.0) * amtMid
        tBox = -((boxTilt - 2.0) * 0.8).coerceIn(0.0, 4.0) * amtMid
        // Presence is boosted when presTilt is below -7; a presTilt of -12 gives 2.25 dB.
        tPres = ((-7.0 - presTilt) * 0.45).coerceIn(0.0, 4.0) * amtMid
        tTop = ((-9.0 - topTilt) * 0.5).coerceIn(0.0, 6.0) * amtTop
        // A held peak above -1.5 dBFS lowers the makeup ceiling to 0.5 dB and subtracts part of
        // each boost from the makeup target.
        val loud = 20 * log10(inPk + 1e-12) > -1.5
        mkHi = if (loud) 0.5 else 2.0
        // Uses the corrections as they stand before this window's step, because process calls step
        // after analyse.
        mkT = -gainNow() -
            if (loud) max(0.0, cLow) * 0.8 + max(0.0, cTop) * 0.4 + max(0.0, cPres) * 0.3 else 0.0
    }

    // loudness-weighted level change caused by the current corrections
    private fun gainNow(): Double {
        // Turns dB into a natural exponent, so exp(dB * k2) equals 10^(dB / 10).
        val k2 = ln(10.0) / 10.0
        var num = 0.0; var den = 0.0
        // Only every second bin is summed, starting at 2.
        for (k in 2 until N / 2 step 2) {
            val w = spec[k] * kW[k]
            num += exp((cLow * shL[k] + cMud * shM[k] + cBox * shB[k] + cPres * shP[k] + cTop * shT[k]) * k2) * w
            den += w
        }
        // With no weighted energy there is nothing to measure, so the estimate is 0 dB.
        if (den > 0.0) return 10.0 * log10(num / den)
        return 0.0
    }

    /**
     * Moves c by at most step toward t and lands exactly on t once within reach; for example,
     * (1.0, 1.1, 0.18) gives 1.1.
     */
    private fun approach(c: Double, t: Double, step: Double): Double {
        val d = t - c
        if (abs(d) <= step) return t
        return c + sign(d) * step
    }

    /**
     * buf holds n interleaved stereo frames (2n floats) and is processed in place.
     */
    fun process(buf: FloatArray, n: Int) {
        val active = amt > 0.001
        // Bypass needs zero amounts and corrections near zero, the high-pass faded out and makeup
        // back at unity.
        val bypass = !active &&
            abs(cLow) + abs(cMud) + abs(cBox) + abs(cPres) + abs(cTop) + abs(cHiss) < 0.01 &&
            hpMix < 0.0001 && abs(mkS - 1.0) < 0.0001
        if (bypass && idle) {
            mkS = 1.0; mkT = 0.0
            low = 0.0; mud = 0.0; box = 0.0; pres = 0.0; top = 0.0; hiss = 0.0
            rumble = false
            return
        }
        // Leaving idle resets every filter and starts the crossfade from dry.
        if (idle) { idle = false; xf = 0.0; for (f in allF) for (b in f) b.reset() }
        // If bypass turns true while running, xf fades to dry, and idle is set only once xf
        // reaches 0.
        val target = if (bypass) 0.0 else 1.0

        val len = n * 2
        var peak = 0.0
        for (i in 0 until len) {
            val a = abs(buf[i]).toDouble()
            if (a > peak) peak = a
        }
        inPk = if (peak > inPk) peak else inPk * pkRel

        for (i in 0 until len step 2) {
            val l = buf[i]; val r = buf[i + 1]
            // accumulate the mono mix for the FFT analysis
            if (active) {
                acc[accN++] = (l + r) * 0.5
                // step follows each analysis, so a correction moves at most 0.18 dB (0.36 doubled)
                // per window.
                if (accN == N) { accN = 0; analyse(); step() }
            }
            // rolling silence tracker
            if (abs(l) < 3e-4f && abs(r) < 3e-4f) { if (++sil == silMin) newTrack() } else sil = 0
        }
        // A disabled region ramps out at 0.18 dB per process call, not per window.
        if (amtLow <= 0.001) {
            tLow = 0.0; tRumble = false
            cLow = approach(cLow, 0.0, 0.18)
        }
        if (amtMid <= 0.001) {
            tMud = 0.0; tBox = 0.0; tPres = 0.0
            cMud = approach(cMud, 0.0, 0.18)
            cBox = approach(cBox, 0.0, 0.18)
            cPres = approach(cPres, 0.0, 0.18)
        }
        if (amtTop <= 0.001) {
            tTop = 0.0
            cTop = approach(cTop, 0.0, 0.18)
        }
        // A zero target lets mkS glide back to unity.
        if (!active) mkT = 0.0
        // Runs after every change to the corrections in this call, so the filters match them
        // before filtering.
        coef()

        // blocks of up to 64 frames: hiss measurement per block, filtering per sample
        var pos = 0
        while (pos < len) {
            var cnt = 0
            while (cnt < 64) {
                val j = pos + cnt * 2
                if (j >= len) break
                val mono = (buf[j] + buf[j + 1]) * 0.5
                val h = hBand[1].process(hBand[0].process(mono))
                val hp = h * h
                // Rising power uses the attack coefficient and falling power the release.
                hEnv = if (hp > hEnv) hEnv * envA + (1 - envA) * hp else hEnv * envR + (1 - envR) * hp
                val m = mBand[1].process(mBand[0].process(mono))
                val mp = m * m
                val k = if (mp > mEnv) envA else envR
                mEnv = mEnv * k + (1 - k) * mp
                cnt++
            }
            val hDb = 10 * log10(hEnv + 1e-20)
            val mDb = 10 * log10(mEnv + 1e-20)
            // Levels at or below -100 dB are ignored, so near silence does not set the minimum or
            // maximum.
            if (mDb > -100.0) {
                if (mLo == 0.0 || mDb < mLo) mLo = mDb
                if (mHi == 0.0 || mDb > mHi) mHi = mDb
            }
            if (hDb > -100.0) {
                if (segMin == 0.0 || hDb < segMin) segMin = hDb
            }
            segN += cnt
            // Closes a 0.5 s segment into an 8-slot ring, giving about 4 s of history.
            if (segN >= segLen) {
                segN = 0
                seg[segI] = segMin
                mSegLo[segI] = mLo
                mSegHi[segI] = mHi
                segI = (segI + 1) % seg.size
                segMin = 0.0; mLo = 0.0; mHi = 0.0
            }
            // Hiss is judged only once all eight segments hold a value.
            var full = true
            var floorLo = 0.0
            var floorHi = -999.0
            for (v in seg) {
                if (v == 0.0) {
                    full = false
                } else {
                    if (floorLo == 0.0 || v < floorLo) floorLo = v
                    if (v > floorHi) floorHi = v
                }
            }
            var musLo = 0.0
            var musHi = -999.0
            for (k in mSegLo.indices) {
                val lo = mSegLo[k]
                if (lo != 0.0 && (musLo == 0.0 || lo < musLo)) musLo = lo
                val hi = mSegHi[k]
                if (hi != 0.0 && hi > musHi) musHi = hi
            }
            // steady high-band floor while the music itself moves: treat as hiss
            val hissy = full && floorLo > -82.0 && floorLo < -40.0 && floorHi - floorLo < 4.0 && musHi - musLo > 15.0
            // The cut is deepest when the high band sits at its floor: a level 0 dB above it gives
            // -9 dB, clamped to -8 dB times amtTop. At 10 dB or more above the floor the cut is
            // zero.
            val tHiss = if (amtTop > 0.001 && hissy) -((10.0 - (hDb - floorLo)) * 0.9).coerceIn(0.0, 8.0) * amtTop else 0.0
            // The cut is released quickly (0.35 per block) when the target is shallower and
            // deepens slowly (0.03 per block).
            cHiss += (tHiss - cHiss) * (if (tHiss > cHiss && amtTop > 0.001) 0.35 else 0.03)
            // After newTrack sets cHiss to exactly zero, the second clause redesigns the shelf
            // flat even when the last design was within 0.1 dB.
            if (abs(cHiss - aHiss) > 0.1 || (cHiss == 0.0 && aHiss != 0.0 && abs(aHiss) < 0.1)) {
                for (b in fHiss) b.highShelf(fs, 6000.0, cHiss)
                aHiss = cHiss
            }

            for (k in 0 until cnt) {
                val j = pos + k * 2
                val l = buf[j].toDouble(); val r = buf[j + 1].toDouble()
                // The blend ramps per sample: in over 2 s, out over 0.3 s.
                if (tRumble) {
                    if (hpMix < 1.0) hpMix = min(1.0, hpMix + hpIn)
                } else {
                    if (hpMix > 0.0) hpMix = max(0.0, hpMix - hpOut)
                }
                val hl = fHp[0].process(l)
                val hr = fHp[1].process(r)
                // hpMix blends dry into high-passed input, then the signal runs low, mud, box,
                // presence and top in series.
                val eqL = fTop[0].process(fPres[0].process(fBox[0].process(fMud[0].process(fLow[0].process((hl - l) * hpMix + l)))))
                val eqR = fTop[1].process(fPres[1].process(fBox[1].process(fMud[1].process(fLow[1].process((hr - r) * hpMix + r)))))
                var outL = fHiss[0].process(eqL)
                var outR = fHiss[1].process(eqR)
                if (xf != target) xf = if (target > xf) min(target, xf + xfStep) else max(target, xf - xfStep)
                if (xf < 1.0) {
                    // Mixes dry with processed by xf; at xf = 0.5 the output lies halfway between
                    // them.
                    outL = l + (outL - l) * xf
                    outR = (outR - r) * xf + r
                }
                buf[j] = outL.toFloat()
                buf[j + 1] = outR.toFloat()
            }
            pos += cnt * 2
        }

        // makeup gain, smoothed per frame
        val gain = 10.0.pow(mkT.coerceIn(-6.0, mkHi) / 20)
        for (i in 0 until len step 2) {
            // A one-pole per frame with a time constant of about 5000 frames (about 0.1 s at 48
            // kHz).
            mkS += (gain - mkS) * 0.0002
            buf[i] = (buf[i] * mkS).toFloat()
            buf[i + 1] = (buf[i + 1] * mkS).toFloat()
        }
        low = cLow; mud = cMud; box = cBox; pres = cPres; top = cTop; hiss = cHiss
        rumble = hpMix > 0.5
        // Idle is entered only after the fade to dry has finished.
        if (bypass && xf <= 0.0) idle = true
    }

    /**
     * Runs once per analysed window, right after analyse.
     */
    private fun step() {
        // step twice as fast when a correction shrinks by a lot or after a spectral jump
        fun s(k: Double, c: Double, t: Double) = if (abs(t) < abs(c) && (fastN > 0 || abs(c) - abs(t) > 1.0)) 2 * k else k
        cLow = approach(cLow, tLow, s(0.18, cLow, tLow))
        cMud = approach(cMud, tMud, s(0.18, cMud, tMud))
        cBox = approach(cBox, tBox, s(0.18, cBox, tBox))
        cPres = approach(cPres, tPres, s(0.18, cPres, tPres))
        cTop = approach(cTop, tTop, s(0.18, cTop, tTop))
    }

    // redesign a filter pair only when its gain moved noticeably
    private fun coef() {
        // Redesigns when the gain moved by more than 0.02 dB since the last design.
        if (aLow.isNaN() || abs(cLow - aLow) > 0.02) {
            for (b in fLow) b.lowShelf(fs, 90.0, cLow)
            aLow = cLow
        }
        if (aMud.isNaN() || abs(cMud - aMud) > 0.02) {
            for (b in fMud) b.peaking(fs, 300.0, 1.1, cMud)
            aMud = cMud
        }
        if (aBox.isNaN() || abs(cBox - aBox) > 0.02) {
            for (b in fBox) b.peaking(fs, 1100.0, 1.2, cBox)
            aBox = cBox
        }
        if (aPres.isNaN() || abs(cPres - aPres) > 0.02) {
            for (b in fPres) b.peaking(fs, 3200.0, 0.8, cPres)
            aPres = cPres
        }
        // The same test as the stages above, written as an early return.
        if (!aTop.isNaN() && abs(cTop - aTop) <= 0.02) return
        for (b in fTop) b.highShelf(fs, 7000.0, cTop)
        aTop = cTop
    }

    /**
     * Clears targets and corrections at once without a ramp, along with the analysis history,
     * makeup state and hiss segments. coef then sees the jump and redesigns the filters. Filter
     * states, hpMix, aHiss and seen are left as they are.
     */
    private fun newTrack() {
        frames = 0; jump = 0; fastN = 0; tLow = 0.0; tMud = 0.0; tBox = 0.0; tPres = 0.0; tTop = 0.0; tRumble = false; cLow = 0.0; cMud = 0.0; cBox = 0.0; cPres = 0.0; cTop = 0.0; cHiss = 0.0
        mkT = 0.0; mkS = 1.0; inPk = 0.0; seg.fill(0.0); segMin = 0.0; segN = 0; accN = 0
        mSegLo.fill(0.0); mSegHi.fill(0.0); mLo = 0.0; mHi = 0.0
    }
}
