package app.velrerel

/**
 * Stereo dynamics compressor with an optional three-band mode (Linkwitz-Riley
 * splits at 160 Hz and 2500 Hz), adaptive threshold, auto makeup and dry/wet mix.
 */
class Compressor(private val fs: Double) {
    // detector
    private var threshold = -18.0; private var ratio = 3.0; private var knee = 6.0
    private var attackCoef = 0.0; private var releaseCoef = 0.0
    private var gainReduction = 0.0; @Volatile var reduction = 0.0; private var enabled = false
    // pause: while set, gain reduction holds instead of releasing and resumes
    // smoothly once it is cleared. Attacks still apply.
    @Volatile var pause = false
    private var rms = false
    private var msEnergy = 0.0
    // adaptive threshold
    private var adapt = false; private var adaptOffset = 4.0; private var thresholdBase = -18.0
    private var progEnergy = 0.0; private var progOn = false
    private var makeupGain = 1.0
    private var multiband = false
    private var multibandAmount = 0.0
    private var mixTarget = 1.0; private var mixSmoothed = 0.0
    private var autoMk = false; private var makeupPost = 0.0
    private val bandAttackCoef = DoubleArray(3)
    private val bandReleaseCoef = DoubleArray(3)
    private var scCutoff = 0.0
    // The lowest band is handled elsewhere: while true, band 0 gets no gain
    // reduction and is left out of the peak reading.
    private var lowOwned = false

    // sidechain high-pass filters
    private val sideFilters = Array(2){ Biquad() }
    @Volatile var inDb = -120.0
    /**
     * Coefficient for an 8 ms one-pole mean-square average, per sample.
     */
    private val msCoef = Math.exp(-1.0 / (fs * 0.008))  // 8ms RMS window

    // smoothed overall gain, used for the side lift
    private var sideGainSmoothed = 1.0
    /**
     * Step size for a one-pole with a 1.5 s time constant, counted in samples.
     */
    private val gainCoef = 1.0 / (fs * 1.5)

    // crossover filters, [channel][cascade stage]
    private val lowPass1 = Array(2){ Array(2){ Biquad() } }
    private val highPass1 = Array(2){ Array(2){ Biquad() } }
    private val lowPass2 = Array(2){ Array(2){ Biquad() } }
    private val highPass2 = Array(2){ Array(2){ Biquad() } }
    // 2500 Hz low+high pair summed on the low band, so it gets the same phase
    // shift as the bands split at 2500 Hz.
    private val allPassLow = Array(2){ Array(2){ Biquad() } }
    private val allPassHigh = Array(2){ Array(2){ Biquad() } }
    // per-band gain reduction and RMS state
    private val bandGain = DoubleArray(3); private val bandMsEnergy = DoubleArray(3)
    val bandRed = DoubleArray(3)
    private val bandLeft = DoubleArray(3); private val bandRight = DoubleArray(3)
    private var makeupRel = 1.0; private var makeupRelSmoothed = 1.0
    private var makeupSmoothed = 1.0

    private var filterInit = false

