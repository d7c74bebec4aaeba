package app.velrerel

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Learn-mode binding: capture the DSP keys, make a known change on the head unit,
// diff, and rank the changed keys. The confirmed ones are stored per unit as knobs.
object DspLearn {

    @Volatile
    private var kindCache: Set<String>? = null

    class Change(val key: String, val old: String?, val new: String?)
    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    // Likelihood ranking: the platform names its DSP keys, so the key that moved
    // is processing-relevant, and a key that moved to a clean numeric reading
    // beats one that moved into an opaque encoded blob.
    fun rank(l: List<Change>): List<Change> {
        /**
         * Scores add up as 10 for a processing-like name, 5 for a numeric new value, then +2 for
         * "tw/" keys or -2 for prefs/db/file keys. For example, "tw/eq_gain" moving to "12" scores
         * 17, and "prefs/x" moving to a blob scores -2.
         */
        val name = Regex("dsp|eq|delay|fader|balance|bass|treble|loud|gain|vol|phase|filter|hpf|lpf|cross|sound|audio|amp|sub", RegexOption.IGNORE_CASE)
        fun rankNum(s: String?) = s?.trim()?.toDoubleOrNull() != null
        fun rankHow(k: String) = when {
            k.startsWith("tw/") -> 2
            k.startsWith("prefs/") || k.startsWith("db/") || k.startsWith("file") -> -2
            else -> 0
        }
        // ties keep the original order
        return l.withIndex().sortedWith(compareByDescending<IndexedValue<Change>> { (if (name.containsMatchIn(it.value.key)) 10 else 0) + (if (rankNum(it.value.new)) 5 else 0) + rankHow(it.value.key) }.thenBy { it.index }).map { it.value }
    }

    // Role guess from the key token (a hint only).

    fun guess(key: String): String? {
        val k = key.lowercase()
        val ch = when {
            // Channels are tested in this order, so a key that fits two patterns gets the earlier
            // one. A bare "_0".."_3" suffix counts as a channel index.
            k.contains(Regex("(^|[^a-z])(fl|lf|front_?l|frontleft|left_?front)([^a-z]|$)|_0$")) -> "ПЛ"
            k.contains(Regex("(^|[^a-z])(fr|rf|front_?r|frontright|right_?front)([^a-z]|$)|_1$")) -> "ПП"
            k.contains(Regex("(^|[^a-z])(rl|lr|rear_?l|rearleft|left_?rear)([^a-z]|$)|_2$")) -> "ЗЛ"
            k.contains(Regex("(^|[^a-z])(rr|rear_?r|rearright|right_?rear)([^a-z]|$)|_3$")) -> "ЗП"
            else -> null
        }
        // A delay label needs a channel. The label prefix must match the one kindOf checks for
        // "dly".
        if (k.contains(Regex("delay|dly|time_?align|distance|dist")) && ch != null) return "Задержка $ch"
        if (k.contains("fade")) return "Фейдер"
        if (k.contains("balance") || k.contains(Regex("(^|[^a-z])bal"))) return "Баланс"
        if (k.contains("loud")) return "Тонкомпенсация"
        if (k.contains(Regex("reverb|rvb|hall|room"))) return "Реверберация магнитолы"
        if (k.contains("echo")) return "Эхо магнитолы"
        if (k.contains(Regex("surround|sound_?field|stage|3d|space|virtuali"))) return "Звуковое поле магнитолы"
        // Checked before "bass", so a key holding both words is labelled as the subwoofer.
        if (k.contains("sub")) return "Сабвуфер"
        if (k.contains("bass")) return "Бас"
        if (k.contains("phase")) return "Фаза"
        // Kept last because "gain" and "band" also appear in keys that the narrower checks above
        // should claim.
        if (k.contains(Regex("eq|band|gain"))) return "Эквалайзер"
        return null
    }

    private fun prefs(c: Context) = c.getSharedPreferences("hu_learn", Context.MODE_PRIVATE)

    // Host-resolved capability → knob list (positional per channel) for a follower.
    private fun hostHas(k: String): Array<Knob?> {
        val o = Dev.h(); val a = o?.optJSONArray(k)
        // Always four slots, one per channel position, all sharing the same placeholder knob with
        // an empty key.
        return Array(4) { if (a != null && a.optBoolean(it)) hostKnob else null }
    }
    private val hostKnob = Knob("пульт", "", null)

