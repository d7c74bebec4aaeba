/*
 * Runs a block-based stereo processing chain over interleaved float buffers. configure() turns a
 * Params snapshot into coefficients, gains, delays and routing flags. process() pushes each block
 * through input conditioning, EQ, loudness, bass and dynamics stages, then into a two-channel
 * scene, a four-channel output or the hp renderer, and finally through the limiter or a soft
 * clipper before meters are published. The two methods share target values such as pre, mkT, volT
 * and cg, which process() glides toward per frame so changes do not click. A routing change is
 * deferred: process() fades out, applies the stored Params, stays muted until delays flush and
 * then ramps back in, while level compensation comes from throwaway analysis instances run on a
 * shared executor.
 */
package app.velrerel

import android.os.SystemClock
import app.velrerel.Params.Companion.db2lin
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * fs is the sample rate behind every time constant. analysis marks a probe instance, which skips
 * the switch fade, extras, statistics and level compensation, so it can be built and run off the
 * audio thread.
 */
class Processor(val fs: Double, private val analysis: Boolean = false) {
    /**
     * Per-frame scratch for the four corner inputs, filled in turn by quadProc, hpProc and
     * sceneCore.
     */
    private val inF = FloatArray(4)
    private val c = DoubleArray(4)
    /**
     * Two cascaded sections per side, at indexes side*2 and side*2+1; they are redesigned only
     * when the crossover frequency in bassHz changes.
     */
    private val xLP = Array(4) { Biquad() }
    private val xHP = Array(4) { Biquad() }
    /**
     * Holds up to fs*0.05 samples; configure() sets the low-band delay so the split-off lows stay
     * in step with the delayed corners.
     */
    private val lowDl = Array(2) { Delay((fs * 0.05).toInt()) }
    private val lowChain = Array(2) { CornerChain(fs) }
    /**
     * Processed low band in interleaved layout, grown on demand and read back by sceneCore and put
     * in the same block.
     */
    private var lowBuf = FloatArray(0)
    val dynEq = DynEq(fs)
    /**
     * Ring of 512 block flags and their frame counts; pqD starts at -1 so the first pauseAt call
     * always initializes the ring.
     */
    private val pqF = BooleanArray(512); private val pqN = IntArray(512); private var pqD = -1; private var pqLast = true
    /**
     * Silence must last silMin frames (20 ms) before a pause is flagged, and sound resuming after
     * that is faded in over rampN frames (2.5 ms): at 48000 Hz that is 960 and 120.
     */
    private val silMin = (fs * 0.02).toInt()
    private val rampN = (fs * 0.0025).toInt()
    /**
     * Starting at rampN means no fade-in is applied to the very first block.
     */
    private var inRamp = rampN
    private var inSil = 0
    private var pqC = 0
    private var pqH = 0
    private var pqS = 0

    // Ring of per-block silence flags, read back pqD samples late so pauses line up with delayed audio.
    private fun pauseAt(pz: Boolean, n: Int, pqD: Int): Boolean {
        // A change of delay restarts the ring; a positive delay is seeded with one paused entry
        // pqD frames long, so the result reads paused until real blocks have covered the delay.
        if (pqD != this.pqD) {
            this.pqD = pqD
            pqH = 0; pqC = 0; pqS = 0; pqLast = pz
            if (pqD > 0) { pqF[0] = true; pqN[0] = pqD; pqC = 1; pqS = pqD }
        }
        // When all 512 slots are used the oldest entry is dropped, and its flag becomes the
        // fallback returned for an empty ring.
        if (pqC == pqF.size) { pqLast = pqF[pqH]; pqS -= pqN[pqH]; pqH = (pqH + 1) % pqF.size; pqC-- }
        val i = (pqH + pqC) % pqF.size; pqF[i] = pz; pqN[i] = n; pqC++; pqS += n
        // Entries are popped while the rest still spans the delay. Example with pqD=4352 and
        // n=512: the seed survives eight blocks, and after the ninth the rest is 4608 frames, so
        // the seed goes and that block's flag is returned; with pqD=0 everything is popped and
        // pqLast, the flag just pushed, comes back.
        while (pqC > 0 && pqS - pqN[pqH] >= pqD) { pqLast = pqF[pqH]; pqS -= pqN[pqH]; pqH = (pqH + 1) % pqF.size; pqC-- }
        return if (pqC > 0) pqF[pqH] else pqLast
    }
    var cfgFails = 0
    val space by lazy { SpaceProc(fs) }
    var allowTest = false
    private val eq = Eq31(fs)
    val comp = Compressor(fs)
    val lim = Limiter(fs)
    /**
     * safeG is the gain currently applied by safeRide; safeRel is a 60 ms exponential release;
     * safeC is the peak ceiling, set by configure() to 0.966 times the chip head gain.
     */
    private var safeG = 1.0; private val safeRel = Math.exp(-1.0 / (fs * 0.060)); private var safeC = 0.966
    private var safeHold = 0
    /**
     * After each gain drop the gain is held for 30 ms before it releases.
     */
    private val safeHoldN = (fs * 0.030).toInt()
    /**
     * blimCeil and blimDrive are set together in configure(), where the ceiling is stored already
     * divided by the drive.
     */
    val blim = BassLimiter(fs); var blimOn = true; private var blimCeil = 0.89; private var blimDrive = 1.0
    /**
     * Two cascaded sections per channel, designed once with pass at 140 Hz, which feed the
     * envelope handed to blim.
     */
    private val oLp = Array(4) { Biquad().apply { pass(fs, 140.0, 0.7071, false) } }
    private var oEnv = 0.0
    /**
     * The envelope holds for oHoldN frames (25 ms, lengthened while the FIR EQ runs) and then
     * decays with an 80 ms time constant.
     */
    private var oHold = 0; private var oHoldN = (0.025 * fs).toInt(); private val oRel = Math.exp(-1.0 / (fs * 0.080))
    /**
     * One envelope value per frame, grown on demand; it is passed to blim only when its size
     * covers the block.
     */
    private var oBuf = DoubleArray(1024)
    val bass = BassProc(fs)
    private var bassLow = FloatArray(0)
    private val mt = ChanMeters(fs)
    private val fw = FlatWatch(fs)
    private val tone = Tone4(fs)
    private val dess = DeEsser(fs)
    private val fir = FirEq(fs)
    private val eqOld = Eq31(fs)
    /**
     * 1 means no EQ crossfade is running; values below 1 are the share of the new EQ in the mix.
     */
    private var eqXf = 1f
    /**
     * Per-frame crossfade step for a 20 ms fade, which is 960 frames at 48000 Hz.
     */
    private val eqStep = 1f / (fs.toFloat() * 0.020f)
    private var eqTmp = FloatArray(0)
    /**
     * Newest gains that arrived during a crossfade; only the latest is kept, and it starts a fresh
     * fade when the running one ends.
     */
    private var eqPend: DoubleArray? = null
    private var eqLast: DoubleArray? = null
    /**
     * Copy of the last gains handed to fir, compared by content so identical gains never reload
     * the FIR.
     */
    private var firLast: DoubleArray? = null
    private var lin = false
    /**
     * ddcSrc is compared by identity, so the filter state is reallocated only when a different
     * coefficient array arrives.
     */
    private var ddc: DoubleArray? = null; private var ddcSrc: DoubleArray? = null
    /**
     * One state array per channel, holding four values per section.
     */
    private var ddcZ = Array(2) { DoubleArray(0) }; var ver = -1

    // Cascaded biquad sections, five coefficients and four state values per section.
    private fun ddcProc(buf: FloatArray, n: Int, c: DoubleArray) {
        // Each section uses five coefficients, so L sections need c.size/5 entries; a coefficient
        // array whose length is not a multiple of five leaves its tail unused.
        val L = c.size / 5
        for (ch in 0..1) {
            val z = ddcZ[ch]
            var i = ch
            // Walks one channel of the interleaved buffer by stepping two samples from index ch.
            while (i < n * 2) {
                var x = buf[i].toDouble()
                for (k in 0 until L) {
                    val o = k * 5; val s = k * 4
                    // The last two coefficients multiply past outputs and are added, so they are
                    // used with the sign they carry in c.
                    val y = c[o] * x + c[o + 1] * z[s] + c[o + 2] * z[s + 1] + c[o + 3] * z[s + 2] + c[o + 4] * z[s + 3]
                    // State per section is laid out as x1, x2, y1, y2; each section's output
                    // becomes the next section's input.
                    z[s + 1] = z[s]; z[s] = x; z[s + 3] = z[s + 2]; z[s + 2] = y; x = y
                }
                buf[i] = x.toFloat(); i += 2
            }
        }
    }
    /**
     * Two sections per channel, designed once, the first time a crossfeed amount above zero is
     * configured.
     */
    private val xfLp = Array(4) { Biquad() }
    /**
     * xfG is the target crossfeed amount and xfS its per-frame smoothed copy.
     */
    private var xfG = 0.0; private var xfS = 0.0; private var xfInit = false
    /**
     * irMix is the wet share, irG the output gain and irX the amount of cross-blend between the
     * two wet channels.
     */
    private var irMix = 1.0; private var irG = 1.0; private var irX = 0.0
    @Volatile
    var poisoned = false
    private var irTmp = FloatArray(0)
    private fun irProc(buf: FloatArray, n: Int, cv: Convolver) {
        // The dry copy buffer grows on demand and is never shrunk.
        if (irTmp.size < n * 2) irTmp = FloatArray(n * 2)
        val drySide = irMix < 0.999
        // The dry signal is copied before convolution overwrites buf in place.
        System.arraycopy(buf, 0, irTmp, 0, n * 2)
        cv.process(buf, n)
        // Dry delay lines are created lazily with the convolver's latency so dry and wet line up;
        // configure() nulls them whenever the kernel changes so they are rebuilt for the new
        // latency.
        val dryL = irDry ?: Delay(cv.latency + 8).also { it.samples = cv.latency.toDouble(); irDry = it }
        val dryR = irDryR ?: Delay(cv.latency + 8).also { it.samples = cv.latency.toDouble(); irDryR = it }
        val m = irMix.toFloat(); val g = irG.toFloat(); val x = irX.toFloat()
        // Normalizes the cross-blend. With x=1 both channels become (wl+wr)/2; with x=0.5 the left
        // becomes (wl+0.5*wr)/1.5.
        val k = 1f / (x + 1f)
        var i = 0
        while (i < n * 2) {
            var wl = buf[i]; var wr = buf[i + 1]
            if (x > 0.001f) { val l = (x * wr + wl) * k; val r = (wr + wl * x) * k; wl = l; wr = r }
            val dl = dryL.push(irTmp[i]); val dr = dryR.push(irTmp[i + 1])
            // Dry mixing is skipped when the mix is at least 0.999, but the dry lines are still
            // pushed so their contents stay current.
            if (drySide) { wl = wl * m + dl * (1 - m); wr = wr * m + (1 - m) * dr }
            buf[i] = wl * g; buf[i + 1] = wr * g
            i += 2
        }
    }
    private var irConv: Convolver? = null; private var irDry: Delay? = null; private var irDryR: Delay? = null
    private var irKernel: ConvKernel? = null
    private var roomKernel: ConvKernel? = null
    private fun xfeedProc(buf: FloatArray, n: Int) {
        var i = 0
        while (i < n * 2) {
            // The crossfeed amount glides toward its target by 0.2% per frame.
            xfS += (xfG - xfS) * 0.002
            val l = buf[i].toDouble(); val r = buf[i + 1].toDouble()
            val loL = xfLp[0].process(xfLp[1].process(l)); val loR = xfLp[2].process(xfLp[3].process(r))
            // Each channel gains the filtered difference of the other side. With xfS=0.25 the left
            // adds a quarter of the right's low band and loses a quarter of its own.
            buf[i] = (l + (loR - loL) * xfS).toFloat(); buf[i + 1] = (r + xfS * (loL - loR)).toFloat()
            i += 2
        }
    }
    private val ex: Extras by lazy { Extras(fs) }
    /**
     * Remembers the last configured normalization target so presetNorm can restore it before
     * presetting.
     */
    private var lastNormTarget = -16.0
    var syncComp = false
    /**
     * True from a deferred routing change until the ramp-in after it has finished.
     */
    val switching: Boolean get() = swPhase != 0
    fun presetNorm(lufs: Double, snap: Boolean = true) { ex.target = lastNormTarget; ex.preset(lufs, snap) }

