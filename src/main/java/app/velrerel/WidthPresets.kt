/*
 * Lists fixed width presets, each pairing a mono-bass crossover in Hz with a treble widening in
 * dB, and finds which one the current Params match.
 */
package app.velrerel

import kotlin.math.abs

// Пресеты ширины сцены: бас в центр + расширение верхов.
object WidthPresets {
    class P(val id: String, val name: String, val about: String, val mono: Double, val hi: Double)
    val list = listOf(
        P("tight", "🎯 Плотный бас", "Низ ниже 120 Гц — в центр: бас плотнее и одинаковый с обеих сторон, верх как есть.", 120.0, 0.0),
        P("cabin", "🚗 Для салона", "Бас в центр (ниже 150 Гц), верх чуть шире: сцена не прилипает к ближней двери.", 150.0, 2.0),
        P("wide", "🌄 Широко", "Бас в центр, верх шире на 4 дБ — сцена раздвигается за стойки.", 100.0, 4.0),
        P("xwide", "🌌 Очень широко", "Верх шире на 7 дБ: эффектно на электронике, на голосе может «размываться».", 80.0, 7.0)
    )
    /**
     * Returns the matching id, or an empty string when width is off or no preset lies within 0.5
     * Hz and 0.05 dB.
     */
    fun match(p: Params): String =
        if (!p.widthOn) "" else (list.firstOrNull { abs(it.mono - p.monoHz) < 0.5 && abs(it.hi - p.sideHi) < 0.05 }?.id ?: "")
}
