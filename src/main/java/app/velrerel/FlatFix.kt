package app.velrerel

import android.os.SystemClock

// Эвристика: выход звучит плоско из-за ужатия; причины берутся из живых счётчиков Procs.
object FlatFix {
    // Пары «подпись → ключ».
    val GENRES = listOf(
        "🎸 Рок" to "ai_maxrock", "🤘 Метал" to "ai_wall", "🎤 Рэп и голос" to "ai_rapvoc",
        "🎹 Басовые партии" to "ai_max808", "💪 Бас мягко" to "ai_maxsoft",
        "🔊 Электро" to "ai_club", "🎧 Поп и голос" to "ai_vocal", "🎻 Как в записи" to "ai_ref")

    /**
     * Limiter counts in full, compressor and bass at half: limiter 3 dB, compressor 4 dB and bass
     * 2 dB give 3 + 2 + 1 = 6.
     */
    fun score(): Double = Procs.flatLim + Procs.flatComp * 0.5 + Procs.flatBass * 0.5

    // счётчики свежие: обновлялись не более 6 с назад
    fun live() = Procs.flatAt > 0 && SystemClock.uptimeMillis() - Procs.flatAt < 6000

    // Плоско: у входа есть перепад (flatIn ≥ 2), а наклон вход↔выход мал при заметном
    // ужатии, либо само ужатие очень велико.
    fun flat(): Boolean {
        // Counters never set or not refreshed for 6 s never report flat.
        if (!live()) return false
        if (Procs.flatIn < 2.0) return false                                  // вход не плоский — ужимать и нечего
        val s = score()
        // A slope of 0.3 with score 6 counts as flat; a score of 8 or more counts as flat at any
        // slope.
        return (Procs.flatDb < 0.35 && s >= 5) || (Procs.flatDb < 0.25 && (s >= 4 || Procs.flatLim >= 3)) || s >= 8
    }

    // Ужатие задумано: компрессор в режиме ночь/дорога/город/тишина или стиль «talk».
    fun intended(p: Params): Boolean = (p.comp.on && p.comp.place in setOf("night", "road", "city", "quiet"))
        || p.comp.style == "talk"

    // Причины по убыванию вклада в среднее сжатие.
    fun causes(p: Params): List<String> {
        val out = mutableListOf<Pair<Double, String>>()
        if (Procs.flatLim >= 1.0)
            out += Procs.flatLim to L.t("лимитер режет в среднем %.1f дБ".format(Procs.flatLim))
        // Compressor and bass count only while their block is on.
        if (p.comp.on && Procs.flatComp >= 2.0)
            out += Procs.flatComp * 0.5 to L.t("компрессор сжимает в среднем %.1f дБ".format(Procs.flatComp))
        if (p.bass.on && Procs.flatBass >= 2.0)
            out += Procs.flatBass * 0.5 to L.t("«Бас» (компрессор и лимитер баса) сжимает в среднем %.1f дБ".format(Procs.flatBass))
        // Sort keys use the same weights as score(), so the order follows each source's share of
        // it.
        return out.sortedByDescending { it.first }.map { it.second }
    }
}
