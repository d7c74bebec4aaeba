/*
 * Defines bass presets as closures that write one fixed group of tone, filter and compressor
 * fields onto a BassFx, and maps preset and master-set ids to floor/room Stack values. The classic
 * and AI lists together form the table that byId and apply search. sysPreset builds a further
 * preset from a SystemFit.Sys description; it is not in either list, so it can only be applied
 * through applyP. stackOf combines the two id-to-Stack tables for a master set joined with "+" and
 * the chosen bass preset.
 */
package app.velrerel

/**
 * Bass presets: the classic ones, the AI ones and one fitted to the user's system.
 *
 * @property SYS     id of the system-fit preset (see [SystemFit]).
 * @property list    classic bass presets.
 * @property ai      AI presets built on one shared compressor setup.
 */
object BassPresets {

    /**
     * Only STACK_BASS knows this id, and neither list holds a preset with it, so byId(SYS) returns
     * null and apply(b, SYS) leaves b unchanged.
     */
    const val SYS = "ai_sys"

    /** Floor and room values a preset or master set asks for. */
    class Stack(val floor: Double, val room: Double)

    /**
     * A preset record. f does all the work: it writes field values onto the BassFx it is given,
     * and apply/applyP add the bookkeeping fields afterwards. Every closure in this object writes
     * the same group of fields (fc through warm plus the compressor group), so applying one preset
     * fully overwrites the values the previous one set.
     */
    class P(
        val id: String,
        val name: String,
        val about: String,
        val f: (BassFx) -> Unit
    )

    /**
     * Beyond the five passed values, this also forces compressor on, auto, mono and a -1.0
     * ceiling, so every AI and system preset ends with ceil = -1.0.
     */
    private fun applyCompressor(b: BassFx, thr: Double, ratio: Double, atk: Double, rel: Double, knee: Double) {
        b.cOn = true; b.thr = thr; b.ratio = ratio; b.atk = atk; b.rel = rel; b.knee = knee
        b.auto = true; b.mono = true; b.ceil = -1.0
    }

