package app.velrerel

import org.json.JSONArray
import org.json.JSONObject

/** EQ + config. */
class Params {
    var outCh = 0
    var matrix4 = false
    var usePv = false
    var useDsp = false
    var separation = 0.0

    var toneOn = false; var eqLin = false
    val tone = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

    val siteDsp = DoubleArray(31)
    var nBands = 31
    var userN = DoubleArray(31)
    var masterP = ""
    var listen = "car"
        private set

    val corners = Array(4) { Corner() }
    var bufferFrames = 0
    val bass = app.velrerel.BassFx()
    var outGainDb = 0.0
    var autoStart = false
    var radioMax = 0; var radioClip = 0
    var loopVolMode = "fixed"
    var loopVolPost = 50
    var loopVolEv = 0
    var eqChip = false
    var chipFx = false
    @Transient @Volatile var huChip: Set<String> = emptySet()  // "hp"/"lp" for the whole pair, "hp:<i>"/"lp:<i>" per corner
    var lrDiff = DoubleArray(8)
    var spkMoved = false
    var directResume = false
    val forced: Set<String> = emptySet()
    var lastSiteSync = 0L
    val spk = Array(2) { DoubleArray(8) }
    val spkOk = BooleanArray(4)
    val head = DoubleArray(8)
    val siteHead = DoubleArray(8)
    val siteSpk = Array(2) { DoubleArray(8) }
    val siteAll = arrayListOf<Spk>()
    var sitePre = 0.0
    var carW = 0.0; var carL = 0.0
    var carName = ""
    var delaySrc = ""
    var tempC = 0.0
    val hpEq = DoubleArray(31)
    var siteEqName = ""
    val siteMs = DoubleArray(0)
    val siteDb = DoubleArray(0)
    val appPresets = arrayListOf<JSONObject>()
    var sitePresets = JSONArray()
    var volPresets = JSONArray()
    var siteStyle = ""
    val siteComp = Comp()
    val siteLim = Lim()
    var androidFx = false
    var loopOut = "pcm"
    var direct = false
    var directSnap = ""
    var submixOk = false; var submixBad = false
    var loopOk = false; var loopBad = false
    var huDelay = false
    var autostartDone = false; var pinnedDone = false
    var useGlobal = false
    var quadRes = JSONObject("""{"active":false,"corners":{"FL":{"pan":-1.0},"FR":{"pan":1.0},"RL":{"pan":-1.0},"RR":{"pan":1.0}}}""")
    fun fltPaired(): Boolean = huDelay && Ak7604.on && !hp() && (huChip.contains("hp") || huChip.contains("lp"))
    fun alignPairs() { if (!fltPaired()) return; pairFlt(0); pairFlt(2) }
    // copies corner i's HP/LP filter settings onto its sibling corner (i xor 1)
    fun pairFlt(i: Int) { if (!fltPaired() || i !in 0..3) return
        val a = corners[i]; val b = corners[i xor 1]; b.hp = a.hp; b.hpSl = a.hpSl; b.lp = a.lp; b.lpSl = a.lpSl }
    // a kind with per-corner entries applies only to the listed corners; without them it applies to all
    fun chipDoes(kind: String, i: Int): Boolean { val chip = huChip
        // With {"hp","hp:2"}, "hp" holds only for corner 2; with {"hp"} alone it holds for every
        // corner.
        return huDelay && kind in chip && ("$kind:$i" in chip || chip.none { it.startsWith("$kind:") }) }
    // snapshot of the mode/routing flags, restored by directRestore()
    fun directSave() { directSnap = JSONObject().put("hu", huDelay).put("eqChip", eqChip).put("chipFx", chipFx).put("eqLin", eqLin)
        .put("outCh", outCh).put("m4", matrix4).put("listen", listen).put("afx", androidFx).put("q", Out.quadActive).toString() }
    /**
     * An empty or unparsable snapshot returns false and changes nothing.
     */
    fun directRestore(): Boolean { val j = runCatching { JSONObject(directSnap) }.getOrNull() ?: return false
        val newListen = j.optString("listen", listen)
        if (newListen != listen) setListen(newListen)
        // Missing keys turn hu, eqChip, chipFx and quad off and androidFx on, while eqLin, outCh
        // and m4 keep their current values.
        huDelay = j.optBoolean("hu", false)
        eqChip = j.optBoolean("eqChip", false); chipFx = j.optBoolean("chipFx", false)
        eqLin = j.optBoolean("eqLin", eqLin); outCh = j.optInt("outCh", outCh)
        matrix4 = j.optBoolean("m4", matrix4); androidFx = j.optBoolean("afx", true); Out.quadActive = j.optBoolean("q", false)
        // Clearing the snapshot makes a second restore return false.
        directSnap = ""; return true }
    // sets userN so that the total (site curve + user) at band i equals v; with usePv the other bands are re-solved to keep their totals
    fun setEqTotal(fq: DoubleArray, i: Int, v: Double, quick: Boolean = false) {
        if (!usePv) { userN[i] = v - siteAt(fq[i]); return }
        val n = minOf(fq.size, userN.size)
        // Targets are v for band i and the current total for every other band.
        val maxb = DoubleArray(n) { j -> if (j == i) v else siteAt(fq[j]) + userN[j] }
        // bisection of userN[k] in [-24, 24] dB, rounded to 0.001
        fun solve(k: Int) { var lo = -24.0; var hi = 24.0
            // The span is 48 dB, so 12 halvings leave about 0.012 dB of error, and 32 halvings
            // fall well below the 0.001 rounding.
            repeat(if (quick) 12 else 32) { val mid = (lo + hi) / 2; userN[k] = mid; if (siteAt(fq[k]) + mid < maxb[k]) lo = mid else hi = mid }
            userN[k] = Math.round((lo + hi) / 2 * 1000) / 1000.0 }
        solve(i)
        // Quick mode solves only band i. Otherwise up to 4 passes re-solve any band more than 0.01
        // dB off its target, and a pass with nothing to fix ends early.
        if (!quick) repeat(4) { var sat = false
            for (mj in 0 until n) { val over = siteAt(fq[mj]) + userN[mj] - maxb[mj]; if (Math.abs(over) > 0.01) { solve(mj); sat = true } }; if (!sat) return }
    }

