/*
 * Builds master processing states on a Params object from a catalog of fixed presets, blends
 * several chosen presets into one state, and records each change as an undoable session in
 * SharedPreferences. apply resets the deep keys, writes tone, compressor, limiter, bass, loudness,
 * bass boost and headroom from a P entry, then runs deep, budget, bassStack and engineFit in that
 * order. mix and mixAny combine several entries through blendCurves, blendMixAny and the rank
 * lists, then pull the low end back with lowBudget, envelope, voiceGuard and budget. tap,
 * applyFull and applyMine store an "undo" JSON before changing params. saveAfter stores "after"
 * and "keys", which let holds tell whether the live params still belong to that session. User
 * presets are a JSON array under "mine" holding only MINE_KEYS.
 */
package app.velrerel

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Каталог пресетов мастера и справочные таблицы к ним.
 */
object MasterPresets {

    /**
     * Limiter ceiling cap used by headroom(). It only lowers the ceiling: a ceiling of -1.0
     * becomes -4.0, while -6.0 stays at -6.0.
     */
    const val HEADROOM_CEIL = -4.0

    /**
     * comp is null in every open = true entry shown. When comp is set, its place is always a value
     * listed in PLACE_RANK.
     */
    class P(
        val id: String, val name: String,
        val tone: DoubleArray?,
        val comp: Pair<String, String>?,
        val lim: String, val about: String,
        val bass: String = "",
        val loud: Pair<Double, Double> = 1.0 to 0.0,
        val bb: Pair<Double, Double>? = null,
        val vb: Double = 0.0,
        val head: Double = 0.0,
        val cat: String = "",
        val open: Boolean = false
    )

    /**
     * Keys must stay unique, because DQ, WIDE, MID, BASS_PRI, HP_ABOUT and HP_HIDDEN look entries
     * up by key. Every cat value is one of the cats strings, matched exactly. Headroom in these
     * entries runs from 0.0 to 9.5. The "off" variants get more of it than their "clean" twins
     * with the same tone (9.5 against 7.0 for bass, rap and edm), because their about texts say
     * nothing else stops overload. Every open = true entry has no comp pair and an empty bass.
     */
    val list: List<P> = listOf(
        P("clean", "Чисто", null, null, "clean", "Ничего лишнего: тембр, компрессор, «Бас» и бас-буст выключены, лимитер только ловит пики.", "", 1.0 to 0.0, null, head = 0.0, cat = "Универсальные"),
        P("open", "Открыто", doubleArrayOf(2.0, 0.0, 0.5, 2.0), null, "clean", "Без сжатия: живая динамика как в записи, чуть больше низа и воздуха. Лимитер только страхует от перегруза.", "", 1.0 to 1.0, null, head = 3.0, cat = "Без сжатия", open = true),
        P("openbass", "Бас без сжатия", doubleArrayOf(6.0, 0.0, 0.0, 1.5), null, "clean", "Много баса, но ни компрессора, ни потолка: удар бочки целиком. Место под подъём — запасом по песне: тише только громкие записи, тихие — громче оригинала.", "", 1.0 to 2.0, 50.0 to 4.0, head = 7.0, cat = "Без сжатия", open = true),
        P("openrock", "Рок без сжатия", doubleArrayOf(4.0, -1.0, 2.0, 3.0), null, "clean", "Бочка, бас и гитары с полной динамикой, голос вперёд. Ничего не поджимается.", "", 1.0 to 1.5, null, head = 5.0, cat = "Без сжатия", open = true),
        P("openrap", "Рэп без сжатия", doubleArrayOf(6.5, -1.0, 1.5, 2.0), null, "clean", "Глубокий 808 и чёткий голос — без компрессора, удары целиком.", "", 1.0 to 2.5, 45.0 to 4.0, head = 7.0, cat = "Без сжатия", open = true),
        P("openedm", "Электро без сжатия", doubleArrayOf(6.0, -1.5, 1.0, 3.5), null, "clean", "Качающий низ и яркий верх, но без «радийной» плотности: бочка бьёт, а не давит.", "", 1.0 to 2.0, 55.0 to 3.0, head = 7.0, cat = "Без сжатия", open = true),
        P("openpop", "Поп без сжатия", doubleArrayOf(3.0, -0.5, 1.5, 2.5), null, "clean", "Ярко и разборчиво, голос впереди, бас плотный — с живой динамикой.", "", 1.0 to 1.5, null, head = 4.0, cat = "Без сжатия", open = true),
        P("openquiet", "Тихо — без сжатия", doubleArrayOf(3.0, 0.0, 0.5, 2.0), null, "clean", "Для малой громкости: Loudness добавляет низ и верх, ничего не сжимается.", "", 1.5 to 2.5, null, head = 4.0, cat = "Без сжатия", open = true),
        P("raw", "Как есть", null, null, "off", "Совсем без обработки динамики: ни компрессора, ни лимитера, ни мягкости. Только твой эквалайзер и сцена; громкие записи — тише ровно настолько, чтобы не было перегруза.", "", 1.0 to 0.0, null, head = 0.0, cat = "Совсем без сжатия", open = true),
        P("rawbass", "Бас — совсем без сжатия", doubleArrayOf(6.0, 0.0, 0.0, 1.5), null, "off", "Подъём низа без компрессора и лимитера — удар целиком. Запас по песне (до 9,5 дБ): громкие записи тише ровно настолько, чтобы не хрипело, тихие — громче оригинала. Захрипит — убавь или возьми «Бас без сжатия» (там лимитер-страховка).", "", 1.0 to 2.0, 50.0 to 4.0, head = 9.5, cat = "Совсем без сжатия", open = true),
        P("rawrock", "Рок — совсем без сжатия", doubleArrayOf(4.0, -1.0, 2.0, 3.0), null, "off", "Полная динамика записи, бочка и гитары как есть, голос вперёд. Ничего не сжимается.", "", 1.0 to 1.5, null, head = 5.0, cat = "Совсем без сжатия", open = true),
        P("rawrap", "Рэп — совсем без сжатия", doubleArrayOf(6.5, -1.0, 1.5, 2.0), null, "off", "808 и голос без компрессора и лимитера. Запас по песне (до 9,5 дБ) — если захрипит, убавь громкость.", "", 1.0 to 2.5, 45.0 to 4.0, head = 9.5, cat = "Совсем без сжатия", open = true),
        P("rawedm", "Электро — совсем без сжатия", doubleArrayOf(6.0, -1.5, 1.0, 3.5), null, "off", "Низ и верх без «радийной» плотности и без страховки: бочка бьёт как в записи.", "", 1.0 to 2.0, 55.0 to 3.0, head = 9.5, cat = "Совсем без сжатия", open = true),
        P("rawpop", "Поп — совсем без сжатия", doubleArrayOf(3.0, -0.5, 1.5, 2.5), null, "off", "Ярко, голос впереди, живая динамика — ничего не поджимается.", "", 1.0 to 1.5, null, head = 4.0, cat = "Совсем без сжатия", open = true),
        P("natural", "Естественно", doubleArrayOf(1.5, 0.0, 0.5, 1.5), null, "clean", "Как в записи, чуть живее: лёгкий низ и воздух сверху. Общего сжатия нет — только бас слегка выровнен.", "sq", 1.0 to 1.0, null, head = 2.0, cat = "Универсальные"),
        P("full", "Объёмно", doubleArrayOf(3.0, -0.5, 0.5, 2.5), "uni" to "city", "loud", "Плотный, широкий звук на каждый день: низ, воздух, ровная громкость.", "soft", 1.0 to 2.0, 60.0 to 3.0, head = 2.0, cat = "Универсальные"),
        P("rock", "Рок", doubleArrayOf(4.5, -1.5, 2.5, 3.5), null, "clean", "Рок с живой динамикой: бочка и бас бьют, гитары и вокал вперёд. Общий компрессор выключен, сжат только бас (собран и бьёт ровно), запас 3 дБ — удары не срезаются.", "punch", 1.0 to 1.5, 80.0 to 3.0, head = 6.0, cat = "Рок"),
        P("heavy", "Тяжёлый рок", doubleArrayOf(5.0, -2.0, 3.0, 3.5), "rock" to "city", "solid", "Современный тяжёлый звук: плотная стена гитар, бочка и бас в грудь, гроул разборчив. Компрессор и лимитер мягко держат громкость, удары не срезаются.", "punch", 1.0 to 2.0, 60.0 to 3.0, head = 3.0, cat = "Рок"),
        P("metal", "Метал", doubleArrayOf(4.0, -3.0, 2.5, 3.0), "rock" to "city", "solid", "Быстрая бочка без каши: убрана бубнящая середина, гитары читаются, верх с атакой.", "punch", 1.0 to 1.5, 80.0 to 2.0, head = 3.0, cat = "Рок"),
        P("hits", "Резкие удары", doubleArrayOf(4.0, -1.0, 1.5, 3.0), "rock" to "city", "solid", "Для песен, где тишина сменяется резким ударом баса, бочки и гитар: запас 3 дБ на входе, компрессор держит плотность, лимитер с упреждением ловит удар до того, как он ударит по усилителю, — громко, плотно и без хрипа.", "punch", 1.0 to 2.0, null, head = 6.0, cat = "Рок"),
        P("alt", "Альтернатива", doubleArrayOf(3.0, -1.0, 1.5, 2.5), "rock" to "quiet", "clean", "Гитары и голос с воздухом, бережное сжатие.", "sq", 1.0 to 1.5, null, head = 4.0, cat = "Рок"),
        P("punk", "Панк", doubleArrayOf(3.0, -1.0, 2.5, 3.0), "rock" to "city", "loud", "Напористо и в лицо: середина и верх вперёд, плотно.", "punch", 1.0 to 1.0, null, head = 2.0, cat = "Рок"),
        P("rap", "Рэп", doubleArrayOf(6.0, -1.0, 1.5, 2.0), "rap" to "city", "loud", "Глубокий саб-бас (808) и чёткий голос.", "deep", 1.2 to 3.0, 45.0 to 6.0, head = 1.0, cat = "Рэп и бас"),
        P("heavyrap", "Тяжёлый рэп", doubleArrayOf(6.0, -1.5, 2.0, 2.5), "rap" to "city", "solid", "Тяжёлый бит: бочка и 808 давят, голос сверху читается. Сжатие и лимитер в разумных пределах — без срезанных ударов.", "punch", 1.0 to 2.5, 54.0 to 5.0, head = 3.0, cat = "Рэп и бас"),
        P("trap", "Трэп / 808", doubleArrayOf(7.0, -1.5, 1.0, 3.0), "rap" to "city", "solid", "Длинные 808 до самого низа и звонкие хэты.", "deep", 1.2 to 3.0, 40.0 to 7.0, head = 2.0, cat = "Рэп и бас"),
        P("phonk", "Фонк", doubleArrayOf(7.0, -1.0, 2.0, 3.5), "edm" to "city", "loud", "Каубелл и бас в грудь, плотно и громко.", "pump", 1.2 to 2.5, 50.0 to 6.0, head = 1.0, cat = "Рэп и бас"),
        P("oldschool", "Олдскул", doubleArrayOf(4.0, 0.0, 1.0, 1.0), "rap" to "quiet", "clean", "Тёплый бит и голос как на виниле, без лишнего сжатия.", "soft", 1.0 to 1.5, null, head = 3.0, cat = "Рэп и бас"),
        P("bass", "Бас", doubleArrayOf(7.0, 0.0, 2.0, 1.0), "edm" to "city", "solid", "Много баса без хрипа: полосы сжимаются отдельно, потолок с запасом.", "pump", 1.2 to 3.0, 50.0 to 6.0, head = 2.0, cat = "Рэп и бас"),
        P("edm", "Электро", doubleArrayOf(6.0, -1.5, 2.0, 3.5), "edm" to "city", "loud", "Качающий низ и яркий верх, плотно и громко.", "pump", 1.2 to 2.5, 55.0 to 5.0, head = 1.0, cat = "Электро"),
        P("house", "Хаус", doubleArrayOf(5.0, -1.0, 2.0, 3.0), "edm" to "city", "loud", "Ровная бочка на четыре, упругий бас, блеск сверху.", "pump", 1.0 to 2.0, 54.0 to 4.0, head = 1.0, cat = "Электро"),
        P("dnb", "Драм-н-бейс", doubleArrayOf(6.0, -1.5, 0.5, 3.5), "edm" to "city", "solid", "Быстрые барабаны с атакой и глубокий рёв баса.", "deep", 1.0 to 2.5, 50.0 to 5.0, head = 2.0, cat = "Электро"),
        P("dubstep", "Дабстеп", doubleArrayOf(7.0, -2.0, 1.5, 3.0), "edm" to "city", "solid", "Тяжёлый воблинг-бас и удар, потолок с запасом.", "pump", 1.2 to 3.0, 45.0 to 7.0, head = 3.0, cat = "Электро"),
        P("chill", "Чилл / лоу-фай", doubleArrayOf(3.0, 0.5, -0.5, -1.0), "jazz" to "quiet", "warm", "Мягко и тепло, верх приглушён — для спокойной езды.", "soft", 1.0 to 1.5, null, head = 2.0, cat = "Электро"),
        P("pop", "Поп", doubleArrayOf(3.0, -0.5, 1.5, 2.5), "pop" to "city", "loud", "Ярко и разборчиво: голос впереди, бас плотный.", "soft", 1.0 to 1.5, 60.0 to 3.0, head = 1.0, cat = "Поп и голос"),
        P("vocal", "Голос", doubleArrayOf(-1.5, -1.0, 3.5, 1.0), "pop" to "city", "clean", "Голос впереди и разборчив.", "sq", 1.0 to 0.0, null, head = 2.0, cat = "Поп и голос"),
        P("acoustic", "Акустика", doubleArrayOf(1.5, 0.5, 1.0, 1.5), "jazz" to "quiet", "clean", "Живые инструменты как в записи: бережно — очень мягкое сжатие пополам с исходным звуком, бас слегка выровнен.", "sq", 1.0 to 1.0, null, head = 4.0, cat = "Поп и голос"),
        P("jazz", "Джаз", doubleArrayOf(2.0, 0.5, 0.5, 1.5), "jazz" to "quiet", "clean", "Контрабас, тарелки и дыхание зала — с полной динамикой.", "sq", 1.0 to 1.0, null, head = 4.0, cat = "Поп и голос"),
        P("classic", "Классика (оркестр)", doubleArrayOf(1.0, 0.0, 0.0, 1.0), null, "clean", "Оркестр с полной динамикой: тихие места тихие, кульминации без среза.", "", 1.0 to 0.0, null, head = 6.0, cat = "Поп и голос"),
        P("talk", "Речь / подкасты", doubleArrayOf(-3.0, -1.0, 3.0, 0.0), "talk" to "city", "clean", "Голос разборчив даже в шуме, без бубнения.", "", 0.5 to 0.0, null, head = 0.0, cat = "Поп и голос"),
        P("drive", "Драйв", doubleArrayOf(5.0, -1.0, 1.5, 3.0), "rock" to "city", "loud", "Плотный бас, яркий верх, громче — для дороги с настроением.", "punch", 1.0 to 2.0, 70.0 to 4.0, head = 1.0, cat = "В дороге"),
        P("city", "Город", doubleArrayOf(4.0, 0.0, 1.5, 2.0), "uni" to "city", "loud", "Пробки и светофоры: тихие места подняты, бас плотный.", "soft", 1.0 to 2.0, 60.0 to 3.0, head = 1.0, cat = "В дороге"),
        P("road", "Трасса", doubleArrayOf(4.0, 0.0, 2.0, 2.0), "uni" to "road", "road", "Шумно: тихие места подняты, громко и ровно.", "soft", 1.5 to 2.0, 60.0 to 3.0, head = 0.0, cat = "В дороге"),
        P("quiet", "Стоянка", doubleArrayOf(3.0, 0.0, 0.5, 2.0), "uni" to "quiet", "clean", "Тихо и подробно: Loudness добавляет низ и верх.", "soft", 1.5 to 2.0, null, head = 3.0, cat = "В дороге"),
        P("night", "Ночь", doubleArrayOf(4.0, 0.0, 1.0, 3.0), "uni" to "night", "night", "Тихо и без скачков громкости.", "night", 1.5 to 2.5, null, head = 0.0, cat = "В дороге"),
        P("spl", "Громко (SPL)", doubleArrayOf(6.0, -1.0, 2.0, 2.0), "edm" to "road", "max", "Максимум громкости и баса — потолок держит лимитер.", "spl", 1.0 to 2.0, 50.0 to 6.0, head = 0.0, cat = "В дороге"),
    )

