/*
 * Holds a fixed catalogue of dynamic-EQ presets, each a list of bands built through b, and answers
 * lookups by id. For headphone mode, title, about and catTitle swap in other text when a mapping
 * exists, hpSwap redirects two ids, and HP_HIDDEN names the ids to hide. resolve turns a key of
 * ids joined by "+" into one preset: unknown ids are dropped, a single known id returns the stored
 * preset, and several are merged band by band and capped at eight bands. Each result, null
 * included, is stored per key in a cache that only the synchronized resolve touches.
 */
package app.velrerel

/** Пресеты динамического EQ: каждая полоса убавляет или прибавляет
 *  усиление в зависимости от уровня сигнала в ней.
 *
 *  Пресеты сгруппированы по категориям [cats]:
 *   1. Бас
 *   2. Салон
 *   3. Верх и голос
 *   4. Громкость и дорога
 *   5. Жанры */
object DynEqPresets {

    /**
     * These strings must match the third constructor argument of each preset exactly, and catTitle
     * compares against two of them. The list below is not in category order: its last two entries
     * belong to the first category, so grouping has to filter by cat rather than rely on position.
     */
    val cats = listOf("Бас", "Салон", "Верх и голос", "Громкость и дорога", "Жанры")

    // Режимы детектора полосы (det).
    private const val R = 0
    /**
     * Inside this object det is only compared for equality when bands are merged, so these
     * constants only need to be distinct.
     */
    private const val A = 1
    private const val W = 2

    /**
     * Forwards its arguments in order to DynBand. A call such as b(6500.0, 2.0, R, 3.5, 5.0, -6.0,
     * 1.0, 60.0) reads as f, q, det, thr, ratio, range, atk, rel. detF stays 0.0 unless given, and
     * resolve treats 0.0 as having no detF.
     */
    private fun b(
        f: Double,
        q: Double,
        det: Int,
        thr: Double,
        ratio: Double,
        range: Double,
        atk: Double,
        rel: Double,
        detF: Double = 0.0,
        detQ: Double = 0.8,
        curve: Boolean = false,
    ) =
        DynBand(f, q, det, thr, ratio, range, atk, rel, detF, detQ, curve)

