package app.velrerel

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object DspLearn {

    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    /** Разбор профиля DSP из JSON: годные ручки и предупреждения по остальным. */
    fun parseProfile(txt: String): Profile {
        val j = runCatching { JSONObject(txt) }.getOrNull()
            ?: return Profile("", "", emptyList(), emptyList(), "Файл не похож на профиль DSP")
        val arr = j.optJSONArray("knobs")
            ?: return Profile("", "", emptyList(), emptyList(), "В файле нет ручек DSP")
        val knobs = ArrayList<Knob>()
        val warn = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o == null) { warn.add("#${i + 1}: не объект"); continue }
            val name = o.optString("name").trim()
            val key = o.optString("key").trim()
            val unit = o.optString("unit").trim()
            val scale = o.optDouble("scale", 0.0)
            val off = o.optDouble("off", 0.0)
            // Absent and JSON null both give null, unlike an empty string.
            val stock = if (o.has("stock") && !o.isNull("stock")) o.optString("stock") else null
            val on = if (o.has("on") && !o.isNull("on")) o.optString("on") else null
            // Что не в порядке с ручкой; null = годна.
            val err: String? = when {
                // The name must be 1..60 characters with no control characters.
                name.isEmpty() || name.length > 60 || name.any { it.code < 0x20 } -> "нет имени"
                !KEY_OK.matches(key) -> "ключ записи не разрешён"
                unit !in UNITS -> "неизвестная единица «$unit»"
                scale.isInfinite() || scale.isNaN() || off.isInfinite() || off.isNaN()
                    || abs(scale) > 1_000_000 || abs(off) > 1_000_000 -> "число вне пределов"
                (stock != null && !VAL_OK.matches(stock)) || (on != null && !VAL_OK.matches(on)) -> "значение с недопустимыми символами"
                else -> when (kindOf(name)) {
                    "lp", "dly", "lvl", "hp", "eq", "bb" ->
                        if (unit == "sw" || scale == 0.0) "нет масштаба (единица → число DSP)" else null
                    "inv", "ld" ->
                        if (unit == "sw" && on != null) null else "переключателю нужно значение «вкл»"
                    else ->
                        if (unit == "" || unit == "sw") null else "неизвестная ручка с единицей"
                }
            }
            if (err != null) { warn.add("$name: $err"); continue }
            knobs.add(Knob(name, key, stock, unit, scale, on, off))
        }
        /**
         * Warnings are returned even when every knob was rejected.
         */
        val empty = if (knobs.isEmpty()) "В профиле нет годных ручек" else null
        return Profile(j.optString("id"), j.optString("source"), knobs, warn, empty)
    }

    private val UNITS = setOf("", "ms", "cm", "db", "hz", "sw", "raw")

    /** Слить ручки в сохранённый список; повторное применение — ничего не добавит. */
    fun mergeKnobs(have: JSONArray, add: List<Knob>): Pair<JSONArray, Int> {
        val names = HashSet<String>()
        for (i in 0 until have.length()) {
            have.optJSONObject(i)?.optString("n")?.let { names.add(it) }
        }
        // Works on a parsed copy, so `have` itself is not modified.
        val out = JSONArray(have.toString())
        var added = 0
        for (k in add) {
            // Names added earlier in this loop are also skipped, so duplicates inside `add` keep
            // only the first, and re-applying a profile adds 0.
            if (k.name in names) continue
            val o = JSONObject().put("n", k.name).put("k", k.key).put("u", k.unit).put("sc", k.scale)
            // A zero offset is not written. Readers must treat a missing "of" as 0.
            if (k.off != 0.0) o.put("of", k.off)
            k.stock?.let { o.put("s", it) }
            k.on?.let { o.put("on", it) }
            out.put(o)
            names.add(k.name)
            added++
        }
        return out to added
    }

    /** Импорт профиля в сохранённые ручки. Возвращает сколько добавлено. */
    fun applyProfile(c: Context, p: Profile): Int {
        // An unreadable stored list is treated as empty rather than failing the import.
        val have = runCatching { JSONArray(prefs(c).getString("knobs", "[]")) }.getOrElse { JSONArray() }
        val (out, added) = mergeKnobs(have, p.knobs)
        // The cached chip set is derived from stored knobs, so it must be dropped after they
        // change.
        if (added > 0) { saveKnobs(c, out.toString()); kindCache = null }
        return added
    }

    val CH = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")

    private val VAL_OK = Regex("^[A-Za-z0-9_.,:+\\- ]{0,64}$")
    @Volatile private var kindCache: Set<String>? = null

    /** Протокол: хост кнобы не возит — только «выучен ли тип». */
    private val hostKnob = Knob("пульт", "", null)
    private val akKnob = Knob("AK7604", "ak7604", null, "ms", 100.0, "1")
    private val fytKnob = Knob("FYT", "fyt", null, "ms", 12.5, "1")

    /** Ровно 4 канальные ручки для акта (порядок ПЛ,ПП,ЗЛ,ЗП, null = нет канала). */
    fun kindKnobs(c: Context, kind: String): Array<Knob?> {
        if (Remote.isClient()) {
            val arr = Dev.ho("kk").optJSONArray(kind)
            // The host sends one boolean per channel. A missing kind or false gives null for that
            // channel.
            return Array(4) { if (arr != null && arr.optBoolean(it)) hostKnob else null }
        }
        if (Ak7604.active(c)) return Array(4) { akKnob }
        if (kind == "lvl" && FytDsp.lvlOn(c)) return Array(4) { fytKnob }
        return learnedKind(c, kind)
    }

    private fun learnedKind(c: Context, kind: String): Array<Knob?> {
        // An unknown kind gives four empty channels.
        val prefix = KINDS[kind] ?: return arrayOfNulls(4)
        val list = knobs(c)
        return Array(4) { i ->
            for (g in list.indices.reversed()) {
                val k = list[g]
                // Scans from the end so the latest stored entry for a channel wins. A switch
                // qualifies without a scale; any other knob needs a positive scale.
                if (k.name == "$prefix ${CH[i]}" && (k.unit == "sw" || k.scale > 0)) return@Array k
            }
            null
        }
    }

    /** Доступные типы ручек и их каналы. В клиенте — ровно то, что прислал хост. */
    fun chipKinds(c: Context): Set<String> {
        if (Remote.isClient()) return Remote.hostKinds
        if (Ak7604.active(c)) return KINDS.keys + setOf("eq", "bb", "ld")
        var set = kindCache
        if (set == null) {
            // A kind counts only when both ПЛ and ПП (channels 0 and 1) are learned. It then also
            // yields one "kind:i" entry per present channel, e.g. "lvl", "lvl:0", "lvl:1".
            set = KINDS.keys.filter { k -> learnedKind(c, k).let { it[0] != null && it[1] != null } }
                .flatMap { k -> listOf(k) + learnedKind(c, k).indices.filter { i -> learnedKind(c, k)[i] != null }.map { "$k:$it" } }
                .toSet() + extras(c)
            kindCache = set
        }
        // These FYT and Tw additions stay out of the cache and are re-checked on every call.
        return set + (if (FytDsp.lvlOn(c)) setOf("lvl") else emptySet()) +
            (if (TwDsp.on(c)) setOf("eq") else emptySet())
    }

    private fun extras(c: Context): Set<String> {
        val l = knobs(c)
        val out = HashSet<String>()
        if (l.any { it.name.startsWith("EQ ") && it.scale != 0.0 }) out += "eq"
        if (l.any { it.name == "Бас-буст (сила)" && it.scale != 0.0 }) out += "bb"
        if (l.any { it.name == "Loudness" && it.unit == "sw" }) out += "ld"
        return out
    }

    /** Ручки эквалайзера, дедуп по частоте (последняя запись перебивает). */
    fun eqKnobs(c: Context): List<Pair<Double, Knob>> = knobs(c)
        .filter { it.name.startsWith("EQ ") && it.scale != 0.0 }
        .mapNotNull { k -> Regex("EQ ([0-9.]+)").find(k.name)?.groupValues?.get(1)?.toDoubleOrNull()?.to(k) }
        .groupBy({ it.first }) { it.second }.mapValues { it.value.last() }
        .toSortedMap().map { it.toPair() }
}
