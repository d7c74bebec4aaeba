package app.velrerel

/**
 * Каталог пресетов мастера и справочные таблицы к ним.
 */
object MasterPresets {

    const val HEADROOM_CEIL = -4.0

    /**
     * hp is null in every open = true entry shown. When hp is set, its place is always a value
     * listed in PLACE_RANK.
     */
    class P(
        val key: String,
        val name: String,
        val tone: DoubleArray?,                 // тембр по четырём полосам, дБ; null — тембр не задан
        val hp: Pair<String, String>?,          // (стиль, место)
        val lim: String,                        // режим лимитера (см. LIM_RANK)
        val about: String,
        val bassFx: String,                     // режим «Бас»; пусто — выключен
        val loud: Pair<Double, Double>,
        val bassBoost: Pair<Double, Double>?,   // бас-буст (частота, Гц; подъём, дБ); null — выключен
        val trim: Double = 0.0,
        val headroom: Double,                   // запас по песне, дБ
        val cat: String,                        // категория каталога
        val open: Boolean = false,              // пресет без сжатия
    )

    /**
     * Keys must stay unique, because DQ, WIDE, MID, BASS_PRI, HP_ABOUT and HP_HIDDEN look entries
     * up by key. Every cat value is one of the cats strings, matched exactly. Headroom in these
     * entries runs from 0.0 to 9.5. The "off" variants get more of it than their "clean" twins
     * with the same tone (9.5 against 7.0 for bass, rap and edm), because their about texts say
     * nothing else stops overload. Every open = true entry has no hp pair and an empty bassFx.
     */
    val list: List<P> = listOf(
        P("clean", "Чисто", null, null, "clean", "Ничего лишнего: тембр, компрессор, «Бас» и бас-буст выключены, лимитер только ловит пики.", "", 1.0 to 0.0, null, headroom = 0.0, cat = "Универсальные"),
        P("open", "Открыто", doubleArrayOf(2.0, 0.0, 0.5, 2.0), null, "clean", "Без сжатия: живая динамика как в записи, чуть больше низа и воздуха. Лимитер только страхует от перегруза.", "", 1.0 to 1.0, null, headroom = 3.0, cat = "Без сжатия", open = true),
        P("openbass", "Бас без сжатия", doubleArrayOf(6.0, 0.0, 0.0, 1.5), null, "clean", "Много баса, но ни компрессора, ни потолка: удар бочки целиком. Место под подъём — запасом по песне: тише только громкие записи, тихие — громче оригинала.", "", 1.0 to 2.0, 50.0 to 4.0, headroom = 7.0, cat = "Без сжатия", open = true),
        P("openrock", "Рок без сжатия", doubleArrayOf(4.0, -1.0, 2.0, 3.0), null, "clean", "Бочка, бас и гитары с полной динамикой, голос вперёд. Ничего не поджимается.", "", 1.0 to 1.5, null, headroom = 5.0, cat = "Без сжатия", open = true),
        P("openrap", "Рэп без сжатия", doubleArrayOf(6.5, -1.0, 1.5, 2.0), null, "clean", "Глубокий 808 и чёткий голос — без компрессора, удары целиком.", "", 1.0 to 2.5, 45.0 to 4.0, headroom = 7.0, cat = "Без сжатия", open = true),
        P("openedm", "Электро без сжатия", doubleArrayOf(6.0, -1.5, 1.0, 3.5), null, "clean", "Качающий низ и яркий верх, но без «радийной» плотности: бочка бьёт, а не давит.", "", 1.0 to 2.0, 55.0 to 3.0, headroom = 7.0, cat = "Без сжатия", open = true),
        P("openpop", "Поп без сжатия", doubleArrayOf(3.0, -0.5, 1.5, 2.5), null, "clean", "Ярко и разборчиво, голос впереди, бас плотный — с живой динамикой.", "", 1.0 to 1.5, null, headroom = 4.0, cat = "Без сжатия", open = true),
        P("openquiet", "Тихо — без сжатия", doubleArrayOf(3.0, 0.0, 0.5, 2.0), null, "clean", "Для малой громкости: Loudness добавляет низ и верх, ничего не сжимается.", "", 1.5 to 2.5, null, headroom = 4.0, cat = "Без сжатия", open = true),
        P("raw", "Как есть", null, null, "off", "Совсем без обработки динамики: ни компрессора, ни лимитера, ни мягкости. Только твой эквалайзер и сцена; громкие записи — тише ровно настолько, чтобы не было перегруза.", "", 1.0 to 0.0, null, headroom = 0.0, cat = "Совсем без сжатия", open = true),
        P("rawbass", "Бас — совсем без сжатия", doubleArrayOf(6.0, 0.0, 0.0, 1.5), null, "off", "Подъём низа без компрессора и лимитера — удар целиком. Запас по песне (до 9,5 дБ): громкие записи тише ровно настолько, чтобы не хрипело, тихие — громче оригинала. Захрипит — убавь или возьми «Бас без сжатия» (там лимитер-страховка).", "", 1.0 to 2.0, 50.0 to 4.0, headroom = 9.5, cat = "Совсем без сжатия", open = true),
        P("rawrock", "Рок — совсем без сжатия", doubleArrayOf(4.0, -1.0, 2.0, 3.0), null, "off", "Полная динамика записи, бочка и гитары как есть, голос вперёд. Ничего не сжимается.", "", 1.0 to 1.5, null, headroom = 5.0, cat = "Совсем без сжатия", open = true),
        P("rawrap", "Рэп — совсем без сжатия", doubleArrayOf(6.5, -1.0, 1.5, 2.0), null, "off", "808 и голос без компрессора и лимитера. Запас по песне (до 9,5 дБ) — если захрипит, убавь громкость.", "", 1.0 to 2.5, 45.0 to 4.0, headroom = 9.5, cat = "Совсем без сжатия", open = true),
        P("rawedm", "Электро — совсем без сжатия", doubleArrayOf(6.0, -1.5, 1.0, 3.5), null, "off", "Низ и верх без «радийной» плотности и без страховки: бочка бьёт как в записи.", "", 1.0 to 2.0, 55.0 to 3.0, headroom = 9.5, cat = "Совсем без сжатия", open = true),
        P("rawpop", "Поп — совсем без сжатия", doubleArrayOf(3.0, -0.5, 1.5, 2.5), null, "off", "Ярко, голос впереди, живая динамика — ничего не поджимается.", "", 1.0 to 1.5, null, headroom = 4.0, cat = "Совсем без сжатия", open = true),
        P("natural", "Естественно", doubleArrayOf(1.5, 0.0, 0.5, 1.5), null, "clean", "Как в записи, чуть живее: лёгкий низ и воздух сверху. Общего сжатия нет — только бас слегка выровнен.", "sq", 1.0 to 1.0, null, headroom = 2.0, cat = "Универсальные"),
        P("full", "Объёмно", doubleArrayOf(3.0, -0.5, 0.5, 2.5), "uni" to "city", "loud", "Плотный, широкий звук на каждый день: низ, воздух, ровная громкость.", "soft", 1.0 to 2.0, 60.0 to 3.0, headroom = 2.0, cat = "Универсальные"),
        P("rock", "Рок", doubleArrayOf(4.5, -1.5, 2.5, 3.5), null, "clean", "Рок с живой динамикой: бочка и бас бьют, гитары и вокал вперёд. Общий компрессор выключен, сжат только бас (собран и бьёт ровно), запас 3 дБ — удары не срезаются.", "punch", 1.0 to 1.5, 80.0 to 3.0, headroom = 6.0, cat = "Рок"),
        P("heavy", "Тяжёлый рок", doubleArrayOf(5.0, -2.0, 3.0, 3.5), "rock" to "city", "solid", "Современный тяжёлый звук: плотная стена гитар, бочка и бас в грудь, гроул разборчив. Компрессор и лимитер мягко держат громкость, удары не срезаются.", "punch", 1.0 to 2.0, 60.0 to 3.0, headroom = 3.0, cat = "Рок"),
        P("metal", "Метал", doubleArrayOf(4.0, -3.0, 2.5, 3.0), "rock" to "city", "solid", "Быстрая бочка без каши: убрана бубнящая середина, гитары читаются, верх с атакой.", "punch", 1.0 to 1.5, 80.0 to 2.0, headroom = 3.0, cat = "Рок"),
        P("hits", "Резкие удары", doubleArrayOf(4.0, -1.0, 1.5, 3.0), "rock" to "city", "solid", "Для песен, где тишина сменяется резким ударом баса, бочки и гитар: запас 3 дБ на входе, компрессор держит плотность, лимитер с упреждением ловит удар до того, как он ударит по усилителю, — громко, плотно и без хрипа.", "punch", 1.0 to 2.0, null, headroom = 6.0, cat = "Рок"),
        P("alt", "Альтернатива", doubleArrayOf(3.0, -1.0, 1.5, 2.5), "rock" to "quiet", "clean", "Гитары и голос с воздухом, бережное сжатие.", "sq", 1.0 to 1.5, null, headroom = 4.0, cat = "Рок"),
        P("punk", "Панк", doubleArrayOf(3.0, -1.0, 2.5, 3.0), "rock" to "city", "loud", "Напористо и в лицо: середина и верх вперёд, плотно.", "punch", 1.0 to 1.0, null, headroom = 2.0, cat = "Рок"),
        P("rap", "Рэп", doubleArrayOf(6.0, -1.0, 1.5, 2.0), "rap" to "city", "loud", "Глубокий саб-бас (808) и чёткий голос.", "deep", 1.2 to 3.0, 45.0 to 6.0, headroom = 1.0, cat = "Рэп и бас"),
        P("heavyrap", "Тяжёлый рэп", doubleArrayOf(6.0, -1.5, 2.0, 2.5), "rap" to "city", "solid", "Тяжёлый бит: бочка и 808 давят, голос сверху читается. Сжатие и лимитер в разумных пределах — без срезанных ударов.", "punch", 1.0 to 2.5, 54.0 to 5.0, headroom = 3.0, cat = "Рэп и бас"),
        P("trap", "Трэп / 808", doubleArrayOf(7.0, -1.5, 1.0, 3.0), "rap" to "city", "solid", "Длинные 808 до самого низа и звонкие хэты.", "deep", 1.2 to 3.0, 40.0 to 7.0, headroom = 2.0, cat = "Рэп и бас"),
        P("phonk", "Фонк", doubleArrayOf(7.0, -1.0, 2.0, 3.5), "edm" to "city", "loud", "Каубелл и бас в грудь, плотно и громко.", "pump", 1.2 to 2.5, 50.0 to 6.0, headroom = 1.0, cat = "Рэп и бас"),
        P("oldschool", "Олдскул", doubleArrayOf(4.0, 0.0, 1.0, 1.0), "rap" to "quiet", "clean", "Тёплый бит и голос как на виниле, без лишнего сжатия.", "soft", 1.0 to 1.5, null, headroom = 3.0, cat = "Рэп и бас"),
        P("bass", "Бас", doubleArrayOf(7.0, 0.0, 2.0, 1.0), "edm" to "city", "solid", "Много баса без хрипа: полосы сжимаются отдельно, потолок с запасом.", "pump", 1.2 to 3.0, 50.0 to 6.0, headroom = 2.0, cat = "Рэп и бас"),
        P("edm", "Электро", doubleArrayOf(6.0, -1.5, 2.0, 3.5), "edm" to "city", "loud", "Качающий низ и яркий верх, плотно и громко.", "pump", 1.2 to 2.5, 55.0 to 5.0, headroom = 1.0, cat = "Электро"),
        P("house", "Хаус", doubleArrayOf(5.0, -1.0, 2.0, 3.0), "edm" to "city", "loud", "Ровная бочка на четыре, упругий бас, блеск сверху.", "pump", 1.0 to 2.0, 54.0 to 4.0, headroom = 1.0, cat = "Электро"),
        P("dnb", "Драм-н-бейс", doubleArrayOf(6.0, -1.5, 0.5, 3.5), "edm" to "city", "solid", "Быстрые барабаны с атакой и глубокий рёв баса.", "deep", 1.0 to 2.5, 50.0 to 5.0, headroom = 2.0, cat = "Электро"),
        P("dubstep", "Дабстеп", doubleArrayOf(7.0, -2.0, 1.5, 3.0), "edm" to "city", "solid", "Тяжёлый воблинг-бас и удар, потолок с запасом.", "pump", 1.2 to 3.0, 45.0 to 7.0, headroom = 3.0, cat = "Электро"),
        P("chill", "Чилл / лоу-фай", doubleArrayOf(3.0, 0.5, -0.5, -1.0), "jazz" to "quiet", "warm", "Мягко и тепло, верх приглушён — для спокойной езды.", "soft", 1.0 to 1.5, null, headroom = 2.0, cat = "Электро"),
        P("pop", "Поп", doubleArrayOf(3.0, -0.5, 1.5, 2.5), "pop" to "city", "loud", "Ярко и разборчиво: голос впереди, бас плотный.", "soft", 1.0 to 1.5, 60.0 to 3.0, headroom = 1.0, cat = "Поп и голос"),
        P("vocal", "Голос", doubleArrayOf(-1.5, -1.0, 3.5, 1.0), "pop" to "city", "clean", "Голос впереди и разборчив.", "sq", 1.0 to 0.0, null, headroom = 2.0, cat = "Поп и голос"),
        P("acoustic", "Акустика", doubleArrayOf(1.5, 0.5, 1.0, 1.5), "jazz" to "quiet", "clean", "Живые инструменты как в записи: бережно — очень мягкое сжатие пополам с исходным звуком, бас слегка выровнен.", "sq", 1.0 to 1.0, null, headroom = 4.0, cat = "Поп и голос"),
        P("jazz", "Джаз", doubleArrayOf(2.0, 0.5, 0.5, 1.5), "jazz" to "quiet", "clean", "Контрабас, тарелки и дыхание зала — с полной динамикой.", "sq", 1.0 to 1.0, null, headroom = 4.0, cat = "Поп и голос"),
        P("classic", "Классика (оркестр)", doubleArrayOf(1.0, 0.0, 0.0, 1.0), null, "clean", "Оркестр с полной динамикой: тихие места тихие, кульминации без среза.", "", 1.0 to 0.0, null, headroom = 6.0, cat = "Поп и голос"),
        P("talk", "Речь / подкасты", doubleArrayOf(-3.0, -1.0, 3.0, 0.0), "talk" to "city", "clean", "Голос разборчив даже в шуме, без бубнения.", "", 0.5 to 0.0, null, headroom = 0.0, cat = "Поп и голос"),
        P("drive", "Драйв", doubleArrayOf(5.0, -1.0, 1.5, 3.0), "rock" to "city", "loud", "Плотный бас, яркий верх, громче — для дороги с настроением.", "punch", 1.0 to 2.0, 70.0 to 4.0, headroom = 1.0, cat = "В дороге"),
        P("city", "Город", doubleArrayOf(4.0, 0.0, 1.5, 2.0), "uni" to "city", "loud", "Пробки и светофоры: тихие места подняты, бас плотный.", "soft", 1.0 to 2.0, 60.0 to 3.0, headroom = 1.0, cat = "В дороге"),
        P("road", "Трасса", doubleArrayOf(4.0, 0.0, 2.0, 2.0), "uni" to "road", "road", "Шумно: тихие места подняты, громко и ровно.", "soft", 1.5 to 2.0, 60.0 to 3.0, headroom = 0.0, cat = "В дороге"),
        P("quiet", "Стоянка", doubleArrayOf(3.0, 0.0, 0.5, 2.0), "uni" to "quiet", "clean", "Тихо и подробно: Loudness добавляет низ и верх.", "soft", 1.5 to 2.0, null, headroom = 3.0, cat = "В дороге"),
        P("night", "Ночь", doubleArrayOf(4.0, 0.0, 1.0, 3.0), "uni" to "night", "night", "Тихо и без скачков громкости.", "night", 1.5 to 2.5, null, headroom = 0.0, cat = "В дороге"),
        P("spl", "Громко (SPL)", doubleArrayOf(6.0, -1.0, 2.0, 2.0), "edm" to "road", "max", "Максимум громкости и баса — потолок держит лимитер.", "spl", 1.0 to 2.0, 50.0 to 6.0, headroom = 0.0, cat = "В дороге"),
    )

