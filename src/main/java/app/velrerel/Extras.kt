package app.velrerel

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Post-FIR stereo extras. All in-place on interleaved PCM, run on the calling (audio) thread with no
 * per-block allocation. The arrays live for the extras instance, and exposed values use @Volatile.
 */
class Extras(private val fs: Double) {

    val rv = Revive(fs)

    // ---------------- Stereo widening (Mid/Side: mono protection without mixing L/R) ----------------
    private var monoHz = 0.0; private var sideDb = 0.0; private var widthOn = false
    /**
     * When this is false, norm() keeps applying gain until gainSmooth has eased back to unity.
     * After that it becomes a pass-through.
     */
    var normOn = false          // auto-normalize master switch
    /**
     * This is a 0..1 blend between the raw side signal and the filtered side. It ramps toward 1
     * while widthOn and toward 0 otherwise.
     */
    private var widthSmooth = 0.0
    /**
     * Two identical stages run in series, each with its own state, so the side high-pass is
     * steeper than a single stage.
     */
    private val sideHp = Array(2) { Biquad() }
    private val sideShelf = Biquad()
    /**
     * Width counts as active when the mono cutoff is above 1 Hz or the side gain is more than 0.05
     * dB from zero. monoHz and sideDb always take the new values, even when the change is too
     * small to rebuild coefficients.
     */
    fun setWidth(mono: Double, side: Double) {
        val hzChange = abs(mono - monoHz) > 0.5       // expensive coeff recompute: only on real change
        val dbChange = abs(side - sideDb) > 0.05
        monoHz = mono; sideDb = side; widthOn = mono > 1.0 || abs(side) > 0.05
        if (hzChange || dbChange) {
            // At 1 Hz or below, the side stages get b0=1 and all other coefficients zero. That is
            // an identity pass, so only the shelf shapes the side.
            if (mono > 1.0) for (h in sideHp) h.pass(fs, mono, 0.7071, true)
            else for (h in sideHp) { h.b0 = 1.0; h.b1 = 0.0; h.b2 = 0.0; h.a1 = 0.0; h.a2 = 0.0 }
            // The shelf is rebuilt whenever either setting changed, with a fixed 3 kHz corner and
            // side as its gain.
            sideShelf.highShelf(fs, 3000.0, side)
        }
    }
    /** M/S width with universal mono protection: side only above [monoHz] and shaped in HF via [sideShelf].
     *  Smoothed toward the on/off target so toggling never clicks. */
    fun width(buf: FloatArray, n: Int) {
        // This exits only once the ramp has decayed, so switching widening off still fades out
        // over the following blocks.
        if (!widthOn && widthSmooth < 0.0001) return
        var i = 0; val e = n * 2
        while (i < e) {
            // One-pole ramp: 0.998^500 ≈ 0.37, so the time constant is about 500 frames, roughly
            // 10 ms at 48 kHz.
            widthSmooth += ((if (widthOn) 1.0 else 0.0) - widthSmooth) * 0.002  // 0.002 of the gap per frame
            val l = buf[i].toDouble(); val r = buf[i + 1].toDouble()
            val m = (l + r) * 0.5
            val s = (l - r) * 0.5
            // The filters run every frame, even at widthSmooth near zero, so their state is
            // continuous when the blend rises.
            val full = sideShelf.process(sideHp[1].process(sideHp[0].process(s)))  // cascaded LF HPF (24 dB/oct)
            val ws = s + (full - s) * widthSmooth                                  // blend by smoothed amount
            // The left and right outputs sum to 2m = l + r for any ws, so the mono downmix is
            // never changed by widening.
            buf[i] = (m + ws).toFloat(); buf[i + 1] = (m - ws).toFloat()
            i += 2
        }
    }

