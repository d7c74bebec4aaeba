package app.velrerel

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class Params {
    private var autoHead = false
    @Transient @Volatile private var bankC: Bank? = null
    private var outGainDb = 0.0
    private var preGain = 0.0
    var siteFreqs: JSONArray? = null
    private var toneOn = false
    private var useDsp = false
    private var usePv = false
    private val siteDsp = DoubleArray(31)
    private val user = DoubleArray(31)
    private var nBands = 31
    private var userN = DoubleArray(31)
    private var masterP = ""
    private val tone = DoubleArray(4)
    private val comp = Comp()
    private val bass = BassFx()
    private val lim = Lim()
    private val corners: Array<Corner>
    private val appPresets: ArrayList<JSONObject>
    private var loopVolMode: String
    private var volPresets: JSONArray
    @Volatile private var boostKey: Long
    @Volatile private var boostArr: DoubleArray
    private val BOOST_F: DoubleArray
    private val BOOST_G: DoubleArray
    val hpEq: DoubleArray
    var hpEqName: String
    var hpEqF: String
    private val sceneOff: IntArray

    /** Банк своей сетки полос: сами полосы, их уставки и отклик на ISO-сетке. */
    private class Bank(val n: Int, val u: DoubleArray, val g: DoubleArray, val iso: DoubleArray)

    /** Кривая авто-буста по 31 полосе; кешируется по ключу из пресетов, Тона и полос. */
    fun boostCurve(): DoubleArray {
        fun lg(d: Double): Double = ln(d)
        val cs = masterP.split("+").filter { it.isNotEmpty() }
        /**
         * The key covers only the preset string, Tone values, the Tone switch, the user bands and
         * their count. Any new input to the curve below must be folded in here too, or a stale
         * cached curve is returned.
         */
        val key = ((masterP.hashCode().toLong() * 31 + tone.contentHashCode() + (if (toneOn) 7 else 0)) * 31 + userN.contentHashCode()) * 31 + nBands
        if (key == boostKey) return boostArr
        val presets = cs.mapNotNull { id -> MasterPresets.list.find { it.id == id } }
        val t = if (presets.isNotEmpty()) DoubleArray(4) { i -> presets.map { it.tone?.getOrElse(i) { 0.0 } ?: 0.0 }.average() }
                else if (toneOn) tone.copyOf() else doubleArrayOf(2.0, 0.0, 1.0, 1.5)
        val u = DoubleArray(31) { userIso(it) }
        val umax = u.maxOf { abs(it) }
        val quiet = cs.isEmpty() && !toneOn
        /**
         * With no presets and Tone off, the level follows the largest user gain: 0.3 dB or less
         * gives 0.8, 1.0 dB or more gives 0.9, and 0.65 dB gives 0.85.
         */
        val lvl = if (quiet) ((umax - 0.3) / 0.7).coerceIn(0.0, 1.0) * 0.1 + 0.8
                else if (presets.isEmpty()) 0.9
                else presets.map { when (it.lim) { "clean" -> 0.8; "off" -> 0.5; else -> 1.0 } }.average()
        val shape = DoubleArray(31) { i -> (interpLog(BOOST_F, BOOST_G, ISO31[i]) * lvl + ToneShape.at(t, ISO31[i]) * 0.35).coerceAtLeast(0.0) }
        // сглаживание 1-2-1 и поправка на собственные полосы пользователя
        val out = DoubleArray(31) { i ->
            val v = (shape[i.coerceAtLeast(1) - 1] + 2 * shape[i] + shape[(i + 1).coerceAtMost(30)]) / 4
            // Boosted user bands remove 0.6 dB of auto-boost per dB. Cuts between -1 and -2 dB
            // scale the boost linearly from 1.0 down to 0.3 (u = -1.5 gives 0.65). Deeper cuts
            // keep 0.3 of it.
            val vv = if (u[i] > 0) v - u[i] * 0.6 else if (u[i] < -1) v * if (u[i] > -2) ((u[i] + 1) * 0.7 + 1.0) else 0.3 else v
            vv.coerceIn(0.0, 4.0)
        }
        /**
         * The array is stored before the key, so a thread that sees the new key also gets the
         * matching array.
         */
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
        val un = userN
        val cached = bankC
        if (cached != null && cached.n == nBands && cached.u.contentEquals(un)) return cached
        // A copy is cached because resetEq zeroes userN in place, and a shared array would make
        // the cache check always match.
        val u = un.copyOf()
        val g = Eq31.fitUser(48000.0, u)
        return Bank(u.size, u, g, Eq31.userResp(48000.0, g, ISO31)).also { bankC = it }
    }

    /** Смена числа полос: уставки переносятся на новую сетку по лог-интерполяции. */
    fun setBands(n: Int) {
        // The clamp keeps the count inside the 2..32 range that userBank requires.
        val count = n.coerceIn(10, 32)
        if (count == nBands) return
        val oldF = fN()
        val oldU = userN.copyOf()
        nBands = count
        val newF = fN()
        userN = DoubleArray(count) { interpLog(oldF, oldU, newF[it]) }
    }

    fun finalMs4(): DoubleArray {
        val adj = sideAdjMs()
        // Delays are rounded to whole samples at 48 kHz and scene offsets are added. The earliest
        // corner is then shifted to zero, so 1.0 and 2.5 ms become 0 and 1.5 ms. The side
        // adjustment touches only corners 0 and 1.
        return DoubleArray(4) { i -> (((corners[i].ms + (if (i < 2) adj[i] else 0.0)) * 48.0).roundToLong() + sceneOff[i]).toDouble() }
            .let { f -> val mn = f.min(); DoubleArray(4) { i -> (f[i] - mn) / 48.0 } }
    }

    fun curve(): DoubleArray = DoubleArray(31) { sum(it) }

    fun directCurve(): DoubleArray = foldCurve(if (dynSolo()) DoubleArray(31) else curve(), directBassEng(), directToneEng())

    /** Добавляет к кривой Тон и Бас, если они не идут через движок (bEng/tEng). */
    private fun foldCurve(c: DoubleArray, bEng: Boolean, tEng: Boolean): DoubleArray {
        // The curve is changed in place. In "max" mode a positive band is lowered by the Bass
        // contribution, but never below zero.
        if (bEng && bass.eqMode == "max") for (i in 0 until 31) if (c[i] > 0) c[i] -= minOf(c[i], bass.addAt(ISO31[i]))
        val dT = if (toneOn && !tEng) Array(4) { i -> Biquad().apply {
            val g = tone[i].coerceIn(-12.0, 12.0)
            when (i) { 0 -> lowShelf(48000.0, Tone4.FREQ[0], g); 3 -> highShelf(48000.0, Tone4.FREQ[3], g); else -> peaking(48000.0, Tone4.FREQ[i], 0.6, g) }
        } } else null; val dBLow = if (bass.on && !bEng && bass.eqMode == "cap") bassEqLow() else 0.0
        for (i in 0 until 31) { val f = ISO31[i]; val cur = c[i]
            if (dT != null) for (b in dT) c[i] += b.magDb(48000.0, f)
            // cur is read before Tone is added, so the "max" reduction compares Bass against the
            // band sum only.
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
        flat -> DoubleArray(31)
        eqChipNow() -> Eq31.fitGains(fs, eqRest())
        else -> {
            val full = engineCurve()
            if (bbFold()) bbCurve().also { for (j in full.indices) full[j] += it[j] }
            if (userBank() && !dynSolo()) {
                val res = bank()
                // The bank's own ISO response is removed first so the user bands are not counted
                // twice.
                val base = DoubleArray(31) { full[it] - res.iso[it] }
                // The cached gains were fitted at 48 kHz; any other rate is refitted.
                val rate = if (fs == 48000.0 && res.u.size == nBands) res.g else Eq31.fitUser(fs, res.u)
                Eq31.fitGains(fs, base) + rate
            } else Eq31.fitGains(fs, full)
        }
    }

    fun userMax(lo: Double = 0.0, hi: Double = 1e9): Double {
        var m = Double.NEGATIVE_INFINITY
        for (i in 0 until 31) if (ISO31[i] in lo..hi) m = maxOf(m, userIso(i))
        if (userBank()) { val f = Companion.freqsN(userN.size); for (i in userN.indices) if (f[i] in lo..hi) m = maxOf(m, userN[i]) }
        // If no band falls in the range, 0 is returned.
        return if (m.isInfinite()) 0.0 else m
    }

    fun sumMax(lo: Double = 0.0, hi: Double = 1e9): Double {
        var m = Double.NEGATIVE_INFINITY
        for (i in 0 until 31) if (ISO31[i] in lo..hi) m = maxOf(m, sum(i))
        if (userBank()) { val uf = Companion.freqsN(userN.size)
            val res = DoubleArray(31) { sum(it) - userIso(it) }
            for (i in userN.indices) if (uf[i] in lo..hi) m = maxOf(m, interpLog(ISO31, res, uf[i]) + userN[i]) }
        return if (m.isInfinite()) 0.0 else m
    }

    fun savePreset(name: String): JSONObject {
        val o = JSONObject().put("name", name).put("n", nBands).put("u", JSONArray(userN.toList()))
            .put("dsp", JSONArray(siteDsp.toList())).put("pre", preGain)
            .put("comp", JSONObject().put("on", comp.on).put("thr", comp.thr).put("ratio", comp.ratio)
                .put("atk", comp.atk).put("rel", comp.rel).put("knee", comp.knee).put("post", comp.post).also { comp.putX(it) })
            .put("lim", JSONObject().put("on", lim.on).put("ceil", lim.ceil).put("rel", lim.rel).also { lim.putX(it) })
        appPresets.add(o)
        return o
    }

    fun saveVol(name: String): JSONObject {
        val o = JSONObject().put("name", name).put("g", outGainDb).put("lvm", loopVolMode).put("pre", preGain)
            .put("comp", JSONObject().put("on", comp.on).put("thr", comp.thr).put("ratio", comp.ratio)
                .put("atk", comp.atk).put("rel", comp.rel).put("knee", comp.knee).put("post", comp.post).also { comp.putX(it) })
            .put("lim", JSONObject().put("on", lim.on).put("ceil", lim.ceil).put("rel", lim.rel).also { lim.putX(it) })
        volPresets.put(o)
        return o
    }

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
        var g = 0.0
        if (autoHead && !dynSolo()) g -= if (eqChipNow()) eqRestMax() else sumMax()
        g += chipHeadDb()
        return g
    }

}