    /**
     * Ids must stay unique, because byId returns the first match. The sign of range decides how
     * merge picks extremes: a negative range takes the lower threshold and the deeper cut, while a
     * positive range takes the higher threshold and the larger boost.
     */
    val list: List<DynEqPreset> = listOf(
        DynEqPreset(
            "dq_bass_safe", "Бас без хрипа", "Бас",
            "Когда удар 808 или бочки подходит к потолку, самый низ на этот момент убавляется (до величины подъёма кривой машины) — магнитола и усилитель не хрипят, а между ударами бас полный.",
            listOf(
                b(40.0, 0.8, A, -6.0, 3.0, -6.0, 10.0, 250.0, curve = true),
                b(75.0, 1.0, A, -5.0, 3.0, -4.0, 10.0, 200.0),
            )
        ),
        DynEqPreset(
            "dq_808_soft", "Мягкий 808", "Бас",
            "Длинные 808 не давят и не «бухают»: громкие ноты баса чуть приглушаются, тихие остаются — бас ровный и круглый.",
            listOf(
                b(50.0, 0.9, R, 3.0, 4.0, -4.0, 20.0, 300.0),
                b(100.0, 1.2, R, 3.0, 3.0, -3.0, 15.0, 200.0),
            )
        ),
        DynEqPreset(
            "dq_kick", "Собранная бочка", "Бас",
            "Бочка бьёт коротко: её хвост 60 Гц и «картон» 150 Гц убираются сразу после удара — бас не тянется и не мажет.",
            listOf(
                b(60.0, 1.2, R, 3.0, 4.0, -4.0, 5.0, 120.0),
                b(150.0, 1.5, R, 2.5, 3.0, -3.0, 8.0, 150.0),
            )
        ),
        DynEqPreset(
            "dq_sub_guard", "Защита саба", "Бас",
            "Для очень громкого прослушивания: инфраниз 25–40 Гц, который только перегружает саб и усилитель, убавляется, когда его много. Тихо — не трогается.",
            listOf(
                b(32.0, 0.9, A, -4.0, 4.0, -9.0, 5.0, 300.0),
                b(55.0, 0.9, A, -3.0, 3.0, -5.0, 5.0, 250.0),
            )
        ),
        DynEqPreset(
            "dq_bass_quiet", "Бас в тихих местах", "Бас",
            "В тихих местах песни (вступление, бридж) низа добавляется, в громких — нет: бас слышен всю песню, а припев не перегружен.",
            listOf(b(55.0, 0.8, W, -6.0, 1.5, 6.0, 30.0, 400.0)),
        ),
        DynEqPreset(
            "dq_boom", "Без гула (динамически)", "Салон",
            "Гул 90–140 Гц убирается только когда он есть — на громких нотах баса. Обычный вырез EQ съел бы этот диапазон всегда.",
            listOf(b(110.0, 1.6, R, 2.5, 4.0, -6.0, 10.0, 200.0)),
        ),
        DynEqPreset(
            "dq_cabin", "Резонанс салона", "Салон",
            "Когда нота баса попадает в резонанс салона (60–90 Гц) и он «бубнит», эта нота приглушается. Остальной бас — как есть.",
            listOf(b(75.0, 3.0, R, 3.0, 4.0, -6.0, 8.0, 250.0)),
        ),
        DynEqPreset(
            "dq_door", "Дребезг дверей", "Салон",
            "На громком мидбасе 150–220 Гц двери и пластик начинают дребезжать — на этих ударах полоса убавляется, тихо — не трогается.",
            listOf(b(180.0, 2.0, A, -16.0, 3.0, -5.0, 5.0, 150.0)),
        ),
        DynEqPreset(
            "dq_mud", "Без каши 250–400", "Салон",
            "Каша низкой середины убирается только в плотных местах (гитары, синты, гул голоса) — в тихих местах тело звука остаётся.",
            listOf(b(300.0, 1.2, R, 2.0, 3.0, -4.0, 10.0, 150.0)),
        ),
        DynEqPreset(
            "dq_deess", "Шипящие", "Верх и голос",
            "«С», «Ш», «Щ» и хэты не режут уши: 5–8 кГц убавляются только на шипящих, остальной верх целый.",
            listOf(b(6500.0, 2.0, R, 3.5, 5.0, -6.0, 1.0, 60.0)),
        ),
        DynEqPreset(
            "dq_harsh", "Резкие пищалки", "Верх и голос",
            "Пищалки «кричат» на 3–4 кГц в громких местах — там эта полоса чуть убирается, в тихих местах детали остаются.",
            listOf(b(3500.0, 1.5, R, 3.5, 4.0, -4.0, 3.0, 100.0)),
        ),
        DynEqPreset(
            "dq_cymbals", "Тарелки без звона", "Верх и голос",
            "Громкие тарелки и крэши не звенят: 8–12 кГц убавляются на ударах тарелок.",
            listOf(b(9500.0, 1.5, R, 3.5, 4.0, -4.0, 2.0, 80.0)),
        ),
        DynEqPreset(
            "dq_fatigue", "Без усталости", "Верх и голос",
            "Для долгой езды: 3 и 7 кГц мягко уходят, когда их много, — громко, но уши не устают.",
            listOf(
                b(3000.0, 1.0, R, 3.0, 3.0, -3.0, 5.0, 150.0),
                b(7000.0, 1.5, R, 3.0, 3.0, -3.0, 2.0, 100.0),
            )
        ),
        DynEqPreset(
            "dq_voice", "Голос не тонет", "Верх и голос",
            "Когда звучит голос (1–3 кГц), бас под ним чуть уступает — слова разборчивы, а в проигрышах бас полный.",
            listOf(b(80.0, 0.9, R, 1.5, 3.0, -3.0, 20.0, 250.0, detF = 1800.0, detQ = 0.7)),
        ),
        DynEqPreset(
            "dq_air", "Воздух в тихих местах", "Верх и голос",
            "В тихих местах добавляется немного воздуха 10 кГц — детали слышны, а в громких верх не режет.",
            listOf(b(10000.0, 0.9, W, -6.0, 1.5, 3.0, 30.0, 400.0)),
        ),
        DynEqPreset(
            "dq_loud", "Громко и чисто", "Громкость и дорога",
            "Для громкой езды: инфраниз у потолка, гул, резкость 3 кГц и шипящие убавляются только когда их много. Громко — и без хрипа и резкости.",
            listOf(
                b(40.0, 0.9, A, -6.0, 3.0, -5.0, 10.0, 250.0, curve = true),
                b(120.0, 1.3, R, 2.5, 4.0, -3.0, 10.0, 200.0),
                b(3200.0, 1.4, R, 3.5, 4.0, -3.0, 3.0, 100.0),
                b(7000.0, 2.0, R, 3.5, 5.0, -4.0, 1.0, 60.0),
            )
        ),
        DynEqPreset(
            "dq_night", "Ночь: ровно", "Громкость и дорога",
            "Тихо и без скачков: в тихих местах бас и верх добавляются, громкая середина не выстреливает.",
            listOf(
                b(60.0, 0.8, W, -6.0, 1.5, 5.0, 30.0, 400.0),
                b(1500.0, 0.7, W, 3.0, 2.0, -3.0, 10.0, 250.0),
                b(9000.0, 1.0, W, -6.0, 1.5, 3.0, 30.0, 400.0),
            )
        ),
        DynEqPreset(
            "dq_road", "Трасса: шум", "Громкость и дорога",
            "Шум дороги закрывает тихие места: там добавляются бас и разборчивость 2,5 кГц, громкие места не трогаются.",
            listOf(
                b(70.0, 0.8, W, -6.0, 1.5, 4.0, 30.0, 400.0),
                b(2500.0, 1.0, W, -6.0, 1.5, 3.0, 30.0, 400.0),
            )
        ),
        // ── Жанры ───────────────────────────────────────────────────────
        DynEqPreset(
            "dq_rock", "Рок без каши", "Жанры",
            "Стена гитар не превращается в кашу: 250–500 Гц и резкость 3,5 кГц убираются только в плотных местах.",
            listOf(
                b(250.0, 1.0, R, 2.0, 3.0, -3.0, 10.0, 150.0),
                b(500.0, 1.0, R, 2.0, 3.0, -2.0, 10.0, 150.0),
                b(3500.0, 1.5, R, 3.5, 4.0, -3.0, 3.0, 100.0),
            )
        ),
        DynEqPreset(
            "dq_rap", "Рэп: бас и голос", "Жанры",
            "808 не накрывает голос, бубнение 250 Гц и шипящие убираются по ходу — каждый куплет разборчив.",
            listOf(
                b(60.0, 0.9, R, 3.0, 3.0, -3.0, 15.0, 250.0),
                b(250.0, 1.2, R, 2.0, 3.0, -3.0, 10.0, 150.0),
                b(6500.0, 2.0, R, 3.5, 5.0, -5.0, 1.0, 60.0),
            )
        ),
        DynEqPreset(
            "dq_phonk", "Фонк: каубелл без резкости", "Жанры",
            "Бас у потолка не хрипит, перегруженный каубелл (0,8 и 3,5 кГц) не режет — при этом всё громко и плотно.",
            listOf(
                b(50.0, 0.9, A, -6.0, 3.0, -4.0, 10.0, 250.0, curve = true),
                b(800.0, 2.0, R, 3.0, 4.0, -3.0, 3.0, 100.0),
                b(3500.0, 1.5, R, 3.5, 4.0, -3.0, 3.0, 100.0),
            )
        ),
        DynEqPreset(
            "dq_edm", "Электро: плотный низ", "Жанры",
            "Бочка и бас не раздуваются на дропе, хэты не звенят — низ плотный и ровный.",
            listOf(
                b(45.0, 0.9, R, 3.0, 4.0, -4.0, 10.0, 200.0),
                b(9000.0, 1.5, R, 3.5, 4.0, -3.0, 2.0, 80.0),
            )
        ),
        DynEqPreset(
            "dq_podcast", "Подкасты и речь", "Жанры",
            "Бубнение 150 Гц и шипящие уходят, в тихих фразах добавляется разборчивость — голос ровный.",
            listOf(
                b(150.0, 1.0, R, 2.0, 4.0, -5.0, 10.0, 150.0),
                b(6500.0, 2.0, R, 3.5, 5.0, -6.0, 1.0, 60.0),
                b(2500.0, 1.0, W, -6.0, 1.5, 3.0, 30.0, 300.0),
            )
        ),
        DynEqPreset(
            "dq_classic", "Классика: тихие места", "Жанры",
            "Тихие места оркестра теплее и подробнее (низ и верх чуть добавляются), кульминации без изменений.",
            listOf(
                b(200.0, 0.5, W, -6.0, 1.5, 3.0, 40.0, 500.0),
                b(8000.0, 0.7, W, -6.0, 1.5, 2.0, 40.0, 500.0),
            )
        ),
        DynEqPreset(
            "warm", "Тёплый бас", "Бас",
            "Громкий мидбас 120–200 Гц чуть убирается, тихий низ добавляется: бас тёплый и не гудит.",
            listOf(
                b(55.0, 0.8, W, -6.0, 1.5, 3.0, 30.0, 400.0),
                b(160.0, 1.2, R, 2.5, 3.0, -3.0, 10.0, 200.0),
            )
        ),
        DynEqPreset(
            "balance", "Ровный бас", "Бас",
            "Громкие удары самого низа и гул убираются только на пиках: бас ровный всю песню.",
            listOf(
                b(45.0, 0.9, A, -6.0, 3.0, -4.0, 10.0, 250.0),
                b(110.0, 1.4, R, 2.5, 3.0, -3.0, 10.0, 200.0),
            )
        ),
    )