    /**
     * Keys are the place half of P.comp. "night" is used as a place by the night preset but has no
     * name here, so a lookup for it returns null.
     */
    val HP_NAME = mapOf("city" to "На ходу", "road" to "Шумно вокруг", "quiet" to "Тихо и подробно")
    /**
     * The keys mix places from P.comp ("city", "road", "quiet") with preset keys ("drive", "chill",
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
     * Set of preset ids checked by membership; its only id is "spl", the entry whose limiter
     * preset is "max".
     */
    val HP_HIDDEN = setOf("spl")

    /**
     * Category display order. Every P.cat in list matches one of these strings exactly, and
     * catTitle compares against "В дороге" literally, so a rename must change the entries, this
     * list and catTitle together.
     */
    val cats = listOf("Универсальные", "Без сжатия", "Совсем без сжатия", "Рок", "Рэп и бас", "Электро", "Поп и голос", "В дороге")

    /**
     * Params JSON keys that deepReset sets back to the values of a fresh Params() before apply
     * runs deep(). Because of this, the dynamic EQ, de-esser, hfr, width, mid and space extras of
     * an earlier preset do not carry into the next one. A key that the default JSON lacks is
     * removed instead.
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
     * Stereo width targets that deep() applies only outside hp mode, through max with the current
     * width, so they never narrow. For example, "full" gives 1.2, but a width already at 1.3 stays
     * 1.3.
     */
    val WIDE = mapOf("full" to 1.2, "edm" to 1.1, "house" to 1.1, "chill" to 1.1, "classic" to 1.15)

    /**
     * Mid lift in dB for voice presets, applied by deep() like WIDE: outside hp only, as a max
     * with the current midDb, and with vcOn switched on.
     */
    val MID = mapOf("vocal" to 1.5, "talk" to 2.0)

    /**
     * Ids that make apply, mix and mixAny call bassPriority. The ai_ ids are not in list; they
     * only take effect through mixAny, where validSel can hold AI ids.
     */
    val BASS_PRI = setOf("rap", "heavyrap", "trap", "phonk", "oldschool", "bass", "edm", "house",
        "dnb", "dubstep", "spl", "ai_maxsoft", "ai_maxsub", "ai_max808", "ai_maxdoors", "ai_maxrock")

    /**
     * "hp" appears here but is never a place in any P.comp pair in list.
     */
    val PLACE_RANK = listOf("night", "road", "quiet", "hp", "city")