    // Peak-hold safety gain used when the limiter is off.
    private fun safeRide(out: FloatArray, n: Int, ch: Int) {
        val c = safeC; var hit = false
        for (s in 0 until n) {
            // Frames are interleaved with ch channels, so the peak is taken across all channels of
            // one frame.
            val i = s * ch; var pk = 0f
            for (k in 0 until ch) { val a = Math.abs(out[i + k]); if (a > pk) pk = a }
            // Target gain brings the peak down to the ceiling. For example, c=0.966 and pk=1.2
            // give 0.805.
            val tg = if (pk > c) { hit = true; c / pk } else 1.0
            if (safeG < 1.0) {
                // Release runs before the comparison, so a new peak lowers the gain at once with
                // no attack time, while recovery waits out the hold and then closes the gap to 1
                // exponentially.
                if (safeHold > 0) safeHold-- else { safeG = 1.0 - (1.0 - safeG) * safeRel; if (safeG > 0.999999) safeG = 1.0 }
            }
            // A target within 0.01% of the current gain refreshes the hold, so a steady overload
            // keeps the gain parked instead of pumping.
            if (tg < safeG) { safeG = tg; safeHold = safeHoldN } else if (tg < 1.0 && tg < safeG * 1.0001) safeHold = safeHoldN
            if (safeG < 1.0) { val g = safeG.toFloat(); for (k in 0 until ch) out[i + k] *= g }
        }
        // The counter rises once per block that needed reduction, not once per sample.
        if (hit) Procs.safeHits++
    }
    /**
     * Returns the attenuation for one corner from a fader position. z selects corners 2 and 3, and
     * the other pair sees the sign flipped. Example: d0=0.5 gives 20*log10(0.5) = -6.02 dB for
     * corners 2 and 3 and 0 dB for the others; d0=-1 on corners 0 and 1 hits the 0.001 floor,
     * which is -60 dB.
     */
    private fun fadeDb(d0: Double, z: Boolean): Double {
        var d = d0
        if (!z) d = -d
        return if (d > 0.0) 20.0 * Math.log10(maxOf(0.001, 1.0 - d)) else 0.0
    }
    /**
     * Routing flags rebuilt by every configure() call and read per frame by sceneCore, enc, put,
     * quadProc and hpProc.
     */
    private var hp = false
    private var bin: Binaural? = null
    private var hr: HpRender? = null
    private val hx = DoubleArray(4)
    private val hpE = DoubleArray(4)
    private var up: Upmix? = null
    private var ai = false
    private var quadOut = false
    private var classic = false
    private var virt = false
    private var byCar = false
    private var wire = false
    private var m4 = true
    private var sep = 0.8
    private var scene = false
    fun configure(p: Params, eqOn: Boolean = true, gains: DoubleArray? = null) {
        // In max bass mode the bass stage's added gain is taken out of the corner EQ.
        val bassMax = p.bass.on && p.bass.eqMode == "max"
        // Corners are copied only when chip handling or max bass must edit them; otherwise
        // p.corners is used directly, so p is never modified.
        val corners = if ((p.huDelay && p.huChip.isNotEmpty()) || bassMax) Array(4) {
            Corner().also { d ->
                p.corners[it].copyTo(d)
                // Settings that chipDoes reports for this corner are neutralized here so they are
                // not applied twice.
                if (p.chipDoes("lvl", it)) d.db = 0.0
                if (p.chipDoes("inv", it)) d.inv = false
                if (p.chipDoes("hp", it)) d.hp = 0.0
                if (p.chipDoes("lp", it)) d.lp = 0.0
                if (bassMax) {
                    // Only positive bands are reduced, and never below zero: a band at 4 dB with 6
                    // dB of bass gain ends at 0, and with 1.5 dB it ends at 2.5.
                    for (i in 0 until 10) if (d.eq[i] > 0.0) d.eq[i] -= minOf(d.eq[i], p.bass.addAt(OCT10[i]))
                    if (d.bb > 0.0) d.bb -= minOf(d.bb, p.bass.addAt(60.0))
                }
            }
        } else p.corners
        bass.set(p.bass, p.bassEqLow())
        sagCfg = p.bass.on && p.bass.sag
        val quadActive = Out.quadActive
        val m4Key = p.matrix4 && p.sceneOn
        val mkey = p.matrixKind
        val mpos = p.matrixPos
        val mdly = p.matrixDelay
        val sc = p.sceneOn
        val nbass = sc && !quadActive && p.bassHz > 0.0
        val aic = p.ai && p.sceneOn && (m4Key || quadActive)
        // The key collects every setting that changes routing or latency; any change in it takes
        // the faded switch path.
        val key = "$m4Key|$mkey|$mpos|$mdly|$quadActive|$sc|$nbass|$aic|${p.hp()}|${p.eqLin && eqOn}|${p.lim.on}|${p.lim.on && p.lim.bassFirst}|${p.ddc}|${p.ir.active()}"
        // A topology change fades out first and is applied from process() once silent.
        if (!analysis && stKey.isNotEmpty() && stKey != key && swPhase != 2) { swP = p; swEq = eqOn; swG = gains; swPhase = 1; return }
        stKey = key
        // Reached when process() calls back in phase 2: all delays, filters and dynamics are
        // cleared so the new routing starts from silence. bassHz=-1 forces a crossover redesign,
        // and pqD=-1 restarts the pause ring.
        if (swPhase == 2) {
            swPhase = 3; swPos = 0
            dl.forEach { it.clear() }; wDl.forEach { it.clear() }; lowDl.forEach { it.clear() }
            xLP.forEach { it.reset() }; xHP.forEach { it.reset() }
            hil.forEach { it.reset() }; hLow.forEach { it.reset() }
            bassHz = -1.0
            fir.reset()
            pqD = -1; eqLast = null
            bass.flush(); lim.reset(); blim.reset()
            swOn = false; swRamp = 0
        }
        // The auto-gain learns from live sound for the first three seconds after each configure()
        // call.
        agLearn = (fs * 3).toLong()
        // Seeded once per instance from the shared last value, clamped to 1..2, with non-finite
        // values replaced by 1.
        if (!agSeed) {
            agSeed = true
            if (!analysis && agAllowed && p.autoGain) agG = Processor.agLast.let { if (!it.isInfinite() && !it.isNaN()) it.coerceIn(1.0, 2.0) else 1.0 }
        }
        hdFix = p.dynHead.coerceIn(0.0, 12.0)
        hdAuto = p.dynAuto && eqOn && agAllowed && !analysis
        huVis = p.huDelay && !p.hp()
        val db = p.corners.maxOf { it.db }
        // Gains relative to the loudest corner, floored at -30 dB: corners at 0 and -3 dB give 1.0
        // and 0.708.
        for (i in 0..3) huG[i] = if (!p.corners[i].mute && (p.solo !in 0..3 || p.solo == i)) db2lin((p.corners[i].db - db).coerceAtLeast(-30.0)) else if (Ak7604.on) 0.316 else db2lin((p.corners[i].db - db).coerceAtLeast(-30.0))
        chT = if (eqOn) db2lin(p.chipHeadDb()) else 1.0
        agOn = p.autoGain && !analysis && agAllowed && !p.headKeep
        ldOn = (p.smartLoud || p.bbOn) && eqOn
        ldAmt = p.smartLoudAmt.coerceIn(0.0, 3.0)
        // ldVol=99 forces the loudness filters to be recomputed on the next block.
        ldP = p; ldVol = 99.0; headUpd(if (ldOn) Procs.volDb else 0.0, p)
        vb = if (eqOn) p.vBass.coerceIn(0.0, 1.0) else 0.0
        // These filters have fixed designs, so they are built only on the first configure() call.
        if (!vbInit) { vbInit = true; vbLp.forEach { it.pass(fs, 120.0, 0.7071, false) }
            vbHp.forEach { it.pass(fs, 90.0, 0.7071, true) }; vbLp2.pass(fs, 600.0, 0.7071, false) }
        // Ride mode without the limiter needs the global rideOn flag, headKeep and a live
        // instance.
        val doRide = rideOn && !p.lim.on && p.headKeep && !analysis
        keepHead = !p.lim.on && !doRide || (p.headKeep && !rideOn)
        lim.ride = (rideOn && p.lim.on && p.headKeep) || doRide
        lim.rideCeil = if (doRide) db2lin(if (eqOn) p.chipHeadDb() else 0.0) * 0.99 else 0.0
        if (doRide && !rideRaw) lim.rideStart(hdNow)
        rideRaw = doRide
        lim.rideMax = if (doRide) Math.max(hdNow, 6.0) else hdNow
        // pre lowers the input by the head value, and mkT restores it before the dynamics. With
        // head=6 dB, headLin=1 and no kept head, pre is about 0.501 times preBase and mkT about
        // 1.995.
        preBase = if (eqOn) db2lin(p.preGain + p.headDb()) else 1.0
        headLin = if (eqOn) db2lin(p.headDb() - p.chipHeadDb()) else 1.0
        pre = preBase * hdT
        mkT = (1.0 / (headLin * hdT)) * db2lin(-hdKeepDb)
        // On first configuration the smoothed pre gain jumps straight to its target instead of
        // gliding from 1.
        if (ver < 0 && eqLast == null) preS = pre
        // Output gain is clamped to ±24 dB; when the EQ is off and SessionFx.hasGlobal() reports
        // true it stays at unity.
        volT = if (!eqOn && SessionFx.hasGlobal()) 1f else db2lin(p.outGainDb.coerceIn(-24.0, 24.0)).toFloat()
        useEq = eqOn; useComp = eqOn; useLim = (p.lim.on)
        // Clearing safeOn makes safeG restart from unity the next time the limiter is switched
        // off.
        if (useLim) safeOn = false
        if (!analysis) { space.set(p.space)
            // A new Convolver is built only when the kernel returned differs from the current one.
            val k = if (p.space.revOn && p.space.room.isNotEmpty()) RoomLib.kernelFor(p.space.room, fs) else null
            if (k != roomKernel) { roomKernel = k; space.conv = if (k != null) Convolver(k) else null } }
        if (!analysis) {
            val k = if (eqOn && p.ir.active()) Ir.kernelFor(p.ir, fs) else null
            // Dry delays are dropped together with the kernel so irProc rebuilds them at the new
            // latency.
            if (k != irKernel) { irKernel = k; irConv = if (k != null) Convolver(k) else null; irDry = null; irDryR = null }
            irG = db2lin(p.ir.gain.coerceIn(-24.0, 12.0)); irX = p.ir.cross.coerceIn(0.0, 1.0)
            irMix = p.ir.mix.coerceIn(0.0, 1.0)
        }
        // When no coefficients apply, ddc becomes null and ddcProc is skipped, but the old state
        // is kept until a different source arrives.
        run { val src = if (eqOn && p.ddc.isNotEmpty()) Import.ddcCoefs(p.ddc, fs) else null
            if (src != null && ddcSrc !== src) { ddcSrc = src; ddcZ = Array(2) { DoubleArray(src.size / 5 * 4) } }
            ddc = src }
        // Crossfeed steps are indexed by p.xfeed clamped to 0..3, and apply only when p.hp() and
        // the EQ are both on.
        xfG = if (p.hp() && eqOn) doubleArrayOf(0.0, 0.25, 0.40, 0.55)[p.xfeed.coerceIn(0, 3)] else 0.0
        if (!analysis) {
            ex.setWidth(if (eqOn) p.monoNow() else 0.0, if (eqOn) p.sideNow() else 0.0)
            ex.hfAmt = if (eqOn) p.hfrNow() else 0.0
            ex.rv.amtLow = if (eqOn) p.rvLoNow() else 0.0; ex.rv.amtMid = if (eqOn) p.rvMidNow() else 0.0; ex.rv.amtTop = if (eqOn) p.hfrNow() else 0.0
            ex.normOn = p.normOn && eqOn; ex.target = p.normTarget; ex.downOnly = p.normDown; lastNormTarget = p.normTarget
            ex.setEar(p.hp() && p.earOn && eqOn, p.earL, p.earR)
        }
        // The crossfeed filters are designed once, the first time crossfeed is needed.
        if (xfG > 0 && !xfInit) { xfLp.forEach { it.pass(fs, 700.0, 0.6, false) }; xfInit = true }
        lin = p.eqLin && eqOn && !analysis
        fir.sync = syncComp
        tone.configure(p); toneUse = eqOn && !analysis; dynUse = eqOn && !analysis
        val dprof = if (dynUse && p.eqDyn && (!p.direct || p.directSelf())) DynEqPresets.resolve(p.dynEqP) else null
        val dcur = p.dynCurveX
        val m = dcur ?: p.engineCurve()
        // The last argument is half of boost plus half of sub: boost 6 and sub 4 give 4.
        dynEq.set(dprof, p.dynEqAmt, { f -> Params.interpLog(ISO31, m, f) }, p.dynSolo(), if (p.bass.on) (p.bass.boost + p.bass.sub * 0.5) * 0.5 else 0.0)
        dess.amount = if (eqOn) p.deEss.coerceIn(0.0, 1.0) else 0.0
        if (eqOn) {
            val g = gains ?: p.eqFit(fs)
            if (lin) {
                // The FIR is reloaded when its gains change or when fir.ready is false.
                val changed = firLast == null || !g.contentEquals(firLast!!) || !fir.ready
                if (changed) { fir.setGains(g); firLast = g.copyOf() }
            }
            // New gains crossfade from the previous EQ; a change during a fade waits in eqPend.
            val last = eqLast
            // The first gains, and every set on an analysis instance, are applied directly with no
            // crossfade.
            if (last != null && !analysis) {
                if (!g.contentEquals(last)) {
                    if (eqXf < 1f) eqPend = g.copyOf()
                    else { eqOld.copyFrom(eq); eq.setGains(g); eqLast = g.copyOf(); eqXf = 0f }
                }
            } else { eq.setGains(g); eqLast = g.copyOf() }
        }
        bassOwn = p.bass.on && p.bass.cOn
        val ceiling = if (p.bass.ceil < -0.05) p.bass.ceil else -1.0
        // Sets how much of the makeup-derived bass ceiling adjustment is used. Limiter ceiling
        // -0.3 dB with the -1 dB default bass ceiling gives (-0.3+1-1)/3, which clamps to 0; with
        // the limiter off and a bass ceiling of -4 dB it gives (0+4-1)/3 = 1.
        val softRoom = (((if (p.lim.on) p.lim.ceil else 0.0) - ceiling - 1.0) / 3.0).coerceIn(0.0, 1.0)
        bCeilW = softRoom
        comp.set(p.comp, if (bassOwn) p.bass.fc.coerceIn(40.0, 250.0) else 0.0)
        compDisp = p.compByAndroid; compAdapt = p.compByAndroid && p.comp.adapt
        val cfg = p.comp
        cfg.copyTo(compCfg); compCfg.on = true
        lim.old = p.softCeil(); blim.old = p.softCeil()
        val chc = if (eqOn) p.chipHeadDb() else 0.0
        // A negative chip head lowers a copied limiter ceiling by the same amount, floored at -30
        // dB: a -0.3 dB ceiling with -3 dB of chip head becomes -3.3 dB.
        val effLim = if (chc < -0.05) Lim().also { p.lim.copyTo(it); it.ceil = (p.lim.ceil + chc).coerceAtLeast(-30.0) } else p.lim
        safeC = db2lin(chc) * 0.966; lim.headLin = db2lin(chc)
        lim.set(effLim)
        // Drive is clamped to 0..12 dB. A drive of 6 dB is about 1.995, so a -1 dB ceiling (0.891)
        // is stored as 0.447 and multiplied back by the drive when process() calls blim.
        blim.pri = p.lim.bassPri; blimOn = p.lim.on && p.lim.bassFirst; blimDrive = Math.pow(10.0, p.lim.drive.coerceIn(0.0, 12.0) / 20.0); blimCeil = Math.pow(10.0, effLim.ceil / 20.0) / blimDrive
        oK = if (eqOn) db2lin(p.preGain.coerceIn(-24.0, 24.0) + p.chipHeadDb()) * db2lin(-hdKeepDb) else 1.0
        // With the FIR EQ the hold grows by the same 4352 frames used for the pause delay.
        oHoldN = if (lin) ((fs * 0.025).toInt() + 4352) else (fs * 0.025).toInt()
        midG = if (p.vcOn) db2lin(p.midDb.coerceIn(-12.0, 12.0)).toFloat() else 1f
        sideG = if (p.vcOn) p.width.coerceIn(0.0, 2.0).toFloat() else 1f
        // The mid/side stage stays active while either gain differs from unity by more than 0.001.
        msOn = Math.abs(midG - 1f) > 0.001 || Math.abs(sideG - 1f) > 0.001
        // The scene path also runs with the scene off whenever any corner carries a setting that
        // needs the per-corner chain.
        scene = p.sceneOn || corners.any { it.hp > 0.0 || it.lp > 0.0 || it.eq.any { e -> Math.abs(e) > 0.01 } || Math.abs(it.bb) > 0.01 || it.soft > 0.05 || it.cOn || it.lOn || Math.abs(it.lvl) > 0.01 }
        m4 = p.matrix4 && p.sceneOn
        sep = p.separation.coerceIn(0.0, 1.0)
        quadOut = Out.quadActive
        classic = p.matrixKind == "classic"
        hp = p.hp()
        // The hp path forces the scene on and turns off the four-channel matrix, the four-channel
        // output and car placement.
        if (hp) {
            scene = true; m4 = false; quadOut = false; byCar = false
            val b = bin ?: Binaural(fs).also { bin = it }
            b.set(p.hpAz())
            b.room = p.hpRoom.coerceIn(0.0, 1.0)
            val h = hr ?: HpRender(fs).also { hr = it; it.sync = analysis || syncComp }
            h.set(p)
        }
        // wire moves the front delays and front dynamics behind the encoder into put.
        wire = m4 && !quadOut && p.matrixDelay != "corner"
        virt = Virt.`is`(p)
        if (virt) wire = true
        ai = p.ai && !hp && p.sceneOn && (m4 || quadOut)
        if (ai) { val u = up ?: Upmix(fs).also { up = it }; u.depth = p.aiDepth.coerceIn(0.0, 1.0); u.coherent = virt
            // Sets how the upmix splits bass between front and back: equal 0.7071 for a
            // four-channel output, 0.5 each for virt, all to the front otherwise.
            if (quadOut) { u.bassF = 0.7071; u.bassR = 0.7071 } else if (virt) { u.bassF = 0.5; u.bassR = 0.5 } else { u.bassF = 1.0; u.bassR = 0.0 } }
        byCar = p.matrixPos == "car" || p.matrixPos == "cal"
        // Calibrated placement: pan sets a cosine/sine split between left and right, and the phase
        // splits the right share into direct and shifted parts. Pan 0.5 with 90 degrees gives
        // kaL=0.707, kaR about 0, and kbR=0.707. Corners 2 and 3 are further scaled by 0.4..1.0
        // with separation.
        if (p.matrixPos == "cal") {
            for (i in 0..3) {
                val th = p.calPan[i].coerceIn(0.0, 1.0) * 3.141592653589793 / 2
                val ph = Math.toRadians(p.calPh[i])
                kaL[i] = Math.cos(th); kbL[i] = 0.0
                kaR[i] = Math.sin(th) * Math.cos(ph); kbR[i] = Math.sin(th) * Math.sin(ph)
                if (i >= 2) { val g = p.separation.coerceIn(0.0, 1.0) * 0.6 + 0.4; kaL[i] *= g; kaR[i] *= g; kbR[i] *= g }
                azimuth[i] = Double.NaN
            }
        } else if (byCar) {
            // Encode weights derived from each speaker's azimuth around the listening position.
            val sp = p.separation.coerceIn(0.0, 1.0) * 1.25
            for (i in 0..3) {
                // Angle from the head to each speaker, measured from the first and third
                // coordinates.
                val th = Math.atan2(-(p.spk[i][0] - p.siteHead[0]), -(p.spk[i][2] - p.siteHead[2]))
                azimuth[i] = Math.toDegrees(th)
                val cth = Math.cos(th); val sth = Math.sin(th)
                val mL = 0.6644618699999999 + 0.1856 * cth
                val sL = (-0.2418282 + cth * 0.5099) * sp
                val mR = sth * 0.6555
                val al = (mL + mR) * 0.5
                val bl = sL * 0.5
                val ar = (mL - mR) * 0.5
                val br = sL * -0.5
                // Scales each weight set so its four values have a root-sum-square of 0.7071; a
                // near-zero set yields all-zero weights.
                val n = Math.sqrt(al * al + bl * bl + ar * ar + br * br)
                val k = if (n > 1e-6) 0.7071 / n else 0.0
                kaL[i] = al * k; kbL[i] = bl * k; kaR[i] = ar * k; kbR[i] = br * k
            }
        }
        val sideAd = p.sideAdjMs()
        // Corner delays are rounded to whole samples, offset by sceneOff and converted back to
        // milliseconds; p.huDly zeroes them all.
        val cd = DoubleArray(4) { if (p.huDly) 0.0 else (Math.round((corners[it].ms + if (it < 2) sideAd[it] else 0.0) * 0.001 * fs) + p.sceneOff[it]) * 1000.0 / fs }
        // Only corners that are rendered with their own delay line take part in the minimum, so
        // the earliest of them gets zero delay.
        val cMin = (if (p.matrix4 && !wire || quadOut) cd.toList() else cd.take(2)).minOrNull() ?: 0.0
        val fd = Virt.fader(p, p.fader.coerceIn(-1.0, 1.0), vst)
        // The low-band split is used only for the scene on two-channel output without the hp path
        // or virt, clamped to 0..250 Hz.
        val nb = if (p.sceneOn && !quadOut && !hp && !virt) p.bassHz.coerceIn(0.0, 250.0) else 0.0
        if (nb != bassHz) { bassHz = nb; if (nb > 0) for (i in 0..3) { xLP[i].pass(fs, nb, 0.7071, false); xHP[i].pass(fs, nb, 0.7071, true) } }
        // The low band is delayed by the average front delay above the minimum. Fronts at 2.0 and
        // 3.5 ms with cMin=2.0 give 0.75 ms, which is 36 samples at 48000 Hz.
        val T = (cd[0] + cd[1]) / 2 - cMin
        // 1024 extra samples are added to the low-band delay when the upmix is in use.
        for (side in 0..1) { lowDl[side].samples = (T * 0.001 * fs + (if (ai) 1024 else 0)); lowChain[side].set(corners[side]) }
        val lvAuto = p.autoLevelDb()
        // Level compensation runs only for scene routings that delay corners and never inside
        // analysis instances, which also stops probes from starting probes of their own.
        if (!analysis && p.levelComp && p.sceneOn && !quadOut && !ai && !hp && (m4 || bassHz > 0) && !(wire && bassHz <= 0)) {
            if (syncComp) computeComp(p.copy())
            else {
                // Only the newest Params waits in pendingComp, and each queued task takes and
                // clears it, so a burst of calls computes once with the latest settings and later
                // tasks find null.
                pendingComp.set(p.copy())
                compPool.execute { pendingComp.getAndSet(null)?.let { computeComp(it) } }
            }
        } else { gcL = 1.0; gcR = 1.0 }
        // When wire is set, the front pair is delayed after encoding by wDl instead of by dl.
        for (i in 0..1) wDl[i].samples = if (wire) ((cd[i] - cMin) * 0.001 * fs) else 0.0
        if (hp) {
            // In the hp path, delays are zero and gains come from p.hpCorners, including distance
            // level and polarity.
            for (i in 0..3) { val c = p.hpCorners[i]; dl[i].samples = 0.0; cg[i] = if ((p.solo in 0..3 && p.solo != i) || c.mute) 0.0 else db2lin(c.db + c.lvl + p.hpDistDb(i)) * (if (c.inv) -1.0 else 1.0); chain[i].set(c); dyn[i].set(c) }
        } else {
        for (i in 0..3) { dl[i].samples = if (p.sceneOn && !wire) ((cd[i] - cMin) * 0.001 * fs) else 0.0
            // Gains: solo silences the other corners; with the scene off only lvl applies;
            // otherwise db, lvl, auto level and fader combine, with polarity from inv and zero for
            // muted corners.
            cg[i] = if (p.solo in 0..3 && p.solo != i) 0.0 else if (!p.sceneOn) db2lin(corners[i].lvl) else if (!corners[i].mute) db2lin(corners[i].db + corners[i].lvl + lvAuto[i] + fadeDb(fd, i >= 2)) * (if (corners[i].inv) -1.0 else 1.0) else 0.0
            chain[i].set(corners[i]); dyn[i].set(corners[i]) }
        }
        // With the scene off, a solo on corner 2 or 3 maps onto the front corner of the same side.
        val sLead = if (!p.sceneOn) (if (p.solo in 2..3) p.solo - 2 else p.solo) else p.solo
        for (i in 0..1) lg[i] = if (sLead in 0..3 && sLead != i) 0.0 else if (!p.sceneOn) db2lin(corners[i].lvl) else if (!corners[i].mute) db2lin(corners[i].db + corners[i].lvl + lvAuto[i]) * (if (corners[i].inv) -1.0 else 1.0) else 0.0
        if (swPhase == 3 && swPos == 0) {
            // Stay muted until all delay lines and latencies have flushed.
            val dmax = dl.maxOf { it.samples } + wDl.maxOf { it.samples } + lowDl.maxOf { it.samples }
            // The mute lasts for the longest delays plus every stage latency in use, with 4 spare
            // frames.
            swHold = dmax.toInt() + (if (useLim) lim.latency + (if (blimOn) blim.latency else 0) else 0) +
                (if (lin) 4352 else 0) + (if (dynUse && dynEq.delayed) dynEq.latency else 0) +
                (if (bass.active) bass.latency else 0) + 4
        }
    }
    private var swP: Params? = null
    private var swEq = true
    private var swG: DoubleArray? = null
    /**
     * 0 is idle, 1 means a fade-out is requested, 2 means the deferred configure() is running, and
     * 3 means the output is muted or ramping back in.
     */
    private var swPhase = 0
    private var swPos = 0; private var swHold = 0; private var swRamp = 0; private var swOn = false
    private val eo = DoubleArray(2)
    private fun put(buf: FloatArray, i: Int, l: Double, r: Double) {
        // Without wire the encoded pair is written directly; the front delays were already applied
        // before encoding.
        if (!wire) { buf[i] = l.toFloat(); buf[i + 1] = r.toFloat(); return }
        var yL = wDl[0].push(l.toFloat()).toDouble(); var yR = wDl[1].push(r.toFloat()).toDouble()
        // The smoothed front gains are divided back out of the low band to recover its source
        // level, and half the left-right difference is fed to corners 2 and 3 with opposite signs;
        // classic mode gives them no low band.
        if (withLow) {
            val lA = lowBuf[i].toDouble(); val lB = lowBuf[i + 1].toDouble()
            lc[0] = lA; lc[1] = lB
            val mt = if (Math.abs(lgs[0]) > 1e-6) lA / lgs[0] else 0.0
            val md = if (Math.abs(lgs[1]) > 1e-6) lB / lgs[1] else 0.0
            if (classic) { lc[2] = 0.0; lc[3] = 0.0 } else { val ms = (mt - md) * 0.5
                lc[2] = cgs[2] * ms; lc[3] = -ms * cgs[3] }
            for (k in 0..3) { hLow[k].process(lc[k], ha2); lo0[k] = ha2[0]; lo1[k] = ha2[1] }
            // Test signal -1 is passed so enc uses its normal-playback weighting for the low band.
            enc(lo0, lo1, -1, leo); yL += leo[0]; yR += leo[1]
        }
        // Front dynamics run here, after encoding, because sceneCore skips them for the front pair
        // when wire is set, unless virt is on.
        if (!virt) { if (dyn[0].active) yL = dyn[0].process(yL); if (dyn[1].active) yR = dyn[1].process(yR) }
        buf[i] = yL.toFloat(); buf[i + 1] = yR.toFloat()
    }
    private val ha = DoubleArray(2)
    private val ha2 = DoubleArray(2)
    private val ho = DoubleArray(2)
    private val h0 = DoubleArray(4); private val h1 = DoubleArray(4)
    private val kaL = DoubleArray(4); private val kbL = DoubleArray(4); private val kaR = DoubleArray(4); private val kbR = DoubleArray(4)
    /**
     * Degrees per speaker when placed by car position; NaN in calibrated mode.
     */
    val azimuth = DoubleArray(4)
    private val u4 = FloatArray(4)

