/*
 * Holds the whole sound setup as mutable fields and derives from it the curves, gains and delays
 * that the rest of the program applies. Most derived values start at sum(i), which adds, on the 31
 * ISO bands, the site DSP curve, the cached auto-boost, the user bands (directly or through a
 * cached fitted bank) and the headphone EQ. engineCurve, directCurve and chipTarget then fold in
 * tone, Bass and bass-boost, and chipShare and chipReal decide what the head-unit chip takes,
 * leaving eqRest or fxRest for the engine. Many checks read the shared state
 * ShizukuBridge.looping, Ak7604.on and huChip, so their answers change with it. Scene methods turn
 * speaker positions into per-corner delays and trims counted in 48 kHz samples, and load/save keep
 * everything through toJson/fromJson in shared preferences.
 */
package app.velrerel

import android.content.Context
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

// 31 точка 1/3 октавы 20..20000 Гц
val ISO31 = doubleArrayOf(20.0,25.0,31.5,40.0,50.0,63.0,80.0,100.0,125.0,160.0,200.0,250.0,315.0,
    400.0,500.0,630.0,800.0,1000.0,1250.0,1600.0,2000.0,2500.0,3150.0,4000.0,5000.0,6300.0,
    8000.0,10000.0,12500.0,16000.0,20000.0)

// PV register default: frequency, dB
val PV_DEFAULT: Array<DoubleArray> = arrayOf(
    doubleArrayOf(20.0,-8.0),doubleArrayOf(25.0,-7.0),doubleArrayOf(32.0,-5.5),
    doubleArrayOf(40.0,-3.0),doubleArrayOf(50.0,-1.0),doubleArrayOf(63.0,0.0),
    doubleArrayOf(80.0,0.0),doubleArrayOf(100.0,-1.5),doubleArrayOf(125.0,-3.0),
    doubleArrayOf(160.0,-3.5),doubleArrayOf(200.0,-4.0),doubleArrayOf(250.0,-4.5),
    doubleArrayOf(315.0,-4.0),doubleArrayOf(400.0,-3.5),doubleArrayOf(500.0,-3.5),
    doubleArrayOf(630.0,-3.5),doubleArrayOf(800.0,-3.5),doubleArrayOf(1000.0,-3.5),
    doubleArrayOf(1250.0,-3.5),doubleArrayOf(1600.0,-3.0),doubleArrayOf(2000.0,-2.0),
    doubleArrayOf(2500.0,-2.0),doubleArrayOf(3150.0,-2.0),doubleArrayOf(4000.0,-2.0),
    doubleArrayOf(5000.0,-2.0),doubleArrayOf(6300.0,-2.5),doubleArrayOf(8000.0,-3.0),
    doubleArrayOf(10000.0,-2.5),doubleArrayOf(12500.0,-2.5),doubleArrayOf(16000.0,-1.5),
    doubleArrayOf(20000.0,0.0),
)

// 10 octave bands 31.5..16000 Hz
val OCT10 = doubleArrayOf(31.5,63.0,125.0,250.0,500.0,1000.0,2000.0,4000.0,8000.0,16000.0)

/** EQ + config. */
class Params {
    // ── mode and routing
    var mode = Mode.STEREO
    var enabled = true
    var outCh = 2
    var matrix4 = false
    var matrixKind = "soft"
    var matrixDelay = "wire"
    var matrixPos = "fixed"                                 // "fixed", "car", "cal"
    // One pan and one phase value per corner. calDefault resets pan to 0 for even and 1 for odd
    // indices and phase to 0, the same as these starting values.
    val calPan = doubleArrayOf(0.0, 1.0, 0.0, 1.0)
    val calPh = DoubleArray(4)
    var quadWay = "quad"
    var quadRes = JSONObject()                              // way id → "ok"/"fail"
    var separation = 0.8
    var listen = "car"
    var profCar = ""; var profHp = ""
    var bufferFrames = 512
    var autoStart = true
    var radioMax = 40; var radioClip = 33
    var loopOut = "media"
    var loopVolMode = "auto"
    var loopVolPost = -1
    var loopVolEv = 0
    val forced: MutableSet<String> = linkedSetOf()
    var androidFx = true
    var useGlobal = false
    var submixOk = false; var submixBad = false
    var loopOk = false; var loopBad = false
    var autostartDone = false; var pinnedDone = false
    // ── head unit and direct control
    var direct = false
    var directSnap = ""
    var directResume = false
    var huDelay = false
    @Transient @Volatile var huChip: Set<String> = emptySet()  // "hp"/"lp" for the whole pair, "hp:<i>"/"lp:<i>" per corner
    @Transient @Volatile var huDly = false
    var eqChip = false
    var chipFx = false
    var chipHead = false
    @Transient var chipCurve: DoubleArray? = null
    @Transient var compByAndroid: Boolean = false
    // Cache for the last chipReal result.
    @Transient @Volatile private var realC: RealC? = null
    // ── EQ
    var eqLin = false
    var eqDyn = false
    var dynEqP = "dq_loud"; var dynEqAmt = 1.0; var dynEqOver = true
    @Transient var dynCurveX: DoubleArray? = null
    var usePv = false
    var useDsp = false
    var dspMig = false
    val siteDsp = DoubleArray(31)
    val sitePv = DoubleArray(31)
    var pvSrc = ""
    var pvName = ""
    var pvNorm = true
    var siteFreqs: JSONArray? = null
    var siteEqName = ""
    val user = DoubleArray(31)
    // userN holds one gain per band at freqsN(nBands). setBands replaces the array, so nBands and
    // userN.size change together.
    var nBands = 31
    var userN = DoubleArray(31)
    var bands32 = true
    var masterP = ""
    // bankC caches the fitted user bank, keyed by the band count and a copy of userN.
    @Transient @Volatile private var bankC: Bank? = null
    // boostKey and boostArr cache boostCurve. The key starts at Long.MIN_VALUE, so the first call
    // computes the curve.
    @Volatile private var boostKey = Long.MIN_VALUE
    @Volatile private var boostArr = DoubleArray(31)
    // base shape of the auto-boost: a little low bass and top, nothing in the middle
    private val BOOST_F = doubleArrayOf(20.0, 40.0, 60.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 12000.0, 20000.0)
    // Gains in dB, paired index by index with BOOST_F for interpLog.
    private val BOOST_G = doubleArrayOf(3.5, 3.5, 3.0, 2.0, 0.8, 0.0, 0.0, 0.3, 0.8, 1.5, 1.8, 1.2)
    val hpEq = DoubleArray(31)
    var hpEqName = ""
    var hpEqF = ""
    val lrDiff = DoubleArray(31)
    // ── gain, dynamics, loudness
    var preGain = 0.0
    var outGainDb = 0.0
    var autoHead = false
    var autoGain = true
    var headMan = false
    var headKeep = false
    var dynEng = false
    var dynAuto = false
    var dynLoopAndroid = false
    var dynPart = false
    var dynHead = 0.0
    val comp = Comp()
    val lim = Lim()
    var toneEng = false
    val tone = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    var toneOn = false
    var toneSoft = 0.5; var toneSoftOn = false; var toneLoud = 0.0
    var bassEng = false
    val bass = BassFx()
    var vBass = 0.0
    var ldBase = 0.0
    var ldShare = false
    var ldEng = false
    var smartLoud = true
    var smartLoudAmt = 1.0
    var bbOn = false
    var bbHz = 54.0
    var bbDb = 6.0
    var bbW = 1
    var bbSmart = false
    // ── extras
    val space = Space()
    val ir = IrCfg()
    var ddc = ""
    var xfeed = 0
    var monoHz = 120.0; var sideHi = 3.0; var widthOn = false
    var hfr = 0.5; var hfrOn = false
    var rvLo = 0.6; var rvLoOn = false
    var rvMid = 0.6; var rvMidOn = false
    var deEss = 0.0
    var normOn = false; var normDown = false; var normTarget = -16.0
    var earOn = false
    val earL = DoubleArray(10); val earR = DoubleArray(10)
    var vcOn = false
    var midDb = 0.0
    var width = 1.0
    var ai = false
    var aiDepth = 0.6
    // ── headphones
    val hpCorners = arrayOf(Corner(), Corner(), Corner(), Corner())
    var hpFront = 30.0; var hpRear = 110.0; var hpRot = 0.0
    val hpOff = DoubleArray(4)
    val hpDist = DoubleArray(4) { 1.0 }
    var hpRoom = 0.25
    @Transient var solo = -1
    // ── scene, speakers, delays
    var sceneOn = true
    val corners = Array(4) { Corner() }
    var fader = 0.0
    var levelComp = true
    var bassHz = 100.0
    var autoLevel = false
    var trimFixed = false
    val sceneOff = IntArray(4)
    var sceneShift = 0.0; var sceneDepth = 0.0; var sceneStep = 1
    var sideRef = "front"                                   // "front", "mid", "rear"
    var spkMoved = false
    val spk = Array(4) { DoubleArray(3) }
    val spkOk = BooleanArray(4)
    val head = DoubleArray(8)
    val siteHead = DoubleArray(8)
    val siteSpk = Array(4) { DoubleArray(3) }
    val siteAll = arrayListOf<Spk>()
    val allSpk = arrayListOf<Spk>()
    var subN = 0                                            // number of subwoofers in use
    var subRole = "sub"
    val subs = Array(2) { Corner() }
    val siteExtraMs = HashMap<String, Double>()
    var delaySrc = "site"
    var tempC = 15.0
    var siteTemp = Double.NaN
    // Called at the end of headDelays with this instance, after the geometric delays are written,
    // so a listener can adjust them.
    @Transient var onHead: ((Params) -> Unit)? = null
    @Transient var headBySite = false
    // ── site data
    var sitePre = 0.0
    var carW = 1.8; var carL = 4.3
    var carName = ""
    var lastSiteSync = 0L
    val siteMs = DoubleArray(4)
    val siteDb = DoubleArray(4)
    val siteComp = Comp()
    val siteLim = Lim()
    val siteCh = arrayOfNulls<JSONObject>(4)
    var siteChSig = ""; var siteChPreset = ""
    var siteChList = JSONArray()
    val appPresets = arrayListOf<JSONObject>()
    var sitePresets = JSONArray()
    var volPresets = JSONArray()
    var siteStyle = ""

