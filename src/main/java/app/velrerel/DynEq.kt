package app.velrerel

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

// ─── Dynamic EQ — до 8 полос каскадом, side-chain на полосовых фильтрах,
//     лукахед 3 мс (сухой и обработанный сигнал идут через одну задержку). ───
class DynEq(private val fs: Double) {
    private val MAXB = 8
    private var nb = 0; private var nbUsed = 0; private var on = false
    private val b0 = DoubleArray(MAXB); private val a1 = DoubleArray(MAXB); private val a2 = DoubleArray(MAXB)
    private val z1 = Array(MAXB) { DoubleArray(2) }; private val z2 = Array(MAXB) { DoubleArray(2) }
    private val hasDet = BooleanArray(MAXB)
    private val db0 = DoubleArray(MAXB); private val da1 = DoubleArray(MAXB); private val da2 = DoubleArray(MAXB)
    private val dz1 = DoubleArray(MAXB); private val dz2 = DoubleArray(MAXB)
    private val det = IntArray(MAXB); private val thr = DoubleArray(MAXB); private val slope = DoubleArray(MAXB)
    private val rng = DoubleArray(MAXB); private val aA = DoubleArray(MAXB); private val aR = DoubleArray(MAXB)
    private val env = DoubleArray(MAXB); private val bLong = DoubleArray(MAXB)
    // gT — целевой, gS — сглаженный множитель полосы (1.0 = без изменений)
    private val gT = DoubleArray(MAXB) { 1.0 }; private val gS = DoubleArray(MAXB) { 1.0 }
    private val wA = exp(-1.0 / (fs * 0.010))   // атака широкополосной огибающей
    private val wR = exp(-1.0 / (fs * 0.150))   // отпускание огибающей
    // gS: быстрый уход от 1, более плавный возврат к 1
    private val kAway = 1.0 - exp(-1.0 / (fs * 0.005))
    private val kBack = DoubleArray(MAXB) { 1.0 - exp(-1.0 / (fs * 0.040)) }
    private val holdN = (0.040 * fs).toInt()   // 40 мс удержания пика
    private val hold = IntArray(MAXB)
    // долгое среднее широкополосного уровня (~6 с), обновляется раз в 16 сэмплов
    private var wLong = Double.NaN; private val wLongK = 1.0 - exp(-16.0 / (fs * 6.0))
    // состояния side-chain фильтров полос (вход без задержки)
    private val qz1 = Array(MAXB) { DoubleArray(2) }; private val qz2 = Array(MAXB) { DoubleArray(2) }
    // лукахед 3 мс: кольцевая линия задержки стерео
    private val LA = (fs * 0.003).toInt(); private val dly = DoubleArray((LA + 1) * 2); private var dw2 = 0
    private val dmK = 1.0 / (fs * 0.010); private var dm = 0.0
    private var pend: (() -> Unit)? = null   // отложенная смена пресета: применится, когда все gS вернутся к 1
    private var wEnv = 0.0
    private var cnt = 0; private var pauseT = 0; private var lN = 0; private var waitN = 0; private var wasPause = true   // после паузы ждём preLat + 20 мс до учёта уровня
    @Volatile var pause = false   // истина, пока звука нет → огибающие и долгие средние замирают
    @Volatile var preLat = 0      // задержка до вывода в сэмплах: добавляется к ожиданию после паузы

    // публичная телеметрия: что делает динамика прямо сейчас
    val nowDb = DoubleArray(MAXB)       // текущая поправка полосы, дБ: >0 подъём, <0 срез
    val lvDb  = DoubleArray(MAXB)       // уровень детектора полосы, дБ (по режиму det)
    val curDb = DoubleArray(MAXB)       // сглаженный фактический гейн полосы, дБ
    private var solo = false            // соло: диапазон ×1.5, кривая не учитывается
    private var bassLift = 0.0          // подъём порога басовых полос со срезом, дБ (0..6)
    val bands get() = nb

    val active get() = on || pend != null || (0 until MAXB).any { kotlin.math.abs(gS[it] - 1.0) > 1e-4 }
    val latency get() = LA; val delayed get() = dm > 0.0 || on || pend != null

    private fun unity(eps: Double): Boolean { for (i in 0 until MAXB) if (kotlin.math.abs(gS[i] - 1.0) >= eps) return false; return true }