    fun siteAt(f: Double): Double =
        (if (useDsp) interpLog(ISO31, siteDsp, f) else 0.0) + (if (usePv) interpLog(ISO31, boostCurve(), f) else 0.0)

    fun fN(): DoubleArray = freqsN(nBands)

    fun userAt(f: Double): Double = interpLog(fN(), userN, f)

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
            // Records how much the static EQ dropped, never below zero.
            bass.eqHead = maxOf(0.0, staticEqDb - staticEqDb())
        }
        // Whenever bass is on, the mode leaves here as "cap", even after a "max" pass.
        bass.eqMode = "cap"
        bass.eqAware = true
        val d = maxOf(0.0, bass.boost) + maxOf(0.0, bass.sub)
        val stack = BassPresets.stackOf(set, bass.preset)
        // Rounds up to whole dB and clamps to 6..30; the 1e-9 stops float noise from pushing an
        // exact integer up a step. For example, floor 8, d 6, eqBassDb 3 and room 2 give max(8,
        // 11) = 11, so the cap is 11.
        bass.cap = Math.ceil(maxOf(stack.floor, d + eqBassDb(bass.fc) + stack.room) - 1e-09).coerceIn(6.0, 30.0)
    }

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
                // Only bands up to 250 Hz count, and the break relies on ISO31 ascending.
                if (f > 250.0) break
                val add = bass.addAt(f, raw = true)
                // Bands where the raw boost adds under 0.5 dB are skipped, which keeps the
                // division above from blowing up.
                if (add < 0.5) continue
                var chEq = 0.0
                for (corner in corners.take(2)) chEq = maxOf(chEq, maxOf(maxOf(0.0, corner.bb), interpLog(OCT10, corner.eq, f)))
                val eqAt = sum(i) + chEq
                var toneDb = 0.0
                for (biquad in list) toneDb += biquad.magDb(48000.0, f)
                val min = minOf(eqBassDb, eqAt + toneDb)
                // Scale is the largest fraction of the boost that fits under the cap at every bass
                // band. For example, cap 12, min 4 and add 10 give 0.8.
                scale = minOf(scale, (bass.cap - min).coerceAtLeast(0.0) / add)
            }
            return bass.cap - scale * d
        }
        return eqBassDb(bass.fc)
    }

    fun eqBassDb(fc: Double): Double {
        val max = maxOf(0.0, sumMax(0.0, fc))
        var chMax = 0.0
        for (corner in corners.take(2)) {
            var cornerMax = maxOf(0.0, corner.bb)
            for (i in 0 until 10) if (OCT10[i] <= fc) cornerMax = maxOf(cornerMax, corner.eq[i])
            chMax = maxOf(chMax, cornerMax)
        }
        return maxOf(0.0, max) + chMax + (if (toneOn) maxOf(0.0, tone[0]) else 0.0)
    }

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
                // Per-channel views get nothing in cap mode.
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
}