    // Cache entry for chipReal: the chip path asked for, the TwDsp.chip value at that time, the
    // requested share and the response that came back.
    private class RealC(val who: Int, val tw: Int, val sh: DoubleArray, val r: DoubleArray)

    // True only when engine dynamics are off, the compressor or limiter is on, the ShizukuBridge
    // loop runs, the car profile is active, and, in direct mode, the engine itself owns the EQ.
    fun androidDynLoop(): Boolean = dynLoopAndroid && !dynEng &&
        (comp.on || lim.on) && ShizukuBridge.looping && !hp() && (!direct || directSelf())
    fun directToneEng(): Boolean = direct && toneEng && toneOn && ShizukuBridge.looping
    fun directBassEng(): Boolean = direct && bassEng && bass.on && ShizukuBridge.looping
    // The chip EQ counts only when it is enabled and huDelay is on, and either Ak7604 is active or
    // the head unit lists "eq" in huChip.
    fun eqChipNow(): Boolean = eqChip && huDelay && (Ak7604.on || "eq" in huChip)
    fun chipFxNow(): Boolean = chipFx && huDelay && (Ak7604.on || "bb" in huChip || "ld" in huChip)

    fun chipBb(): Boolean = Ak7604.on || "bb" in huChip
    fun chipLd(): Boolean = Ak7604.on || "ld" in huChip
    fun chipBbOn(): Boolean = chipHead && chipFxNow() && bbOn && chipBb()
    fun bbFold(): Boolean = bbOn && bbDb > 0.05 && chipFxNow() && !chipBbOn()
    // All zeros unless the boost is folded. Otherwise samples a 48 kHz peaking filter (Q 0.9,
    // centre clamped to 30..220 Hz, gain 0..8 dB) at each ISO band.
    fun bbCurve(): DoubleArray {
        val c = DoubleArray(31)
        if (!bbFold()) return c
        val pk = Biquad()
        pk.peaking(48000.0, bbHz.coerceIn(30.0, 220.0), 0.9, bbDb.coerceIn(0.0, 8.0))
        for (i in c.indices) c[i] = pk.magDb(48000.0, ISO31[i])
        return c
    }
    /** Share of the level-dependent loudness the engine itself adds (the chip does the rest). */
    fun ldLutMul(): Double = when { ldHybrid() -> ((smartLoudAmt - 1.0) / smartLoudAmt).coerceIn(0.0, 1.0); ldChipNow() -> 0.0; else -> 1.0 }
    // The engine's own loudness path needs chip effects to be live and the loop to be running.
    fun ldEngNow(): Boolean = ldEng && chipFxNow() && ShizukuBridge.looping
    fun ldChipNow(): Boolean = chipFxNow() && chipLd() && !ldEngNow()
    // v is a level in dB where more negative means quieter; depth is clamped to 40 dB. Hybrid: v
    // −30 with amount 1.5 gives 30·0.27·0.5 = 4.05 dB (cap 10). Own loudness: base 2 with amount 1
    // gives 2 + 8.1 = 10.1 dB (cap 15).
    fun loudBassDb(v: Double): Double {
        if (ldHybrid()) {
            val a = (-v).coerceIn(0.0, 40.0)
            return (a * 0.27 * (smartLoudAmt - 1.0).coerceIn(0.0, 2.0)).coerceAtMost(10.0)
        }
        if (smartLoud && !ldChipNow()) {
            val a = (-v).coerceIn(0.0, 40.0)
            val k = smartLoudAmt.coerceIn(0.0, 3.0)
            return (ldBase.coerceIn(0.0, 8.0) + a * 0.27 * k).coerceAtMost(15.0)
        }
        return 0.0
    }
    // Same pattern with a smaller slope. Own loudness with base 2, amount 1 and v −30 gives 0.7 +
    // 2.4 = 3.1 dB; hybrid caps at 4 dB and own loudness at 6 dB.
    fun loudTrebDb(v: Double): Double {
        if (ldHybrid()) {
            val a = (-v).coerceIn(0.0, 40.0)
            return (a * 0.08 * (smartLoudAmt - 1.0).coerceIn(0.0, 2.0)).coerceAtMost(4.0)
        }
        if (smartLoud && !ldChipNow()) {
            val a = (-v).coerceIn(0.0, 40.0)
            val k = smartLoudAmt.coerceIn(0.0, 3.0)
            return (ldBase.coerceIn(0.0, 8.0) * 0.35 + a * 0.08 * k).coerceAtMost(6.0)
        }
        return 0.0
    }
    // Zero when chip effects are live or the boost is off. With bbSmart the full bbDb (up to 12)
    // applies at v ≤ −12 and half of it at v ≥ 0. Example: bbDb 6 at v −6 gives 6·(0.5 + 0.25) =
    // 4.5 dB.
    fun bbNowDb(v: Double): Double {
        if (chipFxNow() || !bbOn) return 0.0
        val max = bbDb.coerceIn(0.0, 12.0)
        if (!bbSmart) return max
        val quiet = (-v).coerceIn(0.0, 12.0) / 12.0
        return max * (0.5 + 0.5 * quiet)
    }

    // Each target point snaps to a user band and stores the target minus what the site layers
    // already give there, clamped to ±12 dB. When two points land on the same band, the later one
    // wins.
    fun setEqTarget(t: List<Pair<Double, Double>>) {
        val freqs = fN()
        for ((tf, td) in t) {
            // nearest band on a log-frequency scale
            val idx = freqs.indices.minByOrNull { abs(ln(freqs[it] / tf)) } ?: continue
            // part of the target already supplied by the site DSP and the preset boost
            val base =
                (if (useDsp) interpLog(ISO31, siteDsp, freqs[idx]) else 0.0) +
                (if (usePv) interpLog(ISO31, boostCurve(), freqs[idx]) else 0.0)
            userN[idx] = (td - base).coerceIn(-12.0, 12.0)
        }
    }

    // Chip and engine share loudness only when sharing is on, the engine loudness path is off, the
    // amount is above 1.01 and the loop runs. The engine then takes (amount − 1)/amount of it,
    // e.g. 1.5 gives about 0.33.
    fun ldHybrid(): Boolean {
        return ldShare && !ldEng && smartLoud && chipFxNow() && smartLoudAmt > 1.01 && ShizukuBridge.looping
    }

    // Total low-end boost and the contribution of each source
    fun stackLow(): Pair<Double, List<Pair<String, Double>>> {
        // Each entry names a low-end source and its dB, with loudness and boost taken at the quiet
        // level −30. Entries at 0.05 dB or less are left out, and the total is the plain sum of
        // the entries.
        val brk = mutableListOf<Pair<String, Double>>()
        // With the chip EQ active, only the part the chip does not deliver (eqRest) in 40..200 Hz
        // counts.
        val eqa = if (eqChipNow()) eqRestMax(40.0, 200.0) else max(0.0, sumMax(40.0, 200.0))
        val bab = if (bass.on) max(0.0, bass.addAt(60.0)) else 0.0
        if (bass.on && bass.eqMode == "max") {
            brk.add("эквалайзер и «Бас» (большее)" to max(eqa, bab))
        } else {
            if (eqa > 0.05) brk.add("эквалайзер" to eqa)
            if (bab > 0.05) brk.add("«Бас»" to bab)
        }
        if (toneOn && tone[0] > 0.05) brk.add("тембр (низ)" to tone[0])
        val ld = if (smartLoud && !ldChipNow() || ldHybrid()) loudBassDb(-30.0) else 0.0
        if (ld > 0.05) brk.add("Loudness на тихой" to ld)
        val bb = bbNowDb(-30.0)
        if (bb > 0.05) brk.add("бас-буст" to bb)
        // Channel presets: over the four corners of the active profile, the largest positive value
        // among the first three octave bands plus the positive channel bass.
        val body = if (hp()) hpCorners else corners
        val preset = body.maxOf {
            max(0.0, it.eq.take(3).maxOrNull() ?: 0.0) + max(0.0, it.bb)
        }
        if (preset > 0.05) brk.add("пресеты/EQ каналов" to preset)
        return brk.sumOf { it.second } to brk
    }