    /**
     * Keys are the place half of P.hp. "night" is used as a place by the night preset but has no
     * name here, so a lookup for it returns null.
     */
    val HP_NAME = mapOf("city" to "На ходу", "road" to "Шумно вокруг", "quiet" to "Тихо и подробно")
    /**
     * The keys mix places from P.hp ("city", "road", "quiet") with preset keys ("drive", "chill",
     * "openbass", "rawbass", "raw"), so one lookup serves both. The openbass and rawbass texts
     * repeat the matching P.about word for word, so an edit to one must be copied to the other.
     * The raw text differs from its preset on purpose of wording: it ends with headphone fitting
     * instead of the scene.
     */
    val HP_ABOUT = mapOf(
        "city" to "Шум вокруг (улица, транспорт): тихие места подняты, бас плотный.",
        "road" to "Громкий фон (метро, самолёт): тихие места подняты, громко и ровно.",
        "quiet" to "Тихо вокруг: Loudness добавляет низ и верх, всё подробно.",
        "drive" to "Плотный бас, яркий верх, громче — для настроения.",
        "chill" to "Мягко и тепло, верх приглушён — для спокойного прослушивания.",
        "openbass" to "Много баса, но ни компрессора, ни потолка: удар бочки целиком. Место под подъём — запасом по песне: тише только громкие записи, тихие — громче оригинала.",
        "rawbass" to "Подъём низа без компрессора и лимитера — удар целиком. Запас по песне (до 9,5 дБ): громкие записи тише ровно настолько, чтобы не хрипело, тихие — громче оригинала. Захрипит — убавь или возьми «Бас без сжатия» (там лимитер-страховка).",
        "raw" to "Совсем без обработки динамики: ни компрессора, ни лимитера, ни мягкости. Только твой эквалайзер и подгонка под наушники; громкие записи — тише ровно настолько, чтобы не было перегруза.",
    )