    /** Пресеты, скрытые в режиме наушников. */
    val HP_HIDDEN = setOf("dq_cabin", "dq_door")

    /** Названия пресетов для режима наушников. */
    private val HP_NAME = mapOf(
        "dq_harsh" to "Резкий верх",
        "dq_road" to "Шумно вокруг",
        "dq_sub_guard" to "Защита от перегруза низом",
    )
    /** Описания пресетов для режима наушников. */
    private val HP_ABOUT = mapOf(
        "dq_bass_safe" to "Когда удар 808 или бочки подходит к потолку, самый низ на этот момент убавляется — наушники и Bluetooth не искажают, а между ударами бас полный.",
        "dq_sub_guard" to "Для очень громкого прослушивания: инфраниз 25–40 Гц, который только перегружает наушники, убавляется, когда его много. Тихо — не трогается.",
        "dq_harsh" to "Верх «кричит» на 3–4 кГц в громких местах — там эта полоса чуть убирается, в тихих местах детали остаются.",
        "dq_fatigue" to "Для долгого прослушивания: 3 и 7 кГц мягко уходят, когда их много, — громко, но уши не устают.",
        "dq_loud" to "Для громкого прослушивания: инфраниз у потолка, гул, резкость 3 кГц и шипящие убавляются только когда их много. Громко — и без искажений и резкости.",
        "dq_road" to "Шум вокруг закрывает тихие места: там добавляются бас и разборчивость 2,5 кГц, громкие места не трогаются.",
    )

