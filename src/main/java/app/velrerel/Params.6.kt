package app.velrerel

import org.json.JSONObject

/*
 * This file holds part 7 of 8 of the Params class. The other parts hold its remaining members, so a member
 * that seems unassigned, unused or undeclared here may be assigned, used or declared elsewhere.
 * This part covers the clean-up and reset routines, the checks that decide whether the engine or a channel
 * stage is needed, and the per-speaker distance and level calculations. It uses these members declared elsewhere:
 *   fun eqChipNow(): Boolean
 *   fun chipFxNow(): Boolean
 *   fun monoNow(): Double
 *   fun sideNow(): Double
 *   fun hfrNow(): Double
 *   fun rvLoNow(): Double
 *   fun rvMidNow(): Double
 *   fun hp(): Boolean
 *   fun sideAdjMs(): DoubleArray
 *   fun chipDoes(kind: String, i: Int): Boolean
 *   fun resetSpk()
 *   class Spk
 */
class Params {
    private var ai = false
    private var autoHead = false
    private var autoLevel = false
    private var bassEng = false
    private var bbOn = false
    private var deEss = 0.0
    private var direct = false
    private var dynEng = false
    private var dynPart = false
    private var earOn = false
    private var eqDyn = false
    private var eqLin = false
    private var fader = 0.0
    @Transient @Volatile var huDly = false
    private var lastSiteSync = 0L
    private var ldShare = false
    private var matrix4 = false
    private var midDb = 0.0
    private var normOn = false
    var preGain = 0.0
    var subN = 0                                            // number of subwoofers in use
    private var toneEng = false
    private var toneOn = false
    private var vBass = 0.0
    private var vcOn = false
    private var xfeed = 0
    var mode = Mode.STEREO
    var enabled = true
    private val tone = DoubleArray(4)
    private var autoGain = true
    private var smartLoud = true
    private var smartLoudAmt = 1.0
    private val comp = Comp()
    private val bass = BassFx()
    private val space = Space()
    private var ddc = ""
    private val lim = Lim()
    private var sceneOn = true
    private val hpCorners = arrayOf(Corner(), Corner(), Corner(), Corner())
    private var matrixDelay: String
    private var matrixKind: String
    private val siteCh: Array<JSONObject?>
    private var bassHz: Double
    private var levelComp: Boolean
    private var width: Double
    var outCh: Int
    private var separation: Double
    private val corners: Array<Corner>
    private val spk: Array<DoubleArray>
    private val spkOk: BooleanArray
    private val head: DoubleArray
    private val siteHead: DoubleArray
    private var delaySrc: String
    private var tempC: Double
    private var androidFx: Boolean
    private val siteComp: Comp
    private val siteLim: Lim
    private val siteMs: DoubleArray
    private val siteDb: DoubleArray
    var siteTemp: Double
    val allSpk: ArrayList<Spk>
    var subRole: String
    val subs: Array<Corner>
    val siteExtraMs: HashMap<String, Double>
    private val sceneOff: IntArray

