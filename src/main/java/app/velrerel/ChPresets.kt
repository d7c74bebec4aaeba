package app.velrerel

/**
 * Пресеты под типовые автомобильные громкоговорители и несколько тональных пресетов.
 */
object ChPresets {

    class P(
        val id: String,
        val title: String,
        val hp: Double,
        val hpSl: Int,
        val lp: Double,
        val lpSl: Int,
        val eq: DoubleArray,
        val bb: Double = 0.0,
        val bbHz: Double = 60.0,
        val lvl: Double = 0.0,
        val note: String = "",
    )

    /** «Ровно» — сброс. */
    val all = listOf(
        P("flat", "Ровно", 0.0, 12, 0.0, 12, DoubleArray(10), note = "Без фильтров и EQ"),
        P(
            "mid16", "Мидбас 16 см",
            60.0, 24, 0.0, 12,
            doubleArrayOf(0.0, 2.0, 1.5, -1.0, -1.5, 0.0, 0.0, 0.5, 1.0, 1.0),
            note = "Двери 16–17 см: срез 60 Гц, плотный низ, без «бубнения» 250–500 Гц",
        ),
        P(
            "cmp13", "Компактный 13 см",
            80.0, 24, 0.0, 12,
            doubleArrayOf(0.0, 0.0, 2.0, 0.5, -1.0, 0.0, 0.0, 1.0, 1.0, 0.0),
            bb = 2.0, bbHz = 110.0,
            note = "Двери 10–13 см: срез 80 Гц и мягкий подъём над ним",
        ),
        P(
            "oval69", "Овал 6×9",
            50.0, 24, 0.0, 12,
            doubleArrayOf(0.0, 1.0, 0.0, -1.0, -1.5, 0.0, 1.0, 0.0, -1.0, -2.0),
            note = "Полка/тыл 6×9: много низа, приглушены резкие верха",
        ),
        P(
            "coax", "Коаксиал",
            70.0, 24, 0.0, 12,
            doubleArrayOf(0.0, 0.0, 1.0, 0.0, -1.0, -1.0, 0.0, 1.0, 0.0, -1.0),
            note = "Двухполосный коаксиал: убран провал на стыке",
        ),
        P(
            "fill", "Тыл — заполнение",
            120.0, 12, 7000.0, 12,
            doubleArrayOf(0.0, 0.0, 0.0, -1.0, 0.0, 0.0, 0.0, -1.0, -2.0, -3.0),
            lvl = -4.0,
            note = "Тыл тише и мягче — сцену не тянет назад",
        ),
        P(
            "tw", "Твитер",
            3000.0, 24, 0.0, 12,
            doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -1.0, 1.0),
            lvl = -2.0,
            note = "Отдельная пищалка: срез 3 кГц, бережёт от низа",
        ),
        P(
            "sub", "Саб",
            25.0, 12, 80.0, 24,
            doubleArrayOf(2.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
            bb = 3.0, bbHz = 50.0,
            note = "Канал саба: ФНЧ 80 Гц, сабсоник 25 Гц",
        ),
        P(
            "voice", "Вокал",
            100.0, 24, 0.0, 12,
            doubleArrayOf(0.0, 0.0, -1.0, -1.0, 0.0, 1.0, 2.0, 2.0, 0.0, -1.0),
            note = "Голос разборчивей: подрезан гул, подняты 1–4 кГц",
        ),
        P(
            "bass", "Больше баса",
            45.0, 24, 0.0, 12,
            doubleArrayOf(1.0, 2.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
            bb = 4.0, bbHz = 80.0,
            note = "Подъём низа (лучше вместе с лимитером канала)",
        ),
        P(
            "nohum", "Меньше гула",
            0.0, 12, 0.0, 12,
            doubleArrayOf(0.0, 0.0, -2.0, -2.0, -1.0, 0.0, 0.0, 0.0, 0.0, 0.0),
            note = "Убирает «бочку» 125–500 Гц",
        ),
    )

    val TYPES = setOf("mid16", "cmp13", "oval69", "coax", "tw", "sub")

    fun apply(c: Corner, p: P) {
        c.hp = p.hp; c.hpSl = p.hpSl; c.lp = p.lp; c.lpSl = p.lpSl
        // Both eq arrays must hold at least 10 bands.
        for (i in 0 until 10) c.eq[i] = p.eq[i]
        c.bb = p.bb; c.bbHz = p.bbHz
        c.lvl = p.lvl
        // "flat" is stored as an empty string, so selected() falls back to match() for it.
        c.pre = if (p.id == "flat") "" else p.id
    }

    /**
     * Применяет к углу набор пресетов, сводя их настройки:
     *  • ФВЧ — самая высокая частота среза (с её крутизной);
     *  • ФНЧ — самая низкая из заданных (с её крутизной), иначе выключен;
     *  • EQ — сумма по полосам, ограниченная ±12 дБ;
     *  • подъём баса — наибольший (с его частотой);
     *  • уровень — сумма, ограниченная −12…+6 дБ.
     * Пустой набор — сброс в «Ровно».
     */
    fun applySet(c: Corner, ids: List<String>) {
        // Unknown ids and "flat" are dropped without notice. A duplicated id is kept, so its EQ
        // and level count twice.
        val ps = ids.mapNotNull { id -> all.firstOrNull { it.id == id && it.id != "flat" } }
        if (ps.isEmpty()) { apply(c, all.first { it.id == "flat" }); return }
        // ps is not empty here, so a maximum always exists.
        val h = ps.maxByOrNull { it.hp }!!
        c.hp = h.hp
        c.hpSl = h.hpSl
        // An lp of 0 means the low-pass filter is off. Zeros are filtered out first, or they would
        // always win the minimum.
        val withLp = ps.filter { it.lp > 0 }
        if (withLp.isEmpty()) { c.lp = 0.0; c.lpSl = 12 }
        else {
            val m = withLp.minByOrNull { it.lp }!!
            c.lp = m.lp; c.lpSl = m.lpSl
        }
        // Per-band sum: "mid16" plus "voice" gives 1.5 + (-1.0) = 0.5 in band 2 and 0.0 + 2.0 =
        // 2.0 in band 6.
        for (i in 0 until 10) c.eq[i] = ps.sumOf { it.eq[i] }.coerceIn(-12.0, 12.0)
        // When every bb is 0, the first preset's bbHz is used, because maxByOrNull keeps the first
        // of equal values.
        val b = ps.maxByOrNull { it.bb }!!
        c.bb = b.bb
        c.bbHz = b.bbHz
        // Levels add up: "fill" plus "tw" gives -4 + (-2) = -6 dB.
        c.lvl = ps.sumOf { it.lvl }.coerceIn(-12.0, 6.0)
        // Stored as a comma list, which selected() splits back.
        c.pre = ps.joinToString(",") { it.id }
    }

    /**
     * Нажатие на пресет в углу: если он уже в наборе — снимает; если ещё нет —
     * добавляет; если это «ровно» — гасит всё разом.
     */
    fun toggle(c: Corner, id: String) {
        if (id == "flat") { applySet(c, emptyList()); return }
        val cur = selected(c).toMutableList()
        if (id in cur) cur.remove(id)
        else {
            // Два типа динамика сразу не бывает — тип уже выбран, заменяем его.
            if (id in TYPES) cur.removeAll { it in TYPES }
            cur.add(id)
        }
        applySet(c, cur)
    }

    /** Набор выбранных пресетов угла; пустой, если настройки угла с набором уже не совпадают. */
    fun selected(c: Corner): List<String> {
        val ids = c.pre.split(',').filter { it.isNotEmpty() }
        if (ids.isEmpty()) {
            // Сохранённого набора нет — ищем одиночный совпадающий пресет.
            val one = match(c)
            // "flat" comes first in all, so default settings match it and give an empty selection.
            return if (one == null || one == "flat") emptyList() else listOf(one)
        }
        // The stored set is rebuilt and compared with the live settings, so any later manual edit
        // clears the selection. Slopes and bbHz are not compared.
        val probe = Corner().also { p -> applySet(p, ids) }
        val fits = probe.hp == c.hp && probe.lp == c.lp && probe.bb == c.bb &&
            probe.lvl == c.lvl && (0..9).all { kotlin.math.abs(probe.eq[it] - c.eq[it]) < 1e-6 }
        return if (fits) ids else emptyList()
    }

    /** id первого пресета, совпадающего с настройками угла, или null. */
    fun match(c: Corner): String? = all.firstOrNull { p ->
        p.hp == c.hp && p.lp == c.lp && p.bb == c.bb && p.lvl == c.lvl &&
            (0..9).all { kotlin.math.abs(p.eq[it] - c.eq[it]) < 1e-6 }
    }?.id
}