    // Folds four corner feeds (and their 90-degree shifted copies) into a stereo pair.
    private fun enc(f0: DoubleArray, f1: DoubleArray, tc: Int, o: DoubleArray) {
        if (virt) { Virt.enc(f0, tc, vst, o); return }
        if (byCar) {
            var yL = 0.0; var yR = 0.0
            // Direct feeds use the ka weights and the shifted feeds the kb weights.
            for (k in 0..3) { yL += kaL[k] * f0[k] + kbL[k] * f1[k]; yR += kaR[k] * f0[k] + kbR[k] * f1[k] }
            o[0] = yL; o[1] = yR; return
        }
        // Only the direct feeds of corners 0 and 1 and the shifted feeds of corners 2 and 3 are
        // used.
        val d0 = f0[0]; val d1 = f0[1]; val d2 = f1[2]; val d3 = f1[3]
        val se = sep
        if (classic) {
            // During a corner test, ss is 1, so the tested corner is encoded at full strength.
            val k = 1.0 - 0.25 * se; val so = 0.4899; val co = 0.8718; val ss = (if (tc < 0) 0.7 * se else 1.0)
            o[0] = d0 * k - (co * d2 + so * d3) * ss; o[1] = k * d1 + ss * (so * d2 + co * d3); return
        }
        val k = 1.0 - 0.15 * se; val ss = (if (tc < 0) se * 0.9 else 1.0)
        val s = 0.4899; val co = 0.8718
        // During playback the output is normalized by the encode gain. With separation 0.8,
        // k=0.88, ss=0.72 and iso is about 0.984.
        val iso = if (tc >= 0) 1.0 else 1.0 / Math.sqrt(k * k + 0.5 * ss * ss)
        o[0] = iso * (d0 * k - ss * (co * d2 + s * d3))
        o[1] = iso * (d1 * k + ss * (s * d2 + co * d3))
    }
    private val lo0 = DoubleArray(4); private val lo1 = DoubleArray(4); private val lc = DoubleArray(4); private val leo = DoubleArray(2)
    /**
     * -1 never matches a real frequency, so the next configure() always redesigns the crossover.
     */
    private var bassHz = -1.0
    /**
     * Empty until the first configure(), which is why that call never takes the faded switch path.
     */
    private var stKey = ""
    private var withLow = false
    val dyn = Array(4) { ChanDyn(fs) }
    private val dl = Array(4) { Delay((fs * 0.05).toInt()) }
    private val wDl = Array(2) { Delay((fs * 0.05).toInt()) }
    private val hil = Array(4) { Hilbert() }
    private val hLow = Array(4) { Hilbert() }
    private val chain = Array(4) { CornerChain(fs) }
    /**
     * cg holds target gains and cgs the per-frame smoothed gains actually applied.
     */
    private val cg = DoubleArray(4) { 1.0 }; private val cgs = DoubleArray(4) { 1.0 }
    private val lg = DoubleArray(2) { 1.0 }; private val lgs = DoubleArray(2) { 1.0 }
    /**
     * Written by the level-compensation thread and read by the audio thread, hence volatile.
     */
    @Volatile private var gcL = 1.0
    @Volatile private var gcR = 1.0
    private var gcsL = 1.0; private var gcsR = 1.0
    private var progE = 0.0
    /**
     * Fixed seed, so the test noise is the same on every run.
     */
    private val rnd = Random(7)
    @Volatile var testCorner = -1
    private var nL = 0.0; private var nH = 0.0; private var tT = 0; private var nLo = 0.0; private var nHi = 0.0
    @Volatile var peakDb = -120.0

