package app.velrerel

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

class Params {
    private class RealC(val who: Int, val tw: Int, val sh: DoubleArray, val r: DoubleArray)

    companion object {
        /**
         * Shared by all instances, so CHIP_LIFT is the same for every Params.
         */
        @Volatile private var chipLiftDb = 0.0
    }

    var autoHead = false
    private var bbOn = false
    private var bbSmart = false
    var chipHead = false
    private var direct = false
    private var dynAuto = false
    private var dynHead = 0.0
    private var ldBase = 0.0
    @Transient @Volatile private var realC: RealC? = null
    private var toneOn = false
    var vBass = 0.0
    private val tone = DoubleArray(4)
    private var smartLoud = true
    private var smartLoudAmt = 1.0
    private var bbHz = 54.0
    private var bbDb = 6.0
    private var bbW = 1
    var bands32 = true
    val comp = Comp()
    val bass = BassFx()
    val lim = Lim()
    @Transient @Volatile private var huChip: Set<String> = emptySet()

    fun smoothStack(target: Double): List<String> {
        // Snapshot taken before any change; the report at the end compares every field against it,
        // so it must come first.
        val s0: List<Any> = listOf(bass.on && bass.eqMode == "max", bbSmart, lim.on, bbDb, tone[0], ldBase, smartLoudAmt, bass.boost, bass.sub)
        bass.eqMode = "max"
        bass.eqAware = false
        bbSmart = true
        if (!lim.on) lim.apply("clean")
        // Шагами: убавляем самый весомый источник, пока стек не уложится в target.
        for (i in 0 until 120) {
            val (load, src) = stackLow()
            if (load <= target) break
            var moved = false
            for ((name, w) in src.sortedByDescending { it.second }) {
                val ok = when (name) {
                    "бас-буст" -> if (bbOn && bbDb > 0.05) { bbDb = (bbDb - 0.5).coerceAtLeast(0.0); true } else false
                    "Loudness на тихой" -> if (ldBase > 0.05 || smartLoudAmt > 0.35) {
                        ldBase = (ldBase - 0.25).coerceAtLeast(0.0)
                        // The amount never drops below 0.3. With it at 0.35 or less, only ldBase
                        // keeps this source eligible.
                        smartLoudAmt = (smartLoudAmt - 0.05).coerceAtLeast(0.3)
                        true
                    } else false
                    "тембр (низ)" -> if (tone[0] > 0.05) { tone[0] = (tone[0] - 0.5).coerceAtLeast(0.0); true } else false
                    "эквалайзер и «Бас» (большее)", "«Бас»" -> {
                        // в паре с эквалайзером «Бас» режем, только если большее даёт он
                        val beforeB = bass.addAt(60.0); val pick = if (name == "«Бас»") 0.0 else w
                        // With pick 0, «Бас» on its own qualifies whenever its lift at 60 Hz is at
                        // least −0.05. In the pair case it is cut only when its lift is within
                        // 0.05 dB of the pair's weight w.
                        if (bass.on && beforeB >= pick - 0.05 && (bass.boost > 0.05 || bass.sub > 0.05)) {
                            // Lowers whichever of boost and sub is larger, by 0.5 dB, and never
                            // below 0.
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
            // Stop when no source can be lowered any further; otherwise the remaining iterations
            // would repeat with no effect.
            if (!moved) break
        }
        val moves = mutableListOf<String>()
        // Reported only when the max mode was not already active before and «Бас» is on now.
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
    /** Статический лифт из ручек: тембр, «Бас», эквалайзер и свёрнутый бас-буст. */
    fun staticLiftDb(): Double =
        (if (toneOn) tone[0].coerceAtLeast(0.0) else 0.0) +
            (if (bass.on) bass.addAt(60.0).coerceAtLeast(0.0) else 0.0) +
            staticEqDb() +
            (if (bass.on && bass.eqMode == "cap") bass.eqHead else 0.0) +
            (if (!eqChipNow() && bbFold()) bbDb.coerceIn(0.0, 8.0) else 0.0)
    /** Наибольший подъём эквалайзера ниже 200 Гц. */
    fun staticEqDb(): Double {
        if (eqChipNow()) return eqRestMax(0.0, 199.0)
        val peak = (0 until 31).filter { ISO31[it] < 200.0 }.maxOf { if (dynSolo()) 0.0 else sum(it) }
        return maxOf(0.0, peak)
    }
    fun headStaticDb(): Double {
        val ld = if (smartLoud && !ldChipNow()) ldBase.coerceIn(0.0,8.0) else 0.0
        // Example: static lift 6, ld 2, boost 0 gives (6+2+0)·0.75 = 6; with dynHead 4 the result
        // is 6. The result is clamped to 0..15.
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
        var w = 0.0
        // If chipShare throws, the chip part counts as 0.
        if (eqChipNow()) runCatching { chipShare() }.getOrNull()?.forEach { if (it > w) w = it }
        // Boost on the chip is counted at 70%, so 8 dB adds 5.6.
        if (chipBbOn()) w += bbDb.coerceIn(0.0, 8.0) * 0.7
        return w.coerceIn(0.0, 24.0)
    }
    /** Экстры в direct идут через свой цикл ShizukuBridge. */
    fun directExtrasEng(): Boolean = direct && !directSelf() && ShizukuBridge.looping
    fun fxTarget(): DoubleArray {
        val effBass = (direct && directBassEng())
        val extrasEng = directExtrasEng()
        val c = if (direct) directCurve() else foldCurve(curve(), false, false)
        if (bbOn && bbDb > 0.05 && !chipBbOn() && (bbFold() || !extrasEng)) {
            // свёрнутый бас-буст берёт готовую кривую, иначе — отклик пикового фильтра
            val bb = if (bbFold()) null else Biquad().apply {
                // Smart mode scales the gain to 75%, so 12 dB becomes 9 dB. The filter is designed
                // at 48 kHz.
                peaking(48000.0, bbHz.coerceIn(30.0, 160.0), bbQ(), bbDb.coerceIn(0.0, 12.0) * if (bbSmart) 0.75 else 1.0) }
            val bc = bb?.let { DoubleArray(31) { j -> it.magDb(48000.0, ISO31[j]) } } ?: bbCurve()
            for (i in 0 until 31) c[i] += bc[i]
        }
        if (bass.on && !effBass && !extrasEng) addSubsonic(c)
        return c
    }
    /** Подчастотный спад 4-го порядка ниже частоты subsonic. */
    private fun addSubsonic(c: DoubleArray) {
        // Below 10 Hz the subsonic filter is off.
        if (bass.subsonic < 10.0) return
        val fc = bass.subsonic.coerceIn(10.0, 45.0)
        for (i in 0 until 31) {
            // At f = fc the factor is 1/2, giving −6.02 dB. At f = fc/2 it is 1/17, giving −24.6
            // dB.
            c[i] += 20 * log10(1.0 / (1.0 + (fc / ISO31[i]).pow(4.0)))
        }
    }
    /** Что остаётся на FX после того, что реально делает чип. */
    fun fxRest(): DoubleArray {
        val t = fxTarget()
        if (!eqChipNow()) return t
        val reg = chipReal(chipShare())
        return DoubleArray(31) { t[it] - reg[it] }
    }
    fun chipTarget(): DoubleArray {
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
    val CHIP_LIFT: Double get() = chipLiftDb
    fun eqRest(): DoubleArray {
        val t = chipTarget()
        val reg = chipReal(chipShare(t))
        return DoubleArray(31) { t[it] - reg[it] }
    }
    /** Реальный отклик чипа на долю sh; последний расчёт кешируется. */
    fun chipReal(sh: DoubleArray): DoubleArray {
        val who = if (Ak7604.on) 1 else if ("eq" in huChip) 2 else 0
        realC?.let { c ->
            if (c.who == who && c.tw == TwDsp.chip && c.sh.contentEquals(sh))
                // Returns a copy so callers cannot alter the cached result.
                return c.r.copyOf()
        }
        val real = runCatching {
            when {
                who == 1 -> Ak7604.realDb(sh)
                who == 2 && TwDsp.on(Engine.app) -> TwDsp.realDb(sh)
                else -> null
            }
        }.getOrNull() ?: sh.copyOf()
        realC = RealC(who, TwDsp.chip, sh.copyOf(), real.copyOf())
        return real
    }
    fun eqRestMax(lo: Double = 0.0, hi: Double = 1e9): Double {
        val r = eqRest(); var m = 0.0
        // m starts at 0, so cuts are ignored and the result is never negative.
        for (i in 0 until 31) { val f = ISO31[i]; if (f in lo..hi && r[i] > m) m = r[i] }
        return m
    }

    /**
     * The chip's boost is reserved as negative headroom.
     */
    fun chipHeadDb(): Double = if (chipHead && (eqChipNow() || chipFxNow())) -chipBoostDb() else 0.0
}