    fun smoothStack(target: Double): List<String> {
        // Snapshot of every value the search may change. The order of s0 is fixed, because the
        // report at the end reads it by index.
        val s0: List<Any> = listOf(bass.on && bass.eqMode == "max", bbSmart, lim.on, bbDb, tone[0], ldBase, smartLoudAmt, bass.boost, bass.sub)
        // These modes are forced before the search, so the report lines below fire for any of them
        // that was off.
        bass.eqMode = "max"
        bass.eqAware = false
        bbSmart = true
        if (!lim.on) lim.apply("clean")
        // Шагами: убавляем самый весомый источник, пока стек не уложится в target.
        for (i in 0 until 120) {
            val (load, src) = stackLow()
            if (load <= target) break
            var moved = false
            // Sources are tried heaviest first. If the heaviest is at its floor, the next one is
            // tried in the same round.
            for ((name, w) in src.sortedByDescending { it.second }) {
                val ok = when (name) {
                    "бас-буст" -> if (bbOn && bbDb > 0.05) { bbDb = (bbDb - 0.5).coerceAtLeast(0.0); true } else false
                    "Loudness на тихой" -> if (ldBase > 0.05 || smartLoudAmt > 0.35) {
                        ldBase = (ldBase - 0.25).coerceAtLeast(0.0)
                        smartLoudAmt = (smartLoudAmt - 0.05).coerceAtLeast(0.3)
                        true
                    } else false
                    "тембр (низ)" -> if (tone[0] > 0.05) { tone[0] = (tone[0] - 0.5).coerceAtLeast(0.0); true } else false
                    "эквалайзер и «Бас» (большее)", "«Бас»" -> {
                        // в паре с эквалайзером «Бас» режем, только если большее даёт он
                        val beforeB = bass.addAt(60.0); val pick = if (name == "«Бас»") 0.0 else w
                        // For the combined entry, pick is its weight, so Bass is cut only when its
                        // own add at 60 Hz is within 0.05 dB of the larger value. For the
                        // Bass-only entry, pick 0 lets any add qualify.
                        if (bass.on && beforeB >= pick - 0.05 && (bass.boost > 0.05 || bass.sub > 0.05)) {
                            // Cuts whichever of boost and sub is larger, and boost on a tie.
                            if (bass.boost >= bass.sub) bass.boost = (bass.boost - 0.5).coerceAtLeast(0.0)
                            else bass.sub = (bass.sub - 0.5).coerceAtLeast(0.0)
                            true
                        } else false
                    }
                    // остальное этим поиском не убавляется
                    else -> false
                }
                if (ok) { moved = true; break }
            }
            if (!moved) break
        }
        val moves = mutableListOf<String>()
        // The boolean entries report switches that were turned on. The number entries report old →
        // new whenever they moved more than 0.01.
        if (s0[0] == false && bass.on) moves += "эквалайзер и «Бас» — не складываются (берётся большее)"
        if (s0[1] == false) moves += "бас-буст — сам убавляется на большой громкости"
        if (s0[2] == false) moves += "лимитер — включён «Чисто»"
        if (abs((s0[3] as Double) - bbDb) > 0.01) moves += "бас-буст: ${smoothStackF(s0[3] as Double)} → ${smoothStackF(bbDb)} дБ"
        if (abs((s0[4] as Double) - tone[0]) > 0.01) moves += "тембр (низ): ${smoothStackF(s0[4] as Double)} → ${smoothStackF(tone[0])} дБ"
        if (abs((s0[5] as Double) - ldBase) > 0.01 || abs((s0[6] as Double) - smartLoudAmt) > 0.01)
            moves += "Loudness: ${((s0[6] as Double) * 100).toInt()} % → ${(smartLoudAmt * 100).toInt()} %, ${smoothStackF(s0[5] as Double)} → ${smoothStackF(ldBase)} дБ"
        if (abs((s0[7] as Double) - bass.boost) > 0.01) moves += "«Бас», объём: ${smoothStackF(s0[7] as Double)} → ${smoothStackF(bass.boost)} дБ"
        if (abs((s0[8] as Double) - bass.sub) > 0.01) moves += "«Бас», глубина: ${smoothStackF(s0[8] as Double)} → ${smoothStackF(bass.sub)} дБ"
        return moves
    }
    // One decimal with a comma, e.g. 2.5 → "2,5".
    private fun smoothStackF(v: Double): String = "%.1f".format(v).replace('.', ',')
    /** Статический лифт из ручек: тембр, «Бас», эквалайзер и свёрнутый бас-буст. */
    fun staticLiftDb(): Double =
        (if (toneOn) tone[0].coerceAtLeast(0.0) else 0.0) +
            (if (bass.on) bass.addAt(60.0).coerceAtLeast(0.0) else 0.0) +
            staticEqDb() +
            (if (bass.on && bass.eqMode == "cap") bass.eqHead else 0.0) +
            (if (!eqChipNow() && bbFold()) bbDb.coerceIn(0.0, 8.0) else 0.0)
    /** Наибольший подъём эквалайзера ниже 200 Гц. */
    fun staticEqDb(): Double {
        // With the chip EQ only the residual up to 199 Hz counts. Otherwise the peak is taken over
        // the bands below 200 Hz (20..160 Hz), floored at 0, and in solo dynamic EQ every band
        // counts as 0.
        if (eqChipNow()) return eqRestMax(0.0, 199.0)
        val peak = (0 until 31).filter { ISO31[it] < 200.0 }.maxOf { if (dynSolo()) 0.0 else sum(it) }
        return maxOf(0.0, peak)
    }
    fun headStaticDb(): Double {
        val ld = if (smartLoud && !ldChipNow()) ldBase.coerceIn(0.0,8.0) else 0.0
        // Automatic headroom takes the larger of the manual dynHead and 75 % of static lift plus
        // loudness base plus the boost at −12. Example: lift 6, base 2, no boost gives
        // max(dynHead, 6). The result is clamped to 0..15.
        val autoStat = if (dynAuto) maxOf(dynHead, (staticLiftDb() + ld + bbNowDb(-12.0)) * 0.75) else dynHead
        return autoStat.coerceIn(0.0, 15.0)
    }
    /** Сколько Loudness добавит сверх базы на громкости v, с весом 0.6. */
    fun keepVolDb(v: Double): Double = if (smartLoud && !ldChipNow())
        ((loudBassDb(v) - ldBase.coerceIn(0.0, 8.0)) * 0.6).coerceIn(0.0, 9.0) else 0.0
    /** Добротность бас-буста по его ширине bbW. */
    fun bbQ(): Double = when (bbW) { 0 -> 1.4; 2 -> 0.55; else -> 0.9 }
    /** Сколько подъёма ложится на чип: пик доли чипа плюс бас-буст на чипе. */
    fun chipBoostDb(): Double {
        // Peak of the chip share plus 70 % of the chip bass-boost (bbDb up to 8). Example: peak 4
        // and bbDb 6 give 4 + 4.2 = 8.2 dB, clamped to 0..24. If chipShare throws, the peak stays
        // 0.
        var w = 0.0
        if (eqChipNow()) runCatching { chipShare() }.getOrNull()?.forEach { if (it > w) w = it }
        if (chipBbOn()) w += bbDb.coerceIn(0.0, 8.0) * 0.7
        return w.coerceIn(0.0, 24.0)
    }
    /** Экстры в direct идут через свой цикл ShizukuBridge. */
    fun directExtrasEng(): Boolean = direct && !directSelf() && ShizukuBridge.looping
    fun fxTarget(): DoubleArray {
        // The base is directCurve in direct mode, otherwise the summed curve with tone and Bass
        // folded in. The boost is added here unless the chip does it; an unfolded boost is added
        // only when extras don't run through the loop.
        val effBass = (direct && directBassEng())
        val extrasEng = directExtrasEng()
        val c = if (direct) directCurve() else foldCurve(curve(), false, false)
        if (bbOn && bbDb > 0.05 && !chipBbOn() && (bbFold() || !extrasEng)) {
            // свёрнутый бас-буст берёт готовую кривую, иначе — отклик пикового фильтра
            val bb = if (bbFold()) null else Biquad().apply {
                peaking(48000.0, bbHz.coerceIn(30.0, 160.0), bbQ(), bbDb.coerceIn(0.0, 12.0) * if (bbSmart) 0.75 else 1.0) }
            val bc = bb?.let { DoubleArray(31) { j -> it.magDb(48000.0, ISO31[j]) } } ?: bbCurve()
            for (i in 0 until 31) c[i] += bc[i]
        }
        // The subsonic roll-off is added only when Bass is not handled by the engine loop.
        if (bass.on && !effBass && !extrasEng) addSubsonic(c)
        return c
    }
    /** Подчастотный спад 4-го порядка ниже частоты subsonic. */
    private fun addSubsonic(c: DoubleArray) {
        // A subsonic frequency below 10 Hz means off. Example at fc 30 Hz: 20 Hz gives 1/(1 +
        // 5.06) ≈ −15.6 dB and 31.5 Hz ≈ −5.2 dB.
        if (bass.subsonic < 10.0) return
        val fc = bass.subsonic.coerceIn(10.0, 45.0)
        for (i in 0 until 31) {
            c[i] += 20 * log10(1.0 / (1.0 + (fc / ISO31[i]).pow(4.0)))
        }
    }
    /** Что остаётся на FX после того, что реально делает чип. */
    fun fxRest(): DoubleArray {
        // Subtracts, band by band, what the chip really achieves. Without the chip EQ the whole
        // target stays on FX.
        val t = fxTarget()
        if (!eqChipNow()) return t
        val reg = chipReal(chipShare())
        return DoubleArray(31) { t[it] - reg[it] }
    }
    fun chipTarget(): DoubleArray {
        // Unlike fxTarget, this starts from engineCurve outside direct mode and adds the boost
        // only when it is folded.
        val c = if (direct) directCurve() else engineCurve()
        if (bbFold()) {
            val bc = bbCurve()
            for (i in 0 until 31) c[i] += bc[i]
        }
        if (direct && bass.on && !directBassEng() && !directExtrasEng()) addSubsonic(c)
        return c
    }
    /** Доля чипа: ниже 35 Гц ничего, без chipHead не выше CHIP_LIFT, в пределах ±12 дБ. */
    fun chipShare(t: DoubleArray = chipTarget()): DoubleArray =
        DoubleArray(31) { i ->
            (if (ISO31[i] < 35.0) 0.0 else if (chipHead) t[i] else minOf(t[i], CHIP_LIFT)).coerceIn(-12.0, 12.0)
        }
    // Reads the companion's shared chipLiftDb, so all instances use one limit. Example for
    // chipShare with 6 dB and chipHead off: a 9 dB band gives 6 to the chip, and −15 dB is clamped
    // to −12.
    val CHIP_LIFT: Double get() = chipLiftDb
    fun eqRest(): DoubleArray {
        val t = chipTarget()
        val reg = chipReal(chipShare(t))
        return DoubleArray(31) { t[it] - reg[it] }
    }
    /** Реальный отклик чипа на долю sh; последний расчёт кешируется. */
    fun chipReal(sh: DoubleArray): DoubleArray {
        // who is 1 for Ak7604, 2 for "eq" in huChip, and 0 otherwise. A cache hit needs the same
        // path, the same TwDsp.chip and an equal share, and it returns a copy that callers may
        // change.
        val who = if (Ak7604.on) 1 else if ("eq" in huChip) 2 else 0
        realC?.let { c ->
            if (c.who == who && c.tw == TwDsp.chip && c.sh.contentEquals(sh))
                return c.r.copyOf()
        }
        // When no chip model applies, or the model throws, the requested share is taken as
        // achieved exactly.
        val real = runCatching {
            when {
                who == 1 -> Ak7604.realDb(sh)
                who == 2 && TwDsp.on(Engine.app) -> TwDsp.realDb(sh)
                else -> null
            }
        }.getOrNull() ?: sh.copyOf()
        // Both arrays are stored as copies, so later changes by callers leave the cache intact.
        realC = RealC(who, TwDsp.chip, sh.copyOf(), real.copyOf())
        return real
    }
    // Starts at 0, so the result is never negative. Bands outside lo..hi are skipped.
    fun eqRestMax(lo: Double = 0.0, hi: Double = 1e9): Double {
        val r = eqRest(); var m = 0.0
        for (i in 0 until 31) { val f = ISO31[i]; if (f in lo..hi && r[i] > m) m = r[i] }
        return m
    }