    // ---------------- Dynamic "air": restore lost tail only ----------------
    var hfAmt = 0.0
    /**
     * At 48 kHz each of the 2048 usable bins spans 48000/4096 ≈ 11.72 Hz.
     */
    private val fftSize = 4096
    /**
     * hfr() fills this with (L+R)/2 samples. accCount wraps to 0 and calls detect() exactly when
     * the buffer is full.
     */
    private val accumulator = DoubleArray(fftSize); private var accCount = 0
    /**
     * spec holds per-bin power averaged across detect() calls. specN delays the cliff search until
     * the sixth call and is never reset afterwards.
     */
    private val spec = DoubleArray(fftSize / 2); private var specN = 0
    // Reused per-detect working buffers (no per-FFT allocation; detect() runs every 4096 samples).
    private val spectrumDb = DoubleArray(fftSize / 2)
    /**
     * Filled right to left: tailMax[i] is the loudest dB level from bin i up to hiLimit - 1.
     */
    private val tailMax = DoubleArray(fftSize / 2)
    /**
     * Interleaved real/imaginary pairs, hence twice fftSize.
     */
    private val fftBuffer = DoubleArray(fftSize * 2)
    // Hann window for the analysis FFT.
    private val win = DoubleArray(fftSize) { 0.5 - cos(it * 6.283185307179586 / fftSize) * 0.5 }
    /**
     * useCut is the cut that drives the filters, or 0 when none is found. cutHz publishes it for
     * readers on other threads.
     */
    private var useCut = 0.0; @Volatile var cutHz = 0.0
    /**
     * miss counts consecutive non-silent detections that found no cliff.
     */
    private var miss = 0; private var hfGain = 0.0; private var hfSmooth = 0.0
    private val bandHp = Array(2) { Biquad() }; private val bandLp = Array(2) { Biquad() }
    /**
     * There are two output high-passes per channel, indexed c*2 and c*2+1.
     */
    private val outHp = Array(4) { Biquad() }
    /**
     * These start slightly above zero so the first ratio in hfr() is about 1 rather than a
     * division by zero.
     */
    private var envIn = 1e-9; private var envOut = 1e-9
    private fun detect() {
        for (i in 0 until fftSize) { fftBuffer[i * 2] = accumulator[i] * win[i]; fftBuffer[i * 2 + 1] = 0.0 }
        Convolver.fft(fftBuffer, false)
        val half = fftSize / 2
        for (i in 0 until half) {
            // Exponential average: each detection contributes 20% of its power and older history
            // keeps 80%.
            spec[i] = spec[i] * 0.8 + ((fftBuffer[i * 2] * fftBuffer[i * 2] + fftBuffer[i * 2 + 1] * fftBuffer[i * 2 + 1]) * 0.2)
        }
        if (++specN >= 6) {
            // At 48 kHz, hz ≈ 11.72, so the 2–8 kHz reference spans bins 170 to 682.
            val hz = fs / fftSize
            // The 1e-20 keeps log10 finite for empty bins, giving a floor of -200 dB.
            fun Int.db() = (10 * kotlin.math.log10(spec[this] + 1e-20))
            for (i in 0 until half) spectrumDb[i] = i.db()
            // Reference level: the average loudness between 2 and 8 kHz, a region that is
            // almost always genuine content.
            val refLo = (2000 / hz).toInt(); val refHi = (8000 / hz).toInt()
            var refSum = 0.0; for (i in refLo..refHi) refSum += spectrumDb[i]
            val refDb = refSum / (refHi - refLo + 1)
            val gateFloor = -90.0                                  // only look when there is real signal
            if (refDb < gateFloor) { /* ignore near-silence */ } else {
                var newCut = 0.0
                // At 48 kHz the search starts at bin 938, w is 128 bins, hiLimit is 1749, and each
                // step advances 21 bins (about 246 Hz).
                var i = (11000 / hz).toInt()                       // start the search at 11 kHz
                val w = (1500 / hz).toInt()
                val hiLimit = min(fftSize / 2 - 1, (20500 / hz).toInt())
                // For each bin below [hiLimit], remember the loudest level at or above it, so we can ask
                // "is anything significant left up here?" before trusting a cliff.
                run {
                    var mx = -200.0
                    var i2 = hiLimit - 1
                    while (i2 >= 0) { if (i2 < hiLimit) mx = max(mx, spectrumDb[i2]); tailMax[i2] = mx; i2-- }
                }
                while (i + w < hiLimit) {
                    var below = 0.0; for (k in i - w until i) below += spectrumDb[k]   // local average beneath the edge
                    var above = 0.0; for (k in i until i + w) above += spectrumDb[k]   // local average at/above it
                    below /= w; above /= w
                    val drop = below - above                       // how much the band collapses vertically at this edge
                    // tailMax[i + w] is the loudest level from the top of the upper window to
                    // hiLimit.
                    val tailMaxLoudness = tailMax[i + w]
                    // Require a deep cliff AND confirmation that nothing as loud as content lives above it.
                    // The second condition is what keeps complex material whose loudness genuinely
                    // decays with frequency from being misread as an encoder-style brick wall.
                    val genuineCliffBelow = drop > 30.0 && tailMaxLoudness < below - 25
                    // Also require the content just below the edge to be within 45 dB of the 2-8 kHz
                    // reference, so a cliff in near-noise does not count.
                    if (genuineCliffBelow && below > refDb - 45) { newCut = i * hz; break }
                    // The first qualifying edge wins, because break stops at the lowest frequency
                    // that passes.
                    i += max(1, w / 6)
                }
                // Filters retune only for moves over 400 Hz, so frame-to-frame jitter in the
                // detected edge does not keep rebuilding coefficients.
                if (newCut > 0 && abs(newCut - useCut) > 400) {
                    useCut = newCut
                    // Example cut of 16 kHz: the shaper is fed 8–15.68 kHz and only output above
                    // 16 kHz is kept.
                    for (h in bandHp) h.pass(fs, 0.5 * useCut, 0.7071, true)
                    for (h in bandLp) h.pass(fs, 0.98 * useCut, 0.7071, false)
                    for (h in outHp) h.pass(fs, useCut, 0.7071, true)
                }
                // After 25 consecutive misses (about 2.1 s at 48 kHz), useCut falls to 0 and hfr()
                // stops generating. Detections skipped by the silence gate do not count as misses.
                if (newCut == 0.0) { miss++; if (miss > 24) useCut = 0.0 } else miss = 0
                cutHz = useCut
            }
        }
    }
    /**
     * Analysis runs whenever air is requested or still fading out. It is fed before synthesis, so
     * a cut found inside this block already applies to it.
     */
    fun hfr(buf: FloatArray, n: Int) {
        if (hfAmt <= 0.001 && hfSmooth < 0.0001) return
        var i = 0; val e = n * 2
        while (i < e) {
            accumulator[accCount++] = (buf[i] + buf[i + 1]) * 0.5
            if (accCount == fftSize) { accCount = 0; detect() }
            i += 2
        }
        hfGain = if (useCut > 0.0 && hfAmt > 0.001) hfAmt else 0.0
        // With no cut and the fade finished, synthesis is skipped. Analysis above still ran.
        if (useCut <= 0.0 && hfSmooth < 0.0001) return
        i = 0
        while (i < e) {
            // The time constant is about 2000 frames, roughly 42 ms at 48 kHz.
            hfSmooth += (hfGain - hfSmooth) * 0.0005
            for (c in 0..1) {
                val idx = i + c
                val x = buf[idx].toDouble()
                val hf = bandLp[c].process(bandHp[c].process(x))
                // Example: hf = 0.1 gives 0.03 + 0.002 = 0.032.
                val hfCubed = hf * abs(hf) * 3.0 + hf * hf * hf * 2.0                          // asymmetric waveshaper = generated harmonics on the HF band only
                val hfGenerated = outHp[c * 2 + 1].process(outHp[c * 2].process(hfCubed))      // keep only the new content above useCut
                // envIn and envOut are shared by both channels, so each is updated twice per
                // frame.
                envIn = envIn * 0.9995 + hf * hf * 0.0005
                envOut = envOut * 0.9995 + hfGenerated * hfGenerated * 0.0005
                // gen scales the generated signal to match the band's RMS, capped at 20 (about 26
                // dB).
                val gen = sqrt(envIn / (envOut + 1e-12)).coerceAtMost(20.0)
                // At hfSmooth = 1, the added content sits about 15 dB (20·log10 0.18) below the
                // level-matched band.
                buf[idx] = (x + hfGenerated * gen * 0.18 * hfSmooth).toFloat()                 // small amount of air
            }
            i += 2
        }
    }