    // Splits off the low band, routes it through the front low chains and runs the scene.
    private fun sceneProc(x: FloatArray, n: Int, tc: Int) {
        // The split only happens during normal playback with a crossover set; otherwise withLow is
        // cleared so sceneCore and put add no low band.
        val both = bassHz > 0 && tc < 0
        if (both) {
            if (lowBuf.size < n * 2) lowBuf = FloatArray(n * 2)
            var i = 0
            while (i < n * 2) {
                for (side in 0..1) {
                    val j = i + side
                    val l = x[j].toDouble()
                    val lp = xLP[side * 2 + 1].process(xLP[side * 2].process(l))
                    x[j] = xHP[side * 2 + 1].process(xHP[side * 2].process(l)).toFloat()
                    // The front low-band gains glide by 0.2% per frame toward lg.
                    lgs[side] += (lg[side] - lgs[side]) * 0.002
                    lowBuf[j] = (lowChain[side].process(lowDl[side].push(lp.toFloat()).toDouble()) * lgs[side]).toFloat()
                }
                i += 2
            }
        }
        withLow = both
        sceneCore(x, n, tc)
        if (tc < 0) {
            if (gcL != 1.0 || gcR != 1.0 || gcsL != 1.0 || gcsR != 1.0)
                // Level compensation glides by 0.05% per frame and is skipped entirely once both
                // target and smoothed values sit at unity.
                for (i in 0 until n * 2 step 2) { gcsL += (gcL - gcsL) * 5e-4; gcsR += (gcR - gcsR) * 5e-4
                    x[i] = (x[i] * gcsL).toFloat(); x[i + 1] = (x[i + 1] * gcsR).toFloat() }
        }
    }
    private val pendingComp = AtomicReference<Params?>(null)

