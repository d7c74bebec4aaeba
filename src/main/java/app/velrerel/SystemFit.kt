package app.velrerel

import android.content.Context
import kotlin.math.max
import kotlin.math.min

/** АВТО-ПОДГОНКА под установленную в машине акустику. Включено по умолчанию.
 *  По списку динамиков определяем:
 *   - какие каналы есть, какие сабы и какой у них размер
 *   - НИЖНЮЮ ЧАСТОТУ системы
 *  Дальше не трогаем то, что ниже этой частоты — там нет сигнала.
 */
object SystemFit {

    /** Типовые нижние частоты воспроизведения по размеру. */
    private val SIZE_HZ = mapOf(
        "c10" to 90.0, "c13" to 70.0, "c16" to 55.0, "o57" to 55.0,
        "c20" to 45.0, "o69" to 45.0,
    )

    /** Понятные названия размеров для подписи ("5×7", "10 см" и т.п.). */
    private val SIZE_NAME = mapOf(
        "c10" to "10 см", "c13" to "13 см", "c16" to "16 см",
        "o57" to "5×7\"", "c20" to "20 см", "o69" to "6×9\"",
    )

    /** Канал → короткая подпись для описания системы. */
    private val CHANNELS = listOf(
        "FL" to "ПЛ", "FR" to "ПП", "RL" to "ЗЛ", "RR" to "ЗП", "SB" to "Саб"
    )

    /**
     * Returns the first two-digit run in the size string, or null if there is none.
     */
    private fun parseCm(size: String): Int? =
        Regex("(\\d{2})").find(size)?.groupValues?.get(1)?.toIntOrNull()

    /** Короткое человеческое название динамика: "10 см", "5×7\"", "саб 25 см". */
    private fun spkName(sp: Params.Spk): String {
        val base = when {
            sp.type == "sub" || sp.ch == "SB" -> "${L.t("саб")} ${parseCm(sp.size)?.let { "$it ${L.t("см")}" } ?: ""}"
            sp.type == "tw" || sp.size.startsWith("tw") -> L.t("пищалка")
            else -> SIZE_NAME[sp.size] ?: sp.size
        }
        // trim drops the trailing space left when the sub size can't be parsed.
        return base.trim()
    }

    class Sys(
        val sub: Boolean,                // есть ли сабвуфер в сетке
        val lowHz: Double,               // нижняя граница системы (Гц)
        val subShared: Boolean,          // сабвуфер делит канал с другой группой
        val tw: Boolean,                 // есть пищалки — осторожно с верхами
        val desc: String,                // короткое описание для подсказки юзеру
    )

    /** Система по списку динамиков; null — если динамиков нет или hp(). */
    fun of(p: Params): Sys? {
        /**
         * Falls back to siteAll only when allSpk is empty.
         */
        val spk = p.allSpk.ifEmpty { p.siteAll }
        if (spk.isEmpty() || p.hp()) return null

        val subs = spk.filter { it.type == "sub" || it.ch == "SB" }
        val nchs = spk.filter { it.type == "nch" && SIZE_HZ.containsKey(it.size) }
        // нижняя частота: приоритет — сабвуфер, иначе самый басовый динамик
        val low = when {
            subs.isNotEmpty() -> {
                // по размеру самого большого саба (см): от 30 — 30 Гц, от 25 — 35 Гц, иначе 40 Гц
                val sz = subs.mapNotNull { parseCm(it.size) }.maxOrNull() ?: 25
                // If no sub size can be parsed, 25 cm is assumed, which gives 35 Hz.
                when { sz >= 30 -> 30.0; sz >= 25 -> 35.0; else -> 40.0 }
            }
            // The key is always present because the filter above checks containsKey.
            nchs.isNotEmpty() -> nchs.minOf { SIZE_HZ[it.size]!! }
            else -> return null
        }
        // общий канал: саб не на своём канале SB, а делит канал с другими динамиками
        val subShared = subs.any { sub ->
            sub.ch != "SB" && spk.count { it.ch == sub.ch } > 1
        }
        val tw = spk.any { it.type == "tw" || it.size.startsWith("tw") }

        /**
         * The description follows CHANNELS order. Speakers on other channels are not listed.
         */
        val present = CHANNELS.mapNotNull { (ch, label) ->
            val chSpk = spk.filter { it.ch == ch }
            if (chSpk.isEmpty()) null
            else "$label: ${chSpk.joinToString(" + ") { spkName(it) }}"
        }
        val desc = "${present.joinToString(" · ")} — " +
            "${L.t("низ от")} ${low.toInt()} ${L.t("Гц")}" +
            (if (subShared) " · ${L.t("саб на общем канале")}" else "")
        return Sys(subs.isNotEmpty(), low, subShared, tw, desc)
    }