    /**
     * The only entry is "spl", a preset key from list, not a place.
     */
    val HP_HIDDEN = setOf("spl")

    /**
     * The order matches the order in which each category first appears in list. Every P.cat must
     * match one of these strings exactly.
     */
    val cats = listOf("Универсальные", "Без сжатия", "Совсем без сжатия", "Рок", "Рэп и бас", "Электро", "Поп и голос", "В дороге")

    /**
     * Every key here is also in MINE_KEYS, so this list is a subset of it. Adding a key here
     * without adding it there breaks that subset.
     */
    val DEEP_KEYS = listOf("space", "mono", "sHi", "wOn", "hfr", "hfrOn", "dess", "width",
        "midDb", "vcOn", "eqDyn", "dqP", "dqA", "dqO")

    // ключ пресета → ключ динамического ЭКВ
    val DQ = mapOf(
        "heavy" to "dq_mud", "metal" to "dq_mud", "hits" to "dq_mud", "punk" to "dq_mud",
        "road" to "dq_loud", "city" to "dq_loud", "drive" to "dq_loud",
        "night" to "dq_night", "spl" to "dq_sub_guard",
        "vocal" to "dq_voice", "talk" to "dq_voice",
    )

    /**
     * Every factor here is above 1.0. Presets that are not listed get null from a lookup.
     */
    val WIDE = mapOf("full" to 1.2, "edm" to 1.1, "house" to 1.1, "chill" to 1.1, "classic" to 1.15)