    // Negative headroom equal to the chip boost, only when chipHead is set and some chip path is
    // live.
    fun chipHeadDb(): Double = if (chipHead && (eqChipNow() || chipFxNow())) -chipBoostDb() else 0.0

    // Corner filters are linked in pairs only in the car profile with Ak7604, huDelay and the chip
    // handling HP or LP.
    fun fltPaired(): Boolean = huDelay && Ak7604.on && !hp() && (huChip.contains("hp") || huChip.contains("lp"))
    fun alignPairs() { if (!fltPaired()) return; pairFlt(0); pairFlt(2) }
    // copies corner i's HP/LP filter settings onto its sibling corner (i xor 1)
    fun pairFlt(i: Int) { if (!fltPaired() || i !in 0..3) return
        // In the order FL, FR, RL, RR used by dist, this copies FL→FR and RL→RR when called from
        // alignPairs.
        val a = corners[i]; val b = corners[i xor 1]; b.hp = a.hp; b.hpSl = a.hpSl; b.lp = a.lp; b.lpSl = a.lpSl }
    // a kind with per-corner entries applies only to the listed corners; without them it applies to all
    fun chipDoes(kind: String, i: Int): Boolean { val chip = huChip
        return huDelay && kind in chip && ("$kind:$i" in chip || chip.none { it.startsWith("$kind:") }) }
    // snapshot of the mode/routing flags, restored by directRestore()
    fun directSave() { directSnap = JSONObject().put("hu", huDelay).put("eqChip", eqChip).put("chipFx", chipFx).put("eqLin", eqLin)
        .put("outCh", outCh).put("m4", matrix4).put("listen", listen).put("afx", androidFx).put("q", Out.quadActive).toString() }
    // An empty or unreadable snapshot returns false and changes nothing. setListen runs first
    // because it loads the other profile through fromJson, and the flags below are then set from
    // the snapshot. The snapshot is cleared, so it applies once.
    fun directRestore(): Boolean { val j = runCatching { JSONObject(directSnap) }.getOrNull() ?: return false
        val newListen = j.optString("listen", listen)
        if (newListen != listen) setListen(newListen)
        huDelay = j.optBoolean("hu", false)
        // Missing keys fall back: huDelay, the chip flags and quad to false, androidFx to true,
        // and the rest to their current values.
        eqChip = j.optBoolean("eqChip", false); chipFx = j.optBoolean("chipFx", false)
        eqLin = j.optBoolean("eqLin", eqLin); outCh = j.optInt("outCh", outCh)
        matrix4 = j.optBoolean("m4", matrix4); androidFx = j.optBoolean("afx", true); Out.quadActive = j.optBoolean("q", false)
        directSnap = ""; return true }
    // sets userN so that the total (site curve + user) at band i equals v; with usePv the other bands are re-solved to keep their totals
    fun setEqTotal(fq: DoubleArray, i: Int, v: Double, quick: Boolean = false) {
        // Without the preset boost the site layer does not depend on userN, so one subtraction is
        // exact. Example: site 1.5 at band i and v 4 give userN[i] = 2.5.
        if (!usePv) { userN[i] = v - siteAt(fq[i]); return }
        val n = minOf(fq.size, userN.size)
        // maxb is the total each band must end at: v at band i and the current total at every
        // other band. boostCurve reacts to userN, so changing one band shifts the others.
        val maxb = DoubleArray(n) { j -> if (j == i) v else siteAt(fq[j]) + userN[j] }
        // bisection of userN[k] in [-24, 24] dB, rounded to 0.001
        fun solve(k: Int) { var lo = -24.0; var hi = 24.0
            // 32 halvings of the 48 dB range reach far below 0.001 dB; quick mode's 12 halvings
            // reach about 0.01 dB.
            repeat(if (quick) 12 else 32) { val mid = (lo + hi) / 2; userN[k] = mid; if (siteAt(fq[k]) + mid < maxb[k]) lo = mid else hi = mid }
            userN[k] = Math.round((lo + hi) / 2 * 1000) / 1000.0 }
        solve(i)
        // Up to 4 passes solve again every band whose total drifted more than 0.01 dB, and stop
        // early after a pass with no change.
        if (!quick) repeat(4) { var sat = false
            for (mj in 0 until n) { val over = siteAt(fq[mj]) + userN[mj] - maxb[mj]; if (Math.abs(over) > 0.01) { solve(mj); sat = true } }; if (!sat) return }
    }

    fun siteAt(f: Double): Double =
        (if (useDsp) interpLog(ISO31, siteDsp, f) else 0.0) + (if (usePv) interpLog(ISO31, boostCurve(), f) else 0.0)

    fun fN(): DoubleArray = freqsN(nBands)

    fun userAt(f: Double): Double = interpLog(fN(), userN, f)

    // Switches Bass to cap mode and sets its cap. With own set while the mode is max, positive
    // user bands first give up what Bass adds at their frequency, rounded to 0.1 dB.
    fun bassStack(own: Boolean = false, set: String = masterP) {
        if (!bass.on) return
        if (own && bass.eqMode == "max") {
            val staticEqDb = staticEqDb()
            val ds = fN()
            for (i in userN.indices) {
                if (i < ds.size) {
                    val d = userN[i]
                    // positive user bands give up what the bass boost already adds there
                    if (d > 0.0) userN[i] = Math.round((d - minOf(d, bass.addAt(ds[i]))) * 10) / 10.0
                }
            }
            // The first staticEqDb was read before the edits, so this keeps the lift removed from
            // the EQ, never below 0.
            bass.eqHead = maxOf(0.0, staticEqDb - staticEqDb())
        }
        bass.eqMode = "cap"
        bass.eqAware = true
        val d = maxOf(0.0, bass.boost) + maxOf(0.0, bass.sub)
        val stack = BassPresets.stackOf(set, bass.preset)
        // Example: boost 4, sub 3, EQ bass 2, room 3 and floor 6 give ceil(12) = 12. The −1e-9
        // stops a value a hair above a whole number from rounding up, and the result is clamped to
        // 6..30 dB.
        bass.cap = Math.ceil(maxOf(stack.floor, d + eqBassDb(bass.fc) + stack.room) - 1e-09).coerceIn(6.0, 30.0)
    }

    // Scale starts at 1 and only shrinks. Each band up to 250 Hz where Bass adds at least 0.5 dB
    // limits it to (cap − EQ there)/add. Example: cap 12, d 7, add 7 and EQ 8 give 4/7, so the
    // result is 12 − 4 = 8.
    fun bassEqLow(): Double {
        val d = maxOf(0.0, bass.boost) + maxOf(0.0, bass.sub)
        if (bass.on && bass.eqMode == "cap" && d > 0.0) {
            val list = if (toneOn) listOf(
                Biquad().apply { lowShelf(48000.0, Tone4.FREQ[0], tone[0].coerceIn(-12.0, 12.0)) },
                Biquad().apply { peaking(48000.0, Tone4.FREQ[1], 0.6, tone[1].coerceIn(-12.0, 12.0)) }
            ) else emptyList()
            val eqBassDb = eqBassDb(bass.fc)
            var scale = 1.0
            for (i in 0 until 31) {
                val f = ISO31[i]
                if (f > 250.0) break
                val add = bass.addAt(f, raw = true)
                if (add < 0.5) continue
                var chEq = 0.0
                // Channel EQ at f is the larger of the channel bass and the octave EQ interpolated
                // at f, taken over the two front corners.
                for (corner in corners.take(2)) chEq = maxOf(chEq, maxOf(maxOf(0.0, corner.bb), interpLog(OCT10, corner.eq, f)))
                val eqAt = sum(i) + chEq
                var toneDb = 0.0
                for (biquad in list) toneDb += biquad.magDb(48000.0, f)
                // The EQ level used here is capped by eqBassDb.
                val min = minOf(eqBassDb, eqAt + toneDb)
                scale = minOf(scale, (bass.cap - min).coerceAtLeast(0.0) / add)
            }
            return bass.cap - scale * d
        }
        // Outside cap mode, or with no Bass add, the plain EQ bass figure is returned.
        return eqBassDb(bass.fc)
    }

    fun eqBassDb(fc: Double): Double {
        // Sum of three parts: the highest layered EQ up to fc (floored at 0), the largest
        // front-channel figure (channel bass or octave bands at or below fc), and positive low
        // tone when tone is on.
        val max = maxOf(0.0, sumMax(0.0, fc))
        var chMax = 0.0
        for (corner in corners.take(2)) {
            var cornerMax = maxOf(0.0, corner.bb)
            for (i in 0 until 10) if (OCT10[i] <= fc) cornerMax = maxOf(cornerMax, corner.eq[i])
            chMax = maxOf(chMax, cornerMax)
        }
        return maxOf(0.0, max) + chMax + (if (toneOn) maxOf(0.0, tone[0]) else 0.0)
    }