    /** Подкручиваем ИСХОДНЫЕ параметры (тон, бас-эффекты) под систему. */
    fun fit(q: Params, s: Sys, eq: Boolean = true) {
        // 1) Эквалайзер: ниже нижней частоты системы сигнала нет — плавно гасим
        val fn = q.fN()
        if (eq) {
            for (i in q.userN.indices) {
                // If fN() has fewer bands than userN, the extra bands are left untouched.
                if (i >= fn.size) break
                val f = fn[i]
                // Only boosts are attenuated. Cuts and zero bands are left as they are.
                if (q.userN[i] <= 0.0) continue
                if (f < s.lowHz) {
                    // плавное затухание: на октаву ниже нижней частоты — ровно ноль
                    val ratio = f / (s.lowHz / 2)
                    val att = Math.log(ratio) / Math.log(2.0)  // октавы выше половины нижней границы
                    val coef = att.coerceIn(0.0, 1.0)
                    q.userN[i] = Math.round(q.userN[i] * coef * 10) / 10.0
                }
                // верхние полосы при пищалках — слегка тише (защита от -двойной- яркости)
                if (s.tw && f > 7000) {
                    q.userN[i] = Math.round(q.userN[i] * 0.85 * 10) / 10.0
                }
            }
        }
        // 2) BassBoost — не дёргать ниже нижней частоты системы
        if (q.bbOn) {
            // Moves the boost center to at least 1.1×lowHz, rounded: lowHz 45 gives 50 Hz.
            q.bbHz = max(q.bbHz, Math.round(s.lowHz * 1.1).toDouble())
            // без сабвуфера — кап 4 дБ
            if (!s.sub) q.bbDb = q.bbDb.coerceAtMost(4.0)
        }

        // 3) Bass-Fx: в зависимости от системы
        if (q.bass.on) fitBass(q.bass, s)

        // 4) Саб на общем канале — чуть меньше баса, больше запаса по динамике
        if (s.subShared) {
            // Takes 1 dB off, but not below 4 dB unless it was already lower: 6→5, 4.5→4, 3→3.
            if (q.bbOn) q.bbDb = (q.bbDb - 1).coerceAtLeast(min(q.bbDb, 4.0))
            q.ldBase = q.ldBase.coerceAtMost(2.5)
            q.dynHead = (q.dynHead + 1).coerceAtMost(12.0)
        }
        // 5) Без сабвуфера: при заметном подъёме баса на мелких динамиках — виртуальный бас
        if (!s.sub) {
            val bassHeavy = (q.bbOn && q.bbDb > 2.0) || (q.bass.on && q.bass.boost > 3.0) ||
                q.userN.indices.any { i -> i < fn.size && fn[i] < 80.0 && q.userN[i] > 2.0 }
            if (bassHeavy && s.lowHz >= 55.0) {
                // Only raises vBass and never lowers a larger user value.
                q.vBass = max(q.vBass, if (s.lowHz >= 70.0) 0.45 else 0.3)
            }
            q.ldBase = q.ldBase.coerceAtMost(1.5)
        }
    }

    /** Подкручивает весь BassFx под нижнюю частоту системы — здесь только разумные рамки. */
    fun fitBass(b: BassFx, s: Sys) {
        // саб-фильтр (срез ниже): с сабвуфером — 0.6×низ, без него — 0.8×низ
        val sub = if (s.sub) 0.6 else 0.8
        b.subsonic = max(b.subsonic, (s.lowHz * sub))
        if (!s.sub) {
            // у системы без сабвуфера любой бас держим строго
            b.sub = b.sub.coerceAtMost(if (s.lowHz >= 70.0) 1.5 else 3.0)
            b.boost = b.boost.coerceAtMost(if (s.lowHz >= 70.0) 4.0 else 6.0)
            // Example: lowHz 55 gives 99 Hz, while lowHz 90 would give 162 Hz, capped to 140.
            b.fc = max(b.fc, (s.lowHz * 1.8).coerceAtMost(140.0))
            if (b.boost > 2.0) b.warm = max(b.warm, 25.0)
            // без сабвуфера — порог авто-компрессора не ниже -24 дБ
            if (b.cOn && b.auto) b.thr = max(b.thr, -24.0)
        }
        // общий саб — просим чуть меньше бас-эффектов, чтобы два канала не хрустели
        if (s.subShared) {
            // Same pattern: boost 5→3.5, 4→3, 2 stays 2; sub 6→5, 4.5→4, 3 stays 3.
            b.boost = (b.boost - 1.5).coerceAtLeast(min(b.boost, 3.0))
            b.sub = (b.sub - 1.0).coerceAtLeast(min(b.sub, 4.0))
        }
    }

    /** Подгонка тона под систему. Возвращаем новый массив, исходный не меняется. */
    fun fitTone(g: DoubleArray, s: Sys): DoubleArray {
        val out = g.copyOf()
        // низ без сабвуфера — поднимать много не надо, иначе хрип
        if (!s.sub) out[0] = out[0].coerceAtMost(if (s.lowHz >= 70.0) 2.0 else 3.0)
        // общий саб — лёгкий кап
        if (s.subShared) out[0] = (out[0] - 1).coerceAtLeast(min(out[0], 3.0))
        // пищалки — подъём верха ослабляем
        if (s.tw) {
            // Cuts the boost to 60% in 0.5 dB steps: 5→3.0, 3→2.0. Cuts are not changed.
            if (out[3] > 0) out[3] = Math.round(out[3] * 0.6 * 2) / 2.0
        }
        return out
    }

    // ── авто-режим: вкл/выкл, по умолчанию включён. ────────
    fun on(ctx: Context): Boolean =
        ctx.getSharedPreferences("master", android.content.Context.MODE_PRIVATE)
            .getBoolean("fit", true)
    fun setOn(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences("master", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("fit", v).apply()
    }

    /** Система для подгонки, или null если она не определена или авто-подгонка выключена. */
    fun active(ctx: Context, p: Params): Sys? {
        // Returns null when there is no system, whatever the switch says.
        val s = of(p) ?: return null
        return if (on(ctx)) s else null
    }
}
