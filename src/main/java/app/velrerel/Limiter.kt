/*
 * Runs a lookahead peak limiter on interleaved float blocks, with an optional input trim that
 * backs off loud input and raises it again. guardIn runs before process: it measures the raw input
 * peak into inPk and scales the block by the smoothed trim gTrimS. process applies drive, turns
 * each frame's peak (including an inter-sample estimate) into a target gain, takes the minimum
 * over look+1 frames and box-averages it, then applies attack, hold and release to audio delayed
 * by look frames. guardUpdate runs after process and uses inPk and lastAvgDb from that block to
 * move gTrimDb. set must run once before process, because its first call sizes the delay line and
 * snaps the smoothed values.
 */
package app.velrerel

import kotlin.math.log10
import kotlin.ranges.coerceIn

// ─────────────────────────────── Limiter ───────────────────────────────
class Limiter(private val fs: Double) {
    /**
     * Volatile so another thread sees updates; reset() clears neither counter, so both only grow.
     */
    @Volatile var hits = 0; @Volatile var maxCut = 0.0
    /**
     * ceil is the linear ceiling, and ceilS follows ampCeil(ceil) per frame; rel is the per-frame
     * release coefficient.
     */
    private var ceil = 0.89; private var ceilS = ceil; private var att = 0.0
    private var rel = 0.0; private var look = 240; private var w = 0
    /**
     * buf is the interleaved delay line of ch*(look+1) floats, so the 482 matches 2*(240+1).
     */
    private var ch = 2; private var buf = FloatArray(482); private var g = 1.0
    private var drive = Math.pow(10.0, 0.0 / 20.0); private var driveS = drive   // dB→linear (smoothed)
    /**
     * lookT is a pending lookahead length that process swaps in behind a fade; first lets the
     * first set() apply values directly.
     */
    private var lookT = look; private var fade = 1f; private var first = true
    /**
     * holdN is the number of frames the gain is held after a new reduction; mute is the number of
     * frames the output stays silent after the delay line is rebuilt.
     */
    private var holdN = 0; private var soft = 0.0; private var softS = 0.0; private var mute = 0
    /**
     * lastG is the gain at the end of the last block; inDb is that block's input peak in dBFS with
     * drive removed.
     */
    @Volatile var lastG = 1.0; @Volatile var inDb = -120.0
    /**
     * Mean gain reduction in dB over the last process block, read by guardUpdate.
     */
    var lastAvgDb = 0.0; private set
    private var grAvg = 0.0; private var pkMx = 0.0
    var old = false
    // Guard auto-trim: reduce rapid, ridică lent
    private var guard = true
    /**
     * gTrimDb is the target trim (≤ 0 dB) and gTrimS its smoothed linear value; grE is gain
     * reduction smoothed over about 1 s, and qT is a decaying peak hold of the input.
     */
    private var gTrimDb = 0.0; private var gTrimS = 1.0; private var grE = 0.0; private var qT = 0.0
    @Volatile var guardDb = 0.0
    // Ride: trim automat pe input față de rideCeil, cu hold după fiecare reducere
    var ride = false; var rideMax = 0.0; var rideCeil = 0.0; private var rideHold = 0

    /**
     * Sets the trim at once, for example db=3 gives gTrimDb=-3 and gTrimS≈0.708, and blocks ride
     * from raising it for 3 s worth of samples.
     */
    fun rideStart(db: Double) {
        gTrimDb = -db.coerceIn(0.0, 12.0); gTrimS = Math.pow(10.0, gTrimDb / 20.0)
        rideHold = (3 * fs).toInt(); guardDb = -gTrimDb
    }