    // Max mode: positive EQ gives up what Bass adds, e.g. eq 5 and add 3 give 2, 5 and 2 + 3 (just
    // 2 for a channel). In cap mode and in the other modes, a channel view gets null.
    fun bassVis(f: Double, eq: Double, channel: Boolean = false): BassVis? {
        if (!bass.on) return null
        return when (bass.eqMode) {
            "max" -> {
                val add = bass.addAt(f)
                val cut = if (eq > 0.0) minOf(eq, add) else 0.0
                val rest = eq - cut
                BassVis(rest, eq, rest + (if (channel) 0.0 else add))
            }
            "cap" -> {
                if (channel) return null
                val low = bass.addAt(f, bassEqLow())
                val full = bass.addAt(f, raw = true)
                BassVis(eq + low, eq + full, eq + low)
            }
            else -> if (channel) null else BassVis(0.0, 0.0, eq + bass.addAt(f))
        }
    }

    // per-band sum of the EQ layers
    fun sum(i: Int): Double =
        (if (useDsp) siteDsp[i] else 0.0) + (if (usePv) boostCurve()[i] else 0.0) +
        userIso(i) + (if (hp()) hpEq[i] else 0.0)

    /** Банк своей сетки полос: сами полосы, их уставки и отклик на ISO-сетке. */
    private class Bank(val n: Int, val u: DoubleArray, val g: DoubleArray, val iso: DoubleArray)

    /** Кривая авто-буста по 31 полосе; кешируется по ключу из пресетов, Тона и полос. */
    fun boostCurve(): DoubleArray {
        fun lg(d: Double): Double = ln(d)
        val cs = masterP.split("+").filter { it.isNotEmpty() }
        // The key combines masterP, tone, toneOn, userN and nBands. Changes to anything else read
        // below, such as the MasterPresets list, do not recompute the curve.
        val key = ((masterP.hashCode().toLong() * 31 + tone.contentHashCode() + (if (toneOn) 7 else 0)) * 31 + userN.contentHashCode()) * 31 + nBands
        if (key == boostKey) return boostArr
        val presets = cs.mapNotNull { id -> MasterPresets.list.find { it.id == id } }
        // The tone for the shape is averaged per knob over the chosen presets, with missing values
        // as 0. Without presets it is the user's tone when on, else a default tilt.
        val t = if (presets.isNotEmpty()) DoubleArray(4) { i -> presets.map { it.tone?.getOrElse(i) { 0.0 } ?: 0.0 }.average() }
                else if (toneOn) tone.copyOf() else doubleArrayOf(2.0, 0.0, 1.0, 1.5)
        val u = DoubleArray(31) { userIso(it) }
        val umax = u.maxOf { abs(it) }
        val quiet = cs.isEmpty() && !toneOn
        // With no presets and no tone, the level goes from 0.8 to 0.9 as the largest user band
        // goes from 0.3 to 1.0 dB. With presets it averages 0.8 for a clean limiter, 0.5 for none
        // and 1.0 otherwise.
        val lvl = if (quiet) ((umax - 0.3) / 0.7).coerceIn(0.0, 1.0) * 0.1 + 0.8
                else if (presets.isEmpty()) 0.9
                else presets.map { when (it.lim) { "clean" -> 0.8; "off" -> 0.5; else -> 1.0 } }.average()
        val shape = DoubleArray(31) { i -> (interpLog(BOOST_F, BOOST_G, ISO31[i]) * lvl + ToneShape.at(t, ISO31[i]) * 0.35).coerceAtLeast(0.0) }
        // сглаживание 1-2-1 и поправка на собственные полосы пользователя
        val out = DoubleArray(31) { i ->
            val v = (shape[i.coerceAtLeast(1) - 1] + 2 * shape[i] + shape[(i + 1).coerceAtMost(30)]) / 4
            // Edge bands repeat themselves in the 1-2-1 mix. A positive user band lowers the boost
            // by 60 % of it. A cut between −1 and −2 dB scales the boost from 1 down to 0.3 (−1.5
            // gives 0.65), and deeper cuts scale it by 0.3. The result is clamped to 0..4 dB.
            val vv = if (u[i] > 0) v - u[i] * 0.6 else if (u[i] < -1) v * if (u[i] > -2) ((u[i] + 1) * 0.7 + 1.0) else 0.3 else v
            vv.coerceIn(0.0, 4.0)
        }
        // The array is published before the key, so a thread that sees the new key also sees its
        // array.
        boostArr = out
        boostKey = key
        return out
    }
    fun boostMean(): Double = boostCurve().average()

    fun userIso(i: Int): Double {
        if (!userBank()) return userAt(ISO31[i])
        return bank().iso[i]
    }

    /** Банк под текущие полосы пользователя; пересчитывается только при их смене. */
    private fun bank(): Bank {
        // A cache hit needs the same band count and equal contents. The copy taken here keeps
        // later edits to userN from changing the cached bank.
        val un = userN
        val cached = bankC
        if (cached != null && cached.n == nBands && cached.u.contentEquals(un)) return cached
        val u = un.copyOf()
        val g = Eq31.fitUser(48000.0, u)
        return Bank(u.size, u, g, Eq31.userResp(48000.0, g, ISO31)).also { bankC = it }
    }

    /** Смена числа полос: уставки переносятся на новую сетку по лог-интерполяции. */
    fun setBands(n: Int) {
        // The count is clamped to 10..32. Example 31 → 10: each new centre 20·1000^(i/9) reads the
        // old curve by log interpolation, held flat beyond its ends.
        val count = n.coerceIn(10, 32)
        if (count == nBands) return
        val oldF = fN()
        val oldU = userN.copyOf()
        nBands = count
        val newF = fN()
        userN = DoubleArray(count) { interpLog(oldF, oldU, newF[it]) }
    }

    // Corner delay plus the front side adjustment, rounded to samples, plus the scene offset; then
    // the smallest is subtracted. Example: 1.0, 0.5, 0, 0 ms with sceneOff[0] = 2 give 50, 24, 0,
    // 0 samples, so about 1.042, 0.5, 0, 0 ms.
    fun finalMs4(): DoubleArray {
        val adj = sideAdjMs()
        return DoubleArray(4) { i -> (((corners[i].ms + (if (i < 2) adj[i] else 0.0)) * 48.0).roundToLong() + sceneOff[i]).toDouble() }
            .let { f -> val mn = f.min(); DoubleArray(4) { i -> (f[i] - mn) / 48.0 } }
    }

    fun curve(): DoubleArray = DoubleArray(31) { sum(it) }

    fun directCurve(): DoubleArray = foldCurve(if (dynSolo()) DoubleArray(31) else curve(), directBassEng(), directToneEng())

    /** Добавляет к кривой Тон и Бас, если они не идут через движок (bEng/tEng). */
    private fun foldCurve(c: DoubleArray, bEng: Boolean, tEng: Boolean): DoubleArray {
        // With Bass on the engine in max mode, positive bands give up the Bass add, because the
        // engine applies Bass itself.
        if (bEng && bass.eqMode == "max") for (i in 0 until 31) if (c[i] > 0) c[i] -= minOf(c[i], bass.addAt(ISO31[i]))
        // Tone is four 48 kHz biquads: a low shelf, two peaking filters with Q 0.6 and a high
        // shelf, with gains clamped to ±12 dB.
        val dT = if (toneOn && !tEng) Array(4) { i -> Biquad().apply {
            val g = tone[i].coerceIn(-12.0, 12.0)
            when (i) { 0 -> lowShelf(48000.0, Tone4.FREQ[0], g); 3 -> highShelf(48000.0, Tone4.FREQ[3], g); else -> peaking(48000.0, Tone4.FREQ[i], 0.6, g) }
        } } else null; val dBLow = if (bass.on && !bEng && bass.eqMode == "cap") bassEqLow() else 0.0
        for (i in 0 until 31) { val f = ISO31[i]; val cur = c[i]
            if (dT != null) for (b in dT) c[i] += b.magDb(48000.0, f)
            // cur is the band value before tone, so the max-mode overlap compares Bass with the EQ
            // alone.
            if (bass.on && !bEng) { var bv = bass.addAt(f, dBLow); if (bass.eqMode == "max" && cur > 0) bv -= minOf(cur, bv); c[i] += bv }
        }
        return c
    }

    /** Кривая для движка: сумма полос, в режиме Баса "max" подъём уменьшается на вклад Баса. */
    fun engineCurve(): DoubleArray = DoubleArray(31) { i ->
        val c = if (dynSolo()) 0.0 else sum(i)
        if (bass.eqMode == "max" && c > 0) c - minOf(c, bass.addAt(ISO31[i])) else c
    }

    /** Своя сетка полос (не 31) — идёт через отдельный банк. */
    fun userBank(): Boolean = nBands != 31 && userN.size == nBands && nBands in 2..32

    /** Уставки эквалайзера под частоту fs; flat — нулевые уставки. */
    fun eqFit(fs: Double, flat: Boolean = false): DoubleArray = when {
        // flat gives zero gains, and the chip EQ path fits only the residual.
        flat -> DoubleArray(31)
        eqChipNow() -> Eq31.fitGains(fs, eqRest())
        else -> {
            val full = engineCurve()
            if (bbFold()) bbCurve().also { for (j in full.indices) full[j] += it[j] }
            if (userBank() && !dynSolo()) {
                val res = bank()
                val base = DoubleArray(31) { full[it] - res.iso[it] }
                // The 48 kHz fit cached in the bank is reused only at 48 kHz. The array returned
                // below is the 31 band gains followed by these user gains, because + on arrays
                // concatenates.
                val rate = if (fs == 48000.0 && res.u.size == nBands) res.g else Eq31.fitUser(fs, res.u)
                Eq31.fitGains(fs, base) + rate
            } else Eq31.fitGains(fs, full)
        }
    }