    /**
     * Classic presets set the compressor fields inline instead of calling applyCompressor, which
     * lets their ceilings differ, for example -2.0 for soft and deep and -0.5 for spl.
     */
    val list = listOf(
        P("soft", "☁️ Мягкий обволакивающий", "Мощный, но круглый и тёплый бас: без удара в уши, без гула. Обнимает салон, а не долбит.") {
            it.fc = 100.0; it.boost = 6.0; it.sub = 4.0; it.subsonic = 25.0; it.boomF = 125.0; it.boomCut = -4.0; it.boomQ = 1.0; it.smooth = 75.0; it.warm = 25.0
            it.mono = true; it.cOn = true; it.thr = -22.0; it.ratio = 2.5; it.atk = 45.0; it.rel = 420.0; it.knee = 14.0; it.auto = true; it.ceil = -2.0
        },
        P("deep", "🌊 Глубокий саб", "Упор в самый низ (30–60 Гц): давит, а не бубнит. Для электроники, трэпа, кино.") {
            it.fc = 80.0; it.boost = 4.0; it.sub = 8.0; it.subsonic = 22.0; it.boomF = 110.0; it.boomCut = -3.0; it.boomQ = 1.2; it.smooth = 65.0; it.warm = 10.0
            it.mono = true; it.cOn = true; it.thr = -20.0; it.ratio = 3.0; it.atk = 35.0; it.rel = 320.0; it.knee = 10.0; it.auto = true; it.ceil = -2.0
        },
        P("pump", "💪 Качалово", "Много баса во всю песню, плотно и ровно — для любителей покачать. Гул прибран, перегруз пойман.") {
            it.fc = 110.0; it.boost = 9.0; it.sub = 5.0; it.subsonic = 28.0; it.boomF = 140.0; it.boomCut = -2.5; it.boomQ = 1.2; it.smooth = 45.0; it.warm = 35.0
            it.mono = true; it.cOn = true; it.thr = -18.0; it.ratio = 4.0; it.atk = 22.0; it.rel = 230.0; it.knee = 8.0; it.auto = true; it.ceil = -1.0
        },
        P("spl", "🔥 Басс-заруб", "Максимум баса, жёсткая плотность, громко. Потолок защищает динамики — но слушай, не хрипит ли.") {
            it.fc = 120.0; it.boost = 12.0; it.sub = 6.0; it.subsonic = 30.0; it.boomF = 140.0; it.boomCut = 0.0; it.boomQ = 1.2; it.smooth = 25.0; it.warm = 50.0
            it.mono = true; it.cOn = true; it.thr = -14.0; it.ratio = 6.0; it.atk = 10.0; it.rel = 160.0; it.knee = 6.0; it.auto = true; it.ceil = -0.5
        },
        P("punch", "🥊 Плотный панч", "Удар бочки в грудь, быстрый и собранный, без тянучки. Для рока, хип-хопа, фанка.") {
            it.fc = 100.0; it.boost = 4.0; it.sub = 2.0; it.subsonic = 30.0; it.boomF = 160.0; it.boomCut = -3.0; it.boomQ = 1.5; it.smooth = 30.0; it.warm = 15.0
            it.mono = true; it.cOn = true; it.thr = -16.0; it.ratio = 4.0; it.atk = 30.0; it.rel = 120.0; it.knee = 6.0; it.auto = true; it.ceil = -1.0
        },
        P("sq", "🎻 Чистый SQ", "Бас как в записи, только ровнее: чуть глубже, без гула и без раскачки. Для живой музыки.") {
            it.fc = 80.0; it.boost = 2.0; it.sub = 2.0; it.subsonic = 20.0; it.boomF = 120.0; it.boomCut = -2.0; it.boomQ = 1.2; it.smooth = 50.0; it.warm = 0.0
            it.mono = true; it.cOn = true; it.thr = -24.0; it.ratio = 2.0; it.atk = 35.0; it.rel = 320.0; it.knee = 12.0; it.auto = true; it.ceil = -1.0
        },
        P("night", "🌙 Тихо, но с басом", "Для малой громкости: бас не пропадает, но и не будит соседей по трассе.") {
            it.fc = 120.0; it.boost = 6.0; it.sub = 3.0; it.subsonic = 28.0; it.boomF = 130.0; it.boomCut = -3.0; it.boomQ = 1.2; it.smooth = 60.0; it.warm = 30.0
            it.mono = true; it.cOn = true; it.thr = -30.0; it.ratio = 4.0; it.atk = 15.0; it.rel = 300.0; it.knee = 10.0; it.auto = true; it.ceil = -1.0
        },
        P("noboom", "🔇 Убрать гул", "Если бас гудит и бубнит (резонанс салона/двери): вырезает гул, оставляет глубину.") {
            it.fc = 100.0; it.boost = 0.0; it.sub = 1.0; it.subsonic = 30.0; it.boomF = 120.0; it.boomCut = -8.0; it.boomQ = 1.4; it.smooth = 60.0; it.warm = 0.0
            it.mono = true; it.cOn = true; it.thr = -22.0; it.ratio = 3.0; it.atk = 30.0; it.rel = 300.0; it.knee = 10.0; it.auto = true; it.ceil = -1.0
        },
        P("kick", "🥁 Бочка", "Упор в удар бочки 60–100 Гц: бас короткий и собранный, самый низ не раздут.") {
            it.fc = 100.0; it.boost = 5.0; it.sub = 2.0; it.subsonic = 30.0; it.boomF = 160.0; it.boomCut = -2.5; it.boomQ = 1.4; it.smooth = 35.0; it.warm = 15.0
            it.mono = true; it.cOn = true; it.thr = -16.0; it.ratio = 3.0; it.atk = 30.0; it.rel = 130.0; it.knee = 8.0; it.auto = true; it.ceil = -1.0
        },
        P("sub", "🔉 Саб", "Глубина вперёд: самый низ плотнее, середина баса ровная.") {
            it.fc = 80.0; it.boost = 3.0; it.sub = 6.0; it.subsonic = 24.0; it.boomF = 110.0; it.boomCut = -2.5; it.boomQ = 1.2; it.smooth = 60.0; it.warm = 10.0
            it.mono = true; it.cOn = true; it.thr = -20.0; it.ratio = 3.0; it.atk = 35.0; it.rel = 300.0; it.knee = 10.0; it.auto = true; it.ceil = -1.0
        },
        P("balance", "⚖️ Баланс", "Удар и глубина поровну: бас полный, но не выпирает.") {
            it.fc = 90.0; it.boost = 4.0; it.sub = 4.0; it.subsonic = 26.0; it.boomF = 130.0; it.boomCut = -2.5; it.boomQ = 1.2; it.smooth = 50.0; it.warm = 15.0
            it.mono = true; it.cOn = true; it.thr = -20.0; it.ratio = 2.5; it.atk = 30.0; it.rel = 250.0; it.knee = 10.0; it.auto = true; it.ceil = -1.0
        },
    )