    /**
     * Ramps gTrimS 0.1% per frame toward the target and records the peak before scaling. It keeps
     * running while the trim is still recovering toward unity, even when guard and ride are off.
     */
    fun guardIn(b: FloatArray, n: Int, chans: Int) {
        inPk = 0.0
        if (guard || ride || !(gTrimS >= 0.9999)) {
            val tgt = Math.pow(10.0, gTrimDb / 20.0)
            var i = 0
            while (i < n * chans) {
                gTrimS += (tgt - gTrimS) * 0.001   // zipper-free
                for (c in 0 until chans) {
                    val a = Math.abs(b[i + c]).toDouble(); if (a > inPk) inPk = a
                    if (gTrimS < 0.9999) b[i + c] = (b[i + c] * gTrimS).toFloat()
                }
                i += chans
            }
        }
    }
    private var inPk = 0.0 // vârful input-ului din ultimul bloc (guardIn)
    /**
     * For guard, grE follows the larger of the block reduction and the weighted bass cut. Quiet
     * input raises the trim at 6 dB/s, grE above gOn lowers it at 1 dB/s down to -6, and light
     * activity raises it at 1 dB/s. Example: n=480 at 48 kHz gives dt=0.01, so one heavy block
     * lowers the trim by 0.01 dB.
     */
    fun guardUpdate(n: Int, bassCutDb: Double, rideOnly: Boolean = false) {
        if (!guard && !ride || n <= 0) return
        val dt = n / fs
        if (guard && !rideOnly) {
            val gr = maxOf(lastAvgDb, (if (bassPri) gBassPri else gBassW) * bassCutDb)
            grE += (gr - grE) * minOf(1.0, dt / 1.0)
            qT = maxOf(inPk, qT * Math.exp(-dt / 0.1))   // peak-hold cu cădere exp ~100ms
            // The held peak is compared with 40% of the ceiling referred back to input level.
            val quiet = inPk > 0.003 && qT < ceilS * 0.4 / maxOf(1e-6, driveS) && lastAvgDb < 0.5   // rearmare pe nivelul de lucru global
            if (!ride && quiet && gTrimDb < 0) { gTrimDb = minOf(0.0, gTrimDb + 6.0 * dt); grE = minOf(grE, gOn) }
            else if (grE > gOn) gTrimDb = maxOf(-6.0, gTrimDb - 1.0 * dt)
            else if (!ride && grE < 2.0 && inPk > 0.01) gTrimDb = minOf(0.0, gTrimDb + dt * 1.0)   // auto-growth: recuperare lentă când Guard e inactiv
        }
        // Ride keeps the trimmed peak under 97% of rc. It cuts by the overshoot, capped at 40 dB/s
        // and floored at -rideMax, and restarts the hold. Example: pk=1.0 with rc=1 gives
        // top=0.97, so the cut is about 0.26 dB. After the hold it raises the trim at 1.5 dB/s
        // below 60% of rc and at 0.5 dB/s between 60% and 80%.
        if (ride) {
            var rc = rideCeil
            if (!(rc > 0.0)) rc = ceilS / maxOf(1e-6, driveS)   // fără plafon explicit: plafonul efectiv raportat la input
            val pk = gTrimS * inPk; val top = 0.97 * rc
            if (pk > top) { gTrimDb = maxOf(-rideMax.coerceIn(0.0, 12.0), gTrimDb - minOf(20 * log10(pk / top), dt * 40.0)); rideHold = (3 * fs).toInt() }
            else if (rideHold > 0) rideHold -= n
            else if (pk < 0.6 * rc && inPk > 0.01) gTrimDb = minOf(0.0, gTrimDb + dt * 1.5)
            else if (pk < rc * 0.8 && inPk > 0.01) gTrimDb = minOf(0.0, gTrimDb + dt * 0.5)
        }
        guardDb = -gTrimDb
    }


