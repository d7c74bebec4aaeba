package app.velrerel

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

class Params {
    var dynEng = false
    var dynAuto = false
    var dynLoopAndroid = false
    var dynPart = false
    var dynHead = 0.0
    val comp = Comp()
    val lim = Lim()
    var headMan = false
    var headKeep = false
    private val corners = Array(4) { Corner() }
    private val hpCorners = arrayOf(Corner(), Corner(), Corner(), Corner())
    var toneEng = false
    val tone = DoubleArray(4)
    var toneOn = false
    var bassEng = false
    val bass = BassFx()
    var chipFx = false
    private var chipHead = false
    var ldBase = 0.0
    var ldShare = false
    var bbOn = false
    var bbHz = 54.0
    var bbDb = 6.0
    var bbW = 1
    var bbSmart = false
    var ldEng = false
    var smartLoud = true
    var smartLoudAmt = 1.0
    private var direct = false
    private var useDsp = false
    private var usePv = false
    private val siteDsp = DoubleArray(31)
    private var userN = DoubleArray(31)
    @Transient var chipCurve: DoubleArray? = null
    @Transient var compByAndroid: Boolean = false
    @Volatile @Transient private var huChip: Set<String> = emptySet()
    private var huDelay = false
    var eqChip = false

    fun androidDynLoop(): Boolean = dynLoopAndroid && !dynEng &&
        (comp.on || lim.on) && ShizukuBridge.looping && !hp() && (!direct || directSelf())
    fun directToneEng(): Boolean = direct && toneEng && toneOn && ShizukuBridge.looping
    fun directBassEng(): Boolean = direct && bassEng && bass.on && ShizukuBridge.looping
    fun eqChipNow(): Boolean = eqChip && huDelay && (Ak7604.on || "eq" in huChip)
    fun chipFxNow(): Boolean = chipFx && huDelay && (Ak7604.on || "bb" in huChip || "ld" in huChip)

    fun chipBb(): Boolean = Ak7604.on || "bb" in huChip
    fun chipLd(): Boolean = Ak7604.on || "ld" in huChip
    fun chipBbOn(): Boolean = chipHead && chipFxNow() && bbOn && chipBb()
    /**
     * The boost is folded into the EQ curve when chip effects are active but the chip is not
     * handling the boost itself.
     */
    fun bbFold(): Boolean = bbOn && bbDb > 0.05 && chipFxNow() && !chipBbOn()
    fun bbCurve(): DoubleArray {
        val c = DoubleArray(31)
        // An all-zero curve means nothing is folded into the EQ.
        if (!bbFold()) return c
        val pk = Biquad()
        pk.peaking(48000.0, bbHz.coerceIn(30.0, 220.0), 0.9, bbDb.coerceIn(0.0, 8.0))
        for (i in c.indices) c[i] = pk.magDb(48000.0, ISO31[i])
        return c
    }
    fun ldEngNow(): Boolean = ldEng && chipFxNow() && ShizukuBridge.looping
    fun ldChipNow(): Boolean = chipFxNow() && chipLd() && !ldEngNow()
    fun loudBassDb(v: Double): Double {
        if (ldHybrid()) {
            val a = (-v).coerceIn(0.0, 40.0)
            // Hybrid mode adds only the part of the amount above 1.0. For example, at v=-30 and
            // amount 1.5 this gives 30*0.27*0.5 = 4.05 dB, capped at 10.
            return (a * 0.27 * (smartLoudAmt - 1.0).coerceIn(0.0, 2.0)).coerceAtMost(10.0)
        }
        if (smartLoud && !ldChipNow()) {
            val a = (-v).coerceIn(0.0, 40.0)
            val k = smartLoudAmt.coerceIn(0.0, 3.0)
            // For example, ldBase 2, v=-30 and amount 1 give 2 + 8.1 = 10.1 dB, capped at 15.
            return (ldBase.coerceIn(0.0, 8.0) + a * 0.27 * k).coerceAtMost(15.0)
        }
        return 0.0
    }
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
    fun bbNowDb(v: Double): Double {
        if (chipFxNow() || !bbOn) return 0.0
        val max = bbDb.coerceIn(0.0, 12.0)
        if (!bbSmart) return max
        val quiet = (-v).coerceIn(0.0, 12.0) / 12.0
        // The gain is half at v>=0 and full at v<=-12. For example, v=-6 gives 0.75 of max.
        return max * (0.5 + 0.5 * quiet)
    }

    fun setEqTarget(t: List<Pair<Double, Double>>) {
        val freqs = fN()
        for ((tf, td) in t) {
            // nearest band on a log-frequency scale
            val idx = freqs.indices.minByOrNull { abs(ln(freqs[it] / tf)) } ?: continue
            // part of the target already supplied by the site DSP and the preset boost
            val base =
                (if (useDsp) interpLog(ISO31, siteDsp, freqs[idx]) else 0.0) +
                (if (usePv) interpLog(ISO31, boostCurve(), freqs[idx]) else 0.0)
            // Only the remainder beyond what the site DSP and preset already give is stored,
            // clamped to ±12 dB. Targets that snap to the same band overwrite each other, so the
            // last one wins.
            userN[idx] = (td - base).coerceIn(-12.0, 12.0)
        }
    }

    fun ldHybrid(): Boolean {
        return ldShare && !ldEng && smartLoud && chipFxNow() && smartLoudAmt > 1.01 && ShizukuBridge.looping
    }

    // Total low-end boost and the contribution of each source
    fun stackLow(): Pair<Double, List<Pair<String, Double>>> {
        val brk = mutableListOf<Pair<String, Double>>()
        val eqa = if (eqChipNow()) eqRestMax(40.0, 200.0) else max(0.0, sumMax(40.0, 200.0))
        val bab = if (bass.on) max(0.0, bass.addAt(60.0)) else 0.0
        // In "max" mode, EQ and «Бас» count once, as the larger of the two.
        if (bass.on && bass.eqMode == "max") {
            brk.add("эквалайзер и «Бас» (большее)" to max(eqa, bab))
        } else {
            if (eqa > 0.05) brk.add("эквалайзер" to eqa)
            if (bab > 0.05) brk.add("«Бас»" to bab)
        }
        if (toneOn && tone[0] > 0.05) brk.add("тембр (низ)" to tone[0])
        // && binds tighter than ||. -30 stands for the quiet level.
        val ld = if (smartLoud && !ldChipNow() || ldHybrid()) loudBassDb(-30.0) else 0.0
        if (ld > 0.05) brk.add("Loudness на тихой" to ld)
        val bb = bbNowDb(-30.0)
        if (bb > 0.05) brk.add("бас-буст" to bb)
        val body = if (hp()) hpCorners else corners
        // Only the first three EQ bands plus bb count, negatives are ignored, and the largest
        // corner is taken.
        val preset = body.maxOf {
            max(0.0, it.eq.take(3).maxOrNull() ?: 0.0) + max(0.0, it.bb)
        }
        if (preset > 0.05) brk.add("пресеты/EQ каналов" to preset)
        return brk.sumOf { it.second } to brk
    }
}