    /**
     * In mix, the first name of this list found among the parts' limiter names wins. For example,
     * parts with "loud" and "solid" give "solid" because it comes earlier. If no name matches, the
     * first part's limiter name is used; "off" is filtered out before this lookup.
     */
    val LIM_RANK = listOf("night", "safe", "solid", "warm", "hp", "clean", "road", "loud", "max")

    /**
     * Keys that js() strips before any session comparison and that changed() ignores, so they
     * never count as a session change; undoBase puts them back from the undo state when the live
     * state lacks them.
     */
    val VOL = Remote.LOCAL_KEYS + "mP"

    /**
     * The only keys snap() copies into a saved user preset and the only keys applyMine and
     * minePreview write back. Every other key of params, masterP included, stays as it is; userN
     * is here, so the user EQ curve travels with a saved preset.
     */
    val MINE_KEYS = listOf("tOn", "tone", "tSoft", "tSoftOn", "tLoud",
        "comp", "lim", "bassFx", "sLd", "sLdA",
        "ldB", "bbOn", "bbHz", "bbDb", "bbW", "bbSm", "vB", "dynH", "hKeep", "hMan", "aHead", "pre", "userN",
        "eqDyn", "dqP", "dqA", "dqO",
        "dess", "hfr", "hfrOn", "rvL", "rvLOn", "rvM", "rvMOn", "vcOn", "midDb", "width", "wOn", "mono", "sHi", "space")

    /** Подписи пресетов для режима hp; id те же, меняется только текст (title/about). */
    fun title(id: String, hp: Boolean) = if (hp) (HP_NAME[id] ?: list.firstOrNull { it.id == id }?.name ?: id)
                                         else (list.firstOrNull { it.id == id }?.name ?: id)
    /**
     * In hp mode HP_ABOUT is tried first; it holds both place keys and preset ids. Otherwise the
     * result is P.about, and "" for an unknown id, unlike title, which falls back to the id
     * itself.
     */
    fun about(id: String, hp: Boolean) = if (hp) (HP_ABOUT[id] ?: list.firstOrNull { it.id == id }?.about ?: "")
                                          else (list.firstOrNull { it.id == id }?.about ?: "")
    /**
     * Only the category "В дороге" gets another label, and only in hp mode; every other category
     * name passes through.
     */
    fun catTitle(cat: String, hp: Boolean) =
        if (hp && cat == "В дороге") "Вокруг шумно или тихо" else cat

    /** Возвращает ключи DEEP_KEYS к значениям по умолчанию; listen сохраняется, userN обнуляется. */
    fun deepReset(p: Params) {
        // The defaults of a new Params are the reference. Each deep key is copied from them or
        // dropped when they lack it, and every other key of cur keeps the live value.
        val def = Params().toJson()
        val cur = p.toJson()
        for (k in DEEP_KEYS) {
            if (def.has(k)) cur.put(k, def.get(k))
            else cur.remove(k)
        }
        // listen is read before the JSON round trip, and setListen runs afterwards only if
        // fromJson changed it.
        val listen = p.listen
        // A throwing fromJson is swallowed, so p may keep its old deep values; the userN clearing
        // below happens either way.
        runCatching { p.fromJson(cur) }
        if (p.listen != listen) p.setListen(listen)
        // userN is not among DEEP_KEYS, so it is zeroed directly; applying any catalog preset
        // through apply clears the user EQ curve.
        java.util.Arrays.fill(p.userN, 0.0)
    }

    /** Дополнительная настройка под конкретный пресет (кроме пресетов без сжатия). */
    private fun deep(p: Params, q: P) {
        // Entries in "Совсем без сжатия" skip every extra here. When reached through apply, they
        // end up with just the defaults restored by deepReset.
        if (q.cat != "Совсем без сжатия") {
            // The dynamic EQ profile is looked up by preset id and set to full amount with
            // dynEqOver on; hpDq runs after these fields so it sees the new profile.
            val dq = DQ[q.id]
            if (dq != null) {
                p.eqDyn = true
                p.dynEqP = dq
                p.dynEqAmt = 1.0
                p.dynEqOver = true
                p.hpDq()
            }
            // Closed presets with tone[3] at or above 3.0 get a de-esser of at least 0.25. For
            // example, metal has 3.0, so it qualifies; openedm has 3.5 but is open and is skipped;
            // rock has 3.5 and qualifies.
            if (!q.open && (q.tone?.get(3) ?: 0.0) >= 3.0) {
                p.deEss = max(p.deEss, 0.25)
            }
            // Only vocal and pop turn hfr on, with floors of 0.3 and 0.25; a higher existing hfr
            // is kept.
            if (q.id == "vocal" || q.id == "pop") {
                p.hfrOn = true
                p.hfr = max(p.hfr, if (q.id == "vocal") 0.3 else 0.25)
            }
            // Jazz loads the "club" reverb preset. room is cleared before applyRev and mix is set
            // to -28.0 after it, so the preset's own mix value is overridden. If RevPresets has no
            // "club", space is left untouched.
            if (q.id == "jazz") {
                val rev = RevPresets.list.firstOrNull { it.id == "club" }
                if (rev != null) {
                    p.space.room = ""
                    p.space.applyRev(rev)
                    p.space.mix = -28.0
                }
            }
            // Width and mid lifts apply only when p.hp() is false, and either one switches vcOn
            // on.
            if (!p.hp()) {
                val wide = WIDE[q.id]
                if (wide != null) {
                    p.vcOn = true
                    p.width = max(p.width, wide)
                }
                val mid = MID[q.id]
                if (mid != null) {
                    p.vcOn = true
                    p.midDb = max(p.midDb, mid)
                }
            }
        }
    }

    /** Включает dynPart, если лимитер работает с заметной нагрузкой и движок это поддерживает. */
    fun engineFit(p: Params) {
        // Runs only when dynEng is off and the limiter is on. Support comes from Caps.extras in
        // direct mode, else from androidDynLoop, and any exception counts as unsupported. dynPart
        // is set when drive exceeds 2.05, when the soft stage is on at 0.3 or more, or when
        // bassFirst is set and lowLift passes 4 dB. This method never sets dynPart back to false.
        // budget caps drive at 2.0 outside its soft-ceiling branch, so after budget the drive test
        // alone passes only where that cap was 4.0.
        if (!p.dynEng && p.lim.on) {
            val ok = runCatching { if (p.direct) Caps.extras(p) else p.androidDynLoop() }.getOrDefault(false)
            if (ok && (p.lim.drive > 2.05
                        || p.lim.softOn && p.lim.soft >= 0.3
                        || p.lim.bassFirst && lowLift(p) > 4.0)) {
                p.dynPart = true
            }
        }
    }

    fun apply(p: Params, id: String) {
        // An unknown id returns before deepReset, so params stay completely unchanged.
        val q = list.firstOrNull { it.id == id } ?: return
        // The order matters: deepReset first, then deep(), then the main fields. deep() therefore
        // starts from defaults, and the tone, compressor and limiter writes below are not
        // disturbed by the reset.
        deepReset(p)
        deep(p, q)
        // Copies four tone values by index, so every non-null P.tone must have at least four
        // entries; a null tone switches the tone stage off and leaves the stored values alone.
        val tone = q.tone
        if (tone == null) {
            p.toneOn = false
        } else {
            p.toneOn = true
            for (i in 0 until 4) p.tone[i] = tone[i]
        }
        // Without a comp pair, style and place are cleared along with on, so match and mix see an
        // empty compressor rather than a stale one.
        val comp = q.comp
        if (comp == null) {
            p.comp.on = false
            p.comp.style = ""
            p.comp.place = ""
        } else {
            p.comp.preset(comp.first, comp.second)
        }
        // The limiter name "off" disables the limiter and clears its preset; every other name goes
        // to lim.apply.
        if (q.lim == "off") {
            p.lim.on = false
            p.lim.preset = ""
        } else {
            p.lim.apply(q.lim)
        }
        // An empty bass string turns the bass effect off and keeps its other fields as they were.
        if (q.bass.isEmpty()) {
            p.bass.on = false
        } else {
            BassPresets.apply(p.bass, q.bass)
        }
        // Loudness is always enabled; the pair supplies the amount (first) and the base lift
        // (second).
        p.smartLoud = true
        p.ldEng = true
        p.smartLoudAmt = q.loud.first
        p.ldBase = q.loud.second
        // bb holds frequency in Hz and lift in dB; bbW is fixed at 1 and bbSmart is switched off.
        val bb = q.bb
        if (bb == null) {
            p.bbOn = false
        } else {
            p.bbOn = true
            p.bbHz = bb.first
            p.bbDb = bb.second
            p.bbW = 1
            p.bbSmart = false
        }
        p.vBass = q.vb
        // Closed presets get half their listed headroom. For example, rock 6.0 becomes 3.0,
        // matching the 3 dB in its about text, while open rawbass keeps 9.5.
        p.dynHead = if (!q.open) q.head * 0.5 else q.head
        p.masterP = q.id
        // Open presets keep headroom (headKeep) and leave the bass-first limiter off; closed
        // presets do the opposite. Manual headroom is always cleared.
        p.headKeep = q.open
        p.headMan = false
        p.lim.bassFirst = !q.open
        p.lim.bassPri = false
        // The bass limiter is reset and then enabled only for the "safe" or "solid" limiter names;
        // bassPriority may turn it on again below.
        p.bass.limReset()
        p.bass.limOn = q.lim == "safe" || q.lim == "solid"
        // bassPriority runs after the bass preset has been applied, because it reads bass.preset
        // and compares the current threshold with that preset's own value.
        if (q.id in BASS_PRI) {
            bassPriority(p)
        }
        // budget gets the open flag and caps the lifts. engineFit comes last because it reads the
        // final limiter drive and lowLift.
        budget(p, q.open)
        p.bassStack()
        engineFit(p)
    }