    // Compares output energy with and without scene delays to derive level compensation.
    private fun computeComp(p: Params) {
        // The reference copy removes every delay and scene offset, so the two probes differ only
        // in delay settings.
        val m = p.copy(); val cs = m.corners
        for (co in cs) co.ms = 0.0; m.sceneShift = 0.0; m.sceneDepth = 0.0; m.sceneOff.fill(0); m.sideRef = "front"
        val E0 = probe(p); val E = probe(m)
        // Gain is the square root of the energy ratio, clamped to 0.5..2: if the delayed routing
        // has half the energy of the plain one, the gain is about 1.414.
        gcL = Math.sqrt(E[0] / maxOf(1e-12, E0[0])).coerceIn(0.5, 2.0)
        gcR = Math.sqrt(E[1] / maxOf(1e-12, E0[1])).coerceIn(0.5, 2.0)
    }
    private fun probe(p: Params): DoubleArray {
        // A fresh analysis instance with the EQ off measures only routing and delays, and it does
        // not touch this instance's state.
        val pr = Processor(fs, true)
        pr.configure(p, false)
        val n = 6000; val b = FloatArray(n * 2)
        val g = Random(11)
        var ps = 0.0; var pm = 0.0
        for (s in 0 until n) {
            // Correlated mid and weaker side noise, each a white sample plus a one-pole smoothed
            // part, from a fixed seed so both probes get the same signal.
            val gs = g.nextGaussian()
            ps = ps * 0.97 + gs * 0.03 * 5.0
            val mid = (gs * 0.5 + ps) * 0.7
            val gm = g.nextGaussian()
            pm = pm * 0.97 + 0.03 * gm * 5.0
            val side = (gm * 0.5 + pm) * 0.3
            b[s * 2] = ((mid + side) * 0.05).toFloat(); b[s * 2 + 1] = ((mid - side) * 0.05).toFloat()
        }
        pr.process(b, n)
        var eL = 0.0; var eR = 0.0
        // The first third (2000 frames) is skipped so filters and delays have filled before energy
        // is summed.
        for (s in n / 3 until n) { eL += Math.pow(b[s * 2].toDouble(), 2.0); eR += Math.pow(b[s * 2 + 1].toDouble(), 2.0) }
        return doubleArrayOf(eL, eR)
    }
    private var toneUse = false; private var dynUse = false
    private val vst = Virt.newState()
    fun process(buf: FloatArray, n: Int, quad: FloatArray? = null) {
        if (n <= 0) return
        // Test corners are read only when allowTest is set; a global Procs.test value wins over
        // this instance's testCorner.
        val tc = if (!allowTest) -1 else if (Procs.test >= 0) Procs.test else testCorner
        if (tc < 0 && !analysis) fw.input(buf, n)
        if (tc >= 0) testFill(buf, n)
        var pk = 0f; for (i in 0 until n * 2) { val a = Math.abs(buf[i]); if (a > pk) pk = a }
        // Silent frames are counted while the peak stays under 1e-4; sound after at least silMin
        // silent frames restarts the fade-in.
        if (pk < 1e-4f) inSil += n else { if (inSil >= silMin) inRamp = 0; inSil = 0 }
        // Tiny alternating offset keeps digital silence out of denormal range.
        if (pk < 1e-12f) for (i in 0 until n * 2 step 2) { val t = if (((i shr 1) and 1) == 0) 1e-18f else -1e-18f; buf[i] += t; buf[i + 1] += t }
        val kd = if (lin) 4352 else 0
        // With the FIR EQ the pause flag is delayed 4352 frames to match its latency.
        val pg = pauseAt(inSil >= silMin, n, kd)
        comp.pause = pg; bass.pause = pg; dynEq.pause = pg; for (d in dyn) d.pause = pg; dynEq.preLat = if (bass.active) bass.latency else 0
        // Smoothstep fade-in, which can span block boundaries because inRamp persists between
        // calls.
        if (inRamp < rampN) for (i in 0 until n) { if (inRamp >= rampN) break; val t = (inRamp + 1f) / rampN; val h = t * t * (3 - 2 * t)
            buf[i * 2] *= h; buf[i * 2 + 1] *= h; inRamp++ }
        if (tc < 0 && !analysis) { var pk0 = 0f
            for (i in 0 until n * 2) { val a = Math.abs(buf[i]); if (a > pk0) pk0 = a }
            ex.norm(buf, n); ex.rv.process(buf, n); ex.hfr(buf, n)
            // Statistics are published only when the input peak, measured before these stages, is
            // above 1e-4, so silence keeps the last readings.
            if (pk0 > 1e-4f) { Procs.hfCut = ex.cutHz; Procs.trackDb = ex.trackDb; Procs.normDb = ex.normGainDb
                Procs.rvLow = ex.rv.low; Procs.rvMud = ex.rv.mud; Procs.rvBox = ex.rv.box; Procs.rvPres = ex.rv.pres; Procs.rvTop = ex.rv.top; Procs.rvHiss = ex.rv.hiss; Procs.rvRumble = ex.rv.rumble; Procs.rvSeen = ex.rv.seen } }
        // Peak-hold envelope of the filtered low band, taken before any gain stage and passed to
        // blim.
        if (tc < 0 && useLim && blimOn && floorOn) { if (oBuf.size < n) oBuf = DoubleArray(n)
            for (s in 0 until n) { val l = Math.abs(oLp[1].process(oLp[0].process(buf[s * 2].toDouble())))
                val r = Math.abs(oLp[3].process(oLp[2].process(buf[s * 2 + 1].toDouble())))
                val m = maxOf(l, r)
                if (m >= oEnv) { oEnv = m; oHold = oHoldN } else if (oHold > 0) oHold-- else oEnv *= oRel
                // A non-finite envelope resets both the envelope and its filters.
                if (oEnv.isInfinite() || oEnv.isNaN()) { oEnv = 0.0; oLp.forEach { it.reset() } }
                oBuf[s] = oEnv } }
        // Input loudness for auto-gain is measured through the rLd chain, whose coefficients
        // loudness() copies from its own filters.
        if (agOn && tc < 0) { var ky = 0.0
            for (i in 0 until n * 2 step 2) { val lk = rLd[4].process(rLd[1].process(rLd[0].process(buf[i].toDouble())))
                val rk = rLd[5].process(rLd[3].process(rLd[2].process(buf[i + 1].toDouble()))); ky += lk * lk + rk * rk }
            if (ky.isInfinite() || ky.isNaN()) { rLd.forEach { it.reset() }; ky = 0.0 }
            // agIn averages over a 20 s time constant, agInF over 1 s, and agBlk is the mean
            // energy of this block.
            val e = Math.exp(-n / (fs * 20.0)); agIn = agIn * e + (1 - e) * ky / n
            val eF = Math.exp(-n / fs); agInF = agInF * eF + (1 - eF) * ky / n
            agBlk = ky / n }
        if (pre != 1.0 || preS != 1.0) {
            for (i in 0 until n * 2 step 2) {
                // Pre gain glides by 0.03% per frame and snaps to its target once within 1e-6, so
                // the loop stops running.
                preS += (pre - preS) * 3e-4; buf[i] = (buf[i] * preS).toFloat(); buf[i + 1] = (buf[i + 1] * preS).toFloat()
            }
            if (abs(preS - pre) < 1e-6) preS = pre
        }
        if (volT != 1f || volS != 1f) {
            for (i in 0 until n * 2 step 2) {
                // Output gain glides by 0.2% per frame and snaps to its target within 1e-5.
                volS += (volT - volS) * 0.002f
                buf[i] *= volS; buf[i + 1] *= volS
            }
            if (abs(volS - volT) < 1e-5f) volS = volT
        }
        if (useEq && tc < 0 && lin) fir.process(buf, n)
        else if (useEq && tc < 0) {
            // During a crossfade both EQs run, the old one on a copy, and the outputs are blended
            // linearly by eqXf.
            if (eqXf < 1f) {
                if (eqTmp.size < n * 2) eqTmp = FloatArray(n * 2)
                System.arraycopy(buf, 0, eqTmp, 0, n * 2)
                eqOld.process(eqTmp, n); eq.process(buf, n)
                var i = 0
                while (i < n * 2) {
                    val q = eqXf; buf[i] = eqTmp[i] * (1 - q) + buf[i] * q; buf[i + 1] = eqTmp[i + 1] * (1 - q) + buf[i + 1] * q
                    eqXf = minOf(1f, eqXf + eqStep); i += 2
                }
                // When the fade ends a waiting gain set starts the next fade from the EQ just
                // completed.
                if (eqXf >= 1f && eqPend != null) { val g = eqPend!!; eqPend = null; eqOld.copyFrom(eq); eq.setGains(g); eqLast = g; eqXf = 0f }
            } else eq.process(buf, n)
        }
        if (tc < 0) ddc?.let { ddcProc(buf, n, it) }
        if (tc < 0) irConv?.let { irProc(buf, n, it) }
        if (tc < 0 && toneUse && tone.active) { tone.process(buf, n, Procs.volDb); for (i in 0..3) Procs.tone[i] = tone.now[i] }
        if (tc < 0) loudness(buf, n)
        if (tc < 0 && (vb > 0 || vbS > 0.0001)) virtualBass(buf, n)
        // When the bass stage owns the lows and the compressor is active, the bass stage writes
        // its low band into bassLow so the compressor can treat it separately; it is added back
        // after compression.
        val killLow = useComp && tc < 0 && bass.active && bassOwn && comp.active
        // The bass ceiling drops by the makeup gain's level scaled by bCeilW: mkT=0.5 gives 6.02
        // dB times bCeilW.
        if (useComp && tc < 0 && bass.active) bass.ceilAdjDb = if (keepHead) 0.0 else (-20.0 * Math.log10(maxOf(mkT, 1e-6)).coerceAtLeast(0.0)) * bCeilW
        if (useComp && tc < 0 && bass.active) { val vd = Procs.volDb
            // Sag scales from 0 at -18 dB volume to 1 at -6 dB: -12 dB gives 0.5.
            bass.sagAmt = if (sagCfg) ((vd + 18.0) / 12.0).coerceIn(0.0, 1.0) else 0.0
            if (killLow) { if (bassLow.size < n * 2) bassLow = FloatArray(n * 2)
                bass.process(buf, n, bassLow) } else bass.process(buf, n) }
        // Makeup gain undoes the head lowering before the dynamics, on the split low band too,
        // with the same 0.03% glide and snap as pre.
        if (tc < 0 && (mkT != 1.0 || mkS != 1.0)) {
            for (i in 0 until n) {
                mkS += (mkT - mkS) * 3e-4; val m = mkS.toFloat()
                buf[i * 2] *= m; buf[i * 2 + 1] *= m
                if (killLow) { bassLow[i * 2] *= m; bassLow[i * 2 + 1] *= m }
            }
            if (abs(mkS - mkT) < 1e-6) mkS = mkT
        }
        if (useComp && tc < 0 && comp.active) comp.process(buf, n, if (killLow) bassLow else null)
        else if (compDisp && tc < 0) { var peak = 0f; var e = 0.0
            for (i in 0 until n * 2) { val a = Math.abs(buf[i]); if (a > peak) peak = a; e += buf[i].toDouble() * buf[i] }
            dispIn = if (peak < 1e-6f) -120.0 else 20.0 * Math.log10(peak.toDouble())
            // Only blocks above -45 dB update the program level, rising with a 3 s and falling
            // with a 12 s time constant; the first counted block sets it directly.
            if (compAdapt && n > 0 && !analysis) { var pw = e / (n * 2); if (10.0 * Math.log10(pw * 2.0 + 1e-12) > -45.0) {
                if (!(progE <= 0.0)) { val k = Math.exp(-n / ((if (pw > progE) 3.0 else 12.0) * fs)); pw = progE * k + (1 - k) * pw }
                progE = pw
                Procs.progDb = 10.0 * Math.log10(progE * 2.0 + 1e-12); Procs.progT = System.currentTimeMillis() } } }
        if (killLow) for (i in 0 until n * 2) buf[i] += bassLow[i]
        if (tc < 0 && dynUse) { dynEq.process(buf, n); for (i in 0..7) Procs.dynEq[i] = dynEq.curDb[i] }
        if (tc < 0 && dess.active) { dess.process(buf, n); Procs.dessDb = dess.lastCutDb } else if (!analysis) Procs.dessDb = 0.0
        // keepHead divides the makeup back out, so the dynamics saw full level while the output
        // keeps its headroom.
        if (tc < 0 && keepHead && mkS != 1.0) { val k = (1.0 / mkS).toFloat()
            for (i in 0 until n * 2) buf[i] *= k }
        if ((msOn || midS != 1f || sideS != 1f) && tc < 0) {
            var i = 0
            while (i < n * 2) {
                midS += (midG - midS) * 0.002f; sideS += (sideG - sideS) * 0.002f
                // Once the stage is off and both gains are within 1e-4 of unity they snap there,
                // which ends the loop on later blocks.
                if (!msOn && Math.abs(midS - 1f) < 1e-4f && Math.abs(sideS - 1f) < 1e-4f) { midS = 1f; sideS = 1f }
                // Mid and side are halves of the sum and difference, so unity gains rebuild the
                // input exactly.
                val m = (buf[i] + buf[i + 1]) * 0.5f * midS; val s = (buf[i] - buf[i + 1]) * 0.5f * sideS
                buf[i] = m + s; buf[i + 1] = m - s
                i += 2
            }
        }
        if (tc < 0 && !analysis) ex.width(buf, n)
        if (tc < 0 && !analysis && space.active) space.process(buf, n)
        if (tc < 0 && !analysis) Rta.push(buf, n)
        var out = buf
        // With a quad array the four-channel result goes there and nq=4; otherwise the stereo
        // buffer is processed in place and nq=2.
        val nq = if (quad != null) { quadProc(buf, quad, n, tc); out = quad; 4 } else { if (hp) { hpProc(buf, n, tc); if (tc < 0 && (xfG > 0 || xfS > 0.0001)) xfeedProc(buf, n); if (tc < 0 && !analysis) ex.ear(buf, n) } else if (scene || tc >= 0) sceneProc(buf, n, tc); 2 }
        if (agOn && tc < 0) { var ko = 0.0
            for (i in 0 until n * nq) ko += (out[i] * out[i]).toDouble()
            if (ko.isInfinite() || ko.isNaN()) ko = 0.0
            if (agOut.isInfinite() || agOut.isNaN() || agOutF.isInfinite() || agOutF.isNaN()) { agOut = 0.0; agOutF = 0.0 }
            // Output energy is scaled by 2/nq so four-channel output is compared per channel pair
            // with the stereo input.
            val e = Math.exp(-n / (fs * 20.0)); agOut = agOut * e + (1 - e) * ko / n * 2.0 / nq
            val eF = Math.exp(-n / fs); agOutF = agOutF * eF + (1 - eF) * ko / n * 2.0 / nq
            val chasse = db2lin(-hdKeepDb); val ctx = agBlk < 1e-8
            agSil = if (ctx) agSil + n else 0L
            val ut: Double; var gi = agG
            // After 0.4 s of silent input the gain glides toward the slow-average ratio with a 50
            // ms step; during the learning window of live sound it uses the fast averages and a
            // 400 ms step; otherwise it holds.
            if (ctx && agSil > fs * 0.40) { gi = ratio(chasse, agIn, agOut); ut = 1.0 / (fs * 0.050) }
            else if (!ctx && agLearn > 0) { gi = ratio(chasse, agInF, agOutF); ut = 1.0 / (fs * 0.400); agLearn -= n }
            else ut = 0.0
            // The gain may not rise while the limiter is cutting more than about 3 dB or the bass
            // stage more than 3 dB.
            if (useLim && lim.lastG < 0.708 && gi > agG) gi = agG
            if (bass.active && bass.cut > 3.0 && gi > agG) gi = agG
            for (i in 0 until n) {
                if (ut > 0.0) agG += (gi - agG) * ut
                val a = agG.toFloat()
                for (k in 0 until nq) out[i * nq + k] *= a
            }
            if (agG.isInfinite() || agG.isNaN()) agG = 1.0
            Procs.agDb = 20 * log10(agG); if (!analysis) Processor.agLast = agG
        }
        // Amp guard cut rises linearly from 0 at -14 dB volume to 3.5 dB at 0 dB: -7 dB gives 1.75
        // dB.
        val acut = if (hp || !useLim || !AmpGuard.on) 0.0
                else (((Procs.volDb + 14.0) / 14.0) * 3.5).coerceIn(0.0, 3.5)
        // The limiter is told only about changes larger than 0.05 dB.
        if (Math.abs(acut - ampCut) > 0.05) { ampCut = acut; lim.setAmp(acut) }
        if (useLim) lim.guardIn(out, n, nq)
        // The bass limiter receives the ceiling with the drive divided back out, plus the low-band
        // envelope and the pre and output gain factor.
        if (useLim && blimOn) blim.process(out, n, nq, lim.ampCeil(blimCeil * blimDrive) / blimDrive, if (floorOn && tc < 0 && oBuf.size >= n) oBuf else null, oK * volS)
        if (useLim) { lim.process(out, n, nq); lim.guardUpdate(n, if (blimOn) blim.lastAvgDb else 0.0) }
        else {
            if (rideRaw && tc < 0) { lim.guardIn(out, n, nq); lim.guardUpdate(n, 0.0, true) }
            // safeG restarts from unity the first time this path runs after the limiter was in
            // use.
            if (!safeOn) { safeOn = true; safeG = 1.0 }
            safeRide(out, n, nq)
            // Soft clip above 0.966 with a tanh knee.
            for (i in 0 until n * nq) { val a = Math.abs(out[i])
                // The knee approaches 0.966+0.033: an input of 1.0 comes out near 0.9915. Only
                // samples above 1 are counted as hits.
                if (a > 0.966f) { out[i] = (if (out[i] < 0f) -1f else 1f) * (0.966f + 0.032999992f * Math.tanh(((a - 0.966f) / 0.032999992f).toDouble()).toFloat()); if (a > 1f) Procs.safeHits++ } } }
        // Phase 1 fades this block to zero by its last frame, then applies the deferred Params,
        // which moves on to phase 3.
        if (swPhase == 1) { for (i in 0 until n) { val f = 1f - (i + 1f) / n; val h = f * f * (3 - 2 * f); for (k in 0 until nq) out[i * nq + k] *= h }
            swPhase = 2; swP?.let { configure(it, swEq, swG) }; swP = null }
        else if (swPhase == 3) { var i = 0; while (i < n) {
            // Once the mute has covered swHold frames, the ramp waits for signal above 1e-5, or
            // for 4800 more frames, so it does not fade in over silence.
            if (!swOn && swPos >= swHold) { var pk2 = 0f; for (k in 0 until nq) pk2 = maxOf(pk2, Math.abs(out[i * nq + k])); if (pk2 > 1e-5f || swPos > swHold + 4800) swOn = true }
            // The 960-frame smoothstep ramp takes 20 ms at 48000 Hz, and phase 0 resumes once it
            // is complete.
            val f = if (swOn) (swRamp / 960f).coerceIn(0f, 1f) else 0f; val h = f * f * (3 - 2 * f)
            for (k in 0 until nq) out[i * nq + k] *= h
            i++; swPos++; if (swOn) swRamp++
        }; if (swOn && swRamp >= 960) swPhase = 0 }
        publish(out, n, nq, tc, quad)
    }
    /**
     * Gain that matches output energy to input energy scaled by output gain, chip head and kept
     * head, clamped to 1..2, so it only ever boosts. Example: i=0.01, o=0.0025 with unity factors
     * gives 2; near-silent inputs or outputs keep the current gain.
     */
    private fun ratio(c: Double, i: Double, o: Double) = if (i < 1e-7 || o < 1e-9) agG else
        sqrt(i * volT * volT * chT * chT * c * c / o).coerceIn(1.0, 2.0)
    private fun publish(buf: FloatArray, n: Int, nq: Int, tc: Int, quad: FloatArray?) {
        var peak = 0f; var out = 0.0
        for (i in 0 until n * nq) { val a = Math.abs(buf[i]); if (a > peak) peak = a; out += buf[i].toDouble() * buf[i] }
        peakDb = if (peak < 1e-6f) -120.0 else 20.0 * Math.log10(peak.toDouble())
        if (tc < 0 && !analysis) fw.output(out, n, nq, if (useLim) -20.0 * Math.log10(lim.lastG.coerceIn(1e-6, 1.0)) else 0.0, comp.effective(), maxOf(bass.cut, bass.red))
        // Meters are updated only by the instance Procs.meterOwn accepts; analysis instances
        // never update them.
        val mvu = !analysis && Procs.meterOwn(this, peak > 1e-5f)
        if (!hp) {
            if (!scene && quad == null) mt.lr(buf, n)
            if (huVis) mt.huMap(huG) else if (quad == null && !m4 && tc < 0) mt.mirrorRear()
            mt.levels(mvu); if (!analysis) { mt.flush(n, mvu)
            if (mvu) { Procs.bandT = System.nanoTime(); Procs.bandSnap() } } }
        else if (mvu) { for (k in 0..3) { Procs.chLev[k] = Procs.hpLev[k] + 28.9; for (b in 0..2) Procs.chBand[k][b] = Procs.chLev[k] }
            if (!analysis) { Procs.bandT = System.nanoTime(); Procs.bandSnap() } }
        // Instances that do not own the meters only clear their limiter maxima.
        if (!mvu) { lim.maxCut = 0.0; blim.maxCut = 0.0; return }
        Procs.aiRear = if (ai) (up?.rearShare ?: 0.0) else -1.0
        Procs.peak = peakDb; Procs.peakAt = SystemClock.uptimeMillis()
        Procs.compRed = comp.reduction; Procs.bassRed = bass.red; Procs.bassCut = bass.cut; Procs.compIn = comp.inDb
        if (compDisp) {
            Procs.compIn = dispIn
            Procs.compRed = if (compAdapt) comp.staticDbAt(dispIn, compCfg.thrNow()) else comp.staticDb(dispIn)
        }
        Procs.compThr = if (compAdapt) compCfg.thrNow() else comp.thrNow
        Procs.bassIn = bass.inDb; Procs.bassLimIn = bass.limInDb
        for (k in 0..2) Procs.compBand[k] = comp.bandRed[k]
        Procs.limHits = lim.hits; Procs.guardDb = lim.guardDb
        // Held limiter cuts fall by 6 dB per second: a 480-frame block at 48000 Hz takes off 0.06
        // dB.
        if (!analysis) { val rel = (n / fs) * 6.0
            Procs.limCut = maxOf(lim.maxCut, Procs.limCut - rel); lim.maxCut = 0.0
            Procs.bassLimCut = maxOf(blim.maxCut, Procs.bassLimCut - rel); blim.maxCut = 0.0
            Procs.limNow = if (useLim) -20.0 * Math.log10(lim.lastG.coerceIn(1e-6, 1.0)) else 0.0
            Procs.limIn = if (useLim) lim.inDb else -120.0
            Procs.bLimNow = if (useLim && blimOn) -20.0 * Math.log10(blim.gain.coerceIn(1e-6, 1.0)) else 0.0
        }
    }
    /**
     * Recomputes head, pre and makeup targets; called from configure() and whenever loudness()
     * sees the volume change.
     */
    private fun headUpd(v: Double, p: Params) {
        hdKeep = Procs.keepDb
        val d = hdKeep
        // Automatic lift is 40% of the loudness bass above the clamped base: 8 dB of loudness bass
        // with a 3 dB base adds 2 dB.
        val lift = if (hdAuto && d <= 0.0 && ldOn && p.smartLoud && !p.ldChipNow()) Math.max(0.0, p.loudBassDb(v) - p.ldBase.coerceIn(0.0, 8.0)) * 0.4 else 0.0
        val head = (if (hdAuto) p.headStaticDb() else hdFix) + lift
        // Manual head keeps at most hdFix dB of the head in the output after makeup.
        hdKeepDb = if (p.headMan) Math.min(head, hdFix) else 0.0
        hdNow = head
        lim.rideMax = if (rideRaw) Math.max(head, 6.0) else head
        hdT = db2lin(-head).toFloat()
        if (!analysis) Procs.headDb = head
        pre = preBase * hdT
        mkT = (1.0 / (headLin * hdT)) * db2lin(-hdKeepDb)
    }