    fun set(c: Comp, ownLow: Double = 0.0){
        lowOwned = ownLow > 0.0
        enabled = c.on; threshold = c.thr; ratio = Math.max(1.0, c.ratio)
        // knee == 0 gives a hard knee
        knee = Math.max(0.0, c.knee); makeupGain = Math.pow(10.0, c.makeup()/20.0)
        adapt = c.adapt; adaptOffset = c.adaptOff; thresholdBase = c.thr
        autoMk = c.auto; makeupPost = c.post
        // per-sample smoothing coefficients
        val atk = Math.max(0.1, c.atk); val relMs = Math.max(5.0, c.rel)
        attackCoef = Math.exp(-1.0 / (atk * 0.001 * fs))
        releaseCoef = Math.exp(-1.0 / (relMs * 0.001 * fs))
        // Band 0 gets attack twice and release 1.5 times the set values; band 2 gets half and 0.6.
        // With 10 ms attack that is 20, 10 and 5 ms. The 0.1 ms and 5 ms floors apply after
        // scaling.
        val atkMult = doubleArrayOf(2.0, 1.0, 0.5); val relMult = doubleArrayOf(1.5, 1.0, 0.6); for (i in 0..2) { bandAttackCoef[i] = Math.exp(-1.0 / (Math.max(0.1, atk * atkMult[i]) * 0.001 * fs)); bandReleaseCoef[i] = Math.exp(-1.0 / (Math.max(5.0, relMs * relMult[i]) * 0.001 * fs)) }
        rms = c.rms; mixTarget = c.mix.coerceIn(0.0, 1.0)
        // The sidechain cutoff never falls below the owned low corner and is capped at 400 Hz; 0
        // bypasses the filters.
        val sideHp = Math.max(c.scHp, ownLow).coerceIn(0.0, 400.0)
        // Coefficients are redesigned only when the cutoff changes.
        if (sideHp != scCutoff){ scCutoff = sideHp
            if (sideHp > 0) for (filter in sideFilters) filter.pass(fs, sideHp, 0.7071, true) }
        // clear the crossover state when multiband is switched on from rest
        if (c.mb && !multiband && multibandAmount < 0.0001) for (ch in 0..1) for (filterIndex in 0..1){ lowPass1[ch][filterIndex].reset(); highPass1[ch][filterIndex].reset(); lowPass2[ch][filterIndex].reset(); highPass2[ch][filterIndex].reset(); allPassLow[ch][filterIndex].reset(); allPassHigh[ch][filterIndex].reset() }
        // Assigned after the reset check, which must see the previous state.
        multiband = c.mb

        // Re-derives the threshold and makeup from the new base once program energy exists.
        if (adapt && progOn) setThr()

        // crossover filters are designed once
        if (!filterInit) { filterInit = true
            // Two cascaded Q 0.7071 sections per split give a 4th-order Linkwitz-Riley filter.
            for (ch in 0..1) for (filterIndex in 0..1){
                lowPass1[ch][filterIndex].pass(fs, 160.0, 0.7071, false); highPass1[ch][filterIndex].pass(fs, 160.0, 0.7071, true)
                lowPass2[ch][filterIndex].pass(fs, 2500.0, 0.7071, false)
                highPass2[ch][filterIndex].pass(fs, 2500.0, 0.7071, true)
                allPassLow[ch][filterIndex].pass(fs, 2500.0, 0.7071, false); allPassHigh[ch][filterIndex].pass(fs, 2500.0, 0.7071, true)
            }
        }
    }

    /**
     * Inputs at the -120 dB floor of toDb read as no reduction. The result is reduction as a
     * positive dB value.
     */
    fun staticDb(x: Double): Double { if (x <= -119.0) return 0.0; return -curve(x) }
    fun staticDbAt(x: Double, t: Double): Double { if (x <= -119.0) return 0.0; return -curve(x, t) }
    val thrNow: Double get() = threshold
    /**
     * Stays true while the mix fades out after disabling.
     */
    val active: Boolean get() = enabled || mixSmoothed > 1e-4
    // Reduction after the dry/wet crossfade.
    fun effective(): Double {
        val red = reduction; if (red <= 0.0) return 0.0
        // Crossfades linear gains, not dB. 6 dB reduction at mix 0.5 gives 0.5 + 0.5*0.501 = 0.75,
        // about 2.5 dB.
        val amount = mixSmoothed.coerceIn(0.0, 1.0); return -20.0*Math.log10(1.0-amount + amount*Math.pow(10.0, -red/20.0))
    }

    private fun toDb(lv: Double): Double { if (lv < 1.0e-6) return -120.0; return 20.0*Math.log10(lv) }

    // Downward compression curve with a quadratic soft knee; returns gain in dB (<= 0).
    private fun curve(x: Double, t: Double = threshold): Double { val d = x - t
        // With threshold -18, ratio 3 and knee 6, an input of -10 dB gives -5.33 dB. An input of
        // -18 dB, the knee centre, gives -0.5 dB.
        return when { 2.0 * d < -knee -> 0.0; 2.0 * Math.abs(d) <= knee && knee > 0.0 -> (1.0/ratio - 1.0) * Math.pow(d + knee/2.0, 2.0) / (2.0*knee); else -> (1.0/ratio - 1.0) * d } }

    // auto makeup: half of the reduction at 0 dB input, at most 12 dB
    private fun computeMakeup(t: Double): Double { return (-t * 0.5 * (1.0 - 1.0/ratio)).coerceIn(0.0, 12.0) }