    /** AI presets; each finishes with the shared compressor setup. */
    val ai = listOf(
        P("ai_clean", "✨ Чистый глубокий", "Глубина без гула и без раскачки: низ ниже 60 Гц чуть плотнее, середина баса ровная. Подходит почти ко всему.") {
            it.fc = 90.0; it.boost = 2.0; it.sub = 5.0; it.subsonic = 24.0; it.boomF = 120.0; it.boomCut = -2.0; it.boomQ = 1.2
            it.smooth = 55.0; it.warm = 5.0; applyCompressor(it, -18.0, 2.0, 40.0, 350.0, 14.0)
        },
        P("ai_kick", "✨ Упругий удар", "Бочка бьёт коротко и чётко, бас не тянется после удара. Гул на 180 Гц прибран.") {
            it.fc = 100.0; it.boost = 3.0; it.sub = 2.0; it.subsonic = 30.0; it.boomF = 180.0; it.boomCut = -3.0; it.boomQ = 1.4
            it.smooth = 30.0; it.warm = 10.0; applyCompressor(it, -14.0, 2.5, 25.0, 120.0, 8.0)
        },
        P("ai_warm", "✨ Тёплый объём", "Круглый, бархатный бас, заполняет салон. Немного «лампового» тепла, острых краёв нет.") {
            it.fc = 110.0; it.boost = 4.0; it.sub = 3.0; it.subsonic = 26.0; it.boomF = 140.0; it.boomCut = -2.5; it.boomQ = 1.2
            it.smooth = 70.0; it.warm = 30.0; applyCompressor(it, -20.0, 2.5, 40.0, 380.0, 14.0)
        },
        P("ai_doors", "✨ Двери без саба", "Для системы без сабвуфера: не гонит в двери то, что они не сыграют, а бас слышен за счёт обертонов. Динамики не хрипят.") {
            it.fc = 120.0; it.boost = 3.0; it.sub = 0.5; it.subsonic = 50.0; it.boomF = 150.0; it.boomCut = -3.0; it.boomQ = 1.3
            it.smooth = 55.0; it.warm = 40.0; applyCompressor(it, -18.0, 3.0, 30.0, 260.0, 10.0)
        },
        P("ai_trunk", "✨ Саб в багажнике", "Для саба сзади: глубина вперёд, гул короба/багажника прибран, бас собран и не отстаёт.") {
            it.fc = 80.0; it.boost = 2.0; it.sub = 6.0; it.subsonic = 25.0; it.boomF = 70.0; it.boomCut = -2.0; it.boomQ = 1.0
            it.smooth = 60.0; it.warm = 10.0; applyCompressor(it, -20.0, 3.0, 35.0, 320.0, 12.0)
        },
        P("ai_quiet", "✨ Бас на малой громкости", "Тихо — а бас на месте: тихий низ подтягивается, громкий не растёт.") {
            it.fc = 110.0; it.boost = 5.0; it.sub = 3.0; it.subsonic = 30.0; it.boomF = 130.0; it.boomCut = -2.0; it.boomQ = 1.2
            it.smooth = 60.0; it.warm = 25.0; applyCompressor(it, -30.0, 3.0, 20.0, 300.0, 12.0)
        },
    )

