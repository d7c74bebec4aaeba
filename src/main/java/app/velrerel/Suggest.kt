/*
 * Builds a list of tuning suggestions from Params: a per-corner high-pass cutoff based on speaker
 * size, then per-corner level trims based on each speaker's distance to the head. Each suggestion
 * pairs display text with a done flag, which compares the current corner settings with the target,
 * and a callback that writes the target into a Params. Nothing is suggested when there are no
 * speakers or p.hp() returns true.
 */
package app.velrerel

import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Рекомендации по настройке */
object Suggest {
    /**
     * One suggestion: title, target text, reason, whether the current settings already match, and
     * a callback that writes the targets into the given Params.
     */
    class S(val title: String, val data: String, val why: String, val done: Boolean, val apply: (Params) -> Unit)

    /**
     * Corner order 0..3; the same index is used for hpNeed, corners and spk.
     */
    private val CH = arrayOf("FL", "FR", "RL", "RR")

    // подписи размеров динамиков
    private val SIZE = mapOf(
        "c10" to "10 см", "c13" to "13 см", "c16" to "16 см",
        "c20" to "20 см", "o57" to "5×7\"", "o69" to "6×9\""
    )

    // разумный минимум ФВЧ по размеру (Гц) — ниже этого размер силёнку не отдаст
    fun hpFor(size: String, sub: Boolean): Double = when (size) {
        "c10" -> if (sub) 120.0 else 100.0
        "c13" -> if (sub) 90.0 else 70.0
        "c16", "o57" -> if (sub) 70.0 else 50.0
        "c20", "o69" -> if (sub) 55.0 else 40.0
        else -> 0.0
    }

    fun list(p: Params): List<S> {
        // Falls back to siteAll when allSpk is empty.
        val spk = p.allSpk.ifEmpty { p.siteAll }
        if (spk.isEmpty() || p.hp()) return emptyList()
        val res = java.util.ArrayList<S>()
        // A speaker typed sub or placed on SB raises every size cutoff.
        val hasSub = spk.any { it.type == "sub" || it.ch == "SB" }

        // ── ФВЧ по размеру динамиков ──
        val active = if (p.rearDelays() || p.outCh == 4 || p.matrix4 || p.huDly) 4 else 2
        // Zero means no cutoff is needed for that corner.
        val hpNeed = DoubleArray(4)
        val parts = java.util.ArrayList<String>()
        for (i in 0 until active) {
            // Only nch speakers of a known size count; an unknown size gives 0 and is dropped.
            val g = spk.filter { it.ch == CH[i] && it.type == "nch" && hpFor(it.size, hasSub) > 0.0 }
            // The highest cutoff on a channel wins, e.g. c10 and c16 on FL without a sub give 100
            // Hz.
            val worst = g.maxByOrNull { hpFor(it.size, hasSub) }
            if (worst != null) {
                val need = hpFor(worst.size, hasSub)
                hpNeed[i] = need
                if (need > 0) {
                    val n = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
                    parts.add("${n[i]} ${need.roundToInt()} Гц (${SIZE[worst.size] ?: worst.size})")
                }
            }
        }
        if (parts.isNotEmpty()) {
            // Done when every needed cutoff is within 3 Hz of the corner's current hp.
            val done =
                (0 until active).all { hpNeed[it] <= 0 || kotlin.math.abs(p.corners[it].hp - hpNeed[it]) < 3 }
            res.add(
                S(
                    if (hasSub) "ФВЧ по размеру динамиков (есть саб)" else "ФВЧ по размеру динамиков (саба нет)",
                    parts.joinToString(" · "),
                    if (hasSub) "С сабом низ ниже среза играет он — двери не перегружаются и не хрипят."
                    else "Без саба срез низкий — только защита от низа, который динамик всё равно не сыграет.",
                    done
                ) { q ->
                    for (i in 0 until active) if (hpNeed[i] > 0) {
                        // The slope is always set to 12.
                        q.corners[i].hp = hpNeed[i]; q.corners[i].hpSl = 12
                    }
                })
        }

        // ── равняем уровни по расстоянию ──
        val d = DoubleArray(active) { i ->
            val s = p.spk[i]; sqrt((s[0] - p.head[0]) * (s[0] - p.head[0]) + (s[1] - p.head[1]) * (s[1] - p.head[1]) + (s[2] - p.head[2]) * (s[2] - p.head[2]))
        }
        // Every distance must exceed 0.05, which keeps log10 away from zero.
        if (active > 0 && (0 until active).all { d[it] > 0.05 }) {
            val mx = d.max()
            // Example: distances 0.7 and 1.0 give 20·log10(0.7) ≈ −3.10, then clamp to −6..0 and
            // round to 0.5 dB, giving −3.0.
            val want = DoubleArray(active) { i -> (20 * log10(d[i] / mx)).coerceIn(-6.0, 0.0).let { (it * 2).roundToInt() / 2.0 } }
            // Suggested only when some corner needs at least a 0.5 dB cut.
            if ((0 until active).any { want[it] <= -0.5 }) {
                // Targets are relative to the loudest current corner, so apply adds curMax back.
                val curMax = (0 until active).maxOf { p.corners[it].db }
                // Done when each corner's offset from curMax is within 0.3 dB of its target.
                val done = (0 until active).all { kotlin.math.abs((p.corners[it].db - curMax) - want[it]) < 0.3 }
                res.add(
                    S(
                        "Уровни по расстоянию до тебя", (0 until active).joinToString(" · ") { i ->
                            arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")[i] + " " + String.format("%+.1f", want[i]).replace('.', ',') + " дБ"
                        },
                        "Ближний динамик звучит громче — его чуть убавить, тогда сцена встаёт по центру, а не тянет в сторону. Отсчёт — от твоего самого громкого канала.", done
                    ) { q ->
                        for (i in 0 until active) q.corners[i].db = want[i] + curMax
                    })
            }
        }
        return res
    }
}