    /**
     * Searches only the stored list, so a composite key such as "a+b" yields null here even though
     * resolve can build it.
     */
    fun byId(id: String): DynEqPreset? = list.firstOrNull { it.id == id }

    /** Замены для режима наушников: дребезг дверей → бас без хрипа,
     *  резонанс салона → без гула. Остальное остаётся как есть. */
    fun hpSwap(id: String): String = when (id) {
        "dq_door" -> "dq_bass_safe"
        "dq_cabin" -> "dq_boom"
        else -> id
    }

    /**
     * In headphone mode a HP_NAME entry wins, otherwise the preset name is used. An id byId cannot
     * find, including any composite key, comes back unchanged rather than as the joined names that
     * resolve produces.
     */
    fun title(id: String, hp: Boolean): String =
        (if (hp) HP_NAME[id] else null) ?: byId(id)?.name ?: id

    /**
     * Unlike title, an unknown id gives an empty string rather than the id itself.
     */
    fun about(id: String, hp: Boolean): String =
        (if (hp) HP_ABOUT[id] else null) ?: byId(id)?.about.orEmpty()

    /**
     * Only headphone mode renames anything, and only these two categories; any other string, known
     * or not, passes through.
     */
    fun catTitle(cat: String, hp: Boolean): String = when {
        hp && cat == "Салон" -> "Гул и каша"
        hp && cat == "Громкость и дорога" -> "Громкость и шум вокруг"
        else -> cat
    }