    /**
     * Only the two speech-oriented presets get an entry. Any other key gets null from a lookup.
     */
    val MID = mapOf("vocal" to 1.5, "talk" to 2.0)

    /**
     * Besides catalogue keys, this set holds ai_ keys that no entry in list uses, so it is not
     * limited to list.
     */
    val BASS_PRI = setOf("rap", "heavyrap", "trap", "phonk", "oldschool", "bass", "edm", "house",
        "dnb", "dubstep", "spl", "ai_maxsoft", "ai_maxsub", "ai_max808", "ai_maxdoors", "ai_maxrock")

    /**
     * "hp" appears here but is never a place in any P.hp pair in list.
     */
    val PLACE_RANK = listOf("night", "road", "quiet", "hp", "city")

    /**
     * Values are the lim strings used by P. The raw presets use "off", which is not in this list,
     * so indexOf returns -1 for them.
     */
    val LIM_RANK = listOf("night", "safe", "solid", "warm", "hp", "clean", "road", "loud", "max")

    /**
     * The plus operator returns a new collection with "mP" appended, so Remote.LOCAL_KEYS itself
     * is not changed.
     */
    val VOL = Remote.LOCAL_KEYS + "mP"

    /**
     * "tone", "lim" and "bassFx" share names with fields of P. The dynamic EQ keys eqDyn, dqP, dqA
     * and dqO appear here once and also in DEEP_KEYS.
     */
    val MINE_KEYS = listOf("tOn", "tone", "tSoft", "tSoftOn", "tLoud",
        "comp", "lim", "bassFx", "sLd", "sLdA",
        "ldB", "bbOn", "bbHz", "bbDb", "bbW", "bbSm", "vB", "dynH", "hKeep", "hMan", "aHead", "pre", "userN",
        "eqDyn", "dqP", "dqA", "dqO",
        "dess", "hfr", "hfrOn", "rvL", "rvLOn", "rvM", "rvMOn", "vcOn", "midDb", "width", "wOn", "mono", "sHi", "space")
}