    // Keeps the current loudness filters so the next change can crossfade from them.
    private fun ldSnap() {
        // With neither loudness nor bass boost active, the crossfade starts from the dry signal.
        if (!lastLd && !lastBb) { oLd = false; oBbOn = false; xfN = 480; return }
        for (i in 0..1) {
            oL[i].copyFrom(ldL[i]); oL2[i].copyFrom(ldL2[i]); oH[i].copyFrom(ldH[i])
            oSs[i].copyFrom(ldSs[i]); oBb[i].copyFrom(bbF[i])
        }
        oLd = lastLd; oBbOn = lastBb; xfN = 480
    }
    private fun loudness(buf: FloatArray, n: Int) {
        val volDb = Procs.volDb
        val lp = ldP
        if (ldOn && lp != null) {
            // Filters are redesigned only when the volume moves by 0.5 dB or more, or after ldVol
            // has been set to the 99 marker.
            if (Math.abs(volDb - ldVol) >= 0.5 || ldVol > 90.0) {
                ldSnap()
                ldVol = volDb
                ldBass = if (lp.smartLoud) lp.loudBassDb(volDb) else 0.0
                ldTreb = if (lp.smartLoud) lp.loudTrebDb(volDb) else 0.0
                // Bass loudness is split between two shelves, 86% at 90 Hz and 36% at 200 Hz.
                ldL.forEach { it.lowShelf(fs, 90.0, ldBass * 0.86) }
                ldL2.forEach { it.lowShelf(fs, 200.0, ldBass * 0.36) }
                ldH.forEach { it.highShelf(fs, 10000.0, ldTreb) }
                for (b in ldSs) {
                    // Above 3 dB of bass boost an extra 22 Hz section is designed; otherwise it is
                    // set to pass the signal unchanged.
                    if (ldBass > 3.0) b.pass(fs, 22.0, 0.6, true)
                    else { b.b0 = 1.0; b.b1 = 0.0; b.b2 = 0.0; b.a1 = 0.0; b.a2 = 0.0 }
                }
                // Auto-gain measures input through these copies, so its input level includes the
                // loudness curve.
                rLd[0].coefFrom(ldL[0]); rLd[2].coefFrom(ldL[1])
                rLd[1].coefFrom(ldH[0]); rLd[3].coefFrom(ldH[1])
                rLd[4].coefFrom(ldL2[0]); rLd[5].coefFrom(ldL2[1])
                bbDbNow = lp.bbNowDb(volDb)
                bbF.forEach { it.peaking(fs, lp.bbHz.coerceIn(30.0, 160.0), lp.bbQ(), bbDbNow) }
                headUpd(volDb, lp)
            }
            val ld = ldBass >= 0.05 || ldTreb >= 0.05
            val bb = bbDbNow >= 0.05
            // Filters are cleared when a path switches on, so it does not start from stale state.
            if (ld && !lastLd) for (i in 0..1) { ldL[i].reset(); ldL2[i].reset(); ldH[i].reset(); ldSs[i].reset() }
            if (bb && !lastBb) for (i in 0..1) bbF[i].reset()
            lastLd = ld; lastBb = bb
            if (ld || bb || xfN > 0) ldMix(buf, n, ld, bb)
        } else {
            if (ldBass != 0.0 || ldTreb != 0.0 || bbDbNow != 0.0) {
                ldSnap()
                // Zeroing the values and setting the 99 marker forces a full redesign once
                // loudness is enabled again.
                ldBass = 0.0; ldTreb = 0.0; bbDbNow = 0.0; ldVol = 99.0
                for (b in rLd) { b.b0 = 1.0; b.b1 = 0.0; b.b2 = 0.0; b.a1 = 0.0; b.a2 = 0.0 }
            }
            lastLd = false; lastBb = false
            if (xfN > 0) ldMix(buf, n, false, false)
        }
    }
    private fun ldMix(buf: FloatArray, n: Int, ld: Boolean, bb: Boolean) {
        var i = 0
        while (i < n * 2) {
            var d = buf[i].toDouble(); var d1 = buf[i + 1].toDouble()
            var l: Double; var r: Double
            if (ld) {
                l = ldSs[0].process(ldH[0].process(ldL2[0].process(ldL[0].process(d))))
                r = ldSs[1].process(ldH[1].process(ldL2[1].process(ldL[1].process(d1))))
            } else { l = d; r = d1 }
            if (bb) { l = bbF[0].process(l); r = bbF[1].process(r) }
            if (xfN > 0) {
                if (oLd) {
                    d = oSs[0].process(oH[0].process(oL2[0].process(oL[0].process(d))))
                    d1 = oSs[1].process(oH[1].process(oL2[1].process(oL[1].process(d1))))
                }
                if (oBbOn) { d = oBb[0].process(d); d1 = oBb[1].process(d1) }
                // The smoothstep runs over 480 frames, 10 ms at 48000 Hz; the first frame is
                // entirely the old chain.
                val t = 1.0 - xfN / 480.0
                val s = t * t * (3 - 2 * t)
                l = (l - d) * s + d; r = (r - d1) * s + d1
                xfN--
            }
            buf[i] = l.toFloat(); buf[i + 1] = r.toFloat()
            i += 2
        }
    }