    /**
     * Enables the bass-first limiter in all modes, but bass priority only outside hp. When the
     * bass compressor threshold still equals the stock value of its bass preset, it is loosened
     * and its makeup is fixed. The bass limiter is turned on whenever bass is on.
     */
    fun bassPriority(p: Params) {
        p.lim.bassFirst = true
        p.lim.bassPri = !p.hp()
        // Running the preset's f on a fresh BassFx gives the stock threshold, release and makeup
        // for comparison; an unknown preset yields null and skips the threshold change.
        val bp = BassPresets.byId(p.bass.preset)
        val fx = if (bp != null) BassFx().also { bp.f(it) } else null
        // Порог басового компрессора не менялся вручную: ослабляем его и компенсируем makeup
        if (p.bass.on && p.bass.cOn && fx != null && abs(p.bass.thr - fx.thr) < 0.01) {
            // For example, a stock threshold of -20 becomes -12, while -8 would reach 0 and is
            // capped at -2. Release 200 becomes 120, and 80 would give 48, raised to 60. Auto
            // makeup is switched off and post takes the stock makeup. Once moved, the threshold no
            // longer matches within 0.01, so a second call does not loosen it again.
            val makeup = fx.makeup()
            p.bass.thr = (fx.thr + 8.0).coerceAtMost(-2.0)
            p.bass.rel = (fx.rel * 0.6).coerceAtLeast(60.0)
            p.bass.auto = false
            p.bass.post = makeup
        }
        // Whenever the bass effect is on, its limiter is forced on, whatever the master limiter
        // name was.
        if (p.bass.on) {
            p.bass.limOn = true
        }
    }

    /** Ограничивает суммарные подъёмы, чтобы пресет не перегружал выход. */
    fun budget(p: Params, open: Boolean) {
        // In soft-ceiling mode outside hp, closed presets only get dynAuto and the drive is capped
        // at 4.0. The method returns early, so the tone caps, ldBase cap and headroom below are
        // skipped.
        if (p.softCeil() && !p.hp()) {
            if (!open) p.dynAuto = true
            if (p.lim.on) p.lim.drive = min(p.lim.drive, 4.0)
            return
        }
        // With the bass effect on, the bass boost and the low tone band are each capped at 3 dB.
        // For example, rap's bbDb 6.0 and tone[0] 6.0 both end at 3.0.
        if (p.bass.on) {
            if (p.bbOn) p.bbDb = min(p.bbDb, 3.0)
            if (p.toneOn) p.tone[0] = min(p.tone[0], 3.0)
        }
        // The caps only lower positive values: tone[3] is held to 4.5 (2.5 in hp) and tone[2] to
        // 3.5 (2.0 in hp). For example, in hp, heavy's 3.5 and 3.0 become 2.5 and 2.0; cuts below
        // zero pass unchanged.
        if (p.toneOn) {
            p.tone[3] = min(p.tone[3], if (p.hp()) 2.5 else 4.5)
            p.tone[2] = min(p.tone[2], if (p.hp()) 2.0 else 3.5)
        }
        // In hp, a de-esser under 0.4 is raised to 0.5. An active compressor is re-preset with the
        // place "hp" and its style kept, except when its place is night or quiet.
        if (p.hp()) {
            if (p.deEss < 0.4) p.deEss = 0.5
            if (p.comp.on && p.comp.place != "night" && p.comp.place != "quiet") {
                p.comp.preset(p.comp.style, "hp")
            }
        }
        // Loudness base and limiter drive are both capped at 2.0 here. headroom runs last and then
        // also caps the limiter ceiling, except in hp.
        p.ldBase = min(p.ldBase, 2.0)
        if (p.lim.on) p.lim.drive = min(p.lim.drive, 2.0)
        if (!open) p.dynAuto = true
        headroom(p)
    }

    /** Заново собирает выбранные пресеты поверх сохранённой базы. */
    fun reapply(ctx: Context, p: Params) {
        // selected returns nothing unless the stored session still holds for p, so edits that
        // break the session make reapply a no-op.
        val sel = selected(ctx, p)
        if (sel.isEmpty()) return
        // The base is the stored undo state with the session's changes taken back, built by
        // undoBase and moved to p's listen before finish rebuilds the selection on it.
        val base = Params()
        runCatching { base.fromJson(JSONObject(undoBase(pr(ctx), p))) }
        if (base.listen != p.listen) base.setListen(p.listen)
        finish(ctx, base, sel)
        // The result is copied into p while keeping p's listen. saveAfter then records the new
        // after state and key list so the session keeps holding.
        val listen = p.listen
        runCatching { p.fromJson(base.toJson()) }
        if (p.listen != listen) p.setListen(listen)
        p.masterP = sel.joinToString("+")
        saveAfter(pr(ctx), p, p.masterP)
    }

    /**
     * True only for a non-empty selection in which every id is a catalog entry with open set; AI
     * ids and unknown ids make it false.
     */
    private fun openSet(sel: List<String>): Boolean =
        sel.isNotEmpty() && sel.all { s -> list.firstOrNull { it.id == s }?.open == true }

    /** id пресета из masterP, если текущие настройки совпадают с ним; иначе "". */
    fun match(p: Params): String {
        // Only a single catalog id in masterP can match; a combined "a+b" value or an AI id fails
        // the lookup and gives "".
        val q = list.firstOrNull { it.id == p.masterP } ?: return ""
        // The reference is a fresh Params put into p's listen and built by apply, so
        // listen-dependent caps from budget apply to both sides alike.
        val ref = Params()
        if (ref.listen != p.listen) ref.setListen(p.listen)
        apply(ref, q.id)
        // Compares only tone (within 0.01 dB), compressor style and place, bass preset, bass boost
        // (within 0.5 Hz and 0.05 dB) and limiter preset. Loudness, headroom and the deep extras
        // are not checked, so changing them keeps the match.
        val toneOk = if (ref.toneOn) p.toneOn && (0..3).all { abs(p.tone[it] - ref.tone[it]) < 0.01 }
                     else !p.toneOn
        val compOk = if (ref.comp.on) p.comp.on && p.comp.style == ref.comp.style && p.comp.place == ref.comp.place
                     else !p.comp.on
        val bassOk = if (ref.bass.on) p.bass.on && p.bass.preset == ref.bass.preset
                     else !p.bass.on
        val bbOk = if (ref.bbOn) p.bbOn && abs(p.bbHz - ref.bbHz) < 0.5 && abs(p.bbDb - ref.bbDb) < 0.05
                   else !p.bbOn
        if (toneOk && compOk && bassOk && bbOk
            && (if (ref.lim.on) p.lim.on && p.lim.preset == ref.lim.preset else !p.lim.on)) {
            return q.id
        }
        return ""
    }

    fun add(p: Params, id: String) {
        val q = list.firstOrNull { it.id == id } ?: return
        val tone = q.tone
        if (tone != null) {
            // Tone layers additively when already on and is clamped to ±9. For example, 4.5 plus
            // 6.0 gives 10.5, stored as 9.0.
            if (!p.toneOn) {
                p.toneOn = true
                for (i in 0 until 4) p.tone[i] = tone[i]
            } else {
                for (i in 0 until 4) p.tone[i] = (p.tone[i] + tone[i]).coerceIn(-9.0, 9.0)
            }
        }
        // A later entry with a compressor replaces the current one; an entry without one leaves it
        // alone.
        val comp = q.comp
        if (comp != null) {
            p.comp.preset(comp.first, comp.second)
        }
        // "off" never disables the limiter here, and "clean" is applied only when no limiter is
        // running, so it cannot replace a stronger preset already set.
        if (q.lim != "off" && (q.lim != "clean" || !p.lim.on)) {
            p.lim.apply(q.lim)
        }
        if (q.bass.isNotEmpty()) {
            BassPresets.apply(p.bass, q.bass)
        }
        // Loudness, bass boost gain, virtual bass and headroom each take the larger of the current
        // and new values; the boost frequency stays from whichever entry turned it on first.
        p.smartLoud = true
        p.ldEng = true
        p.smartLoudAmt = max(p.smartLoudAmt, q.loud.first)
        p.ldBase = max(p.ldBase, q.loud.second)
        val bb = q.bb
        if (bb != null) {
            if (!p.bbOn) {
                p.bbOn = true
                p.bbHz = bb.first
                p.bbDb = bb.second
                p.bbW = 1
                p.bbSmart = false
            } else {
                p.bbDb = max(p.bbDb, bb.second)
            }
        }
        p.vBass = max(p.vBass, q.vb)
        p.dynHead = max(p.dynHead, if (!q.open) q.head * 0.5 else q.head)
        // An open entry clears the bass-first limiter, and a closed entry clears headKeep. After
        // several adds, headKeep stays true only if the state it started from had it set and no
        // closed entry was added.
        if (q.open) {
            p.lim.bassFirst = false
        } else {
            p.headKeep = false
        }
        // Unlike apply there is no deepReset here, so the extras of all added presets accumulate,
        // each through its own max rule.
        deep(p, q)
        p.bassStack()
        engineFit(p)
    }