    // threshold follows the program energy, within -6..+16 dB of the base threshold
    private fun setThr() {
        // Energy holds the mean of (l²+r²)/2, so doubling makes a full-scale sine read 0 dB.
        val db = 10.0 * Math.log10(2.0 * progEnergy + 1.0e-12)
        // With base -18 and offset 4, program at -30 dB gives -26, clamped to -24.
        threshold = (db+adaptOffset).coerceIn(thresholdBase-6.0, thresholdBase+16.0)

        if (!autoMk) { makeupRel=1.0; return }
        // Band 0 keeps the base threshold, so the base makeup is applied globally. Only the
        // difference rides on the upper bands.
        if (multiband) {
            makeupGain = Math.pow(10.0, computeMakeup(thresholdBase)/20.0)
            makeupRel = Math.pow(10.0, (computeMakeup(threshold) - computeMakeup(thresholdBase))/20.0)
        } else {
            makeupGain = Math.pow(10.0, computeMakeup(threshold)/20.0)
            makeupRel = 1.0
        }
    }

    // [buf] is interleaved stereo with [n] frames. [side], if given, is scaled
    // by the section's makeup lift while [sideLift] is on.
    fun process(buf: FloatArray, n: Int, side: FloatArray? = null) {
        var peak=0.0; var energy=0.0
        // Disabling fades the mix to 0, so the dry signal takes over without a step.
        val activeFactor = if (enabled) mixTarget else 0.0
        var maxReq = 0.0; var b0 = 0.0; var b1 = 0.0; var b2 = 0.0
        for (i in 0 until n*2 step 2) {
            // Per-sample one-pole, about 500 samples to 63 %.
            mixSmoothed += (activeFactor - mixSmoothed) * 0.002

            val mkRel = if (adapt && multiband) makeupRel else 1.0
            // Snaps onto the target so the `!= 1.0` test below can skip the multiply.
            if (mkRel != makeupRelSmoothed) { makeupRelSmoothed += (mkRel-makeupRelSmoothed) * 0.002; if (Math.abs(makeupRelSmoothed-mkRel)<1.0e-9) makeupRelSmoothed=mkRel }
            multibandAmount += ((if (multiband) 1.0 else 0.0) - multibandAmount) * 0.001
            makeupSmoothed += (makeupGain - makeupSmoothed)*0.002
            val l=buf[i].toDouble(); val r=buf[i+1].toDouble()
            val freeze = pause
            var bandMid=0.0; var gL=0.0; var gR=0.0
            // full-band path, faded out as multiband fades in
            if (multibandAmount < 0.9999) {
                // the high-passed signal feeds only the detector
                val scL = if (scCutoff > 0.0) sideFilters[0].process(l) else l
                val scR = if (scCutoff > 0.0) sideFilters[1].process(r) else r
                // Full-band energy counts only while the three-band path is not fully in. Each
                // sample is counted once.
                if (adapt) energy += (scL*scL + scR*scR) * 0.5
                val lv = Math.max(Math.abs(scL), Math.abs(scR))
                // The 1.4142 factor makes the RMS of a sine match its peak.
                val env = if (rms){ msEnergy = msEnergy*msCoef + (1.0-msCoef)*0.5 * (scL*scL + scR*scR); Math.sqrt(msEnergy)*1.4142 } else lv
                if (env>peak) peak=env
                val target=curve(toDb(env))
                // Moving to more reduction uses attack. Pause freezes only the release.
                gainReduction = if (target<gainReduction) attackCoef*gainReduction + (1.0-attackCoef)*target else if (freeze) gainReduction else releaseCoef*gainReduction + (1.0-releaseCoef)*target
                val g=Math.pow(10.0, gainReduction/20.0)
                // The two paths are weighted by (1 - amount) and amount, so the weights sum to 1.
                gL += l*g*(1.0-multibandAmount); gR += r*g*(1.0-multibandAmount)
                bandMid += g*(1.0-multibandAmount)
                if (-gainReduction > maxReq) maxReq = -gainReduction
            }

            // three-band path
            if (multibandAmount > 0.0001) {
                if (adapt && multibandAmount >= 0.9999) energy += (l*l + r*r) * 0.5
                val loL = lowPass1[0][1].process(lowPass1[0][0].process(l))
                val hiL = highPass1[0][1].process(highPass1[0][0].process(l))
                val loR = lowPass1[1][1].process(lowPass1[1][0].process(r))
                val hiR = highPass1[1][1].process(highPass1[1][0].process(r))
                // The low band passes through the 2500 Hz pair to share the upper bands' phase.
                bandLeft[0] = allPassLow[0][1].process(allPassLow[0][0].process(loL)) + allPassHigh[0][1].process(allPassHigh[0][0].process(loL))
                bandRight[0] = allPassLow[1][1].process(allPassLow[1][0].process(loR)) + allPassHigh[1][1].process(allPassHigh[1][0].process(loR))
                bandLeft[1] = lowPass2[0][1].process(lowPass2[0][0].process(hiL))
                bandLeft[2] = highPass2[0][1].process(highPass2[0][0].process(hiL))
                bandRight[1] = lowPass2[1][1].process(lowPass2[1][0].process(hiR))
                bandRight[2] = highPass2[1][1].process(highPass2[1][0].process(hiR))
                var mbL=0.0; var mbR=0.0
                for (b in 0..2) {
                    val lv = Math.max(Math.abs(bandLeft[b]), Math.abs(bandRight[b]))
                    if (rms) { bandMsEnergy[b] = bandMsEnergy[b]*msCoef + (1.0-msCoef)*0.5 * (bandLeft[b]*bandLeft[b] + bandRight[b]*bandRight[b]) }
                    val env = if (rms) Math.sqrt(bandMsEnergy[b])*1.4142 else lv
                    if (env > peak && !(b == 0 && lowOwned)) peak = env
                    // An owned low band targets 0 dB and releases to unity. Under adapt, band 0
                    // uses the base threshold.
                    val t = if (b == 0 && lowOwned) 0.0 else if (adapt && b == 0) curve(toDb(env), thresholdBase) else curve(toDb(env))
                    bandGain[b] = if (t < bandGain[b]) bandAttackCoef[b]*bandGain[b] + (1.0-bandAttackCoef[b])*t else if (freeze) bandGain[b] else bandReleaseCoef[b]*bandGain[b] + (1.0-bandReleaseCoef[b])*t
                    var bandGainLinear = Math.pow(10.0, bandGain[b]/20.0)
                    // the upper bands carry the relative makeup of the adaptive threshold
                    if (b > 0 && makeupRelSmoothed != 1.0) bandGainLinear *= makeupRelSmoothed
                    mbL += bandLeft[b]*bandGainLinear; mbR += bandRight[b]*bandGainLinear
                    if (-bandGain[b] > maxReq) maxReq = -bandGain[b]
                }
                if (-bandGain[0] > b0) b0 = -bandGain[0]
                if (-bandGain[1] > b1) b1 = -bandGain[1]
                if (-bandGain[2] > b2) b2 = -bandGain[2]
                // the mid band's gain stands for the multiband gain
                val mbSide = Math.pow(10.0, bandGain[1]/20.0)
                bandMid += mbSide * multibandAmount
                gL += mbL * multibandAmount; gR += mbR * multibandAmount
            }

            // Makeup scales only the processed part of the mix.
            val wet=(1.0-mixSmoothed)*l + gL*makeupSmoothed*mixSmoothed; val wetR=(1.0-mixSmoothed)*r + gR*makeupSmoothed*mixSmoothed
            sideGainSmoothed += (bandMid - sideGainSmoothed)*gainCoef
            buf[i]=wet.toFloat(); buf[i+1]=wetR.toFloat()
            if (side != null && sideLift) {
                // The factor is never below 1, so the side channel is only lifted, scaled by the
                // mix.
                val f = (1.0-mixSmoothed + mixSmoothed*Math.max(1.0, makeupSmoothed*sideGainSmoothed)).toFloat()
                side[i] *= f; side[i+1] *= f
            }
        }
        // Reports the largest reduction of the block across the full-band path and all bands.
        reduction = if (enabled) maxReq else 0.0
        bandRed[0] = b0; bandRed[1] = b1; bandRed[2] = b2
        inDb = if (enabled) toDb(peak) else -120.0

        // Program energy of blocks above -45 dB: rises with a 3 s, falls with a 12 s time constant.
        if (adapt && n > 0 && !pause) {
            val m = energy / n
            val e = 2.0 * m
            // Quiet or paused blocks leave the program energy and threshold unchanged.
            if (10.0*Math.log10(e+1.0e-12) > -45.0) {
                // The first loud block seeds the estimate. After that, a = exp(-n/(τ·fs)) applies
                // the per-sample one-pole across the whole block.
                if (!progOn) { progEnergy = m; progOn = true } else { val a = Math.exp(-n/((if (m>progEnergy) 3.0 else 12.0)*fs)); progEnergy = progEnergy*a + (1.0-a)*m }
                setThr(); return
            }
        } else if (!adapt && threshold != thresholdBase) threshold = thresholdBase
    }

    companion object {
        @Volatile @JvmStatic var sideLift = false
    }
}