    /**
     * Delay in frames, because each sample is read back look frames after it is written.
     */
    val latency get() = look
    /**
     * Clears the delay line and all gain state; look, hits and maxCut are kept.
     */
    fun reset() { buf.fill(0f); w = 0; g = 1.0; hc=0; fade = 1f; mute=0; for (r in tpH) r.fill(0.0); lastG = 1.0; gainInit(look) }
    /**
     * Release is floored at 5 ms, so 100 ms at 48 kHz gives rel=exp(-1/4800). After the first
     * call, a new lookahead goes only to lookT.
     */
    fun set(l: Lim) {
        tp = l.tp; bassPri = l.bassPri
        guard = l.guard && !old   // modul old: fără guard
        if (!guard && !ride) { gTrimDb = 0.0; guardDb = 0.0 }
        ceil = Math.pow(10.0, l.ceil / 20.0); rel = Math.exp(-1.0 / (Math.max(5.0, l.rel) * 0.001 * fs))
        // Drive is clamped to 0–12 dB and hold to 0–50 ms; soft stays 0 unless softOn or old is
        // set.
        drive = Math.pow(10.0, l.drive.coerceIn(0.0, 12.0) / 20.0); holdN = (l.hold.coerceIn(0.0, 50.0) * 0.001 * fs).toInt(); soft = if (l.softOn || old) l.soft.coerceIn(0.0, 1.0) else 0.0
        val lk = (l.look * 0.001 * fs).toInt().coerceIn(1, 4000); lookT = lk
        if (first) { first = false; look = lk; buf = FloatArray(ch * (look + 1)); w = 0; ceilS = ceil; softS = soft; driveS = drive }
        att = Math.exp(-1.0 / Math.max(1.0, lk / 3.0))
    }
    // safety-ceiling amp mode: Amp Cut (dB, pre) auto-apasă plafonul
    private var ampLin = 1.0
    var headLin = 1.0
    /**
     * Example: a 6 dB cut gives ampLin≈0.501.
     */
    fun setAmp(cutDb: Double) { ampLin = Math.pow(10.0, -cutDb.coerceIn(0.0, 6.0) / 20.0) }
    /**
     * With ampLin=1 and headLin=1 this returns c unchanged. With c=0.89 and ampLin≈0.501 it gives
     * max(0.89, 0.891)·0.501≈0.446.
     */
    fun ampCeil(c: Double): Double = kotlin.math.min(c, Math.max(c / headLin, 0.891) * ampLin * headLin)
    var bassPri = false
    // ─── True Peak detect (ISP): polyphase L=4, 12 taps/fază (sinc cu fereastră cosinus) ───
    private var tp = true; private val tpK = Array(3) { r -> DoubleArray(12) { n ->
        val x = (n - 5) - (r + 1) / 4.0; val s = if (Math.abs(x) < 1e-9) 1.0 else Math.sin(Math.PI * x) / (Math.PI * x)
        // Each phase r samples the window at (n-5)-(r+1)/4, which gives offsets of 1/4, 2/4 and
        // 3/4.
        s * (0.5 + 0.5 * Math.cos(Math.PI * x / 6.5)) } }   // faze 1,2,3 (/4)
    /**
     * Holds up to four channels, 12 past input samples each.
     */
    private var tpH = Array(4) { DoubleArray(12) }   // istorie per canal
    // ─── Minim glisant monoton (Lemire) ───
    // Deque pe index (capacitate look+3) cu minimul gain-ului țintă pe ultimele look+1 eșantioane.
    private var mq = DoubleArray(1); private var mi = LongArray(1); private var mh = 0; private var mt = 0; private var tN = 0L