    fun knobs(c: Context): List<Knob> {
        // A client gets names only, with empty keys, so it cannot set a register itself.
        if (Remote.isClient()) { // knob names come from the host
            return Dev.h()?.optJSONArray("kn")?.let { a -> (0 until a.length()).map { Knob(a.optString(it), "", null) } } ?: emptyList()
        }
        return try {
            // Any parse error in the stored list yields an empty list instead of a crash.
            val a = JSONArray(prefs(c).getString("knobs", "[]"))
            (0 until a.length()).map { i ->
                a.getJSONObject(i).let { o ->
                    Knob(o.getString("n"), o.getString("k"),
                        if (o.has("s")) o.optString("s") else null, o.optString("u"), o.optDouble("sc", 0.0),
                        if (o.has("on")) o.optString("on") else null, o.optDouble("of", 0.0))
                }
            }
        } catch (t: Throwable) { emptyList() }
    }
    fun remember(c: Context, name: String, ch: Change, unit: String, shown: Double) {
        try {
            // A non-numeric new value falls back to the unitless form, with no scale stored.
            val raw = ch.new?.trim()?.toDoubleOrNull() ?: return remember(c, name, ch)
            // cm is turned into ms at 34.3 cm per ms, so 343 cm becomes 10.
            val sclShown = when (unit) { "cm" -> shown / 34.3; "ms", "hz", "db" -> shown; else -> 0.0 }
            // negative shown values are only allowed for "db"
            val scale = if (unit == "raw" || (unit != "db" && sclShown <= 0.0) || sclShown == 0.0) 0.0 else raw / sclShown  // scale = raw per actual unit
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            arr.put(JSONObject().put("n", name).put("k", ch.key).put("u", unit).put("sc", scale)
                .also { if (ch.old != null) it.put("s", ch.old) })
            saveKnobs(c, arr.toString()); kindCache = null
        } catch (t: Throwable) { throw t }
    }

    // Linear calibration from two learned positions: store scale and offset, so
    // non-zero-origin registers convert correctly for setting and reading.
    fun remember2(c: Context, name: String, ch: Change, unit: String, was: Double, now: Double): Boolean {
        try {
            val o = ch.old?.trim()?.toDoubleOrNull(); val n = ch.new?.trim()?.toDoubleOrNull()
            val da = now - was
            // Fails if either reading is non-numeric, both shown positions are equal (which would
            // divide by zero), or the register did not move.
            if (o == null || n == null || kotlin.math.abs(da) < 1e-9 || o == n) return false
            // raw = sc*shown + of. For example, shown 0→10 with raw 100→120 gives sc 2 and of 100.
            val sc = (n - o) / da; val of = n - sc * now
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            arr.put(JSONObject().put("n", name).put("k", ch.key).put("u", unit).put("sc", sc).put("of", of).put("s", ch.old))
            saveKnobs(c, arr.toString()); kindCache = null; return true
        } catch (t: Throwable) { throw t }
    }

    fun rememberSwitch(c: Context, name: String, ch: Change) {   // 2-state
        try {
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            arr.put(JSONObject().put("n", name).put("k", ch.key).put("u", "sw")
                .also { if (ch.old != null) it.put("s", ch.old); if (ch.new != null) it.put("on", ch.new) })
            saveKnobs(c, arr.toString()); kindCache = null
        } catch (t: Throwable) { throw t }
    }
    fun remember(c: Context, name: String, ch: Change) {
        try {
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            val o = JSONObject().put("n", name).put("k", ch.key)
            if (ch.old != null) o.put("s", ch.old)
            if (ch.new != null) o.put("on", ch.new)
            arr.put(o); saveKnobs(c, arr.toString()); kindCache = null
        } catch (t: Throwable) { throw t }
    }

    // Device fingerprint for the profile id.
    fun fingerprint(): String = listOf(Build.MANUFACTURER, Build.MODEL, Build.BOARD, Build.HARDWARE)
        .joinToString("|") { it?.trim().orEmpty() }

    // Map a knob to the canonical effect kind by the name the wizard wrote.
    fun kindOf(n: String): String = when {
        n.startsWith("Задержка ") -> "dly"
        n.startsWith(KINDS["lvl"]!!) -> "lvl"
        n.startsWith(KINDS["inv"]!!) -> "inv"
        n.startsWith(KINDS["hp"]!!) -> "hp"
        n.startsWith(KINDS["lp"]!!) -> "lp"
        n.startsWith("EQ ") -> "eq"
        n == "Бас-буст (сила)" -> "bb"
        n == "Loudness" -> "ld"
        else -> ""
    }

    // Portable driver profile built from the learned knobs, serialised as JSON
    // for export. Returns the JSON string.
    @Throws(JSONException::class)
    fun profileJson(c: Context, app: String): String {
        val root = JSONObject()
            .put("id", fingerprint())
            .put("platform", if (HeadUnit.Fyt.active) "FYT" else "unknown")
            .put("confidence", "learned")
            .put("source", "выучено на аппарате")
            .put("app", app)
        val arr = JSONArray()
        for (k in knobs(c)) {
            // skip the raw ak7604 trigger
            if (k.key == "ak7604") continue
            val e = JSONObject()
                .put("name", k.name)
                .put("kind", kindOf(k.name))
                .put("key", k.key)
                .put("unit", k.unit)
                .put("scale", k.scale)
                .put("off", k.off)
            if (k.stock != null) e.put("stock", k.stock)
            if (k.on != null) e.put("on", k.on)
            arr.put(e)
        }
        root.put("knobs", arr)
        // Indent of 1 keeps the exported file readable.
        return root.toString(1)
    }

}