    /** "Под мою систему" — the preset tuned to the user's system ([SystemFit.Sys]). */
    fun sysPreset(s: SystemFit.Sys): P = when {
        // Branch order matters: the shared-channel case must be tested before plain s.sub, because
        // any Sys with subShared and sub true would also match the next branch.
        s.sub && s.subShared -> P(SYS, "✨ Под мою систему", "Саб делит канал магнитолы с другими динамиками — мощности на бас меньше: глубина есть, но без перегруза канала.") {
            // The subsonic corner follows the system's lowest playable frequency, for example
            // lowHz 40 gives 28.0.
            it.fc = 90.0; it.boost = 1.5; it.sub = 3.5; it.subsonic = s.lowHz * 0.7; it.boomF = 110.0; it.boomCut = -2.0; it.boomQ = 1.2
            it.smooth = 60.0; it.warm = 10.0; applyCompressor(it, -22.0, 3.0, 35.0, 320.0, 12.0)
        }
        s.sub -> P(SYS, "✨ Под мою систему", "Есть сабвуфер: упор в глубину, гул прибран, бас собран.") {
            it.fc = 85.0; it.boost = 2.5; it.sub = 5.0; it.subsonic = s.lowHz * 0.7; it.boomF = 90.0; it.boomCut = -2.0; it.boomQ = 1.1
            it.smooth = 55.0; it.warm = 10.0; applyCompressor(it, -19.0, 2.5, 35.0, 320.0, 12.0)
        }
        else -> P(SYS, "✨ Под мою систему", "Саба нет: низ ниже того, что играют двери, не качается — бас слышен за счёт тепла и обертонов.") {
            // Without a sub, fc is twice lowHz, clamped to 100–160. lowHz 60 gives fc 120, boost
            // 3.0 and warm 35.0. lowHz 80 gives fc 160 (clamped), boost 2.0 and warm 45.0.
            it.fc = (s.lowHz * 2).coerceIn(100.0, 160.0); it.boost = if (s.lowHz >= 70.0) 2.0 else 3.0; it.sub = 0.0
            // With lowHz 60, subsonic is 51.0 and boomF is 150. With lowHz 90, subsonic is 76.5
            // and boomF is 225, which the clamp brings down to 200.
            it.subsonic = s.lowHz * 0.85; it.boomF = (s.lowHz * 2.5).coerceIn(130.0, 200.0); it.boomCut = -2.5; it.boomQ = 1.3
            it.smooth = 55.0; it.warm = if (s.lowHz >= 70.0) 45.0 else 35.0; applyCompressor(it, -18.0, 3.0, 30.0, 260.0, 10.0)
        }
    }

    /**
     * Builds a new concatenated list on every call. If an id appeared in both lists, the classic
     * entry would come first.
     */
    fun getAll(): List<P> = list + ai
    /**
     * Linear scan that returns the first preset whose id matches, or null when none does.
     */
    fun byId(id: String): P? = getAll().firstOrNull { it.id == id }

    /** Stack values per bass preset id. */
    private val STACK_BASS = mapOf(
        "sq" to Stack(10.0, 2.0), "punch" to Stack(12.0, 3.0), "soft" to Stack(14.0, 3.0),
        "night" to Stack(12.0, 2.0), "deep" to Stack(16.0, 4.0), "pump" to Stack(18.0, 4.0),
        "spl" to Stack(22.0, 5.0), "noboom" to Stack(10.0, 2.0),
        "ai_clean" to Stack(12.0, 2.0), "ai_kick" to Stack(12.0, 3.0), "ai_warm" to Stack(14.0, 3.0),
        "ai_doors" to Stack(10.0, 2.0), "ai_trunk" to Stack(16.0, 4.0), "ai_quiet" to Stack(12.0, 2.0),
        SYS to Stack(14.0, 3.0),
    )