    // ---------------- Auto-normalize (BS.1770 long-term gate) + instant start-up fix ----------------
    var target = -16.0
    /**
     * This caps gain at 0 dB and enables the hot-block cap and the spike recovery.
     */
    var downOnly = false
    @Volatile var normGainDb = 0.0
    /**
     * trackEnergy sums the mean squares of gated 400 ms blocks. gainTarget and gainSmooth are
     * linear factors.
     */
    @Volatile var trackDb = -99.0; private var trackEnergy = 0.0; private var trackCount = 0; private var measured = false; private var gainTarget = 1.0; private var gainSmooth = 1.0

    // Per-sample two-stage K-weighting: 38 Hz high-pass, then a +4 dB high shelf at 1500 Hz.
    // Cost is negligible: 4 biquads/frame.
    private val kWeightShelf = Array(2) { Biquad().also { it.highShelf(fs, 1500.0, 4.0) } }
    private val kWeightHp = Array(2) { Biquad().also { it.pass(fs, 38.0, 0.5, true) } }
    // K-weighted 400 ms mean-square blocks with an absolute silence floor.
    private var blockEnergy = 0.0; private var blockCount = 0; private var silBlk = 0
    /**
     * At 48 kHz this is 19200 frames per block.
     */
    private val blockLen = (0.4 * fs).toInt()
    // Fast guard on 100 ms K-weighted blocks, checked against the current post-gain level.
    private val fastBlock = (fs * 0.1).toInt(); private var fastEnergy = 0.0; private var fastCount = 0; private var fast = false
    /**
     * At 48 kHz this is 72000 consecutive quiet frames.
     */
    private var silN = 0; private val silMin = (1.5 * fs).toInt()
    private var fixed = false
    // downOnly: consecutive hot blocks, and the recovery window's energy and block count.
    private var hotN = 0; private var recE = 0.0; private var recN = 0
    /** Manual Preset loudness mode: skip this track's Auto measurement, but keep its real gain smoothing. */
    fun preset(lufs: Double, snap: Boolean = true) {
        // NaN or values below -70 leave all state unchanged.
        if (lufs.isNaN() || lufs < -70) return
        // Example with target -16: lufs -23 gives +7 dB (×2.24), while -30 clamps to +9 dB, or 0
        // dB when downOnly. trackCount 51 is past the refinement window, so block measurement does
        // not rewrite the gain.
        trackDb = lufs; fixed = true; gainTarget = Math.pow(10.0, (target - lufs).coerceIn(-12.0, if (downOnly) 0.0 else 9.0) / 20); if (snap) gainSmooth = gainTarget; measured = true; trackEnergy = 0.0; trackCount = 51; silBlk = 0
        blockEnergy = 0.0; blockCount = 0; hotN = 0; recE = 0.0; recN = 0
    }
    /** BS.1770-style: K-weight, 400 ms mean-square blocks, absolute -70 LKFS silence gate, -50 LKFS floor for the track mean. */
    fun norm(buf: FloatArray, n: Int) {
        // When off and already at unity, the gain snaps exactly to 1 and the block is untouched.
        if (!normOn && abs(gainSmooth - 1.0) < 1e-4) { gainSmooth = 1.0; return }
        var i = 0; val e = n * 2
        while (i < e) {
            if (normOn) {
                // 2-stage K-weighting (per-sample, audio thread).
                val zl = kWeightShelf[0].process(kWeightHp[0].process(buf[i].toDouble()))
                val z = kWeightShelf[1].process(kWeightHp[1].process(buf[i + 1].toDouble()))
                // Channel energies are summed with equal weight.
                val sq = zl * zl + z * z
                blockEnergy += sq; blockCount++
                val quiet = abs(buf[i]) < 0.0003f && abs(buf[i + 1]) < 0.0003f
                // After 1.5 s of quiet, measurement restarts. Without downOnly, existing cuts are
                // kept and boosts are dropped; with downOnly the target returns to unity.
                if (quiet) { silN++; if (silN == silMin && !fixed) { trackEnergy = 0.0; trackCount = 0; measured = false; gainTarget = if (downOnly) 1.0 else min(gainTarget, 1.0); fast = false; hotN = 0; recE = 0.0; recN = 0 } } else silN = 0
                // Instant start-up guard using 100 ms K-weighted blocks and no hold.
                fastEnergy += sq; val fastMs = fastEnergy; fastCount++
                if (fastCount >= fastBlock) {
                    val post = 10 * kotlin.math.log10(fastMs / fastCount + 1e-20) - 0.69  // -0.69 = BS.1770 offset
                    fastEnergy = 0.0; fastCount = 0
                    // Fires only while boosting, above -50, more than 4 dB over target after
                    // current gain, and either unmeasured or 12 dB above trackDb. Example: target
                    // -16, post -18, gainSmooth 2 (+6 dB) gives -11.98 > -12.
                    if (post > -50 && gainTarget > 1.0 && post + 20 * kotlin.math.log10(gainSmooth).toDouble() > target + 4 && (!measured || post > trackDb + 12)) {
                        // In that example the new target is +4 dB (×1.585). The guard never cuts
                        // below unity.
                        gainTarget = max(1.0, Math.pow(10.0, (target + 2 - post) / 20)); fast = true
                        // Restarting measurement lets the block-based loudness re-learn the louder
                        // material.
                        if (measured && !fixed) { trackEnergy = 0.0; trackCount = 0; measured = false }
                    }
                }
                if (blockCount >= blockLen) {
                    val ms = blockEnergy / blockCount
                    blockEnergy = 0.0; blockCount = 0
                    val db = 10 * kotlin.math.log10(ms + 1e-20) - 0.69
                    // Six silent blocks (2.4 s) reset the target to unity unless a preset is
                    // fixed.
                    if (db < -70) { silBlk++
                        if (silBlk >= 6 && !fixed) { trackEnergy = 0.0; trackCount = 0; measured = false; gainTarget = 1.0 } }
                    else { silBlk = 0
                        if (db > -50) { trackEnergy += ms; trackCount++ }
                        // Example: target -16 and block -8 at unity gain is hot. After three such
                        // blocks (1.2 s), the target is capped at -3.5 dB.
                        if (downOnly && !fixed && db > -50) { if (db + 20 * kotlin.math.log10(gainTarget) > target + 6) { hotN++; if (hotN >= 3) gainTarget = min(gainTarget, Math.pow(10.0, (target + 4.5 - db).coerceIn(-12.0, 0.0) / 20)) } else hotN = 0 } else hotN = 0
                        // Recovery after a spike (short, loud passages): the track window may have measured
                        // the loud part as the whole track, holding gain down so the rest of the song stays
                        // quiet. Re-measure every 10 s (25 blocks) and release the cap once that mean is
                        // clearly below trackDb - 10.
                        if (downOnly && !fixed && measured && db > -50) { recE += ms; recN++
                            if (recN >= 25) { val recdb = 10 * kotlin.math.log10(recE / recN + 1e-20) - 0.69
                                recE = 0.0; recN = 0
                                // Example: trackDb -10 with a 10 s mean of -22 releases the cap
                                // and re-measures.
                                if (recdb < trackDb - 10) { trackEnergy = 0.0; trackCount = 0; measured = false; gainTarget = 1.0; hotN = 0 } } }
                        // Clamp to -12..+9 dB (0 dB max when downOnly); measured from 8 blocks, refined in
                        // steps of at most 0.3 dB up to 50 blocks.
                        if (trackCount >= 8 && (!measured || trackCount <= 50)) { val p = 10 * kotlin.math.log10(trackEnergy / trackCount + 1e-20) - 0.69; trackDb = p; val corr = (target - p).coerceIn(-12.0, if (downOnly) 0.0 else 9.0)
                            val curDb = 20 * kotlin.math.log10(gainTarget)
                            var g = if (!measured) Math.pow(10.0, corr / 20.0) else Math.pow(10.0, (curDb + (corr - curDb).coerceIn(-0.3, 0.3)) / 20)
                            // Under downOnly this step can never raise the target.
                            if (downOnly) g = min(gainTarget, g)
                            gainTarget = g
                            measured = true }
                    }
                }
            } else gainTarget = 1.0
            val diff = gainTarget - gainSmooth
            // The fast guard pulls gain down with a ~50 ms time constant, downOnly reductions use ~0.3 s and
            // everything else the gentle ~2 s; when off or in silence the ease is ~0.3 s.
            // No snap = no click.
            val tau = if (normOn && silBlk < 6 && silN < silMin) {
                if (fast && gainTarget < gainSmooth) fs * 0.05
                else if (downOnly && gainTarget < gainSmooth) fs * 0.3
                else fs * 2.0
            } else fs * 0.3
            gainSmooth += diff * (1.0 / tau)                    // approach target at 1/tau rate = exponential ease
            // Fast mode ends once the gain is within 0.001 of target, returning to the slower
            // rates.
            if (fast && abs(gainSmooth - gainTarget) < 1e-3) fast = false
            buf[i] = (buf[i] * gainSmooth).toFloat(); buf[i + 1] = (buf[i + 1] * gainSmooth).toFloat()
            i += 2
        }
        // Published once per call from the final smoothed gain.
        normGainDb = (20 * kotlin.math.log10(gainSmooth))
    }