    fun dirtyList(): List<String> {
        val list = ArrayList<String>()
        if (comp.on) {
            list.add("\u043a\u043e\u043c\u043f\u0440\u0435\u0441\u0441\u043e\u0440")
        }
        val dynCount = (corners.toList() + hpCorners.toList()).count { it.lOn || it.cOn }
        if (dynCount > 0) {
            list.add("\u0434\u0438\u043d\u0430\u043c\u0438\u043a\u0430 \u043a\u0430\u043d\u0430\u043b\u043e\u0432 \u00d7" + dynCount)
        }
        // The limiter counts as changed whenever it differs from what cleanSound sets: on, a
        // ceiling of −0.5, and no drive or soft.
        if (!lim.on || Math.abs(lim.ceil + 0.5) > 0.01 || lim.drive > 0.01 || lim.soft > 0.01) {
            list.add("\u043b\u0438\u043c\u0438\u0442\u0435\u0440 \u22120,5")
        }
        // This matches the matrix values that cleanSound resets.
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
        // The matrix settings are only reset while the matrix is in use, which mirrors the check
        // in dirtyList.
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
                    // In direct mode a non-zero tone band does not by itself need the engine, so
                    // the check falls through to the combined test below.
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
            // The chip never covers the headphone route, so any filter counts there. On speakers a
            // filter counts only when the chip cannot do it for that corner.
            val filt = corner.hp > 0.0 && (hp || !chipDoes("hp", idx)) ||
                corner.lp > 0.0 && (hp || !chipDoes("lp", idx))
            val lvl = Math.abs(corner.lvl) > 0.01 && (hp || !chipDoes("lvl", idx))
            val dyn = corner.eq.any { Math.abs(it) > 0.01 } || Math.abs(corner.bb) > 0.01 ||
                corner.cOn || corner.lOn || corner.soft > 0.01
            // On the chip route this never returns true, whatever the corners hold.
            if ((filt || lvl || dyn) && !chipRoute) return true
        }
        return false
    }

    fun needEngine(): Boolean = sceneOn || hp() || chanProc() || engineFx()

    fun engineOnly(): Boolean {
        // Without effects, headphones or channel stages, the engine is still needed when scene
        // delays are on, huDly is off and some corner has a delay.
        if (!engineFx() && !hp() && !chanProc()) {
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

    fun autoEng(): Boolean =
        enabled && mode == Mode.STEREO && !direct && (engineOnly() || ShizukuBridge.looping) &&
            ShizukuBridge.granted()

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
        // The look-ahead is fixed at 5 ms rather than taken from the site values.
        lim.look = 5.0
    }

    fun resetCorner(i: Int) {
        val corner = corners[i]
        corner.ms = siteMs[i]
        corner.db = siteDb[i]
        corner.inv = false
        corner.mute = false
        // A stored site channel overrides all processing. Without one the processing is cleared,
        // but delay and level still come from the site arrays.
        val o = siteCh[i]
        if (o != null) {
            corner.procFrom(o)
            return
        }
        corner.procClear()
    }

    fun useSiteDelays(): Boolean {
        delaySrc = "site"
        // Only the x, y and z of the head position are copied.
        for (k in 0 until 3) head[k] = siteHead[k]
        resetSpk()
        // Site delays are applied only after a sync, or when some site delay is non-zero.
        // Otherwise the corners keep their current delays.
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
        val ch = arrayOf("FL", "FR", "RL", "RR")[i]
        val list = allSpk.filter { it.ch == ch }
        // Tweeters weigh less; a sub sharing the channel with other speakers weighs little.
        fun w(s: Spk): Double {
            // For example, a woofer at 1.0 m and a tweeter at 0.8 m give (1.0 + 0.35·0.8)/1.35 ≈
            // 0.948 m.
            when (s.type) {
                "tw" -> return 0.35
                "sub" -> if (list.any { it.type != "sub" }) return 0.08
            }
            return 1.0
        }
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
        return Math.sqrt(
            Math.pow(spk[i][0] - head[0], 2.0) + Math.pow(spk[i][1] - head[1], 2.0) +
                Math.pow(spk[i][2] - head[2], 2.0)
        )
    }

    fun siteRole(ch: String): String {
        val list = allSpk.filter { it.ch == ch }
        if (list.isEmpty()) return ""
        // The order matters. A channel holding only subs is "sub" and only tweeters is "tw", while
        // subs mixed with other types give "mix".
        if (list.all { it.type == "sub" }) return "sub"
        if (list.all { it.type == "tw" }) return "tw"
        if (list.any { it.type == "sub" }) return "mix"
        return ""
    }

    fun siteExtra(): List<String> =
        listOf("SB", "TL", "TR").filter { k -> siteExtraMs.containsKey(k) || allSpk.any { it.ch == k } }

    /** Final delays of the 4 corners and 2 extra outputs in ms, rounded to 48 kHz samples and shifted so the smallest is 0; NaN for unused outputs. */
    fun finalMs6(): DoubleArray {
        val adj = sideAdjMs()
        // Delays are rounded to whole samples at 48 samples per ms, so 1.5 ms becomes 72. sceneOff
        // is already in samples and is added after rounding. Only the two front corners get the
        // side adjustment.
        val samples = DoubleArray(6) { k ->
            if (k < 4) {
                (Math.round((corners[k].ms + (if (k < 2) adj[k] else 0.0)) * 48.0) + sceneOff[k]).toDouble()
            } else if (subN != 0) {
                // With a single sub both extra outputs take subs[0]. Otherwise output 4 uses
                // subs[0] and output 5 uses subs[1].
                Math.round(subs[if (subN == 1) 0 else k - 4].ms * 48.0).toDouble()
            } else {
                Double.NaN
            }
        }
        // Corners 0 to 3 are never NaN, so this list is never empty.
        val min = samples.filter { !it.isNaN() }.min()
        return DoubleArray(6) { k -> if (samples[k].isNaN()) Double.NaN else (samples[k] - min) / 48.0 }
    }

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
        val db = DoubleArray(4)
        // Trims apply only to head-based delays. In every other case all four values stay 0.
        if ((autoLevel || preview) && delaySrc == "head") {
            // Rear channels count only when the matrix or quad output is active. A speaker without
            // a valid position is left at 0 dB.
            val chans = (0..3).filter { spkOk[it] && (matrix4 || Out.quadActive || it < 2) }
            if (chans.isNotEmpty()) {
                val far = chans.maxOf { dist(it) }
                for (c in chans) {
                    // Distances are floored at 0.05 so log10 never sees 0. For example, a corner
                    // at 1.0 m with the farthest at 2.0 m gets 20·log10(0.5) ≈ −6.02 dB.
                    db[c] = (20 * Math.log10(Math.max(0.05, dist(c)) / far)).coerceAtLeast(-12.0)
                }
            }
        }
        return db
    }
}