    private fun bp(f: Double, q: Double): DoubleArray {
        val wo = 2 * PI * f.coerceIn(20.0, fs * 0.45) / fs
        val al = sin(wo) / (2 * q.coerceIn(0.3, 8.0))
        val a0 = 1 + al
        // Returns b0, a1 and a2 only. Here b1 is zero and b2 equals -b0, which the filter loops
        // assume, and a2 equals 1 - 2·b0. Peak gain at the centre frequency is 1.
        return doubleArrayOf(al / a0, -2 * cos(wo) / a0, (1 - al) / a0)
    }

    fun set(p: DynEqPreset?, amt: Double, curveAt: (Double) -> Double, solo: Boolean, bassLift: Double = 0.0) {
        this.solo = solo; this.bassLift = bassLift.coerceIn(0.0, 6.0)
        if (p == null) { pend = null; on = false; for (i in 0 until MAXB) gT[i] = 1.0; return }
        val nb = minOf(MAXB, p.bands.size)
        // те же фильтры и число полос → применяем сразу, состояния фильтров не сбрасываются
        if (nb == nbUsed && (0 until nb).all { b0[it] == bp(p.bands[it].f, p.bands[it].q)[0] && a1[it] == bp(p.bands[it].f, p.bands[it].q)[1] && (hasDet[it]) == (p.bands[it].detF > 0.0) }) { pend = null; apply(p, nb, amt, curveAt); return }
        // другие фильтры: пока гейн не вернулся к 1, смена откладывается
        if ((0 until MAXB).any { kotlin.math.abs(gS[it] - 1.0) > 1e-3 }) { pend = { apply(p, nb, amt, curveAt) }; on = false; return }
        pend = null; apply(p, nb, amt, curveAt)
    }

    private fun apply(p: DynEqPreset, nb: Int, amt: Double, curveAt: (Double) -> Double) {
        for (i in 0 until nb) {
            val bd = p.bands[i]; val c = bp(bd.f, bd.q)
            // коэффициенты меняются → сброс состояний фильтров и огибающей полосы
            if (i >= nbUsed || b0[i] != c[0] || a1[i] != c[1]) {
                z1[i].fill(0.0); z2[i].fill(0.0); qz1[i].fill(0.0); qz2[i].fill(0.0); env[i] = 0.0
                dz1[i] = 0.0; dz2[i] = 0.0
            }
            b0[i] = c[0]; a1[i] = c[1]; a2[i] = c[2]
            hasDet[i] = bd.detF > 0.0
            if (hasDet[i]) { val d2 = bp(bd.detF, bd.detQ); db0[i] = d2[0]; da1[i] = d2[1]; da2[i] = d2[2] }
            val isBass = bd.det == 1 && bd.f < 200.0 && bd.range < 0  // басовая полоса со срезом: порог поднимается на bassLift
            // A ratio of 1 or less gives slope 0, so the band never acts.
            det[i] = bd.det; thr[i] = bd.thr + (if (isBass) bassLift else 0.0); slope[i] = 1.0 - 1.0 / max(1.0, bd.ratio)
            // диапазон: по кривой (не в соло) или из полосы, × amt, ×1.5 в соло, ×0.6 при bassLift
            rng[i] = ((if (bd.curve && !solo) -max(-bd.range, curveAt(bd.f).coerceIn(0.0, 12.0)) else bd.range) * amt.coerceIn(0.0, 1.5) * (if (solo) 1.5 else 1.0) * (if (isBass && bassLift > 0.0) 0.6 else 1.0)).coerceIn(-15.0, 12.0)
            // минимальная атака: 8 мс для низа, 4 мс для середины, 1.5 мс для верха
            val aMs = if (bd.f < 300) 8.0 else if (bd.f < 2000) 4.0 else 1.5
            aA[i] = exp(-1.0 / (max(aMs, bd.atk) * 0.001 * fs))
            aR[i] = exp(-1.0 / (max(30.0, bd.rel) * 0.001 * fs))
            kBack[i] = 1.0 - exp(-1.0 / (max(40.0, bd.rel * 0.5) * 0.001 * fs))   // скорость возврата гейна — от релиза полосы
        }
        for (j in nb until MAXB) { gT[j] = 1.0; rng[j] = 0.0 }
        // обрабатываем не меньше полос, чем последняя с ещё не вернувшимся к 1 gS
        this.nb = maxOf(nb, (0 until MAXB).lastOrNull { k -> kotlin.math.abs(gS[k] - 1.0) > 1e-4 }?.plus(1) ?: 0).coerceAtMost(MAXB)
        on = true; nbUsed = nb
    }

