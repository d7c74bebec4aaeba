/*
 * Holds four-band tone presets, each a gain in dB per band, and derives a preset and its
 * description from a detected system's traits. The plain list pairs names with gains, while the ai
 * list adds an id and an explanatory text. sysTone and sysAbout branch on the same traits: a
 * separate sub, a shared sub and tweeters.
 */
package app.velrerel

/** Тоновые пресеты (по 4 полосам) и их тексты. */
object TonePresets {
    /**
     * g holds one gain in dB per band, in Tone4.FREQ order.
     */
    class A(val id: String, val name: String, val about: String, val g: DoubleArray)

    const val SYS = "t_sys"

    val list = listOf(
        "Ровно" to doubleArrayOf(0.0, 0.0, 0.0, 0.0),
        "Драйв" to doubleArrayOf(5.0, -1.0, 1.5, 3.0),
        "Бас" to doubleArrayOf(7.0, 0.0, 0.0, 1.0),
        "Тёплый" to doubleArrayOf(3.0, 1.5, -1.0, -1.5),
        "Яркий" to doubleArrayOf(0.0, -1.0, 2.0, 4.5),
        "Голос" to doubleArrayOf(-1.5, -1.0, 3.5, 1.0),
        "Тихо ночью" to doubleArrayOf(4.0, 0.0, 1.0, 3.0),
    )

    /**
     * Unlike list, each entry carries an id and an about text alongside its gains.
     */
    val ai = listOf(
        A("t_dense", "✨ Плотно и чисто",
            "Бас плотнее, «каша» около 300 Гц убрана, голос и верх чуть яснее.",
            doubleArrayOf(3.0, -1.0, 1.0, 1.5)),
        A("t_soft", "✨ Мягкий верх",
            "Убирает резкость и шипение пищалок, звук теплее и не утомляет в долгой дороге.",
            doubleArrayOf(1.0, 0.5, 0.0, -2.5)),
        A("t_voice", "✨ Голос вперёд",
            "Вокал и речь ближе и разборчивее, бас и «бубнёж» не мешают.",
            doubleArrayOf(-1.0, -1.5, 2.5, 0.5)),
        A("t_noboom", "✨ Без бубнения",
            "Салон гудит на нижней середине — тут она прибрана, бас и верх остаются.",
            doubleArrayOf(2.0, -3.0, 0.5, 1.0)),
        A("t_road", "✨ Для трассы",
            "Шум дороги съедает низ и разборчивость — тут они чуть подняты, без крика.",
            doubleArrayOf(3.0, -0.5, 2.0, 1.5)),
        A("t_deep", "✨ Глубина без каши",
            "Низ глубже, нижняя середина чище — бас отдельно, голос отдельно.",
            doubleArrayOf(4.0, -2.0, 0.0, 1.0)),
    )

    /**
     * Bass takes the first matching case: 3 dB with a separate sub, 2 dB with a shared sub, 1 dB
     * with no sub and lowHz of at least 70 Hz, otherwise 1.5 dB. The 3 kHz band is always 1 dB,
     * and 9 kHz is raised 1.5 dB only without tweeters.
     */
    fun sysTone(s: SystemFit.Sys) = doubleArrayOf(
        when {
            s.sub && !s.subShared -> 3.0; s.sub -> 2.0
            s.lowHz >= 70.0 -> 1.0; else -> 1.5
        },
        if (s.sub) -1.5 else -1.0,
        1.0,
        if (s.tw) 0.0 else 1.5
    )

    fun sysAbout(s: SystemFit.Sys): String {
        // These branches mirror the bass cases of sysTone, so the text matches the gains it picks.
        val b = if (s.sub && !s.subShared)
            "Есть саб: низ плотнее, нижняя середина чище."
        else if (s.sub) "Саб на общем канале: низ чуть плотнее, без перегруза канала."
        else "Саба нет: низ поднят чуть-чуть — двери не перегружаются."
        val t = if (s.tw) "Пищалки уже яркие — верх не поднимаю." else "Отдельных пищалок нет — верх чуть ярче."
        // Both sentences pass through L.t and are joined with one space.
        return "${L.t(b)} ${L.t(t)}"
    }
}
