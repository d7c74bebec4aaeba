/*
 * Holds a fixed list of cutoff presets, each with an id, display text and a cutoff in Hz.
 */
package app.velrerel

import kotlin.math.abs

object SubsonicPresets {

    class P(val id: String, val name: String, val about: String, val hz: Double)

    val list = listOf(
        P("sealed", "🔒 Саб в закрытом ящике",
            "Закрытый ящик играет глубоко и сам себя бережёт — срез у самого низа, 20 Гц.", 20.0),
        P("ported", "🌀 Саб с фазоинвертором",
            "Ниже настройки порта диффузор «болтается» без нагрузки — срез 28 Гц его бережёт.", 28.0),
        P("doors", "🚪 Без саба, двери 16–20 см",
            "Дверные динамики ниже 40 Гц не играют, только греются — срез 40 Гц, бас чище и громче.", 40.0),
        P("small", "📻 Маленькие динамики",
            "Штатные 10–13 см: срез 45 Гц — меньше хрипа на громкости.", 45.0)
    )

    /**
     * The first preset within 0.5 Hz wins, so 28.3 gives "ported", and a value like 30 matches
     * none and returns an empty string.
     */
    fun match(hz: Double): String =
        list.firstOrNull { abs(it.hz - hz) < 0.5 }?.id ?: ""
}