    // Starts at −infinity so an all-negative range still gives its real maximum, and an empty
    // range returns 0. With a custom grid the user's own points are checked too.
    fun userMax(lo: Double = 0.0, hi: Double = 1e9): Double {
        var m = Double.NEGATIVE_INFINITY
        for (i in 0 until 31) if (ISO31[i] in lo..hi) m = maxOf(m, userIso(i))
        if (userBank()) { val f = Companion.freqsN(userN.size); for (i in userN.indices) if (f[i] in lo..hi) m = maxOf(m, userN[i]) }
        return if (m.isInfinite()) 0.0 else m
    }

    // With a custom grid, the non-user layers are interpolated to each user centre and that band's
    // own gain is added.
    fun sumMax(lo: Double = 0.0, hi: Double = 1e9): Double {
        var m = Double.NEGATIVE_INFINITY
        for (i in 0 until 31) if (ISO31[i] in lo..hi) m = maxOf(m, sum(i))
        if (userBank()) { val uf = Companion.freqsN(userN.size)
            val res = DoubleArray(31) { sum(it) - userIso(it) }
            for (i in userN.indices) if (uf[i] in lo..hi) m = maxOf(m, interpLog(ISO31, res, uf[i]) + userN[i]) }
        return if (m.isInfinite()) 0.0 else m
    }

    // The preset is added to appPresets as well as returned, so saving twice under one name adds
    // two entries.
    fun savePreset(name: String): JSONObject {
        val o = JSONObject().put("name", name).put("n", nBands).put("u", JSONArray(userN.toList()))
            .put("dsp", JSONArray(siteDsp.toList())).put("pre", preGain)
            .put("comp", JSONObject().put("on", comp.on).put("thr", comp.thr).put("ratio", comp.ratio)
                .put("atk", comp.atk).put("rel", comp.rel).put("knee", comp.knee).put("post", comp.post).also { comp.putX(it) })
            .put("lim", JSONObject().put("on", lim.on).put("ceil", lim.ceil).put("rel", lim.rel).also { lim.putX(it) })
        appPresets.add(o)
        return o
    }

    // Like savePreset, but stores output gain, volume mode and dynamics, and appends to
    // volPresets.
    fun saveVol(name: String): JSONObject {
        val o = JSONObject().put("name", name).put("g", outGainDb).put("lvm", loopVolMode).put("pre", preGain)
            .put("comp", JSONObject().put("on", comp.on).put("thr", comp.thr).put("ratio", comp.ratio)
                .put("atk", comp.atk).put("rel", comp.rel).put("knee", comp.knee).put("post", comp.post).also { comp.putX(it) })
            .put("lim", JSONObject().put("on", lim.on).put("ceil", lim.ceil).put("rel", lim.rel).also { lim.putX(it) })
        volPresets.put(o)
        return o
    }

    // user and userN are zeroed in place; nBands stays as it is.
    fun resetEq() {
        for (i in user.indices) user[i] = 0.0
        for (i in userN.indices) userN[i] = 0.0
        useDsp = false
        usePv = false
        preGain = 0.0
        autoHead = false
    }

    /** Авто-голова: опускает уровень на пик суммы (или остатка чипа), плюс запас чипа. */
    fun headDb(): Double {
        // Example: autoHead on, sum peak 5 dB and chip boost 3 with chipHead give −5 − 3 = −8 dB.
        var g = 0.0
        if (autoHead && !dynSolo()) g -= if (eqChipNow()) eqRestMax() else sumMax()
        g += chipHeadDb()
        return g
    }

    // Each check compares a setting with what cleanSound sets. Channel dynamics are counted over
    // the eight corners of both profiles.
    fun dirtyList(): List<String> {
        val list = ArrayList<String>()
        if (comp.on) {
            list.add("\u043a\u043e\u043c\u043f\u0440\u0435\u0441\u0441\u043e\u0440")
        }
        val dynCount = (corners.toList() + hpCorners.toList()).count { it.lOn || it.cOn }
        if (dynCount > 0) {
            list.add("\u0434\u0438\u043d\u0430\u043c\u0438\u043a\u0430 \u043a\u0430\u043d\u0430\u043b\u043e\u0432 \u00d7" + dynCount)
        }
        // Any limiter state other than on, ceiling −0.5 (±0.01), no drive and no soft adds an
        // entry.
        if (!lim.on || Math.abs(lim.ceil + 0.5) > 0.01 || lim.drive > 0.01 || lim.soft > 0.01) {
            list.add("\u043b\u0438\u043c\u0438\u0442\u0435\u0440 \u22120,5")
        }
        if (matrix4 && (matrixKind == "classic" || matrixDelay == "corner")) {
            list.add("\u0433\u0440\u0435\u0431\u0451\u043d\u043a\u0430 \u043c\u0430\u0442\u0440\u0438\u0446\u044b")
        }
        if (vcOn || ai) {
            list.add("\u044d\u0444\u0444\u0435\u043a\u0442\u044b")
        }
        if (space.active()) {
            list.add("\u0440\u0435\u0432\u0435\u0440\u0431\u0435\u0440\u0430\u0446\u0438\u044f \u0438 \u0434\u0438\u043b\u0435\u0439")
        }
        return list
    }

    // Besides the items dirtyList checks, this also resets separation, fader, level compensation
    // and bassHz.
    fun cleanSound() {
        comp.on = false
        lim.on = true
        lim.ceil = -0.5
        lim.look = 5.0
        lim.drive = 0.0
        lim.soft = 0.0
        lim.hold = 5.0
        lim.preset = "clean"
        preGain = 0.0
        autoHead = false
        autoGain = true
        for (corner in corners) {
            corner.cOn = false
            corner.lOn = false
        }
        for (corner in hpCorners) {
            corner.cOn = false
            corner.lOn = false
        }
        if (matrix4) {
            matrixKind = "soft"
            matrixDelay = "wire"
        }
        vcOn = false
        midDb = 0.0
        width = 1.0
        ai = false
        space.revOn = false
        space.dlOn = false
        separation = 0.8
        fader = 0.0
        levelComp = true
        bassHz = 100.0
    }

    // True at the first corner of the active profile with a filter, an EQ band, channel bass,
    // dynamics or a level away from 0.
    fun chanProc(): Boolean {
        val cs = if (hp()) hpCorners else corners
        for (corner in cs) {
            if (corner.hp > 0.0 || corner.lp > 0.0) return true
            for (d in corner.eq) {
                if (Math.abs(d) > 0.01) return true
            }
            if (Math.abs(corner.bb) > 0.01 || corner.cOn || corner.lOn || Math.abs(corner.lvl) > 0.01) return true
        }
        return false
    }

    fun engineFx(): Boolean {
        if (toneOn) {
            for (d in tone) {
                if (Math.abs(d) > 0.01) {
                    // In direct mode a non-zero tone band leaves the loop instead of returning,
                    // and the checks below decide.
                    if (direct) break
                    return true
                }
            }
        }
        return bass.on || vBass > 0.02 || eqLin && !eqChipNow() || eqDyn || (smartLoud || bbOn) && !chipFxNow() ||
            ldShare && smartLoud && chipFxNow() && smartLoudAmt > 1.01 || dynEng && (comp.on || lim.on) ||
            dynPart && lim.on || toneEng && toneOn || bassEng && bass.on || space.active() && !direct ||
            ddc.isNotEmpty() && !direct || hp() && xfeed > 0 ||
            (monoNow() > 1.0 || Math.abs(sideNow()) > 0.05 || hfrNow() > 0.001 || rvLoNow() > 0.001 ||
                rvMidNow() > 0.001 || normOn || hp() && earOn) && !direct
    }

    fun extrasActive(): Boolean =
        space.active() || ddc.isNotEmpty() || hfrNow() > 0.001 || rvLoNow() > 0.001 ||
            rvMidNow() > 0.001 || normOn || monoNow() > 1.0 || Math.abs(sideNow()) > 0.05 || vcActive() ||
            deEss > 0.001

    fun vcActive(): Boolean = vcOn && (Math.abs(midDb) > 0.05 || Math.abs(width - 1.0) > 0.01)

    fun directDynEng(): Boolean = direct && dynEng && (comp.on || lim.on) && ShizukuBridge.looping

    fun directLimEng(): Boolean = direct && (dynEng || dynPart) && lim.on && ShizukuBridge.looping

    fun directSelf(): Boolean = !eqChipNow()

    fun directEngine(): Boolean =
        extrasActive() || eqDyn || bass.on && bassDynOn() || vBass > 0.02 ||
            (smartLoud || bbOn) && !chipFxNow() || dynEng && (comp.on || lim.on)

    private fun bassDynOn(): Boolean =
        bass.cOn || bass.limOn || bass.smooth > 0.5 || bass.warm > 0.5 ||
            bass.boomCut > 0.05 || bass.mono || bass.subsonic > 0.0

    fun chanNeedsEngine(): Boolean {
        // On a plain stereo route with Android effects, the channel stages are handled outside the engine.
        val chipRoute = outCh != 4 && !matrix4 && !hp() && androidFx &&
            (SessionFx.hasGlobal() || ShizukuBridge.granted())
        val cs = if (hp()) hpCorners else corners
        for (idx in cs.indices) {
            val corner = cs[idx]
            val hp = hp()
            // Filters and level count only when the chip does not handle them for this corner; in
            // headphones they always count.
            val filt = corner.hp > 0.0 && (hp || !chipDoes("hp", idx)) ||
                corner.lp > 0.0 && (hp || !chipDoes("lp", idx))
            val lvl = Math.abs(corner.lvl) > 0.01 && (hp || !chipDoes("lvl", idx))
            val dyn = corner.eq.any { Math.abs(it) > 0.01 } || Math.abs(corner.bb) > 0.01 ||
                corner.cOn || corner.lOn || corner.soft > 0.01
            if ((filt || lvl || dyn) && !chipRoute) return true
        }
        return false
    }

    fun needEngine(): Boolean = sceneOn || hp() || chanProc() || engineFx()

    fun engineOnly(): Boolean {
        if (!engineFx() && !hp() && !chanProc()) {
            // With nothing else active, only a scene with a corner delay above 0.01 ms and no
            // head-unit delay still needs the engine.
            if (sceneOn && !huDly) {
                for (corner in corners) {
                    if (Math.abs(corner.ms) > 0.01) return true
                }
                return false
            }
            return false
        }
        return true
    }

