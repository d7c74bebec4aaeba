/*
 * Holds a fixed catalogue of bass compressor templates and links them to a BassFx in both
 * directions. apply copies one template's threshold, ratio, attack, release and knee into the
 * BassFx and switches on both compression and the auto flag. match works the other way, reporting
 * which template the current settings equal. Because apply writes exactly the fields that match
 * compares, applying a template and then matching returns that template's id until a value is
 * changed.
 */
package app.velrerel

/**
 * Готовые шаблоны компрессора под задачу — «единство баса».
 * Параметры применяются вместе со знаком (авто)
 * и выбираются как карточка, а не строка значений.
 */
object BassCompPresets {

    /** Шаблон компрессора: параметры thr, ratio, atk, rel, knee и подписи для карточки. */
    class P(
        val id: String,
        val name: String,
        val about: String,
        val thr: Double,
        val ratio: Double,
        val atk: Double,
        val rel: Double,
        val knee: Double
    )

    // Параметры: thr, ratio, atk, rel, knee.
    val list = listOf(
        P("even", "〰 Ровный бас",
            "Тихие и громкие ноты баса ближе друг к другу: бас слышен всю песню, удары не выпрыгивают.",
            -20.0, 2.5, 30.0, 300.0, 12.0),
        P("punch", "🥊 Удар живой",
            "Медленная атака: удар бочки проходит целиком, хвост сразу поджат — панч без гула.",
            -16.0, 2.5, 40.0, 140.0, 8.0),
        P("808", "🎹 Длинные 808",
            "Длинные басовые ноты одной громкостью: не «дышат» и не тонут к концу ноты.",
            -22.0, 3.0, 15.0, 450.0, 12.0),
        P("rock", "🎸 Рок и метал",
            "Быстрые бочки и бас-гитара не сливаются в гул: короткое восстановление, бас собранный.",
            -18.0, 3.0, 20.0, 100.0, 6.0),
        P("gentle", "☁️ Едва заметно",
            "Почти незаметно: чуть мягче только самые громкие удары. Для живой музыки и SQ.",
            -14.0, 1.8, 40.0, 300.0, 16.0),
        P("guard", "🛡 Без перегруза",
            "Сжимает только громкие удары у потолка: бас как есть, но саб и усилитель не перегружаются.",
            -10.0, 5.0, 8.0, 200.0, 4.0),
        P("night", "🌙 Ночь",
            "Бас ровный и не бьёт: на малой громкости слышен, громкие удары заметно мягче.",
            -30.0, 3.0, 20.0, 300.0, 12.0),
        P("mids", "🎸 Мидбас",
            "Мидбас ровный: бас-гитара и бочка не прыгают по громкости, середина чистая.",
            -18.0, 2.5, 25.0, 200.0, 10.0),
        P("upper", "⬆️ Верх баса",
            "Быстрое сжатие верха баса: удар чёткий, хвост не тянется.",
            -16.0, 3.0, 10.0, 120.0, 6.0),
        P("body", "🎻 Тело",
            "Мягкое сжатие с медленной атакой: тело баса живое, удары чуть ровнее.",
            -20.0, 2.0, 45.0, 350.0, 14.0),
        P("warm", "🔥 Тепло",
            "Плавное сжатие, бас круглый и тёплый, громкие удары мягче.",
            -24.0, 2.5, 35.0, 400.0, 16.0)
    )

    /**
     * Linear search on the exact, case-sensitive id; an unknown id gives null, and the first entry
     * wins if ids repeat.
     */
    fun byId(id: String): P? = list.find { it.id == id }

    /** Накатить шаблон: включается компрессор, заданы параметры, авто-знак. */
    fun apply(b: BassFx, id: String) {
        // An unknown id returns before any field is written, so the BassFx is never left
        // half-changed.
        val p = byId(id) ?: return
        b.cOn = true
        b.thr = p.thr; b.ratio = p.ratio; b.atk = p.atk; b.rel = p.rel; b.knee = p.knee
        // Setting auto here matters because match reports no template while auto is off.
        b.auto = true
    }

    /** Какой шаблон сейчас совпадает с параметрами. */
    fun match(b: BassFx): String {
        // When either compression or auto is off, "" is returned even if all five values equal a
        // template.
        if (!b.cOn || !b.auto) return ""
        // Templates are checked in list order and the first hit is returned.
        return list.firstOrNull {
            // The 0.01 tolerance absorbs floating-point drift: a thr of -16.004 still matches
            // "punch" at -16.0, but -16.02 does not.
            kotlin.math.abs(b.thr - it.thr) < 0.01 && kotlin.math.abs(b.ratio - it.ratio) < 0.01 &&
                kotlin.math.abs(b.atk - it.atk) < 0.01 && kotlin.math.abs(b.rel - it.rel) < 0.01 &&
                kotlin.math.abs(b.knee - it.knee) < 0.01
        }?.id ?: ""
    }
}