    /** Weighted blend of several curves; bands where a curve is near its own peak weigh more. */
    fun blendCurves(cs: List<DoubleArray>, n: Int): DoubleArray {
        // peak magnitude of each curve over the first n bands
        val peaks = cs.map { c -> (0 until n).maxOfOrNull { abs(c.getOrElse(it) { 0.0 }) } ?: 0.0 }
        // Each band is a weighted mean where weight = rel² + 0.02 and rel = |value| / that curve's
        // peak. For example, at one band curve A = 6 (peak 6) weighs 1.02 and curve B = 0 weighs
        // 0.02, giving 6.12/1.04 = 5.88, stored as 5.9 instead of the plain mean 3.
        return DoubleArray(n) { i ->
            var num = 0.0
            var den = 0.0
            cs.forEachIndexed { k, c ->
                val v = c.getOrElse(i) { 0.0 }
                // A curve whose peak is under 0.05 counts as flat and weighs 0.02 in every band;
                // shorter curves read as 0 past their end.
                val rel = if (peaks[k] < 0.05) 0.0 else abs(v) / peaks[k]
                // The 0.02 floor keeps den above zero whenever cs is non-empty, so all-zero inputs
                // give 0.0 rather than NaN.
                val w = rel * rel + 0.02
                den += w
                num += w * v
            }
            Math.round(num / den * 10) / 10.0
        }
    }

    /** Total low-frequency lift of a preset in dB. */
    fun lowLift(q: Params): Double =
        q.staticLiftDb() + (if (q.smartLoud) q.ldBase.coerceIn(0.0, 8.0) else 0.0) + q.bbNowDb(-12.0)

    /** Scales down the low-end boosts of p so its lift stays within 1 dB of the strongest part. */
    fun lowBudget(p: Params, parts: List<Params>) {
        // With fewer than two parts there is nothing to compare against, so p is left alone.
        if (parts.size < 2) return
        // The cap is the strongest part's low lift plus 1 dB. Up to three passes follow, each
        // recomputing lowLift, because scaling the pieces does not change the total in exact
        // proportion.
        val cap = parts.maxOf { lowLift(it) } + 1.0
        repeat(3) {
            val cur = lowLift(p)
            // Stops once p is within 0.05 dB of the cap or has practically no lift at all.
            if (cur <= cap + 0.05 || cur <= 0.1) return
            // The ratio is clamped to 0.3–1.0. For example, cap 7 and current 10 give k = 0.7, so
            // tone[0] 6.0 becomes 4.2 and bbDb 5.0 becomes 3.5. A single pass never removes more
            // than 70%.
            val k = (cap / cur).coerceIn(0.3, 1.0)
            // Only a positive low tone is scaled; a low cut stays as it is.
            if (p.toneOn && p.tone[0] > 0.0) p.tone[0] = Math.round(p.tone[0] * k * 10) / 10.0
            if (p.bbOn) p.bbDb = Math.round(p.bbDb * k * 10) / 10.0
            if (p.smartLoud) p.ldBase = Math.round(p.ldBase * k * 10) / 10.0
            if (p.bass.on) {
                p.bass.boost *= k
                p.bass.sub *= k
            }
            // User EQ bands at or below 200 Hz with positive gain are scaled by the same k; the
            // index check guards against fN and userN having different lengths.
            val fn = p.fN()
            for (i in p.userN.indices) {
                if (i < fn.size && fn[i] <= 200.0 && p.userN[i] > 0.0) {
                    p.userN[i] = Math.round(p.userN[i] * k * 10) / 10.0
                }
            }
        }
    }

    /** Response in dB on the 31 ISO bands, including tone, bass boost, loudness and bass effect. */
    fun lowResp(q: Params): DoubleArray {
        // The low shelf uses Tone4.FREQ[0] with tone[0] clamped to ±12 at a fixed 48 kHz rate.
        // Filters with negligible gain are left out instead of being evaluated.
        val tone = if (q.toneOn && abs(q.tone[0]) > 0.01) {
            Biquad().apply { lowShelf(48000.0, Tone4.FREQ[0], q.tone[0].coerceIn(-12.0, 12.0)) }
        } else null
        // Bass boost is modeled as a peaking filter at bbHz, clamped to 30–160 Hz, using bbQ and a
        // gain clamped to 0–12 dB.
        val bbDb = if (q.bbOn) q.bbDb.coerceIn(0.0, 12.0) else 0.0
        val bb = if (bbDb > 0.05) {
            Biquad().apply { peaking(48000.0, q.bbHz.coerceIn(30.0, 160.0), q.bbQ(), bbDb) }
        } else null
        // Loudness is modeled as a 90 Hz low shelf whose gain is 0.86 times ldBase, with ldBase
        // clamped to 0–8.
        val ld = if (q.smartLoud) q.ldBase.coerceIn(0.0, 8.0) else 0.0
        val loud = if (ld > 0.05) Biquad().apply { lowShelf(48000.0, 90.0, 0.86 * ld) } else null
        // Each of the 31 ISO31 bands sums the tone, the bass effect's addAt, the user curve via
        // sum(i), the bass boost and the loudness, all in dB.
        return DoubleArray(31) { i ->
            val f = ISO31[i]
            (tone?.magDb(48000.0, f) ?: 0.0) +
                (if (q.bass.on) q.bass.addAt(f) else 0.0) +
                q.sum(i) +
                (bb?.magDb(48000.0, f) ?: 0.0) +
                (loud?.magDb(48000.0, f) ?: 0.0)
        }
    }

    /** Pulls the user EQ of p down wherever its low end exceeds the envelope of all parts. */
    fun envelope(p: Params, parts: List<Params>) {
        // Needs at least two parts; the envelope is, per band, the highest response among them.
        if (parts.size < 2) return
        val resps = parts.map { lowResp(it) }
        val env = DoubleArray(31) { i -> resps.maxOf { it[i] } }
        repeat(4) {
            // Up to four passes. Only ISO bands up to 320 Hz count as over, and only by more than
            // a 0.2 dB margin above the envelope.
            val cur = lowResp(p)
            val fn = p.fN()
            val over = DoubleArray(31) { i ->
                if (ISO31[i] <= 320.0) max(0.0, cur[i] - env[i] - 0.2) else 0.0
            }
            var changed = false
            for (i in p.userN.indices) {
                // User bands up to 360 Hz read the overshoot interpolated on a log-frequency
                // scale, so bands just above 320 Hz get a share that tapers to zero.
                if (i < fn.size && fn[i] <= 360.0) {
                    val cut = Params.interpLog(ISO31, over, fn[i])
                    if (cut > 0.05) {
                        // Each pass removes 80% of the overshoot, clamped to ±12 and rounded to
                        // 0.1. For example, response 8, envelope 6 gives over 1.8 and a cut of
                        // 1.44, so user band 0.0 becomes -1.4.
                        p.userN[i] = Math.round((p.userN[i] - cut * 0.8).coerceIn(-12.0, 12.0) * 10) / 10.0
                        changed = true
                    }
                }
            }
            // Stops as soon as a pass cuts nothing.
            if (!changed) return
        }
    }

    /** Adds presence to p when its voice-to-bass balance falls behind the voiced parts. */
    fun voiceGuard(p: Params, parts: List<Params>) {
        // mean of ds over the ISO bands between lo and hi
        fun avg(ds: DoubleArray, lo: Double, hi: Double): Double {
            // Averages only the ISO bands inside lo..hi; the callers use 1500–4000 Hz for presence
            // and 50–120 Hz for bass.
            val idx = (0 until 31).filter { ISO31[it] in lo..hi }
            return idx.sumOf { ds[it] } / idx.size
        }

        // Presence is the user curve's mean over 1.5–4 kHz, plus half of tone[2], plus half of
        // midDb (clamped to 0–6) when vcOn is set.
        fun pres(q: Params): Double =
            avg(DoubleArray(31) { q.sum(it) }, 1500.0, 4000.0) +
                (if (q.toneOn) q.tone[2] * 0.5 else 0.0) +
                (if (q.vcOn) q.midDb.coerceIn(0.0, 6.0) * 0.5 else 0.0)

        // Bass level is the mean of lowResp over 50–120 Hz, so tone, bass effect, boost and
        // loudness all count.
        fun bass(q: Params): Double = avg(lowResp(q), 50.0, 120.0)

        if (parts.size < 2) return
        // Only parts with presence of at least 1.5 set the target, which is the best
        // presence-minus-bass balance among them. Nothing happens when p is within 0.5 dB of it.
        val voiced = parts.filter { pres(it) >= 1.5 }
        if (voiced.isEmpty()) return
        val target = voiced.maxOf { pres(it) - bass(it) }
        val own = pres(p) - bass(p)
        if (own >= target - 0.5) return
        // The boost is 60% of the shortfall, capped at 3 dB and skipped below 0.2. For example,
        // target 2.0 and own -1.0 give a gap of 3.0 and a 1.8 dB peak.
        val gain = ((target - own) * 0.6).coerceIn(0.0, 3.0)
        if (gain < 0.2) return
        // The peak sits at 2.5 kHz with Q 1.1. Its magnitude at each user band between 700 and
        // 8000 Hz is added to that band, then clamped to ±12 and rounded.
        val bq = Biquad().apply { peaking(48000.0, 2500.0, 1.1, gain) }
        val fn = p.fN()
        for (i in p.userN.indices) {
            if (i < fn.size && fn[i] in 700.0..8000.0) {
                p.userN[i] = Math.round((p.userN[i] + bq.magDb(48000.0, fn[i])).coerceIn(-12.0, 12.0) * 10) / 10.0
            }
        }
    }

    /**
     * True when AiPresets knows the id.
     */
    fun isAi(id: String): Boolean = AiPresets.byId(id) != null

    /**
     * Accepts catalog ids and AI ids; tap and preview use this to drop stored ids that no longer
     * resolve.
     */
    fun known(id: String): Boolean = list.any { it.id == id } || isAi(id)