    // ── Композиция пресетов ──────────────────────────────────────────────
    // Ключ вида «id1+id2» разворачивается в ОДИН общий пресет: полосы
    // объединяются. Полосы в пределах полуоктавы с одинаковым знаком
    // range, одинаковым детектором и одинаковым наличием detF сливаются
    // в одну. Если полос больше 8, ближайшие по частоте схлопываются.

    fun ids(key: String): List<String> =
        key.split("+").filter { s -> list.any { it.id == s } }

    /**
     * Unbounded and keyed by the raw key string, so "a+b" and "b+a" get separate entries. A key
     * with no known id is stored with a null value.
     */
    private val cache = HashMap<String, DynEqPreset?>()

    /**
     * Locks on the DynEqPresets object, so concurrent calls run one at a time and the plain
     * HashMap is never touched in parallel.
     */
    @Synchronized
    fun resolve(key: String): DynEqPreset? {
        // get returns null both for a missing key and for a stored null, so the containsKey check
        // on the next line is needed to reuse a cached null instead of rebuilding it.
        cache[key]?.let { return it }
        if (key in cache) return null
        // ids drops unknown and empty pieces but keeps order and duplicates. For example,
        // "dq_loud+dq_loud" gives two parts whose bands merge with themselves, leaving the same
        // bands under a doubled name.
        val parts = ids(key).mapNotNull { byId(it) }
        val result = when {
            parts.isEmpty() -> null
            // Returns the stored preset itself with its own id. For "dq_boom+bogus" the result's
            // id is "dq_boom", not the key.
            parts.size == 1 -> parts[0]
            else -> {
                val merged = mutableListOf<DynBand>()
                // Bands are visited in part order, so the first preset's bands seed merged and
                // later ones fold into them.
                for (src in parts.flatMap { it.bands }) {
                    // Takes the first compatible band, not the nearest. Because a merged band's f
                    // moves to the geometric centre, later comparisons use the new value: 40 and
                    // 55 Hz (0.46 octave apart) become about 46.9 Hz, and a later 75 Hz band is
                    // then 0.68 octave away and stays separate.
                    val i = merged.indexOfFirst {
                        near(it, src, 0.5) && it.det == src.det &&
                            (it.detF > 0.0) == (src.detF > 0.0)
                    }
                    // Traced for dq_bass_safe+dq_loud: the two 40 Hz bands merge (range -6, curve
                    // true), while 75 Hz is 0.91 octave from 40 and is added. The 120, 3200 and
                    // 7000 Hz bands use a different det and are added too, giving five bands.
                    if (i >= 0) merged[i] = merge(merged[i], src) else merged.add(src)
                }
                // Не больше 8 полос: сливаем ближайшие по частоте пары.
                while (merged.size > 8) {
                    // md starts at 99.0, well above any natural-log distance between audio
                    // frequencies, so the first eligible pair always becomes the candidate.
                    var mi = -1; var mj = -1; var md = 99.0
                    // Checks every pair. The strict comparison below means ties go to the earliest
                    // pair in (i, j) order.
                    for (i in merged.indices) for (j in i + 1 until merged.size) {
                        // Сливаются только полосы с одинаковым знаком range и детектором.
                        if ((merged[i].range < 0) != (merged[j].range < 0)) continue
                        // A band with detF can pair with one without here; merge then keeps
                        // whichever detF and detQ are set.
                        if (merged[i].det != merged[j].det) continue
                        // The distance is in natural-log units, not octaves. Only the ordering
                        // matters here. Unlike the first pass, detF is not compared.
                        val d = kotlin.math.abs(kotlin.math.ln(merged[i].f / merged[j].f))
                        if (d < md) { md = d; mi = i; mj = j }
                    }
                    // If no eligible pair is found, the first 8 bands are kept in their current
                    // order and the rest are dropped.
                    if (mi < 0) { merged.subList(8, merged.size).clear(); break }
                    // j is always greater than i, so removing index mj never shifts mi, and the
                    // merged band keeps the earlier position.
                    merged[mi] = merge(merged[mi], merged[mj]); merged.removeAt(mj)
                }
                // The id is the full key; the name joins part names with " + "; the category comes
                // from the first part alone; the about texts are joined with spaces.
                DynEqPreset(
                    key, parts.joinToString(" + ") { it.name }, parts[0].cat,
                    parts.joinToString(" ") { it.about }, merged,
                )
            }
        }
        // Storing null as well means keys with no known id are also answered from the cache on
        // later calls.
        cache[key] = result
        return result
    }

