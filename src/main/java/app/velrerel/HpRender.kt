/*
 * Turns a stereo stream into binaural headphone output one sample pair per process() call, with
 * the spectral work done once every HOP samples in frame(). set() copies the parameters and builds
 * a lookup table of head-model magnitudes, delays and per-corner filter weights, either on the
 * caller's thread or on a shared background thread. The table is published through a volatile
 * field that frame() reads once per frame. Each frame analyses both channels with one complex FFT
 * and splits every bin into a direct part, placed by pan, and an ambient part sent to two fixed
 * angles. It then packs both outputs into one inverse FFT and overlap-adds them. Corner levels
 * from each frame feed the dynamics stage, whose gains steer the corner weights of the following
 * frames.
 */
package app.velrerel

import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Рендер для наушников: STFT (N=1024, hop 256) стерео → бинауральный выход.
 * В каждом бине оцениваются когерентность и панорама L/R; прямая часть проходит через
 * модель головы, интерполированную по 33 положениям панорамы, ambient-часть — через два задних угла.
 */
class HpRender(private val sampleRate: Double) {
    /**
     * N must stay a power of two for the radix-2 FFT and the bit-reversal table. The pool is one
     * daemon thread shared by every instance, so table builds from all renderers run one after
     * another.
     */
    companion object {
        const val N = 1024
        const val HOP = 256
        const val PANS = 33
        private val pool: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "cs-hp").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }
    }
    /**
     * Not changed once published. dML/dMR hold per-bin left/right magnitudes for each of the PANS
     * pan slots, and dTL/dTR hold each slot's per-ear delays in seconds. aML/aMR/aTL/aTR hold the
     * same for the two ambient angles, and w holds the per-bin linear weight of each of the four
     * corners.
     */
    private class Tab(nb: Int) {
        val dML = Array(PANS) { FloatArray(nb) };   val dMR = Array(PANS) { FloatArray(nb) }
        val dTL = DoubleArray(PANS);                val dTR = DoubleArray(PANS)
        val aML = Array(2) { FloatArray(nb) };      val aMR = Array(2) { FloatArray(nb) }
        val aTL = DoubleArray(2);                   val aTR = DoubleArray(2)
        val w = Array(4) { FloatArray(nb) }
        var depth = 0.5
    }
    private val numBins = N / 2 + 1
    /**
     * Assigned only after build has filled every array, so frame() never sees a half-filled table.
     */
    @Volatile private var tab: Tab? = null
    /**
     * Holds only the newest parameters. If several set() calls queue tasks before the pool runs,
     * the first task builds the latest copy, and the rest find null and return.
     */
    private val pending = AtomicReference<Params?>(null)
    /**
     * When true, set() builds on the calling thread and the new table is used from the next frame.
     */
    var sync = false

    /**
     * Applied at both analysis and synthesis, so the combined window is Hann, whose copies at a
     * hop of N/4 sum to a constant.
     */
    private val window = DoubleArray(N) { sqrt(0.5 - 0.5 * cos(2.0 * PI * it / N)) } // sqrt-Hann: COLA (hop=N/4)
    private val inLeft = DoubleArray(N); private val inRight = DoubleArray(N)
    private val overlap = Array(2) { DoubleArray(N) }
    /**
     * Output for the current hop. process() reads it before the frame that refills it, so output
     * lags input by at least HOP samples.
     */
    private val ready = Array(2) { FloatArray(HOP) }
    private var pos = 0
    private val powLL = DoubleArray(numBins); private val powRR = DoubleArray(numBins)
    private val crossRe = DoubleArray(numBins); private val crossIm = DoubleArray(numBins)
    private val depthSmooth = DoubleArray(numBins); private val panSmooth = DoubleArray(numBins)
    private val cornerGains = Array(4) { DoubleArray(numBins) { 1.0 } }
    /**
     * Per-frame factors for one-pole smoothers with 150 ms and 90 ms time constants. At 48 kHz,
     * smoothAlpha is about 0.965 and glide about 0.058.
     */
    private val smoothAlpha = exp(-HOP / (sampleRate * 0.150))
    private val glide = 1.0 - exp(-HOP / (sampleRate * 0.090))
    /**
     * Per-bin ramp from 0 at 150 Hz to 1 at 300 Hz. At 48 kHz, bin 4 (187.5 Hz) gets 0.25, and bin
     * 7 and above get 1.
     */
    private val gate = DoubleArray(numBins) { ((it * sampleRate / N - 150.0) / 150.0).coerceIn(0.0, 1.0) }

    private val re = DoubleArray(N); private val im = DoubleArray(N)
    /**
     * Bit-reversed index of each position, built with a reversed binary counter: for N=1024, index
     * 1 maps to 512 and index 2 to 256.
     */
    private val bitRev = IntArray(N).also { rev ->
        var j = 0
        for (i in 0 until N) { rev[i] = j; var bit = N shr 1; while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }; j = j or bit }
    }
    /**
     * Twiddle factors e^(-2πik/N) for the forward transform; fft() negates the sine for the
     * inverse.
     */
    private val cosTab = DoubleArray(N / 2) { cos(-2.0 * PI * it / N) }
    private val sinTab = DoubleArray(N / 2) { sin(-2.0 * PI * it / N) }
    // dB-уровни четырёх углов за последний кадр.
    val lev = DoubleArray(4)
    // Динамика по углам: получает lev, её усиления умножаются на веса углов.
    private val dynamics = HpDyn.create(sampleRate)
    /**
     * Read in every bin when steering corner weights, and handed back to dynamics.frame() at the
     * end of each frame.
     */
    private val dynGains = dynamics.gains()

    private val headRadius = 0.0875; private val soundSpeed = 343.0
    private val headFreq = soundSpeed / headRadius
    /**
     * Spherical-head model for one azimuth and frequency. It writes left magnitude, right
     * magnitude, left delay and right delay (in seconds) into out[0..3]. The left ear is measured
     * from +90° and the right from -90°, so positive azimuths favour the left ear.
     */
    private fun head(az: Double, f: Double, out: DoubleArray) {
        // Angular distance from 0°, folded into 0..180; for example, -270 gives 90.
        fun dif(a: Double): Double { var d = abs(a) % 360; if (d > 180) d = 360 - d; return d }
        fun mag(freq: Double, ear: Double): Double {
            val dd = dif(ear)
            // Shelf factor running from 2.0 for an ear facing the source down to 0.1 at 150° away
            // and beyond, because the cosine argument is capped at π.
            val shadow = 1.05 + 0.95 * cos(Math.toRadians(dd / 150 * 180).coerceAtMost(PI))
            // The returned magnitude of this one-pole/one-zero shape is near 1 at low frequencies
            // and tends to |shadow| at high ones.
            val ratio = 2.0 * PI * freq / (2 * headFreq)
            return sqrt((1 + ratio * ratio * shadow * shadow) / (1 + ratio * ratio))
        }
        val azR = Math.toRadians(az)
        // lat folds the azimuth into -90..90°, so front and rear sources at the same lateral angle
        // get the same delay. total is (r/c)(|lat| + |sin lat|), about 0.66 ms at 90°.
        val lat = asin(sin(azR))
        val total = headRadius / soundSpeed * (abs(asin(sin(azR))) + abs(sin(asin(sin(azR)))))
        val ml0 = mag(f, az - 90); val mr0 = mag(f, az + 90)
        // Scales both magnitudes so their mean square is 1, leaving only the left/right balance.
        val norm = sqrt((ml0 * ml0 + mr0 * mr0) / 2).coerceAtLeast(1e-9)
        var ml = ml0 / norm; var mr = mr0 / norm
        // Adds a high-frequency cut for rear sources that grows from nothing at 90° to -4.5 dB at
        // 180°. The blend reaches half the cut at 5 kHz (2.5e7 is 5000²), so at 180° and 5 kHz, g
        // is about 0.80.
        val shadowF = ((dif(az) - 90) / 90).coerceIn(0.0, 1.0)
        if (shadowF > 0) {
            val hf = 10.0.pow(-4.5 * shadowF / 20)
            val g = 1 - (1 - hf) * (f * f / (2.5e7 + f * f))
            ml *= g; mr *= g
        }
        out[0] = ml; out[1] = mr
        // Only the ear away from the source is delayed; the nearer ear gets zero.
        out[2] = if (lat >= 0) 0.0 else total; out[3] = if (lat >= 0) total else 0.0
    }
    /**
     * Total dB response of a corner's filter chain at f. It adds up the dB of each enabled
     * section, configured one at a time on a single reused Biquad.
     */
    private fun chainDb(cr: Corner, f: Double): Double {
        var s = 0.0
        val bq = Biquad()
        fun pass(freq: Double, slope: Int, high: Boolean) {
            if (freq <= 0) return
            // Slope 25 counts one Q 0.7071 section twice. Other slopes of 24 or more use a Q
            // 0.5412 and 1.3066 pair, and lower slopes use a single Q 0.7071 section. A frequency
            // of zero or less disables the filter.
            if (slope == 25) { bq.pass(sampleRate, freq, 0.7071, high); s += 2 * bq.magDb(sampleRate, f) }
            else if (slope >= 24) { bq.pass(sampleRate, freq, 0.5412, high); s += bq.magDb(sampleRate, f)
                bq.pass(sampleRate, freq, 1.3066, high); s += bq.magDb(sampleRate, f) }
            else { bq.pass(sampleRate, freq, 0.7071, high); s += bq.magDb(sampleRate, f) }
        }
        pass(cr.hp, cr.hpSl, true); pass(cr.lp, cr.lpSl, false)
        // Bands with gain under 0.01 dB, or centred at or above 0.45 of the sample rate, are
        // skipped.
        for (b in 0 until 10) if (abs(cr.eq[b]) > 0.01 && OCT10[b] < 0.45 * sampleRate) {
            bq.peaking(sampleRate, OCT10[b], 1.41, cr.eq[b]); s += bq.magDb(sampleRate, f)
        }
        // The shelf corner frequency is clamped to 30..200 Hz and its gain to ±12 dB. Below, soft
        // becomes a cut of up to 12 dB from a 5 kHz high shelf.
        if (abs(cr.bb) > 0.01) { bq.lowShelf(sampleRate, cr.bbHz.coerceIn(30.0, 200.0), cr.bb.coerceIn(-12.0, 12.0)); s += bq.magDb(sampleRate, f) }
        if (cr.soft > 0.05) { bq.highShelf(sampleRate, 5000.0, -cr.soft.coerceIn(0.0, 12.0)); s += bq.magDb(sampleRate, f) }
        return s
    }
    /**
     * Fills a new table and publishes it with one assignment; frame() keeps using the previous
     * table until then.
     */
    private fun build(p: Params) {
        val t = Tab(numBins)
        t.depth = p.aiDepth.coerceIn(0.0, 1.0)
        val buf = DoubleArray(4)
        val anchor = p.hpAz()
        for (i in 0 until PANS) {
            // The bracket reduces to i/(PANS-1), so slot 0 sits at anchor[1], slot 32 at anchor[0]
            // and slot 16 halfway between. frame() maps pan -1 to slot 0 and +1 to slot 32.
            val azSrc = anchor[1] + ((i * 2.0 / (PANS - 1)) - 1 + 1) / 2 * (anchor[0] - anchor[1])
            for (k in 0 until numBins) {
                head(azSrc, k * sampleRate / N, buf)
                t.dML[i][k] = buf[0].toFloat(); t.dMR[i][k] = buf[1].toFloat()
                // Delays depend only on azimuth, so rewriting them in every bin stores the same
                // value.
                t.dTL[i] = buf[2]; t.dTR[i] = buf[3]
            }
        }
        // Ambient slot 0 uses anchor[2] and is fed from the left input; slot 1 uses anchor[3] and
        // is fed from the right.
        listOf(anchor[2], anchor[3]).forEachIndexed { a, az ->
            for (k in 0 until numBins) {
                head(az, k * sampleRate / N, buf)
                t.aML[a][k] = buf[0].toFloat(); t.aMR[a][k] = buf[1].toFloat(); t.aTL[a] = buf[2]; t.aTR[a] = buf[3]
            }
        }
        for (c in 0 until 4) {
            val cr = p.hpCorners[c]
            // A solo outside 0..3 means no solo; otherwise only the soloed corner is non-zero. A
            // muted corner gets 0, and inv flips the sign.
            val lin = if ((p.solo < 0 || p.solo >= 4 || p.solo == c) && !cr.mute)
                Params.db2lin(cr.db + cr.lvl + p.hpDistDb(c)) * (if (cr.inv) -1.0 else 1.0)
                else 0.0
            for (k in 0 until numBins) {
                // The DC bin is evaluated at 10 Hz.
                val f = (k * sampleRate / N).coerceAtLeast(10.0)
                t.w[c][k] = (10.0.pow(chainDb(cr, f) / 20) * lin).toFloat()
            }
        }
        tab = t
    }
    /**
     * The copy goes to dynamics at once, so only the table can lag behind. When there is no table
     * yet, the build runs synchronously so that frame() has one straight away.
     */
    fun set(p: Params) {
        val params = p.copy(); dynamics.set(params)
        if (sync || tab == null) build(params)
        else { pending.set(params); pool.execute { pending.getAndSet(null)?.let { build(it) } } }
    }

    /**
     * Delays the spectral value (sr, si) by tl and tr seconds through the rotation e^(-iωt),
     * scales it by ml and mr, and adds it to the shared accumulators. The caller must zero the
     * accumulators before each bin.
     */
    private fun add(sr: Double, si: Double, ml: Double, mr: Double, tl: Double, tr: Double, om: Double) {
        val ph = om * tl; val c = kotlin.math.cos(ph); val s = -kotlin.math.sin(ph)
        accLRe += ml * (sr * c - si * s); accLIm += ml * (sr * s + si * c)
        val ph2 = om * tr; val c2 = kotlin.math.cos(ph2); val s2 = -kotlin.math.sin(ph2)
        accRRe += mr * (sr * c2 - si * s2); accRIm += mr * (sr * s2 + si * c2)
    }
    // reusable accumulators for HRTF add()
    private var accLRe = 0.0; private var accLIm = 0.0; private var accRRe = 0.0; private var accRIm = 0.0
    private val outLeftRe = DoubleArray(numBins); private val outLeftIm = DoubleArray(numBins)
    private val outRightRe = DoubleArray(numBins); private val outRightIm = DoubleArray(numBins)
    private val levEnergy = DoubleArray(4)
    // Сглаженные энергии для коррекции RMS: расчётная (numSmooth) и фактическая на выходе (denSmooth).
    private val numSmooth = DoubleArray(numBins); private val denSmooth = DoubleArray(numBins)

    /**
     * Emits the next output pair before storing the input at the tail of the analysis buffers.
     * Every HOP-th call runs frame(), which refills ready.
     */
    fun process(l: Float, r: Float, out: DoubleArray) {
        out[0] = ready[0][pos].toDouble(); out[1] = ready[1][pos].toDouble()
        inLeft[N - HOP + pos] = l.toDouble(); inRight[N - HOP + pos] = r.toDouble()
        if (++pos == HOP) { pos = 0; frame() }
    }

    /**
     * In-place iterative radix-2 transform. Neither direction divides by N.
     */
    private fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        for (i in 0 until N) { val j = bitRev[i]; if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t } }
        var len = 2
        while (len <= N) {
            // scale is the twiddle stride: with len 2 only index 0 is used, and with len N every
            // table entry is used.
            val half = len / 2; val scale = N / len
            var base = 0
            while (base < N) {
                for (j in 0 until half) {
                    val ei = j * scale; val wr = cosTab[ei]; val wi = if (inverse) -sinTab[ei] else sinTab[ei]
                    val a = base + j; val b = a + half
                    val rv = re[b] * wr - im[b] * wi; val iv = re[b] * wi + im[b] * wr
                    re[b] = re[a] - rv; im[b] = im[a] - iv; re[a] += rv; im[a] += iv
                }
                base += len
            }
            len = len shl 1
        }
    }

    private fun frame() {
        // Without a table, the whole frame is skipped, including the input shift.
        val t = tab ?: return
        // Left goes into the real part and right into the imaginary part, so one complex FFT
        // transforms both.
        for (i in 0 until N) { re[i] = inLeft[i] * window[i]; im[i] = inRight[i] * window[i] }
        fft(re, im, inverse = false)
        levEnergy.fill(0.0)
        for (k0 in 0 until numBins) {
            // Mirror bin used to separate the two spectra; for bins 0 and 512 it is the bin
            // itself.
            val k1 = (N - k0) % N
            // Bin frequency in rad/s, which add() uses to turn delays into phase.
            val om = 2.0 * PI * k0 * sampleRate / N
            // L = (X + conj(X₋)) * 0.5, R = (X - conj(X₋)) * (-0.5i)
            val aRe = re[k0]; val bRe = re[k1]; val aIm = im[k0]; val bIm = im[k1]
            val lRe = (aRe + bRe) * 0.5; val lIm = (aIm - bIm) * 0.5
            val rRe = (aIm + bIm) * 0.5; val rIm = (aRe - bRe) * -0.5
            val pL = lRe * lRe + lIm * lIm
            val pR = rRe * rRe + rIm * rIm
            // Auto and cross spectra are averaged over about 150 ms, so coherence and pan do not
            // follow per-frame noise.
            powLL[k0] = smoothAlpha * powLL[k0] + (1 - smoothAlpha) * pL
            powRR[k0] = smoothAlpha * powRR[k0] + (1 - smoothAlpha) * pR
            crossRe[k0] = smoothAlpha * crossRe[k0] + (1 - smoothAlpha) * (lRe * rRe + lIm * rIm)  // CSD real
            crossIm[k0] = smoothAlpha * crossIm[k0] + (1 - smoothAlpha) * (lIm * rRe - lRe * rIm)  // CSD imag
            val lr = powLL[k0]; val rr = powRR[k0]; val de = lr * rr; val se = lr + rr
            // Real part of the normalised cross spectrum. When both powers are near zero, the bin
            // counts as fully coherent and so gets no ambient.
            val coh = if (de < 1e-24) 1.0 else (crossRe[k0] / sqrt(de)).coerceIn(-1.0, 1.0)
            // Runs from +1 (left only) to -1 (right only); near-silent bins are centred.
            val rawPan = if (se < 1e-12) 0.0 else (powLL[k0] - powRR[k0]) / se
            // With coh 0, pan 0 and depth 0.5 this gives 0.8, while depth 1 is clamped to 0.9. A
            // hard-panned or coherent bin gives 0, negative coherence counts as 0, and the gate
            // removes ambient below 150 Hz.
            val ambRaw = ((1 - max(0.0, coh)) * (1 - rawPan * rawPan) * t.depth * 1.6).coerceIn(0.0, 0.9) * gate[k0]
            // веса углов плавно догоняют цель tab.w · усиления динамики
            for (c in 0 until 4) cornerGains[c][k0] += (t.w[c][k0] * dynGains[c] - cornerGains[c][k0]) * glide
            // на низких частотах (ниже gate) задние веса подмешиваются во фронт
            val ctGain = 1 - gate[k0]; val amF = 1 - ctGain * 0.5
            // ctGain is 1 below 150 Hz and 0 above 300 Hz. At the bottom, each front weight
            // becomes the mean of its front and rear corner; above 300 Hz it is the front corner
            // alone.
            val w0a = cornerGains[0][k0] * amF + cornerGains[2][k0] * 0.5 * ctGain
            val w1a = cornerGains[1][k0] * amF + cornerGains[3][k0] * 0.5 * ctGain
            val w0sq = w0a * w0a; val w1sq = w1a * w1a
            val pTotR = lr * w0sq; val pTotL = rr * w1sq
            var pan = rawPan
            val dnd = pTotR + pTotL
            // The weighted powers let corner weights move the image: equal powers with weights 1
            // and 0.5 give (1-0.25)/1.25 = 0.6. Near-silent weighted bins keep rawPan.
            if (!(dnd < 1e-14)) pan = (pTotR - pTotL) / dnd
            depthSmooth[k0] += (ambRaw - depthSmooth[k0]) * glide
            panSmooth[k0] += (pan - panSmooth[k0]) * glide
            // The square roots keep dC² + aC² = 1, so the split preserves energy.
            val dC = sqrt(1 - depthSmooth[k0]); val aC = sqrt(depthSmooth[k0])
            val pSm = panSmooth[k0]
            // прямая часть: взвешенные L и R сводятся в один источник
            val dirLRe = w0a * lRe; val dirLIm = w0a * lIm
            val dirRRe = w1a * rRe; val dirRIm = w1a * rIm
            val eL = w0sq * pL; val eR = w1sq * pR
            val l2Re = dirLRe + dirRRe
            val l2Im = dirLIm + dirRIm
            val l2P = eL + eR
            // The direct magnitude comes from the summed energies, so out-of-phase L and R do not
            // cancel. The coherent sum only supplies the phase, and only when it is above 0.3 of
            // that magnitude. Otherwise the louder weighted channel's phase is used, with ties
            // going to left.
            val l2Mag = sqrt(l2P)
            val dirMag = l2Mag * dC
            val l2CohMag = hypot(l2Re, l2Im)
            val repRe: Double; val repIm: Double
            if (l2CohMag > 1e-15 && l2CohMag > 0.3 * l2Mag) {
                // фаза когерентной суммы
                repRe = l2Re / l2CohMag; repIm = l2Im / l2CohMag
            } else if (eL >= eR) {
                // иначе фаза более громкого канала
                val n = sqrt(eL).coerceAtLeast(1e-30)
                repRe = dirLRe / n; repIm = dirLIm / n
            } else {
                val n = sqrt(eR).coerceAtLeast(1e-30)
                repRe = dirRRe / n; repIm = dirRIm / n
            }
            // HRTF прямой части: линейная интерполяция между соседними слотами панорамы
            val panW = (pSm + 1) / 2 * (PANS - 1); val pI = panW.toInt().coerceIn(0, PANS - 2); val pF = panW - pI
            val dmlR = t.dML[pI][k0] * (1 - pF) + t.dML[pI + 1][k0] * pF
            val dmrR = t.dMR[pI][k0] * (1 - pF) + t.dMR[pI + 1][k0] * pF
            val dtlR = t.dTL[pI] * (1 - pF) + t.dTL[pI + 1] * pF
            val dtrR = t.dTR[pI] * (1 - pF) + t.dTR[pI + 1] * pF
            // Reset per bin because add() only accumulates.
            accLRe = 0.0; accLIm = 0.0; accRRe = 0.0; accRIm = 0.0
            add(repRe * dirMag, repIm * dirMag, dmlR, dmrR, dtlR, dtrR, om)
            // Ambient takes the unweighted left and right spectra, scaled by the rear corner
            // gains.
            if (aC > 0.0001) {
                val a1Re = lRe * aC * cornerGains[2][k0]; val a1Im = lIm * aC * cornerGains[2][k0]
                add(a1Re, a1Im, t.aML[0][k0].toDouble(), t.aMR[0][k0].toDouble(), t.aTL[0], t.aTR[0], om)
                val a2Re = rRe * aC * cornerGains[3][k0]; val a2Im = rIm * aC * cornerGains[3][k0]
                add(a2Re, a2Im, t.aML[1][k0].toDouble(), t.aMR[1][k0].toDouble(), t.aTL[1], t.aTR[1], om)
            }
            // коррекция RMS: выход подтягивается к расчётной энергии прямой и ambient-частей
            var rmsCorrGain = 1.0
            // Smoothed output energy is pulled toward the smoothed sum of direct and ambient
            // energies, which leaves out interference between the two. The gain is limited to
            // 0.7..1.41, about ±3 dB.
            if (aC > 0.0001) {
                val aD = depthSmooth[k0]
                val g2 = cornerGains[2][k0]; val g3 = cornerGains[3][k0]
                val eAmb = aD * (pL * g2 * g2 * (t.aML[0][k0] * t.aML[0][k0] + t.aMR[0][k0] * t.aMR[0][k0])
                    + pR * g3 * g3 * (t.aML[1][k0] * t.aML[1][k0] + t.aMR[1][k0] * t.aMR[1][k0]))
                val eDir = dirMag * dirMag * (dmlR * dmlR + dmrR * dmrR)
                val eSa = smoothAlpha
                numSmooth[k0] = eSa * numSmooth[k0] + (1 - eSa) * (eDir + eAmb)
                val outEn = accLRe*accLRe + accLIm*accLIm + accRRe*accRRe + accRIm*accRIm
                denSmooth[k0] = eSa * denSmooth[k0] + (1 - eSa) * outEn
                if (denSmooth[k0] > 1e-20) rmsCorrGain = sqrt(numSmooth[k0] / denSmooth[k0]).coerceIn(0.7, 1.41)
                accLRe *= rmsCorrGain; accLIm *= rmsCorrGain; accRRe *= rmsCorrGain; accRIm *= rmsCorrGain
            }
            outLeftRe[k0] = accLRe; outLeftIm[k0] = accLIm; outRightRe[k0] = accRRe; outRightIm[k0] = accRIm
            // энергии углов для lev: фронт — прямая часть, тыл — ambient и подмешанная доля
            val ctr = amF * amF * (1 - depthSmooth[k0])
            val aSplit = 0.25 * ctGain * ctGain * (1 - depthSmooth[k0])
            levEnergy[0] += ctr * cornerGains[0][k0] * cornerGains[0][k0] * pL
            levEnergy[1] += ctr * cornerGains[1][k0] * cornerGains[1][k0] * pR
            levEnergy[2] += (depthSmooth[k0] + aSplit) * pL * cornerGains[2][k0] * cornerGains[2][k0]
            levEnergy[3] += (depthSmooth[k0] + aSplit) * pR * cornerGains[3][k0] * cornerGains[3][k0]
        }
        // Converts each corner's frame energy to dB, with a floor of -120 dB.
        for (c in 0 until 4) lev[c] = 10 * log10(max(1e-12, levEnergy[c] / 1.00663296e8))
        // Gains updated here first affect the corner weights in the next frame.
        dynamics.frame(lev, dynGains)
        // Упаковка выходов: Y = Lout + j·Rout, Y[N-k] = conj(Lout) + j·conj(Rout)
        for (k in 0 until numBins) {
            // Mirrors the separation above, so the inverse FFT's real part carries the left signal
            // and its imaginary part the right. Bins 0 and 512 have no mirror.
            re[k] = outLeftRe[k] - outRightIm[k]
            im[k] = outLeftIm[k] + outRightRe[k]
            if (k in 1 until N / 2) {
                re[N - k] = outLeftRe[k] + outRightIm[k]
                im[N - k] = -outLeftIm[k] + outRightRe[k]
            }
        }
        fft(re, im, inverse = true)
        // Fixed output scale, applied together with the synthesis window because fft() leaves the
        // inverse unscaled.
        val gain = 0.000345263671875
        for (i in 0 until N) {
            overlap[0][i] += re[i] * window[i] * gain
            overlap[1][i] += im[i] * window[i] * gain
        }
        // The first HOP samples are complete after this frame and become the next output block.
        // The rest shift down, and the tail is cleared for the next frame.
        for (ch in 0 until 2) {
            for (i in 0 until HOP) ready[ch][i] = overlap[ch][i].toFloat()
            System.arraycopy(overlap[ch], HOP, overlap[ch], 0, N - HOP)
            Arrays.fill(overlap[ch], N - HOP, N, 0.0)
        }
        // Drops the oldest hop so process() can fill the tail with new samples.
        System.arraycopy(inLeft, HOP, inLeft, 0, N - HOP)
        System.arraycopy(inRight, HOP, inRight, 0, N - HOP)
    }
}