    /**
     * Catalog ids use about(); every other id goes to AiPresets.about.
     */
    fun aboutAny(id: String, hp: Boolean): String =
        if (list.any { it.id == id }) about(id, hp) else AiPresets.about(id, hp)

    /**
     * Handles any selection that contains an AI id. Each id is built as a separate Params from the
     * same starting JSON. The parts are merged field by field, each field with its own rule, and
     * hotLink, the low-end budgets, SystemFit and freeHead follow.
     */
    private fun mixAny(p: Params, sel: List<String>, sys: SystemFit.Sys?) {
        // The starting JSON is taken once, before any part is built, so every part starts from the
        // same state and p's listen is kept throughout.
        val listen = p.listen
        // temiz baz JSON
        val base = p.toJson()
        // The system fit goes to AiPresets.build only for a one-id selection; for several ids it
        // is applied once, to the merged result, near the end.
        val solo = sel.size == 1
        // her seçiği varlığına göre güvenli uygula — yoksa AiPresets.build fallback'e düşer
        val built = sel.map { id ->
            if (list.any { it.id == id }) {
                // A catalog part ignores a failing fromJson and still runs apply. For an AI part,
                // a failure in fromJson or build makes that entry null.
                Params().also { c -> runCatching { c.fromJson(base) }; if (c.listen != listen) c.listen = listen; apply(c, id) }
            } else runCatching {
                val c = Params().also { it.fromJson(base); if (it.listen != listen) it.listen = listen }
                AiPresets.build(c, id, if (solo) sys else null, solo)
            }.getOrNull()
        }
        // If every part failed, p is left unchanged.
        val parts = built.filterNotNull()
        if (parts.isEmpty()) return
        // validSel stays index-aligned with parts, so the AI filter and hotLink can map ids to
        // parts by position.
        val validSel = sel.filterIndexed { i, _ -> built[i] != null }
        // taban: son başarılı seçim
        runCatching { p.fromJson(parts.last().toJson()) }
        if (p.listen != listen) p.listen = listen
        p.masterP = sel.joinToString("+")
        // With a single part there is nothing to blend, and the low-end budgets are skipped.
        if (parts.size == 1) return
        // eğriler: AI seçimleri varsa yalnız onlardan, yoksa hepsinden
        val aiParts = validSel.indices.filter { isAi(validSel[it]) }.map { parts[it] }
        val acc = aiParts.ifEmpty { parts }
        blendCurves(acc.map { it.userN }, p.userN.size).copyInto(p.userN)
        // TON ORTALAMASI: birden fazla ton seçimi blend'lenir
        val tonps = parts.filter { it.toneOn }
        p.toneOn = tonps.isNotEmpty()
        if (tonps.isNotEmpty()) blendCurves(tonps.map { it.tone }, 4).copyInto(p.tone)
        val cps = parts.filter { it.comp.on }
        // KOMPRESÖR: çoğunluk açsa ilk açanınki; yoksa kapat
        if (cps.isNotEmpty() && cps.size * 2 >= parts.size) cps.first().comp.copyTo(p.comp) else p.comp.on = false
        // LIMITER: açanlardan en düşük ceiling
        val lps = parts.filter { it.lim.on }
        // Among parts with the limiter on, the one with the lowest ceiling supplies the whole
        // limiter.
        if (lps.isEmpty()) p.lim.on = false else lps.minByOrNull { it.lim.ceil }!!.lim.copyTo(p.lim)
        // BAS: açık olan son seçimden
        val bassSrc = parts.lastOrNull { it.bass.on }
        // Bass settings come from the last part with bass on, copied through its JSON.
        if (bassSrc != null) p.bass.fromJson(bassSrc.bass.toJson()) else p.bass.on = false
        p.smartLoud = parts.any { it.smartLoud }
        if (parts.any { it.smartLoud && it.ldEng }) p.ldEng = true
        p.smartLoudAmt = blendMixAny(parts.map { it.smartLoudAmt })
        p.ldBase = blendMixAny(parts.map { it.ldBase })
        val bbs = parts.filter { it.bbOn }
        p.bbOn = bbs.isNotEmpty()
        if (bbs.isNotEmpty()) {
            // The boost frequency is the mean over the parts with boost, rounded to whole Hz. Gain
            // is blended over all parts, with parts without boost counted as 0 dB.
            p.bbHz = Math.round(bbs.map { it.bbHz }.average()).toDouble()
            p.bbDb = blendMixAny(parts.map { if (it.bbOn) it.bbDb else 0.0 })
            p.bbW = 1
            p.bbSmart = false
        }
        // Virtual bass, de-esser and hfr take the largest value. hfr keeps p's current value when
        // no part has it on.
        p.vBass = parts.maxOf { it.vBass }
        p.deEss = parts.maxOf { it.deEss }
        p.hfrOn = parts.any { it.hfrOn }
        p.hfr = parts.filter { it.hfrOn }.maxOfOrNull { it.hfr } ?: p.hfr
        val vcs = parts.filter { it.vcOn }
        p.vcOn = vcs.isNotEmpty()
        if (vcs.isNotEmpty()) {
            // genişlik: 1.0'dan en çok sapan
            p.width = vcs.maxByOrNull { abs(it.width - 1.0) }!!.width
            p.midDb = vcs.maxOf { it.midDb }
        }
        // Stereo width uses the highest mono frequency and a blended side-high value from parts
        // with width on.
        val ws = parts.filter { it.widthOn }
        p.widthOn = ws.isNotEmpty()
        if (ws.isNotEmpty()) {
            p.monoHz = ws.maxOf { it.monoHz }
            p.sideHi = blendMixAny(ws.map { it.sideHi })
        }
        // Reverb space and dynamic EQ come from the last part that has them. Otherwise p keeps
        // what the last successful part already gave it.
        parts.lastOrNull { it.space.revOn }?.space?.copyTo(p.space)
        parts.lastOrNull { it.eqDyn }?.let {
            p.eqDyn = true
            p.dynEqP = it.dynEqP
            p.dynEqAmt = it.dynEqAmt
            p.dynEqOver = it.dynEqOver
        }
        // Headroom takes the maximum. headKeep requires every part. bassFirst stays on unless all
        // parts keep headroom, and then it needs every part to have it.
        p.dynHead = parts.maxOf { it.dynHead }
        p.headKeep = parts.all { it.headKeep }
        p.dynAuto = parts.any { it.dynAuto }
        p.autoGain = parts.all { it.autoGain }
        p.lim.bassFirst = !p.headKeep || parts.all { it.lim.bassFirst }
        p.lim.bassPri = parts.any { it.lim.bassPri }
        p.headMan = false
        // Bass priority runs after the bass source is chosen, so it adjusts the merged compressor
        // threshold.
        if (validSel.any { it in BASS_PRI }) bassPriority(p)
        // NORMLEME: açanlardan en düşük hedef
        val nps = parts.filter { it.normOn }
        p.normOn = nps.isNotEmpty()
        if (nps.isNotEmpty()) {
            p.normTarget = nps.minOf { it.normTarget }
            p.normDown = nps.all { it.normDown }
        }
        // hotLink runs before the low-end passes, so lowBudget, envelope and voiceGuard work on
        // its bass and limiter values.
        hotLink(p, validSel, parts)
        lowBudget(p, parts)
        envelope(p, parts)
        voiceGuard(p, parts)
        // headKeep acts as the open flag for budget; SystemFit.fit gets true here, while finish
        // passes false for catalog-only mixes.
        budget(p, p.headKeep)
        if (sys != null) SystemFit.fit(p, sys, true)
        p.bass.eqMode = "max"
        p.bassStack(true)
        // tüm seçimler ücretsiz AI ise freeHead
        if (validSel.all { AiPresets.byId(it)?.free == true }) { AiPresets.freeHead(p); if (p.hp()) p.lim.ceil = min(p.lim.ceil, -1.0) }
        engineFit(p)
    }

    // Average pulled halfway towards the value of largest magnitude, rounded to 0.1.
    private fun blendMixAny(list: List<Double>): Double {
        // Pulls the mean halfway toward the value with the largest magnitude. For example, [1.0,
        // 3.0] gives mean 2 and result 2.5, and [2.0, -4.0] gives mean -1 and result -2.5.
        val a = list.average()
        val dev = list.maxByOrNull { abs(it) } ?: 0.0
        return Math.round((a + (dev - a) * 0.5) * 10) / 10.0
    }

    /**
     * indexOf returns -1 when "ai_hotbass" is absent, and getOrNull(-1) is null, so the method
     * returns without changes. Otherwise that part's limiter, normalization and bass settings are
     * taken over. The strongest bass boost and sub among all parts with bass on are kept, and
     * bass-first and bass priority are forced on.
     */
    private fun hotLink(p: Params, sel: List<String>, parts: List<Params>) {
        val h = parts.getOrNull(sel.indexOf("ai_hotbass")) ?: return
        h.lim.copyTo(p.lim); p.normOn = true
        p.normDown = h.normDown; p.normTarget = h.normTarget
        p.dynHead = maxOf(p.dynHead, h.dynHead)
        val others = parts.filter { it.bass.on }
        val ob = others.maxOfOrNull { it.bass.boost } ?: h.bass.boost
        val osb = others.maxOfOrNull { it.bass.sub } ?: h.bass.sub
        p.bass.fromJson(h.bass.toJson()); p.bass.boost = ob; p.bass.sub = osb
        p.lim.bassFirst = true; p.lim.bassPri = true
    }