    /**
     * Sign of range is checked first, with 0 counting as non-negative, then the distance in
     * octaves. For example, 60 and 75 Hz are log2(1.25) ≈ 0.32 octave apart and count as near,
     * while 40 and 75 Hz are about 0.91 octave apart and do not.
     */
    private fun near(a: DynBand, b: DynBand, octaves: Double): Boolean =
        (a.range < 0) == (b.range < 0) && kotlin.math.abs(kotlin.math.ln(a.f / b.f) / kotlin.math.ln(2.0)) < octaves

    /**
     * Callers pass only bands with the same det and the same range sign, so det and the direction
     * checks are read from acc alone. Traced for dq_mud 300 Hz and dq_rock 250 Hz: f = sqrt(75000)
     * ≈ 273.9, q 1.0, thr 2, ratio 3, range -4, atk 10, rel 150. If only src has detF, both its
     * detF and detQ are taken.
     */
    private fun merge(acc: DynBand, src: DynBand) = DynBand(
        // Геометрический центр частот и более узкая из двух полос;
        // порог и глубина берутся крайние по направлению полосы.
        f = kotlin.math.sqrt(acc.f * src.f),
        q = minOf(acc.q, src.q),
        det = acc.det,
        thr = if (acc.range < 0) minOf(acc.thr, src.thr) else maxOf(acc.thr, src.thr),
        ratio = maxOf(acc.ratio, src.ratio),
        range = if (acc.range < 0) minOf(acc.range, src.range) else maxOf(acc.range, src.range),
        atk = minOf(acc.atk, src.atk),
        rel = maxOf(acc.rel, src.rel),
        detF = if (acc.detF > 0) acc.detF else src.detF,
        detQ = if (acc.detF > 0) acc.detQ else src.detQ,
        curve = acc.curve || src.curve,
    )
}