    // Adds rectified, band-limited low-end harmonics.
    private fun virtualBass(buf: FloatArray, n: Int) {
        var i = 0
        while (i < n * 2) {
            // The amount glides by 0.1% per frame, so the stage keeps running until the glide has
            // died out.
            vbS += (vb - vbS) * 0.001
            val mono = (buf[i] + buf[i + 1]) * 0.5
            val low = vbLp[1].process(vbLp[0].process(mono))
            // Rectifying the low band creates harmonics, which the filters then limit to a band;
            // the result, scaled by 2.4 and the amount, is added equally to both channels.
            val h = (vbLp2.process(vbHp[1].process(vbHp[0].process(Math.abs(low)))) * 2.4 * vbS).toFloat()
            buf[i] += h; buf[i + 1] += h
            i += 2
        }
    }

    // Band-limited noise bursts for the corner test.
    private fun testFill(buf: FloatArray, n: Int) {
        if (nLo == 0.0) {
            // The two smoothing coefficients are set on first use, once fs is known.
            nLo = Math.exp(-1256.6370614359173 / fs)
            nHi = Math.exp(-37699.11184307752 / fs)
        }
        var i = 0
        while (i < n * 2) {
            // Noise is on for 0.4 s of every 0.6 s cycle; tT keeps counting across blocks.
            val on = tT % (0.6 * fs).toInt() < fs * 0.4
            val d = rnd.nextDouble() * 2
            nH = nH * nHi + (1 - nHi) * (d - 1)
            nL = nL * nLo + (1 - nLo) * nH
            // The output is half the difference of the two smoothed noises, written identically to
            // both channels.
            val f = if (on) ((nH - nL) * 0.5).toFloat() else 0f
            tT++
            buf[i] = f; buf[i + 1] = f
            i += 2
        }
    }
    private fun quadProc(buf: FloatArray, q: FloatArray, n: Int, tc: Int) {
        for (i in 0 until n) {
            val f = buf[i * 2]; val f1 = buf[i * 2 + 1]
            if (tc >= 0) {
                // A test drives one corner only: even corners from the left sample, odd corners
                // from the right.
                inF[0] = if (tc == 0) f else 0f; inF[1] = if (tc == 1) f1 else 0f
                inF[2] = if (tc == 2) f else 0f; inF[3] = if (tc == 3) f1 else 0f
            } else if (ai) {
                up!!.process(f, f1, u4)
                for (k in 0..3) inF[k] = u4[k]
            } else { inF[0] = f; inF[1] = f1; inF[2] = f; inF[3] = f1 }
            for (k in 0..3) {
                // Without the scene and outside a test, the corner chains and delays are bypassed.
                var d = if (!scene && tc < 0) inF[k].toDouble() else {
                    cgs[k] += (cg[k] - cgs[k]) * 0.002
                    chain[k].process(dl[k].push(inF[k]).toDouble()) * cgs[k]
                }
                if (dyn[k].active) d = dyn[k].process(d)
                mt.acc(k, d)
                q[i * 4 + k] = d.toFloat()
            }
        }
    }
    private fun hpProc(buf: FloatArray, n: Int, tc: Int) {
        // Nothing is done before configure() has built the renderer, and buf keeps its input.
        val b = bin ?: return
        var i = 0
        while (i < n * 2) {
            val f = buf[i]; val f1 = buf[i + 1]
            if (tc < 0) {
                hr!!.process(f, f1, ho)
                b.applyRoom(ho)
            } else {
                for (k in 0..3) inF[k] = 0f
                // Test input goes into one corner, taking the right sample for odd corners and the
                // left for even ones.
                inF[tc] = if (tc % 2 != 0) f1 else f
                for (k in 0..3) {
                    cgs[k] += (cg[k] - cgs[k]) * 0.002
                    var d = chain[k].process(inF[k].toDouble()) * cgs[k]
                    if (dyn[k].active) d = dyn[k].process(d)
                    hx[k] = d
                    hpE[k] += d * d
                }
                b.process(hx, ho)
            }
            buf[i] = ho[0].toFloat(); buf[i + 1] = ho[1].toFloat()
            i += 2
        }
        // Test levels are the block's mean energy per corner in dB, floored at -120 dB, and the
        // energy is reset afterward.
        if (tc < 0) hr?.let { h -> for (k in 0..3) Procs.hpLev[k] = h.lev[k] }
        else for (k in 0..3) { Procs.hpLev[k] = 10 * Math.log10(Math.max(1e-12, hpE[k] / n)); hpE[k] = 0.0 }
    }
    private fun sceneCore(buf: FloatArray, n: Int, tc: Int) {
        var i = 0
        while (i < n * 2) {
            val f = buf[i]; val f1 = buf[i + 1]
            if (tc >= 0) {
                inF[0] = if (tc == 0) f else 0f; inF[1] = if (tc == 1) f1 else 0f
                inF[2] = if (tc == 2) f else 0f; inF[3] = if (tc == 3) f1 else 0f
            } else if (m4 && ai) {
                up!!.process(f, f1, u4)
                inF[0] = u4[0]; inF[1] = u4[1]; inF[2] = u4[2]; inF[3] = u4[3]
            } else if (m4 && (classic || virt)) {
                inF[0] = f; inF[1] = f1; inF[2] = f; inF[3] = f1
            } else if (m4) {
                // Corners 2 and 3 get half the left-right difference, with opposite signs.
                val s = (f - f1) * 0.5f
                inF[0] = f; inF[1] = f1; inF[2] = s; inF[3] = -s
            } else {
                inF[0] = f; inF[1] = f1; inF[2] = 0f; inF[3] = 0f
            }
            // Without the 4-channel matrix only the front pair is rendered.
            val last = if (!m4 && tc < 0) 1 else 3
            for (k in 0..last) { cgs[k] += (cg[k] - cgs[k]) * 0.002; c[k] = chain[k].process(dl[k].push(inF[k]).toDouble()) * cgs[k] }
            // When wire is set under the matrix, the low band is added in put after encoding
            // instead of here.
            if (withLow && (!m4 || !wire)) { c[0] += lowBuf[i]; c[1] += lowBuf[i + 1] }
            // Front dynamics are skipped here under the wired matrix and run in put after
            // encoding, except with virt.
            for (k in 0..last) if (dyn[k].active && (!m4 || !wire || k >= 2 || virt)) c[k] = dyn[k].process(c[k])
            for (k in 0..last) mt.acc(k, c[k])
            if (!m4) { buf[i] = c[0].toFloat(); buf[i + 1] = c[1].toFloat() }
            else {
                for (k in 0..3) { hil[k].process(c[k], ha); h0[k] = ha[0]; h1[k] = ha[1] }
                enc(h0, h1, tc, eo)
                put(buf, i, eo[0], eo[1])
            }
            i += 2
        }
    }
    private var hdAuto = false; private var hdFix = 0.0; private var hdT = 1f; private var hdS = 1f
    private var hdKeep = 0.0; private var hdKeepDb = 0.0; private var hdNow = 0.0
    private var preBase = 1.0; private var pre = 1.0; private var preS = 1.0; private var agSeed = false
    /**
     * huG holds relative corner gains for the head-unit meter map; mkT and mkS are the makeup
     * target and its smoothed value.
     */
    private val huG = DoubleArray(4) { 1.0 }; private var huVis = false; private var chT = 1.0; private var headLin = 1.0; private var mkT = 1.0; private var mkS = 1.0
    private var ampCut = -1.0; private var agOn = true; private var agG = 1.0
    private var agSil = 0L; private var agLearn = 0L
    private val rLd = Array(6) { Biquad() }
    private var agIn = 0.0; private var agInF = 0.0; private var agOut = 0.0; private var agOutF = 0.0; private var agBlk = 0.0
    private var rideRaw = false
    private var keepHead = false
    private var sagCfg = false
    private var bassOwn = false
    private var bCeilW = 1.0
    private var oK = 1.0
    private var useEq = true; private var useComp = true; private var useLim = true
    private var compDisp = false; private var compAdapt = false
    private val compCfg = Comp()
    private var dispIn = -120.0
    private var volT = 1f; private var volS = 1f
    private var msOn = false
    private var midG = 1f; private var sideG = 1f; private var midS = 1f; private var sideS = 1f
    private var vb = 0.0; private var vbS = 0.0; private var vbInit = false
    private val vbLp = Array(2) { Biquad() }; private val vbHp = Array(2) { Biquad() }; private val vbLp2 = Biquad()
    private var ldOn = false; private var bbDbNow = 0.0
    private var safeOn = false
    private var ldP: Params? = null
    private var ldBass = 0.0; private var ldTreb = 0.0; private var ldVol = 99.0
    private val ldL = Array(2) { Biquad() }; private val ldH = Array(2) { Biquad() }; private var ldAmt = 1.0
    private val ldL2 = Array(2) { Biquad() }; private val ldSs = Array(2) { Biquad() }
    private val bbF = Array(2) { Biquad() }
    private var lastLd = false; private var lastBb = false
    private val oL = Array(2) { Biquad() }; private val oL2 = Array(2) { Biquad() }; private val oH = Array(2) { Biquad() }
    private val oSs = Array(2) { Biquad() }; private val oBb = Array(2) { Biquad() }
    /**
     * xfN counts down the remaining frames of the loudness crossfade.
     */
    private var oLd = false; private var oBbOn = false; private var xfN = 0

    /**
     * Shared by every instance, including analysis probes.
     */
    companion object {
        @Volatile @JvmStatic var floorOn = true
        @Volatile @JvmStatic var rideOn = true
        /**
         * agLast carries the last live auto-gain to the next instance's seed.
         */
        @JvmStatic var agAllowed = true
        @Volatile @JvmStatic var agLast = 1.0
        /**
         * One low-priority daemon thread runs every level-compensation job, so jobs never overlap.
         */
        private val compPool: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "cs-levelcomp").apply { isDaemon = true; priority = 1 }
        }
    }
}