    /**
     * Stack for a "+"-joined master set with a bass preset: a single known set returns its own value,
     * otherwise the largest floor and room over the set parts and the bass preset.
     */
    fun stackOf(set: String, bassId: String): Stack {
        val sel = set.split("+").filter { it.isNotEmpty() }
        // Bass ids with no entry, such as kick, sub and balance, or any unknown id, fall back to
        // Stack(15.0, 3.0).
        val bass = STACK_BASS[bassId] ?: Stack(15.0, 3.0)
        // A single known set returns early, and the bass preset is then ignored. For example set
        // "vocal" with bass "spl" gives Stack(8.0, 1.0).
        if (sel.size == 1) STACK_SET[sel[0]]?.let { return it }
        // Each part is looked up first in STACK_SET. If it is not there, the part is matched
        // against MasterPresets ids and that preset's bass id is looked up in STACK_BASS. Parts
        // that match neither are dropped. The bass stack is always appended, so parts is never
        // empty and maxOf cannot throw; an empty set string yields just the bass stack.
        val parts = sel.mapNotNull { STACK_SET[it] ?: MasterPresets.list.firstOrNull { p -> p.id == it }?.bass?.let { b -> STACK_BASS[b] } } + bass
        // Floor and room are maximised separately. For example "vocal+heavy" with bass "sq" gives
        // parts (8,1), (12,2) and (10,2), so the result is Stack(12.0, 2.0).
        return Stack(parts.maxOf { it.floor }, parts.maxOf { it.room })
    }

    /**
     * Keys here are master-set ids. Some, such as night and spl, also appear in STACK_BASS with
     * different values, and stackOf picks the table by where the id appears: the set string or the
     * bassId.
     */
    private val STACK_SET = mapOf(
        "vocal" to Stack(8.0, 1.0), "talk" to Stack(8.0, 1.0),
        "acoustic" to Stack(10.0, 2.0), "jazz" to Stack(10.0, 2.0), "classic" to Stack(10.0, 2.0), "natural" to Stack(10.0, 2.0),
        "heavy" to Stack(12.0, 2.0), "metal" to Stack(12.0, 2.0), "hits" to Stack(12.0, 2.0), "punk" to Stack(12.0, 2.0),
        "night" to Stack(12.0, 2.0), "quiet" to Stack(12.0, 2.0), "openquiet" to Stack(12.0, 2.0),
        "spl" to Stack(24.0, 6.0),
        "ai_maxsoft" to Stack(16.0, 4.0), "ai_maxsub" to Stack(18.0, 5.0), "ai_max808" to Stack(18.0, 4.0),
        "ai_maxdoors" to Stack(12.0, 2.0), "ai_maxrock" to Stack(14.0, 3.0), "ai_maxall" to Stack(18.0, 4.0),
        "ai_maxspl" to Stack(22.0, 6.0), "ai_hotbass" to Stack(18.0, 3.0),
    )

    fun apply(b: BassFx, id: String) {
        // An id that matches no listed preset returns silently, with no field of b touched.
        val p = byId(id) ?: return
        // f runs first, and then preset, on and eqHead are set, so a closure's own writes to those
        // three fields would be overwritten.
        p.f(b); b.preset = id; b.on = true; b.eqHead = 0.0
    }

    fun applyP(b: BassFx, q: P) {
        // Same steps as apply but takes the preset directly, which is the only way to apply a
        // sysPreset result, since its SYS id is not in getAll.
        q.f(b); b.preset = q.id; b.on = true; b.eqHead = 0.0
    }
}
