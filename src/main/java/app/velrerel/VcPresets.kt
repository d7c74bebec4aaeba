/*
 * Defines fixed voice-and-stage presets as points of centre level in dB and width. match maps the
 * current Params back to one of them.
 */
package app.velrerel

import kotlin.math.abs

// --- готовые пресеты голоса и сцены: пресет = точка (уровень центра, ширина).
object VcPresets {
    class P(val id: String, val name: String, val about: String, val mid: Double, val width: Double)

    val list: List<P> = listOf(
        P("voice",   "🎤 Голос вперёд",
            "Голос и солист на 3 дБ громче остального — слова разборчивее на шумной дороге.", 3.0, 1.0),
        P("talk",    "🗣 Речь и подкасты",
            "Голос ещё громче, сцена уже — речь чёткая, фон не мешает.", 4.5, 0.8),
        P("wide",    "🌄 Шире",
            "Голос как есть, сцена шире на 40 %: музыка «раздвигает» салон.", 0.0, 1.4),
        P("karaoke", "🎶 Минус (караоке)",
            "Голос в центре убран почти полностью (вместе с ним тише бочка и бас из центра).", -12.0, 1.1)
    )

    /** id пресета, если он выбран; "" если голос выключен или подобран вручную. */
    fun match(p: Params): String {
        if (!p.vcOn) return ""
        /**
         * The first preset within 0.05 dB and 0.01 width wins. For example, midDb 4.52 with width
         * 0.8 gives "talk", while width 0.85 gives "".
         */
        return list.firstOrNull { abs(it.mid - p.midDb) < 0.05 &&
            abs(it.width - p.width) < 0.01 }?.id ?: ""
    }
}