    // Automatic engine use needs stereo mode, no direct mode, ShizukuBridge permission, and either
    // engine-only work or a running loop.
    fun autoEng(): Boolean =
        enabled && mode == Mode.STEREO && !direct && (engineOnly() || ShizukuBridge.looping) &&
            ShizukuBridge.granted()

    // Clears the extras first, then copies the site compressor's core values and turns it on.
    fun resetComp() {
        comp.mix = 1.0
        comp.scHp = 0.0
        comp.rms = false
        comp.auto = false
        comp.mb = false
        comp.style = ""
        comp.place = ""
        comp.on = true
        comp.thr = siteComp.thr
        comp.ratio = siteComp.ratio
        comp.atk = siteComp.atk
        comp.rel = siteComp.rel
        comp.knee = siteComp.knee
        comp.post = siteComp.post
    }

    fun resetLim() {
        lim.drive = 0.0
        lim.hold = 0.0
        lim.soft = 0.0
        lim.preset = ""
        lim.on = true
        lim.ceil = siteLim.ceil
        lim.rel = siteLim.rel
        lim.look = 5.0
    }

    // Delay and level come from the site. Processing is copied from the site's channel JSON when
    // there is one, otherwise cleared.
    fun resetCorner(i: Int) {
        val corner = corners[i]
        corner.ms = siteMs[i]
        corner.db = siteDb[i]
        corner.inv = false
        corner.mute = false
        val o = siteCh[i]
        if (o != null) {
            corner.procFrom(o)
            return
        }
        corner.procClear()
    }

    fun useSiteDelays(): Boolean {
        delaySrc = "site"
        for (k in 0 until 3) head[k] = siteHead[k]
        resetSpk()
        // Counts as synced when a sync time is recorded or any site delay is non-zero; only then
        // are the corner delays replaced. head[0..2] and the speakers are reset either way.
        val synced = lastSiteSync > 0L || siteMs.any { it != 0.0 }
        if (synced) {
            for (k in 0 until 4) corners[k].ms = siteMs[k]
        }
        return synced
    }

    fun resetScene() {
        delaySrc = "site"
        for (k in 0 until 3) head[k] = siteHead[k]
        resetSpk()
        for (k in 0 until 4) resetCorner(k)
        separation = 0.8
    }

    /** Speed of sound in m/s at the current temperature [tempC]. */
    fun sound(): Double = Math.sqrt(1 + tempC / 273.15) * 331.3

    /** Distance from the head to channel [i]; with site speakers it is a weighted mean over that channel's speakers. */
    fun dist(i: Int): Double {
        // Index 0..3 maps to FL, FR, RL, RR; any other index throws.
        val ch = arrayOf("FL", "FR", "RL", "RR")[i]
        val list = allSpk.filter { it.ch == ch }
        // Tweeters weigh less; a sub sharing the channel with other speakers weighs little.
        fun w(s: Spk): Double {
            when (s.type) {
                "tw" -> return 0.35
                "sub" -> if (list.any { it.type != "sub" }) return 0.08
            }
            return 1.0
        }
        // Example: a woofer at 1.0 m and a tweeter at 0.8 m give (1.0 + 0.35·0.8)/1.35 ≈ 0.948 m.
        if (list.isNotEmpty()) {
            var wSum = 0.0
            for (s in list) wSum += w(s)
            var acc = 0.0
            for (s in list) {
                acc += w(s) * Math.sqrt(
                    Math.pow(s.x - head[0], 2.0) + Math.pow(s.y - head[1], 2.0) + Math.pow(s.z - head[2], 2.0)
                )
            }
            return acc / wSum
        }
        // Without site speakers, the fixed spk position of the corner is used.
        return Math.sqrt(
            Math.pow(spk[i][0] - head[0], 2.0) + Math.pow(spk[i][1] - head[1], 2.0) +
                Math.pow(spk[i][2] - head[2], 2.0)
        )
    }

    // "mix" means some but not all are subs. Other mixed lists return an empty role.
    fun siteRole(ch: String): String {
        val list = allSpk.filter { it.ch == ch }
        if (list.isEmpty()) return ""
        if (list.all { it.type == "sub" }) return "sub"
        if (list.all { it.type == "tw" }) return "tw"
        if (list.any { it.type == "sub" }) return "mix"
        return ""
    }

    fun siteExtra(): List<String> =
        listOf("SB", "TL", "TR").filter { k -> siteExtraMs.containsKey(k) || allSpk.any { it.ch == k } }

    /** Final delays of the 4 corners and 2 extra outputs in ms, rounded to 48 kHz samples and shifted so the smallest is 0; NaN for unused outputs. */
    fun finalMs6(): DoubleArray {
        // Outputs 4 and 5 come from subs[0] alone for one sub, or subs[0] and subs[1] for two.
        // Scene offsets and the side adjustment apply only to corners, and the minimum ignores
        // NaN.
        val adj = sideAdjMs()
        val samples = DoubleArray(6) { k ->
            if (k < 4) {
                (Math.round((corners[k].ms + (if (k < 2) adj[k] else 0.0)) * 48.0) + sceneOff[k]).toDouble()
            } else if (subN != 0) {
                Math.round(subs[if (subN == 1) 0 else k - 4].ms * 48.0).toDouble()
            } else {
                Double.NaN
            }
        }
        val min = samples.filter { !it.isNaN() }.min()
        return DoubleArray(6) { k -> if (samples[k].isNaN()) Double.NaN else (samples[k] - min) / 48.0 }
    }

    // The sub role copies SB to both subs, and the tw role copies TL and TR separately. Missing
    // keys leave values as they are.
    fun subFromSite() {
        when (subRole) {
            "sub" -> siteExtraMs["SB"]?.let { ms -> for (k in 0 until 2) subs[k].ms = ms }
            "tw" -> {
                siteExtraMs["TL"]?.let { subs[0].ms = it }
                siteExtraMs["TR"]?.let { subs[1].ms = it }
            }
        }
    }

    /** Level trims in dB per corner so nearer speakers are attenuated to match the farthest one (at most −12 dB). */
    fun autoLevelDb(preview: Boolean = false): DoubleArray {
        // Works only with delays from the head position, and rear corners count only with a matrix
        // or quad output. Example: farthest 1.2 m and a corner at 0.6 m give 20·log10(0.5) ≈ −6.0
        // dB. Distances below 0.05 m count as 0.05.
        val db = DoubleArray(4)
        if ((autoLevel || preview) && delaySrc == "head") {
            val chans = (0..3).filter { spkOk[it] && (matrix4 || Out.quadActive || it < 2) }
            if (chans.isNotEmpty()) {
                val far = chans.maxOf { dist(it) }
                for (c in chans) {
                    db[c] = (20 * Math.log10(Math.max(0.05, dist(c)) / far)).coerceAtLeast(-12.0)
                }
            }
        }
        return db
    }

    // ── listening profile: car or headphones
    fun hp(): Boolean = listen == "hp"

    /** Switches car ↔ headphones: the current settings go to their profile, the other profile comes back. False if already there. */
    fun setListen(to: String): Boolean {
        // The current settings without the device keys are stored as this profile's JSON. The
        // other profile is loaded with the current device keys put back (or removed when absent).
        // If the other profile is empty, the fields stay and only listen changes; a parse error is
        // swallowed.
        if (to == listen) return false
        val cur = toJson(); for (k in PROF_KEEP) cur.remove(k)
        if (hp()) profHp = cur.toString() else profCar = cur.toString()
        val next = if (to == "hp") profHp else profCar
        if (next.isNotEmpty()) runCatching {
            val o = JSONObject(next); val keep = toJson()
            for (k in PROF_KEEP) if (keep.has(k)) o.put(k, keep.get(k)) else o.remove(k)
            fromJson(o)
        }
        listen = to
        hpDq()
        return true
    }
    fun shz(): Boolean = mode == Mode.SHIZUKU || mode == Mode.HU
    fun loopy(): Boolean = shz() || mode == Mode.ROOT
    fun softCeil(): Boolean = CeilMode.soft
    fun dynSolo(): Boolean = eqDyn && !dynEqOver

    // ── extras in effect (0 when switched off)
    fun monoNow(): Double = if (widthOn) monoHz else 0.0
    fun sideNow(): Double = if (widthOn) sideHi else 0.0
    fun hfrNow(): Double = if (hfrOn) hfr else 0.0
    fun rvLoNow(): Double = if (rvLoOn) rvLo else 0.0
    fun rvMidNow(): Double = if (rvMidOn) rvMid else 0.0

    // ── headphone scene: azimuths of the 4 virtual speakers, + = left
    fun hpAz(): DoubleArray {
        val base = doubleArrayOf(hpFront, -hpFront, hpRear, -hpRear)
        // Wraps into −180..180. Example: rear 110 plus rotation 90 is 200, so (200 + 540) % 360 −
        // 180 = −160.
        return DoubleArray(4) { i -> ((base[i] + hpRot + hpOff[i] + 540.0) % 360.0) - 180.0 }
    }
    // Relative to 1 m: 2 gives about −6.02 dB and 0.5 about +6.02 dB.
    fun hpDistDb(i: Int): Double = -20 * log10(hpDist[i])
    fun hpReset() { hpOff.fill(0.0); hpDist.fill(1.0) }
    fun hpMoved(): Boolean = hpOff.any { abs(it) > 0.5 } || hpDist.any { abs(it - 1.0) > 0.01 }
    /** In headphones the dynamic-EQ profiles meant for the car body are swapped for their headphone twins. */
    fun hpDq() { if (hp()) dynEqP = dynEqP.split("+").joinToString("+") { DynEqPresets.hpSwap(it) } }

