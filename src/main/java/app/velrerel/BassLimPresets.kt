/*
 * Defines a fixed table of stock limiter settings for BassFx and two operations over it. apply
 * copies a preset's values into a BassFx, switches its limiter on and records the preset id in
 * limP. match searches the table for a preset equal to a BassFx's current limiter values. It
 * compares values rather than reading limP, so values set by hand that equal a preset are
 * recognised too.
 */
package app.velrerel

import kotlin.math.abs

/** Стоковые пресеты лимитера басовой ветки. */
object BassLimPresets {
    /**
     * Each numeric field maps one-to-one onto a BassFx limiter field: ceil to ceil, atk to limAtk,
     * hold to limHold, rel to limRel, soft to limSoft and rms to limRms.
     */
    class P(val id: String, val name: String, val about: String,
            val ceil: Double,
            val atk: Double, val hold: Double, val rel: Double,
            val soft: Double,
            val rms: Boolean)

    /**
     * match takes the first entry that fits, so if two entries held equal values the earlier id
     * would be reported.
     */
    val list: List<P> = listOf(
        P("guard", "🛡 Защита саба",
            "Ловит только опасные пики баса: удар почти целиком, саб и усилитель не перегружаются.",
            /*ceil*/ -2.0, /*atk*/ 2.0, /*hold*/ 35.0, /*rel*/ 120.0, /*soft*/ 20.0, /*rms*/ false),
        P("soft", "☁️ Мягкий",
            "Поджимает плавно, задолго до потолка: бас круглый и обволакивающий, «щелчка» лимитера не слышно.",
            -2.5, 8.0, 40.0, 250.0, 80.0, false),
        P("punch", "🥊 Удар целиком",
            "Атака бочки проходит (медленная атака), сразу после неё бас поджат: удар в грудь есть, гула после — нет.",
            -1.5, 12.0, 15.0, 70.0, 30.0, false),
        P("rock", "🎸 Рок и метал",
            "Быстрые бочки и бас-гитара не сливаются в гул: короткое удержание, быстрое отпускание, мягкое колено.",
            -1.5, 4.0, 20.0, 80.0, 40.0, false),
        P("dense", "🧱 Плотно (808)",
            "Длинные 808 и басовые ноты — ровной стеной: по средней громкости, медленное отпускание, бас не «дышит».",
            -2.0, 6.0, 50.0, 300.0, 50.0, true),
        P("loud", "🔥 Громко",
            "Бас у самого потолка: быстрая атака, короткое отпускание, без мягкости. Слушай, не хрипит ли.",
            -0.5, 1.0, 30.0, 50.0, 0.0, false),
        P("night", "🌙 Ночь",
            "Бас не выстрелит громко: низкий потолок, мягко и ровно.",
            -8.0, 2.0, 50.0, 300.0, 60.0, true),
        P("smooth", "〰 Плавный",
            "Поджимает плавно и отпускает медленно: бас ровный, лимитер не слышен.",
            -2.0, 5.0, 40.0, 200.0, 60.0, false),
        P("deep", "🌊 Глубокий",
            "Самый низ держится по средней громкости: длинные ноты саба не перегружают усилитель.",
            -2.5, 10.0, 60.0, 350.0, 40.0, true),
        P("dynamic", "⚡ Живой",
            "Медленная атака и быстрое отпускание: удар проходит, поджаты только самые громкие пики.",
            -1.0, 15.0, 10.0, 60.0, 20.0, false),
        P("balance", "⚖️ Баланс",
            "Средние настройки: бас и удар поровну, перегруза нет.",
            -1.5, 6.0, 30.0, 150.0, 40.0, false),
    )

    /**
     * Returns null for an unknown id, including "".
     */
    fun byId(id: String): P? = list.firstOrNull { it.id == id }

    /** Включить лимитер и применить к нему параметры пресета. */
    fun apply(b: BassFx, id: String) {
        // An unknown id leaves b untouched, including limOn.
        val p = byId(id) ?: return
        b.limOn = true
        b.ceil = p.ceil; b.limAtk = p.atk; b.limHold = p.hold; b.limRel = p.rel
        b.limSoft = p.soft; b.limRms = p.rms; b.limP = p.id
    }

    /** id пресета, совпадающего с текущими параметрами лимитера, или "" если такого нет. */
    fun match(b: BassFx): String =
        list.firstOrNull {
            // A switched-off limiter never matches. Values within 0.01 of a preset's count as
            // equal, and rms must be identical.
            b.limOn && abs(b.ceil - it.ceil) < 0.01 && abs(b.limAtk - it.atk) < 0.01 &&
            abs(b.limHold - it.hold) < 0.01 && abs(b.limRel - it.rel) < 0.01 &&
            abs(b.limSoft - it.soft) < 0.01 && b.limRms == it.rms
        }?.id ?: ""
}