    /**
     * A selection containing any AI id goes wholly to mixAny. Unknown catalog ids are dropped, and
     * p is untouched if nothing remains.
     */
    fun mix(p: Params, sel: List<String>, sys: SystemFit.Sys? = null) {
        if (sel.any { isAi(it) }) { mixAny(p, sel, sys); return }
        val parts = sel.mapNotNull { id -> list.firstOrNull { it.id == id } }
        if (parts.isEmpty()) return
        // In soft-ceiling mode outside hp, the first entry is applied and each following one is
        // layered with add, so no blending or low-end budget runs.
        if (p.softCeil() && !p.hp()) {
            parts.forEachIndexed { i, q -> if (i == 0) apply(p, q.id) else add(p, q.id) }
            if (parts.any { it.id in BASS_PRI }) bassPriority(p)
            p.masterP = sel.joinToString("+")
            return
        }
        // The snapshot is taken before apply; each part is rebuilt from it later for the low-end
        // comparisons.
        val snap = p.toJson()
        // The last entry is the base, so every field not blended below comes from it; a single
        // entry ends here, just as apply left it.
        apply(p, parts.last().id)
        if (parts.size == 1) return
        // tone: blend the curves
        if (parts.any { it.tone != null }) {
            p.toneOn = true
            val c = blendCurves(parts.mapNotNull { it.tone }, 4); c.copyInto(p.tone)
        } else p.toneOn = false
        // compressor: at least half carry one -> first style + highest-ranked place
        val comps = parts.mapNotNull { it.comp }
        // The compressor is used when at least half the entries carry one. Style comes from the
        // first; place is the highest one in PLACE_RANK. For example, ("rock","city") with
        // ("uni","road") gives style rock and place road.
        if (comps.isNotEmpty() && comps.size * 2 >= parts.size) {
            p.comp.preset(comps.first().first,
                PLACE_RANK.firstOrNull { r -> comps.any { it.second == r } } ?: comps.first().second)
        } else { p.comp.on = false; p.comp.style = ""; p.comp.place = "" }
        // limiter: first engaged preset in LIM_RANK order wins
        val lims = parts.map { it.lim }.filter { it != "off" }
        // The limiter goes off only when every entry's limiter is "off".
        if (lims.isNotEmpty()) {
            p.lim.apply(LIM_RANK.firstOrNull { it in lims } ?: lims.first())
        } else { p.lim.on = false; p.lim.preset = "" }
        // The bass limiter is on if any entry uses "safe" or "solid"; bassPriority may still turn
        // it on later.
        p.bass.limOn = "safe" in lims || "solid" in lims
        // bass: full shelf character from the last preset that names a bass mode
        val bi = parts.lastOrNull { it.bass.isNotEmpty() }
        // The bass effect comes from the last entry naming a bass mode, and is off when none does.
        if (bi == null) p.bass.on = false else BassPresets.apply(p.bass, bi.bass)
        // loudness: blend
        p.smartLoud = true; p.ldEng = true
        p.smartLoudAmt = blendMixAny(parts.map { it.loud.first })
        p.ldBase = blendMixAny(parts.map { it.loud.second })
        // bass boost: average the frequencies, blend the gains
        val bbs = parts.mapNotNull { it.bb }
        if (bbs.isEmpty()) p.bbOn = false else {
            // The boost frequency is the mean of the entries that have one, rounded to whole Hz.
            // Gain is blended with entries without boost counted as 0 dB.
            p.bbOn = true; p.bbHz = Math.round(bbs.map { it.first }.average()).toDouble()
            p.bbDb = blendMixAny(parts.map { it.bb?.second ?: 0.0 }); p.bbW = 1; p.bbSmart = false
        }
        // virtual bass: blend once
        p.vBass = blendMixAny(parts.map { it.vb })
        // headroom: the largest stands (closed presets count half)
        var hr = if (parts.first().open) parts.first().head else parts.first().head * 0.5
        for (q in parts.drop(1)) hr = maxOf(hr, if (q.open) q.head else q.head * 0.5)
        p.dynHead = hr
        // The mix counts as open only when every entry is open; that flag drives bassFirst,
        // headKeep and budget.
        val open = parts.all { it.open }
        p.lim.bassFirst = !open; p.lim.bassPri = false; p.headKeep = open; p.headMan = false
        p.masterP = sel.joinToString("+")
        // bass-priority presets in the mix
        if (parts.any { it.id in BASS_PRI }) bassPriority(p)
        // deep() runs once per entry in order, without a reset in between; the max rules
        // accumulate, and a later DQ entry replaces an earlier one.
        for (q in parts) deep(p, q)
        // Master budget: rebuild each source from the snapshot in this listen
        // context and let the master distribute the loudness among them.
        val ctx = parts.map { q ->
            Params().also { pp ->
                runCatching { pp.fromJson(snap) }
                // Each rebuilt part uses p's listen, so its response is measured under the same
                // listen as p.
                if (pp.listen != p.listen) pp.listen = p.listen
                apply(pp, q.id)
            }
        }
        lowBudget(p, ctx)
        envelope(p, ctx)
        voiceGuard(p, ctx)
        // budget, bassStack and engineFit run last, on the blended and trimmed state.
        budget(p, open)
        p.bassStack()
        engineFit(p)
    }

    /** Params as JSON without the volatile keys in [VOL]. */
    private fun js(p: Params): JSONObject = p.toJson().also { j ->
        VOL.forEach { j.remove(it) }
    }.let { JSONObject(it.toString()) }

    /**
     * The filtered JSON text stored as "after"; holds compares it as plain text when no key list
     * exists.
     */
    private fun key(p: Params): String = js(p).toString()

    /** True when the stored "after" state holds the live value for every key
     *  in the stored key list; without a key list the whole blobs must match. */
    private fun holds(r: SharedPreferences, p: Params): Boolean {
        // No "after" means no session. Without a key list the whole filtered text must be equal,
        // and unreadable JSON counts as not holding.
        val after = r.getString("after", null) ?: return false
        val keys = r.getString("keys", null) ?: return after == key(p)
        val state = runCatching { JSONObject(after) }.getOrNull() ?: return false
        val arr = runCatching { JSONArray(keys) }.getOrNull() ?: return false
        val live = js(p)
        // Only the listed keys are compared as text, so keys the session did not change may differ
        // freely; an empty list always holds.
        for (i in 0 until arr.length()) {
            val k = arr.getString(i)
            if (state.opt(k)?.toString() != live.opt(k)?.toString()) return false
        }
        return true
    }

    /** JSON array of the keys whose values differ between [undo] and the live params. */
    private fun changed(undo: String?, p: Params): String {
        // VOL keys are removed on both sides, so they never count as changes. A missing or
        // unreadable undo acts as {}, which marks every live key as changed.
        val now = js(p)
        val before = runCatching {
            JSONObject(undo ?: "{}").also { o -> VOL.forEach { o.remove(it) } }
        }.getOrDefault(JSONObject())
        val diff = LinkedHashSet<String>()
        for (k in now.keys()) {
            if (now.opt(k)?.toString() != before.opt(k)?.toString()) diff.add(k)
        }
        // Keys present in undo but absent now are also listed, so undoBase can remove them again.
        for (k in before.keys()) {
            if (!now.has(k)) diff.add(k)
        }
        return JSONArray(diff.toList()).toString()
    }

    // Rebuilds the undo base on top of the current state: keys changed by the last apply
    // are taken back from the stored undo, volume keys missing now are restored from it.
    private fun undoBase(prefs: SharedPreferences, params: Params): String {
        // A missing or unreadable undo gives an empty object. Without a readable key list, the
        // stored undo is returned as it is.
        val u = runCatching { JSONObject(prefs.getString("undo", "{}")!!) }.getOrNull() ?: JSONObject()
        val keysStr = prefs.getString("keys", null)
        if (keysStr != null) {
            runCatching { JSONArray(keysStr) }.getOrNull()?.let { keys ->
                val base = toJson(params)
                for (i in 0 until keys.length()) {
                    val k = keys.getString(i)
                    if (u.has(k)) base.put(k, u.get(k)) else base.remove(k)
                }
                // VOL keys are filled from undo only where the live state has none, so current
                // live values are never overwritten.
                for (k in VOL) {
                    if (u.has(k) && !base.has(k)) base.put(k, u.get(k))
                }
                return base.toString()
            }
        }
        return u.toString()
    }

    private fun saveAfter(prefs: SharedPreferences, params: Params, sel: String) {
        // Selection, after text and key diff are written in one edit, and the diff is taken
        // against the undo that is stored at that moment.
        prefs.edit().putString("sel", sel).putString("after", key(params))
            .putString("keys", changed(prefs.getString("undo", null), params)).apply()
    }