    // ─── Medie glisantă (box) de lungime look peste minimul glisant ───
    private var boxN = 1; private var box = DoubleArray(1); private var boxSum = 0.0; private var boxW = 0
    private var rg = 1.0; private var hc = 0
    /**
     * The deque ring gets lookLen+3 slots; the box starts full of 1.0, so boxSum equals boxN and
     * the average begins at unity.
     */
    private fun gainInit(lookLen: Int) { mq = DoubleArray(lookLen + 3); mi = LongArray(lookLen + 3); mh = 0; mt = 0; tN = 0
        boxN = maxOf(1, lookLen); box = DoubleArray(boxN) { 1.0 }; boxSum = boxN.toDouble(); boxW = 0; rg = 1.0 }
    fun process(b: FloatArray, n: Int, chans: Int = 2) {
        // A change in channel count reallocates the delay line and drops the audio it held.
        if (chans != ch || buf.size != (look + 1) * chans) { ch = chans; buf = FloatArray(ch * (look + 1)); w = 0; gainInit(look) }
        if (box.size != maxOf(1, look)) gainInit(look)
        // Mn is the modulus for the deque ring indices; WAIT is the window length of look+1
        // frames.
        var Mn = mq.size; var WAIT = look + 1
        // Gain: coboară imediat sub tgt (hc=holdN), apoi hold, apoi release (rl când grAvg>1.5).
        val rl = Math.pow(rel, 0.3333333333333333)   // release de 3× mai lent
        var gainSum = 0.0
        var i = 0
        while (i < ch * n) {
            // One-pole smoothing with coefficient 0.001 per frame, so jumps in parameters don't
            // click.
            driveS += (drive - driveS) * 0.001
            ceilS += (ampCeil(ceil) - ceilS) * 0.001
            softS += (soft - softS) * 0.001
            // Knee: lkS/lk = lim·(1±0.4·softS2), cu softS2 atenuat de grAvg
            val lim = ceilS; val softS2 = softS / (grAvg * 2.0 + 1.0)   // auto-atenuare /(2·avg+1)
            // Example: lim=0.89 and softS2=0.5 give lkS≈1.068 and lk≈0.712.
            val lkS = lim * (1.0 + 0.4 * softS2); val lk = lim * (1.0 - 0.4 * softS2)
            var x = 0.0
            for (c in 0 until ch) { val a = driveS * Math.abs(b[i + c]); if (a > x) x = a }   // vârful post-drive pe toate canalele
            if (x > pkMx) pkMx = x
            if (tp) { for (c in 0 until ch) {   // ISP: vârf inter-eșantion pe semnalul de intrare
                val H = tpH[c]; System.arraycopy(H, 1, H, 0, 11); H[11] = b[i + c].toDouble()
                for (r in 0 until 3) { var y = 0.0; val k = tpK[r]; for (t in 0 until 12) y += H[t] * k[t]
                    val ip = Math.abs(y) * driveS; if (ip > x) x = ip } } }
            // gain țintă per eșantion
            val gb = if (x > lkS) lkS / x * 0.999 else 1.0
            // Back entries ≥ gb are popped, so values rise from head to tail and the head holds
            // the window minimum; then entries older than WAIT frames leave from the head.
            while (mt > mh && mq[(mt - 1) % Mn] >= gb) mt--; mq[mt % Mn] = gb; mi[mt % Mn] = tN; mt++
            while (mi[mh % Mn] <= tN - WAIT) mh++
            val raw = mq[mh % Mn]   // minimul pe fereastra de look+1 eșantioane
            tN++
            boxSum += raw - box[boxW]; box[boxW] = raw; boxW = (boxW + 1) % boxN
            // Because the minimum spans look+1 frames and the box spans look frames, the average
            // has fallen to gb by the frame the peak leaves the delay line.
            val tgt = minOf(1.0, boxSum / boxN)
            // Attack is instant; after holdN frames the gain releases toward tgt, using the slower
            // rl once grAvg exceeds 1.5 dB.
            if (tgt < rg) { rg = tgt; hc = holdN } else if (hc > 0) hc-- else { val r = if (grAvg > 1.5) rl else rel; rg = rg * r + (1 - r) * tgt }
            g = rg
            if (g < 0.999 && -20 * log10(g) > maxCut) maxCut = -20 * log10(g)   // maxCut doar la acțiune reală (g<0.999)
            val grDb = if (g < 0.9999) -20 * log10(g) else 0.0
            grAvg += (grDb - grAvg) * 0.0001
            // When the lookahead changes, the output fades down over 96 frames and the buffers are
            // rebuilt. It then stays muted for WAIT frames while fresh audio fills the delay line,
            // and fades up over 96 frames.
            if (lookT != look && mute == 0) {   // cross-fade: amuți gradual, rebuild, deschizi gradual
                fade -= 1f / 96f
                if (fade <= 0f) { fade = 0f; look = lookT; WAIT = look + 1; buf = FloatArray(ch * WAIT); w = 0; mute = WAIT; gainInit(look); Mn = mq.size }
            } else if (mute > 0) mute-- else if (fade < 1f) fade = Math.min(1f, fade + 1f / 96f)
            for (c in 0 until ch) buf[w * ch + c] = (b[i + c] * driveS).toFloat()
            // The slot after w holds the oldest frame, written look frames ago.
            val rd = (w + 1) % WAIT
            for (c in 0 until ch) {
                var y = buf[rd * ch + c] * g
                val a = Math.abs(y)
                // Above lk, tanh bends the level toward lim without reaching it; for example
                // lim=1, lk=0.8 and a=1.2 give ≈0.993. Without a knee, samples are hard-clipped
                // and counted.
                y = if (softS2 > 0.01 && a > lk) { val d = lim - lk; Math.signum(y) * (lk + d * Math.tanh((a - lk) / d)) }
                    else if (a > lim) { hits++; Math.signum(y) * lim } else y
                b[i + c] = (y * fade).toFloat()
            }
            gainSum += g
            w = rd; i += ch
        }
        // Example: a mean gain of 0.5 gives lastAvgDb≈6.02.
        lastG = g; lastAvgDb = if (n > 0) -20 * log10(Math.max(1e-6, gainSum / n)) else 0.0; inDb = if (pkMx > 1e-6) 20 * log10(pkMx / Math.max(1e-6, driveS)) else -120.0; pkMx = 0.0
    }

    /**
     * Tuning values shared by all instances: the bass-cut weights and the gOn threshold in dB.
     */
    companion object {
        @Volatile @JvmStatic var gBassW = 0.8
        @Volatile @JvmStatic var gBassPri = 0.8
        @Volatile @JvmStatic var gOn = 4.0
    }
}