    // ---------------- Personalize-My-Ear parametric EQ ----------------
    private val earFilters = Array(2) { Array(10) { Biquad() } }
    /**
     * True only if enabled and at least one band gain differs from zero by more than 0.05.
     */
    private var earOn = false
    /**
     * l and r each need at least 10 entries. Coefficients are updated even when off, so enabling
     * uses current settings.
     */
    fun setEar(on: Boolean, l: DoubleArray, r: DoubleArray) {
        earOn = on && (l.any { abs(it) > 0.05 } || r.any { abs(it) > 0.05 })
        for (b in 0 until 10) {
            earFilters[0][b].peaking(fs, OCT10[b], 1.2, l[b])
            earFilters[1][b].peaking(fs, OCT10[b], 1.2, r[b])
        }
    }
    /**
     * Each channel runs its 10 peaking filters in series, and their state persists across calls.
     */
    fun ear(buf: FloatArray, n: Int) {
        if (!earOn) return
        var i = 0
        while (i < n * 2) {
            var l = buf[i].toDouble(); var r = buf[i + 1].toDouble()
            for (b in 0 until 10) { l = earFilters[0][b].process(l); r = earFilters[1][b].process(r) }
            buf[i] = l.toFloat(); buf[i + 1] = r.toFloat(); i += 2
        }
    }
}