    /**
     * Separate preference files for hp and non-hp listening, chosen by Engine.listenHp(), so each
     * listen target keeps its own session and combine flag.
     */
    private fun pr(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(if (Engine.listenHp()) "master_hp" else "master", 0)

    fun selected(ctx: Context, params: Params): List<String> {
        val prefs = pr(ctx)
        // The stored selection counts only while the session holds for these params; otherwise the
        // result is empty. Empty segments from "" or "a++b" are dropped.
        if (!holds(prefs, params)) return emptyList()
        val s = prefs.getString("sel", "") ?: ""
        return s.split("+").filter { it.isNotEmpty() }
    }

    /**
     * AI selections go to mix with the system fit, which handles the fit itself. A catalog
     * selection is mixed, budgeted once more when it has several ids, fitted with SystemFit
     * (false) and bass-stacked.
     */
    private fun finish(ctx: Context, params: Params, sel: List<String>) {
        if (sel.isEmpty()) return
        val sys = SystemFit.active(ctx, params)
        if (sel.any { isAi(it) }) {
            mix(params, sel, sys)
            return
        }
        mix(params, sel)
        if (sel.size > 1) budget(params, openSet(sel))
        if (sys != null) SystemFit.fit(params, sys, false)
        params.bassStack()
    }

    /**
     * Whether taps toggle ids in a combined selection or replace it; stored per preference file.
     */
    fun combine(ctx: Context): Boolean = pr(ctx).getBoolean("combine", false)

    /**
     * Persists the combine flag asynchronously in the current listen target's preferences.
     */
    fun setCombine(ctx: Context, on: Boolean) {
        pr(ctx).edit().putBoolean("combine", on).apply()
    }

    /**
     * Starts or continues a session, toggles id in the selection, rebuilds params from the undo
     * state and records the result. An empty selection ends the session.
     */
    fun tap(ctx: Context, params: Params, id: String) {
        val prefs = pr(ctx)
        if (prefs.contains("undo")) {
            when {
                // When the session still holds, undo is rebuilt from the live state with the
                // session's keys reverted, so edits outside the session are kept. commit writes it
                // at once, before it is read back below.
                holds(prefs, params) -> prefs.edit().putString("undo", undoBase(prefs, params)).commit()
                else -> prefs.edit().putString("undo", toJson(params).toString()).putString("sel", "").remove("keys").commit()
            }
        } else {
            // No session or a broken one: the live state becomes the new undo and the old
            // selection and key list are dropped.
            prefs.edit().putString("undo", toJson(params).toString()).putString("sel", "").remove("keys").commit()
        }
        // Stored ids that known() no longer resolves are dropped from the selection.
        val cur = (prefs.getString("sel", "") ?: "").split("+").filter { it.isNotEmpty() && known(it) }.toMutableList()
        // In combine mode a tap toggles the id. Otherwise, tapping the only selected id clears the
        // selection, and any other tap replaces it.
        if (combine(ctx)) {
            if (!cur.remove(id)) cur.add(id)
        } else {
            val wasOnly = cur == listOf(id)
            cur.clear()
            if (!wasOnly) cur.add(id)
        }
        // params are reset to the undo state first, so finish always builds on the base and never
        // stacks onto a previous result.
        runCatching { fromJson(params, JSONObject(prefs.getString("undo", "{}")!!)) }
        finish(ctx, params, cur)
        params.masterP = cur.joinToString("+")
        // An empty selection removes every session key and leaves params at the undo state;
        // otherwise the new state and selection are recorded.
        if (cur.isEmpty()) { prefs.edit().remove("undo").remove("sel").remove("after").remove("keys").apply() } else { saveAfter(prefs, params, params.masterP) }
    }

    // Builds the state a tap on [id] would give in a separate Params, without writing prefs
    // or changing [params]. Returns that state and the resulting selection.
    fun preview(ctx: Context, params: Params, id: String): Pair<Params, List<String>> {
        // A session is reused only when undo exists and still holds. Otherwise the preview starts
        // from the live params with an empty selection, and nothing is written to prefs.
        val prefs = pr(ctx)
        val hasSess = prefs.contains("undo") && holds(prefs, params)
        val base = Params()
        runCatching { fromJson(base, if (!hasSess) toJson(params) else JSONObject(undoBase(prefs, params))) }
        val cur = (if (hasSess) prefs.getString("sel", "") ?: "" else "").split("+")
            .filter { it.isNotEmpty() && known(it) }.toMutableList()
        if (combine(ctx)) {
            if (!cur.remove(id)) cur.add(id)
        } else {
            // The same toggle rules as tap, so the preview gives the same selection a tap would.
            val wasOnly = cur == listOf(id); cur.clear(); if (!wasOnly) cur.add(id)
        }
        finish(ctx, base, cur)
        base.masterP = cur.joinToString("+")
        return base to cur
    }

    /**
     * The stored undo state as Params, or null when there is none or it does not parse.
     */
    fun undoPreview(ctx: Context): Params? = before(ctx)

    /**
     * Returns null for an out-of-range index or an entry without "s"; the saved MINE_KEYS are laid
     * over the current state, and masterP is cleared.
     */
    fun minePreview(ctx: Context, params: Params, i: Int): Params? {
        val e = mine(ctx).optJSONObject(i) ?: return null
        val s = e.optJSONObject("s") ?: return null
        val base = toJson(params)
        for (k in MINE_KEYS) if (s.has(k)) base.put(k, s.get(k))
        return Params().also { runCatching { fromJson(it, base) }; it.masterP = "" }
    }

    /**
     * Keeps an undo that still holds, and otherwise stores the current state as undo; the old key
     * list is dropped in both cases.
     */
    fun applyFull(ctx: Context, params: Params, after: Params, id: String) {
        val prefs = pr(ctx)
        if (prefs.contains("undo")) { if (!holds(prefs, params)) prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit() }
        else prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit()
        // The listening target is kept as it was, not taken from the applied state.
        val lst = params.listen; runCatching { fromJson(params, toJson(after)) }; if (params.listen != lst) params.listen = lst
        // The id becomes both masterP and the stored selection, and saveAfter records the key diff
        // against undo.
        params.masterP = id
        saveAfter(prefs, params, id)
    }

    /**
     * Reports whether a session undo state is stored in the current listen target's preferences.
     */
    fun hasUndo(ctx: Context): Boolean = pr(ctx).contains("undo")

    /**
     * Reads the undo state without changing prefs or params.
     */
    fun before(ctx: Context): Params? {
        val prefs = pr(ctx)
        val s = prefs.getString("undo", null) ?: return null
        return runCatching { Params().also { fromJson(it, JSONObject(s)) } }.getOrNull()
    }

    /**
     * Returns false without touching prefs when there is no undo or its JSON fails to load. After
     * a successful load, masterP is cleared and all session keys are removed.
     */
    fun undo(ctx: Context, params: Params): Boolean {
        val prefs = pr(ctx)
        val s = prefs.getString("undo", null) ?: return false
        runCatching { fromJson(params, JSONObject(s)) }.onFailure { return false }
        params.masterP = ""
        prefs.edit().remove("undo").remove("sel").remove("after").remove("keys").apply()
        return true
    }

    // Saved presets always live in the "master" prefs.
    private fun prMine(ctx: Context) =
        ctx.getSharedPreferences("master", 0)

    /**
     * An unreadable "mine" value is treated as an empty list.
     */
    fun mine(ctx: Context): JSONArray = runCatching { JSONArray(prMine(ctx).getString("mine", "[]")) }.getOrDefault(JSONArray())
    /**
     * Overwrites the whole saved-preset array asynchronously.
     */
    private fun putMine(ctx: Context, a: JSONArray) { prMine(ctx).edit().putString("mine", a.toString()).apply() }
    /**
     * Keeps only the MINE_KEYS present in the full JSON.
     */
    private fun snap(params: Params): JSONObject {
        val full = toJson(params); val out = JSONObject()
        for (k in MINE_KEYS) if (full.has(k)) out.put(k, full.get(k))
        return out
    }
    // Replaces the entry with the same name, else appends a new one.
    fun saveMine(ctx: Context, params: Params, name: String) {
        // The first entry whose name matches exactly is replaced in place; otherwise the new entry
        // is appended at the end.
        val a = mine(ctx)
        for (i in 0 until a.length()) {
            if (a.optJSONObject(i)?.optString("name") == name) { a.put(i, JSONObject().put("name", name).put("s", snap(params))); putMine(ctx, a); return }
        }
        a.put(JSONObject().put("name", name).put("s", snap(params))); putMine(ctx, a)
    }
    // Applies only the MINE_KEYS stored in the entry; the rest of params stays.
    fun applyMine(ctx: Context, params: Params, i: Int) {
        // A missing entry or one without "s" leaves everything unchanged. The undo handling
        // matches applyFull.
        val s = mine(ctx).optJSONObject(i)?.optJSONObject("s") ?: return
        val prefs = pr(ctx)
        if (prefs.contains("undo")) { if (!holds(prefs, params)) prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit() }
        else prefs.edit().putString("undo", toJson(params).toString()).remove("keys").commit()
        val base = toJson(params)
        for (k in MINE_KEYS) if (s.has(k)) base.put(k, s.get(k))
        runCatching { fromJson(params, base) }
        // The stored selection becomes "", so selected() returns an empty list and reapply does
        // nothing for this state.
        params.masterP = ""
        saveAfter(prefs, params, "")
    }
    // True when every key stored in the entry matches the current value (compared as text).
    fun isMine(ctx: Context, params: Params, i: Int): Boolean {
        val s = mine(ctx).optJSONObject(i)?.optJSONObject("s") ?: return false
        // Keys missing from the entry are ignored, so an entry with no keys always matches; a
        // missing entry gives false.
        val cur = JSONObject(snap(params).toString())
        for (k in MINE_KEYS) if (s.has(k)) { if (s.opt(k)?.toString() != cur.opt(k)?.toString()) return false }
        return true
    }
    /**
     * Removes the entry at index i and writes the shortened array back.
     */
    fun delMine(ctx: Context, i: Int) { val a = mine(ctx); a.remove(i); putMine(ctx, a) }

    /** Запас выхода в машине: вне «Режима мягкого звука» пики на 3,5 дБ ниже потолка — лимитер не выше HEADROOM_CEIL
     *  (громкость добавляет ручка магнитолы). */
    fun headroom(params: Params) {
        // Skipped in soft-ceiling and hp modes; otherwise only lowers an active limiter's ceiling
        // to HEADROOM_CEIL, never raises it.
        if (params.softCeil() || params.hp()) return
        if (params.lim.on) params.lim.ceil = min(params.lim.ceil, HEADROOM_CEIL)
    }
}