    // мягкое колено шириной 3 дБ вокруг порога, поправка ограничена диапазоном полосы
    private fun law(i: Int, lv: Double): Double {
        if (abs(rng[i]) < 0.01) return 0.0
        val ex = if (rng[i] < 0) lv - thr[i] else thr[i] - lv
        // The knee is continuous. At ex = 1.5 both branches give 1.5·slope. With ratio 4 (slope
        // 0.75), ex = 3 dB gives a 2.25 dB change.
        val depth = when { ex <= -1.5 -> 0.0; ex >= 1.5 -> ex * slope[i]; else -> slope[i] * (ex + 1.5) * (ex + 1.5) / (4 * 1.5) }
        return if (rng[i] < 0) -min(depth, -rng[i]) else min(depth, rng[i])
    }

    fun process(d: FloatArray, n: Int) {
        val act = active; val on2 = on || pend != null
        // гейн у 1 и кроссфейд завершён: только пишем в линию задержки
        if (!act && !on2 && dm == 0.0) { for (i in 0 until n) { dly[dw2 * 2] = d[i * 2].toDouble(); dly[dw2 * 2 + 1] = d[i * 2 + 1].toDouble(); dw2 = (dw2 + 1) % (LA + 1) }; return }
        for (i in 0 until n) {
            val lx = d[i * 2].toDouble(); val rx = d[i * 2 + 1].toDouble()
            dly[dw2 * 2] = lx; dly[dw2 * 2 + 1] = rx
            dw2 = (dw2 + 1) % (LA + 1)
            // The ring holds LA+1 frames. After the write-and-advance step, the read slot is the
            // oldest frame, exactly LA frames back, which is 144 at 48 kHz.
            val dl = dly[dw2 * 2]; val dr = dly[dw2 * 2 + 1]
            val target = if (on2) 1.0 else 0.0   // кроссфейд сухой ↔ задержанный через dm
            // dm moves by dmK per sample, so a full fade takes 10 ms.
            dm = if (target > dm) min(target, dm + dmK) else max(target, dm - dmK)
            // Smoothstep: dm = 0.5 gives k = 0.5, and the slope is zero at both ends.
            if (!act) { val k = dm * dm * (3 - 2 * dm); d[i * 2] = (lx * (1 - k) + dl * k).toFloat(); d[i * 2 + 1] = (rx * (1 - k) + dr * k).toFloat(); continue }
            var cl = dl; var cr = dr
            val pk = max(abs(lx), abs(rx)); wEnv = if (pk > wEnv) wA * wEnv + (1 - wA) * pk else if (pause) wEnv else wR * wEnv + (1 - wR) * pk
            for (k in 0 until nb) {
                // side-chain: полосовой фильтр полосы по незадержанным L и R
                val yl = b0[k] * lx + qz1[k][0]; qz1[k][0] = -a1[k] * yl + qz2[k][0]; qz2[k][0] = -b0[k] * lx - a2[k] * yl
                val yr = b0[k] * rx + qz1[k][1]; qz1[k][1] = -a1[k] * yr + qz2[k][1]; qz2[k][1] = -b0[k] * rx - a2[k] * yr
                var mx = max(abs(yl), abs(yr))
                // отдельный детекторный фильтр по моно-сумме (l+r)/2 заменяет уровень side-chain
                if (hasDet[k] && k < nbUsed) {
                    val detM = (lx + rx) * 0.5
                    val yq = db0[k] * detM + dz1[k]; dz1[k] = -da1[k] * yq + dz2[k]; dz2[k] = -db0[k] * detM - da2[k] * yq
                    mx = abs(yq) * 1.4142
                }
                // The attack restarts the 40 ms hold. During pause, neither hold nor release
                // advances.
                if (mx > env[k]) { env[k] = aA[k] * env[k] + (1 - aA[k]) * mx; hold[k] = holdN }
                else if (!pause) {
                    if (hold[k] > 0) hold[k]--              // спад начинается после 40 мс удержания пика
                    else env[k] = aR[k] * env[k] + (1 - aR[k]) * mx
                }
                // gS идёт к gT: быстрее при уходе от 1, медленнее при возврате
                gS[k] = gS[k] + (gT[k] - gS[k]) * (if (kotlin.math.abs(gT[k] - 1.0) > kotlin.math.abs(gS[k] - 1.0)) kAway else kBack[k])
                // полосы каскадом по задержанному сигналу: добавляется выход BP × (gS − 1)
                val yl2 = b0[k] * cl + z1[k][0]; z1[k][0] = -a1[k] * yl2 + z2[k][0]; z2[k][0] = -b0[k] * cl - a2[k] * yl2
                val yr2 = b0[k] * cr + z1[k][1]; z1[k][1] = -a1[k] * yr2 + z2[k][1]; z2[k][1] = -b0[k] * cr - a2[k] * yr2
                // At the centre frequency this gives x + x·(gS-1) = gS·x. For example, gS = 0.5 is
                // -6 dB there, while far from the centre the signal passes unchanged.
                val delta = gS[k] - 1.0
                if (delta != 0.0) { cl += yl2 * delta; cr += yr2 * delta }
            }
            if (++cnt >= 16) {               // раз в 16 сэмплов: уровни, новые цели гейна и телеметрия
                cnt = 0
                // гейн вернулся к 1 → применяем отложенный пресет
                pend?.let { if (unity(1e-3)) { pend = null; it() } }
                // широкополосный уровень, дБФС
                val xdb = 20.0 * log10(wEnv + 1e-9)
                // долгая пауза сбрасывает накопление средних
                if (pause) { pauseT++; if (pauseT > 3000) lN = 0 } else pauseT = 0
                // waitN counts down 16 samples per block.
                if (pause) wasPause = true else if (wasPause) { wasPause = false; waitN = preLat + (fs * 0.020).toInt() } else if (waitN > 0) waitN -= 16   // после паузы ждём preLat + 20 мс
                val good = !pause && xdb > -70.0 && waitN <= 0              // учитываем только звук выше −70 дБФС
                // At 48 kHz one block is 1/3000 s, so 1500 blocks is 0.5 s, 300 blocks is 0.1 s,
                // and the 3000-block pause limit is 1 s.
                val k = if (lN < 1500) 1.0 / (lN + 1) else wLongK    // сначала простое среднее, с 1500 блоков — экспоненциальное
                if (good) wLong = if (lN == 0) xdb else wLong + (xdb - wLong) * k
                for (i in 0 until nbUsed) {
                    val xb = 20.0 * log10(env[i] + 1e-9)   // уровень полосы, дБФС
                    if (good) bLong[i] = if (lN == 0) xb else bLong[i] + (xb - bLong[i]) * k
                    val good2 = lN >= 300                                    // относительные уровни — после 300 блоков учёта
                    // det: 0 — относительно среднего полосы, 1 — абсолютный, иначе — широкополосный относительно его среднего
                    val lv = when (det[i]) { 0 -> if (good2) xb - bLong[i] else -99.0; 1 -> xb; else -> if (good2 && !wLong.isNaN()) xdb - wLong else 0.0 }
                    // When on is false, targets go to 0 dB, so gains glide back to 1.
                    lvDb[i] = lv; nowDb[i] = if (!on || (det[i] == 0 && !good2)) 0.0 else law(i, lv)
                    gT[i] = 10.0.pow(nowDb[i] / 20.0)
                }
                for (i in nbUsed until MAXB) { gT[i] = 1.0; nowDb[i] = 0.0 }
                // The floor keeps log10 away from zero.
                for (i in 0 until MAXB) curDb[i] = 20.0 * log10(gS[i].coerceAtLeast(1e-6))
                if (good) lN++
            }
            // While fading in, the undelayed dry input is mixed with the delayed, processed
            // signal.
            if (dm < 1.0) {
                val ks = dm * dm * (3 - 2 * dm)   // кроссфейд сухого сигнала к обработанному
                val k1 = 1 - ks
                cl = lx * k1 + cl * ks; cr = k1 * rx + ks * cr
            }
            d[i * 2] = cl.toFloat(); d[i * 2 + 1] = cr.toFloat()
        }
    }
}
