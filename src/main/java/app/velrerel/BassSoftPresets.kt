/*
 * Holds a fixed table of named bass presets, copies one onto a BassFx and a Params by id, and
 * works back from their current values to the id of the preset they equal. apply writes the same
 * six numbers that match compares, so values set by apply are found again by match as long as
 * those fields keep them.
 */
package app.velrerel

object BassSoftPresets {
    /**
     * smooth, warm, boomCut, boomF and boomQ go to the BassFx fields of the same names; vb goes to
     * Params.vBass and is nonzero only for nosub (0.45) and warm (0.1).
     */
    class P(
        val id: String, val name: String, val about: String,
        val smooth: Double, val warm: Double,
        val boomCut: Double, val boomF: Double, val boomQ: Double, val vb: Double
    )

    val list = listOf(
        P("velvet", "🧸 Бархат",
            "Самый мягкий: ни «зубов», ни гула, лёгкое тепло. Бас обволакивает салон, а не долбит.",
            85.0, 30.0, -3.0, 120.0, 1.2, 0.0),
        P("round", "🟠 Круглый тёплый",
            "Бас круглее и слышнее на дверных динамиках: больше тепла, мягкий верх баса.",
            65.0, 55.0, -2.0, 130.0, 1.2, 0.0),
        P("tube", "📻 Ламповый",
            "Много тепла (мягкая сатурация): жирный «ламповый» бас. Лучше всего на тихой и средней громкости.",
            70.0, 75.0, -1.5, 140.0, 1.4, 0.0),
        P("clean", "🔹 Чистый, без гула",
            "Мягкость средняя, без сатурации, гул салона вырезан глубже: бас чёткий, без «бубнения».",
            50.0, 0.0, -5.0, 110.0, 1.0, 0.0),
        P("tight", "🥊 Собранный",
            "Мягкости немного — бочка и бас быстрые и чёткие, гул чуть прибран. Для метала и панка.",
            25.0, 15.0, -2.5, 140.0, 1.4, 0.0),
        P("nosub", "🔊 Без саба",
            "Для машин без саба: тепло и гармоники низа (как MaxxBass) — басовая линия слышна на дверях.",
            60.0, 40.0, -2.0, 130.0, 1.2, 0.45),
        P("balance", "⚖️ Баланс",
            "Мягкость и тепло посередине: бас круглый, но чёткий.",
            55.0, 25.0, -2.5, 120.0, 1.2, 0.0),
        P("warm", "🔥 Тёплый",
            "Больше тепла при средней мягкости: бас плотнее и слышнее на дверях.",
            60.0, 50.0, -2.0, 130.0, 1.2, 0.1),
        P("lift", "⬆️ Подъём",
            "Мало мягкости, немного тепла: басовая линия выходит вперёд.",
            35.0, 30.0, -1.5, 140.0, 1.3, 0.0),
        P("depth", "🌊 Глубина",
            "Очень мягко, гул вырезан глубже: низ глубокий и спокойный.",
            75.0, 15.0, -4.0, 115.0, 1.1, 0.0),
    )

    fun byId(id: String) = list.firstOrNull { it.id == id }

    fun apply(b: BassFx, p: Params, id: String) {
        // An unknown id returns without touching b or p, so the current settings stay as they
        // were.
        val pr = byId(id) ?: return
        b.smooth = pr.smooth; b.warm = pr.warm
        b.boomCut = pr.boomCut; b.boomF = pr.boomF; b.boomQ = pr.boomQ
        p.vBass = pr.vb
    }

    /**
     * Each of the six values must lie within 0.01 of the preset's, and the first entry in list
     * order that fits wins; an empty string means no preset fits, for example after boomQ moves
     * from 1.2 to 1.25.
     */
    fun match(b: BassFx, p: Params): String {
        return list.firstOrNull {
            kotlin.math.abs(b.smooth - it.smooth) < 0.01 &&
            kotlin.math.abs(b.warm - it.warm) < 0.01 &&
            kotlin.math.abs(b.boomCut - it.boomCut) < 0.01 &&
            kotlin.math.abs(b.boomF - it.boomF) < 0.01 &&
            kotlin.math.abs(b.boomQ - it.boomQ) < 0.01 &&
            kotlin.math.abs(p.vBass - it.vb) < 0.01
        }?.id ?: ""
    }
}