    // ── delays from the head position
    /** Geometric delays: the farthest speaker gets 0, nearer ones wait for it. Then the site may refine them (onHead). */
    fun headDelays() {
        // The sub distance is the plain mean over the SB speakers, and it can be the farthest. At
        // 15 °C sound() ≈ 340.3 m/s, so far 1.5 m and a corner at 1.0 m give 0.5/340.3·1000 ≈ 1.47
        // ms.
        val c = sound()
        val d = DoubleArray(4) { dist(it) }
        val sb = allSpk.filter { it.ch == "SB" }
        val dSub = if (subN > 0 && sb.isNotEmpty()) sb.map { hyp(it.x - head[0], it.y - head[1], it.z - head[2]) }.average() else Double.NaN
        val far = maxOf(d.max(), if (dSub.isNaN()) 0.0 else dSub)
        for (i in 0 until 4) corners[i].ms = (far - d[i]) / c * 1000.0
        if (!dSub.isNaN()) for (s in subs) s.ms = (far - dSub) / c * 1000.0
        onHead?.invoke(this)
    }
    private fun hyp(x: Double, y: Double, z: Double) = Math.sqrt(x * x + y * y + z * z)
    /** The rear corners have delays of their own: 4 channels, the matrix with corner delays, or the head unit's chip. */
    fun rearDelays(): Boolean = outCh == 4 || huDly || matrix4 && matrixDelay == "corner"
    /** With one delay per side (front and rear on one wire), what to add to FL/FR so the side is timed to sideRef. */
    fun sideAdjMs(): DoubleArray {
        // mid adds half of the rear-minus-front difference and rear the full difference. Example:
        // front 0.2 ms and rear 1.0 ms give +0.4 or +0.8 ms.
        if (sideRef == "front" || rearDelays() || hp()) return DoubleArray(2)
        val k = if (sideRef == "rear") 1.0 else 0.5
        return DoubleArray(2) { i -> (corners[i + 2].ms - corners[i].ms) * k }
    }
    fun resetSpk() {
        for (i in 0 until 4) for (k in 0..2) spk[i][k] = siteSpk[i][k]
        allSpk.clear(); allSpk.addAll(siteAll); spkMoved = false
    }
    fun moveOne(id: Int, x: Double, z: Double) {
        // Unknown ids are ignored, and y keeps its value.
        val i = allSpk.indexOfFirst { it.id == id }; if (i < 0) return
        allSpk[i] = allSpk[i].at(x, z); spkMoved = true
    }
    /** Speakers standing elsewhere than the site put them. */
    fun movedSpk(): List<Spk> = allSpk.filter { s -> val o = siteAll.find { it.id == s.id }
        // A speaker with no site counterpart counts as moved. The tolerance is 1e-6 on x and z.
        o == null || abs(o.x - s.x) > 1e-6 || abs(o.z - s.z) > 1e-6 }
    fun calDefault(i: Int) { calPan[i] = if (i % 2 == 0) 0.0 else 1.0; calPh[i] = 0.0 }

    // ── scene shift by small delays
    fun sceneReset() { sceneShift = 0.0; sceneDepth = 0.0; sceneOff.fill(0) }
    /** One step towards (dx, dy): delay goes to the speakers the sound moves away from; the opposite arrow takes it back. "" = impossible. */
    fun arrow(dx: Int, dy: Int): String {
        // Up-down moves need four separate outputs. push first takes delay back from the side
        // being approached; only when that side has none does it add delay to the side left
        // behind. Example with step 1: dx > 0 from zeros gives 1 · 0 · 1 · 0, then dx < 0 returns
        // to 0 · 0 · 0 · 0.
        if (dy != 0 && !matrix4 && outCh != 4) return ""
        fun push(away: IntArray, toward: IntArray) {
            if (toward.any { sceneOff[it] > 0 }) for (i in toward) sceneOff[i] = (sceneOff[i] - sceneStep).coerceAtLeast(0)
            else for (i in away) sceneOff[i] += sceneStep
        }
        if (dx > 0) push(intArrayOf(0, 2), intArrayOf(1, 3)) else if (dx < 0) push(intArrayOf(1, 3), intArrayOf(0, 2))
        if (dy > 0) push(intArrayOf(2, 3), intArrayOf(0, 1)) else if (dy < 0) push(intArrayOf(0, 1), intArrayOf(2, 3))
        return sceneOff.joinToString(" · ")
    }
    // Example: 48 samples give 1 ms.
    fun sampMs(n: Int): Double = n * 1000.0 / 48000.0

    // ── PV register curve
    /** GraphicEQ text ("GraphicEQ: 20 -8.0; 25 -7.0; …") → sitePv; returns the number of points read. */
    fun pvFromText(text: String): Int {
        // Entries are split on ';' or newline and numbers on spaces or commas. Entries with fewer
        // than two numbers or a frequency of 0 or less are dropped. If fewer than two points
        // remain, sitePv is left as it is and 0 is returned.
        val pts = text.replace("GraphicEQ:", "").split(';', '\n').mapNotNull { s ->
            val n = s.trim().split(Regex("[\\s,]+")).mapNotNull { it.toDoubleOrNull() }
            if (n.size >= 2 && n[0] > 0) doubleArrayOf(n[0], n[1]) else null
        }.sortedWith(ParamsPvFromTextComparator())
        if (pts.size < 2) return 0
        val xs = DoubleArray(pts.size) { pts[it][0] }; val ys = DoubleArray(pts.size) { pts[it][1] }
        for (i in 0 until 31) sitePv[i] = interpLog(xs, ys, ISO31[i])
        pvSrc = "file"
        return pts.size
    }
    fun pvBuiltin() {
        val xs = DoubleArray(PV_DEFAULT.size) { PV_DEFAULT[it][0] }; val ys = DoubleArray(PV_DEFAULT.size) { PV_DEFAULT[it][1] }
        for (i in 0 until 31) sitePv[i] = interpLog(xs, ys, ISO31[i])
    }
    fun pvEmpty(): Boolean = sitePv.all { abs(it) < 1e-9 }
    /** Shift that puts the middle of sorted bands 11..26 at 0.5 (as Hint does). */
    fun pvShift(): Double = if (pvNorm) 0.5 - sitePv.copyOfRange(11, 27).sorted()[8] else 0.0

    /** Targets read from the head unit's EQ (write-only). */
    var eqTarget: List<Pair<Double, Double>>
        get() = emptyList()
        // Assigning forwards to setEqTarget; reading always gives an empty list.
        @JvmName("eqTargetSet") set(t) { setEqTarget(t) }

    /** One speaker of the site's layout; id < 0 can't be dragged. */
    class Spk(val ch: String, val type: String, val size: String, val x: Double, val y: Double, val z: Double,
              val id: Int = -1, val coax: Boolean = false) {
        /**
         * A copy with new x and z; y and the other fields are kept.
         */
        fun at(x: Double, z: Double): Spk = Spk(ch, type, size, x, y, z, id, coax)
        fun toJson(): JSONObject = JSONObject().put("ch", ch).put("type", type).put("size", size)
            .put("x", x).put("y", y).put("z", z).put("id", id).put("coax", coax)
        companion object {
            // Missing fields fall back to the optString defaults, coordinates 0, id −1 and no
            // coax.
            fun of(o: JSONObject): Spk = Spk(o.optString("ch"), o.optString("type"), o.optString("size"),
                o.optDouble("x", 0.0), o.optDouble("y", 0.0), o.optDouble("z", 0.0), o.optInt("id", -1), o.optBoolean("coax"))
        }
    }

    companion object {
        @Volatile private var chipLiftDb = 0.0
        // device settings that stay when the car/headphone profile changes
        private val PROF_KEEP = listOf("profCar", "profHp", "lis", "mode", "enabled", "dir", "dirSnap", "dirRes", "huDel",
            "asd", "pin", "sxBad2", "lpBad2", "sxOk", "lpOk", "dspMig", "appPre", "volP", "buf", "glob", "afx", "forced",
            "lout", "lvm", "lvp", "lve", "auto", "qRes", "qWay", "sync", "car")

        /**
         * Example: −6 dB gives about 0.501.
         */
        fun db2lin(db: Double): Double = 10.0.pow(db / 20.0)
        /** Interpolation on log frequency, held flat beyond the ends. */
        fun interpLog(xs: DoubleArray, ys: DoubleArray, x: Double): Double {
            // A linear scan finds the first point at or above x, so xs must ascend. Example: xs
            // 100, 1000 and ys 0, 10 at x 316 give t ≈ 0.5, so about 5.0. Equal neighbouring xs
            // give t = 0.
            val n = minOf(xs.size, ys.size)
            if (n == 0) return 0.0
            if (n == 1 || x <= xs[0]) return ys[0]
            if (x >= xs[n - 1]) return ys[n - 1]
            var i = 1; while (i < n - 1 && xs[i] < x) i++
            val a = ln(xs[i - 1]); val b = ln(xs[i])
            val t = if (b - a > 1e-12) (ln(x) - a) / (b - a) else 0.0
            return ys[i - 1] + (ys[i] - ys[i - 1]) * t
        }
        /** n log-spaced band centres 20 Hz..20 kHz; ISO31 for 31. */
        fun freqsN(n: Int): DoubleArray = if (n == 31) ISO31.copyOf()
            else DoubleArray(n) { i -> if (n < 2) 1000.0 else 20.0 * 1000.0.pow(i / (n - 1.0)) }

        /**
         * A missing or unreadable stored value leaves the defaults, and parse errors are
         * swallowed. An empty PV curve is filled from PV_DEFAULT either way.
         */
        fun load(ctx: Context): Params = Params().also { p ->
            ctx.getSharedPreferences("cs", Context.MODE_PRIVATE).getString("params_v1", null)
                ?.let { s -> runCatching { p.fromJson(JSONObject(s)) } }
            if (p.pvEmpty()) p.pvBuiltin()
        }
        fun save(ctx: Context, p: Params) {
            // apply() writes the value asynchronously.
            ctx.getSharedPreferences("cs", Context.MODE_PRIVATE).edit().putString("params_v1", p.toJson().toString()).apply()
        }
    }
}
