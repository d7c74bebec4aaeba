/*
 * Swaps item labels and descriptions and filters items when Engine.listenHp() reports headphone
 * mode. Each of the three lookups checks that flag on every call, so a mode change affects the
 * next result at once, with no cache to reset. The tables are fixed when the object loads and are
 * only read after that, so callers need no particular call order.
 */
package app.velrerel

/**
 * Русские названия, описания и список скрытых пунктов
 * для режима наушников. Всё ищется по ключу «kind:id»;
 * если ключа нет или режим выключен, текст остаётся как был.
 */
object HpLabels {
    /**
     * Replacement names; different keys may map to the same text, for example place:road and
     * lim:road both become Шумно вокруг.
     */
    private val NAME = mapOf(
        "place:quiet" to "Тихо вокруг",
        "place:city" to "Обычно",
        "place:road" to "Шумно вокруг",
        "lim:safe" to "Бережно",
        "lim:road" to "Шумно вокруг",
        "tone:t_road" to "✨ Шумно вокруг",
        "bsoft:nosub" to "🔊 Гармоники баса",
        "blim:guard" to "🛡 Без перегруза",
        "chdyn:safe" to "🛡 Без перегруза",
        "chdyn:bass" to "Плотный бас",
    )

    /**
     * Descriptions are keyed separately from NAME, so bsoft:velvet gets new text here while its
     * name stays whatever the caller passed.
     */
    private val ABOUT = mapOf(
        "bsoft:velvet" to "Самый мягкий: ни «зубов», ни гула, лёгкое тепло. Бас обволакивает, а не долбит.",
        "bsoft:round" to "Бас круглее и слышнее: больше тепла, мягкий верх баса.",
        "bsoft:clean" to "Мягкость средняя, без сатурации, гул вырезан глубже: бас чёткий, без «бубнения».",
        "bsoft:nosub" to "Для наушников без глубокого баса (вкладыши, Bluetooth): тепло и гармоники низа (как MaxxBass) — басовая линия слышна, даже если самый низ наушники не играют.",
        "bcomp:guard" to "Сжимает только громкие удары у потолка: бас как есть, но наушники не перегружаются.",
        "blim:guard" to "Ловит только опасные пики баса: удар почти целиком, наушники не перегружаются.",
        "bass:soft" to "Мощный, но круглый и тёплый бас: без удара в уши, без гула. Обволакивает, а не долбит.",
        "bass:night" to "Для малой громкости: бас не пропадает, но и не давит на уши.",
        "bass:noboom" to "Если бас гудит и бубнит (резонанс чашек, неплотное прилегание): вырезает гул, оставляет глубину.",
        "bass:ai_warm" to "Круглый, бархатный бас, объём вокруг головы. Немного «лампового» тепла, острых краёв нет.",
        "tone:t_soft" to "Убирает резкость и шипение верха, звук теплее и не утомляет при долгом прослушивании.",
        "tone:t_noboom" to "Нижняя середина гудит и мажет — тут она прибрана, бас и верх остаются.",
        "tone:t_road" to "Шум вокруг съедает низ и разборчивость — тут они чуть подняты, без крика.",
        "place:quiet" to "Шума вокруг нет — сжатие слабее, динамика почти вся.",
        "place:city" to "Обычный фон вокруг: улица, офис, дом.",
        "place:road" to "Шумно вокруг (транспорт, метро): тихие места поднимаются сильнее.",
        "lim:safe" to "Потолок −3 дБ: запас для наушников и слабого усилителя телефона.",
        "lim:road" to "Шумно вокруг: громче и ровнее, длинное удержание — бас не дрожит.",
        "lim:max" to "+7 дБ: максимум громкости. Звук плотный, «радийный» — береги уши.",
    )

    /**
     * Keys listed here are hidden only in headphone mode; outside it this set is ignored.
     */
    private val HIDE = setOf(
        "rev:cabin",
        "bass:ai_doors",
        "bass:ai_trunk",
        "chdyn:mid",
        "chdyn:tw",
        "chpr:mid16",
        "chpr:cmp13",
        "chpr:oval69",
        "chpr:coax",
        "chpr:tw",
        "chpr:sub"
    )

    /**
     * Example: with headphone mode on, name("lim", "safe", "X") yields Бережно, while name("lim",
     * "max", "X") returns X because lim:max has only a description.
     */
    fun name(kind: String, id: String, name: String): String {
        if (!Engine.listenHp()) return name
        return NAME["$kind:$id"] ?: name
    }

    fun about(kind: String, id: String, about: String): String {
        if (!Engine.listenHp()) return about
        return ABOUT["$kind:$id"] ?: about
    }

    /**
     * Returns false only when the mode is on and the joined key, such as chpr:sub, is in HIDE.
     */
    fun shown(kind: String, id: String): Boolean {
        if (!Engine.listenHp()) return true
        return "$kind:$id" !in HIDE
    }
}
