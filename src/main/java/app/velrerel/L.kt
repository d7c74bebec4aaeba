package app.velrerel

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * Словарная локализация приложения: assets i18n/app_<lang>.json
 * ({"exact": {исходник→перевод}, "pat": [[regex, шаблон], …]}), дополняется
 * словарём exact из site/lang/<lang>.json.
 * Язык: SharedPreferences "ui"/"lang", дефолт — по языку устройства (be/kk→ru).
 */
object L {
    @Volatile var lang: String = "ru"; private set
    private var exact: Map<String, String> = emptyMap()
    private var pats: List<Pair<Regex, String>> = emptyList()
    private val cache = HashMap<String, String>()
    private val CYR = Regex("[А-Яа-яЁё]")
    private val NUM = Regex("\\d+(?:[.,]\\d+)?")
    val names = linkedMapOf("ru" to "Русский", "uk" to "Українська", "en" to "English")

    /** Кромка фразы: префикс и суффикс без букв и цифр переносятся как есть,
     *  переводится середина. */
    private val EDGE = Regex("^([^А-Яа-яЁёA-Za-z0-9{]*)(.*?)([^А-Яа-яЁёA-Za-z0-9}»\")]*)$", RegexOption.DOT_MATCHES_ALL)
    private val SENT = Regex("(?<=[.!?…])\\s+(?=\\S)")
    private val SPLIT = Regex("(\\s*[.!?:;—–·•|()«»]\\s*)")

    fun init(c: Context) {
        val pref = c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("lang", null)
            ?: (when (Locale.getDefault().language) {
                "ru", "kk", "be" -> "ru"; "uk" -> "uk"; else -> "en"
            })
        load(c, pref)
    }

    fun set(c: Context, l: String) {
        c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("lang", l).apply()
        load(c, l)
    }

    private fun load(c: Context, l: String) {
        // Cached entries belong to one language, so the cache is emptied on every switch.
        lang = l; synchronized(cache) { cache.clear() }
        // Russian is the source text, so it needs no dictionaries.
        if (l == "ru") { exact = emptyMap(); pats = emptyList(); return }
        runCatching {
            val o = JSONObject(c.assets.open("i18n/app_$l.json").bufferedReader().use { it.readText() })
            val ex = HashMap<String, String>()
            o.optJSONObject("exact")?.let { e -> e.keys().forEach { k -> ex[k] = e.getString(k) } }
            // вливаем exact сайта — свой app-словарь первичен; ошибки этого шага игнорируются
            runCatching {
                val s = JSONObject(c.assets.open("site/lang/$l.json").bufferedReader().use { it.readText() })
                // App entries win; the site file only fills keys the app file lacks.
                s.optJSONObject("exact")?.let { e -> e.keys().forEach { k -> if (k !in ex) ex[k] = e.getString(k) } }
            }
            exact = ex
            val pl = ArrayList<Pair<Regex, String>>()
            o.optJSONArray("pat")?.let { a ->
                for (i in 0 until a.length()) { val p = a.getJSONArray(i); runCatching { pl.add(Regex(p.getString(0)) to p.getString(1)) } }
            }
            pats = pl
        }.onFailure { exact = emptyMap(); pats = emptyList() }
    }

    /** Перевод текста построчно: ведущие пробелы строки сохраняются, пробелы
     *  внутри схлопываются, ядро переводится через one/sentences/pieces.
     *  Кэш по строке. */
    fun t(s: CharSequence?): String {
        if (s == null) return ""
        val core = s.toString()
        // Returns the input unchanged for Russian, when no dictionary loaded, or when there is no
        // Cyrillic.
        if (lang == "ru" || exact.isEmpty() || !CYR.containsMatchIn(core)) return core
        synchronized(cache) { cache[core] }?.let { return it }
        val out = core.split('\n').joinToString("\n") { ln ->
            val pre = ln.takeWhile { it == ' ' }
            val t = ln.trim().replace(Regex("\\s+"), " ")
            val r = when {
                t.isEmpty() -> return@joinToString ln
                // Lines without Cyrillic keep their original spacing untouched.
                !CYR.containsMatchIn(t) -> return@joinToString ln
                else -> one(t) ?: sentences(t) ?: pieces(t) ?: t
            }
            // Only leading spaces survive; trailing and inner runs are already collapsed.
            pre + r
        }
        synchronized(cache) {
            // The cache is bounded by clearing it wholesale once it passes 5000 entries.
            if (cache.size > 5000) cache.clear()
            cache[core] = out
        }
        return out
    }

    /**
     * An index with no matching value becomes an empty string.
     */
    private fun fill(t: String, v: List<String>) = t.replace(Regex("\\{(\\d+)\\}")) { v.getOrNull(it.groupValues[1].toInt()) ?: "" }

    /** Одна фраза: exact (числа заменены на {}) или pat; не нашлось —
     *  повтор для середины фразы без кромки (EDGE). */
    private fun one(core: String): String? {
        one0(core)?.let { return it }
        val m = EDGE.matchEntire(core) ?: return null
        val (pre, mid, suf) = m.destructured
        // Without an edge there is nothing new to retry.
        if (pre.isEmpty() && suf.isEmpty() || mid.isEmpty()) return null
        return one0(mid)?.let { pre + it + suf }
    }

    private fun one0(core: String): String? {
        // числа → {} (в перевод подставляются как есть)
        val nums = ArrayList<String>()
        // "Громкость 12,5 дБ" becomes key "Громкость {} дБ" with nums ["12,5"]; the translation
        // refers to them by position as {0}, {1}.
        val shape = NUM.replace(core) { nums.add(it.value); "{}" }
        exact[shape]?.let { t -> return fill(t, nums) }
        for ((re, tmpl) in pats) {
            // The first matching pattern wins, so order in the file matters; groups with Cyrillic
            // are translated recursively.
            val g = re.matchEntire(core) ?: continue
            val vals = g.groupValues.drop(1).map { if (CYR.containsMatchIn(it)) (one(it) ?: it) else it }
            return fill(tmpl, vals)
        }
        return null
    }

    /** Фоллбэк: текст режется на предложения, переводятся самые длинные группы
     *  подряд идущих предложений (кроме всего текста целиком), остальное —
     *  по кускам (pieces). Ничего не переведено → null. */
    private fun sentences(core: String): String? {
        val parts = SENT.split(core)
        if (parts.size < 2) return null
        val sb = StringBuilder(); var any = false
        var i = 0
        while (i < parts.size) {
            var consumed = false
            var j = parts.size
            while (j > i) {
                // The whole text was already tried by one() in t(), so it is skipped here.
                if (i == 0 && j == parts.size) { j--; continue }
                // Groups are tried longest first from each position, so the widest known phrase
                // wins.
                val group = parts.subList(i, j).joinToString(" ")
                val hit = if (CYR.containsMatchIn(group)) one(group) else null
                if (hit != null) {
                    if (sb.isNotEmpty()) sb.append(' ')
                    sb.append(hit); any = true; i = j; consumed = true; break
                }
                j--
            }
            if (!consumed) {
                if (sb.isNotEmpty()) sb.append(' ')
                val deep = if (CYR.containsMatchIn(parts[i])) pieces(parts[i]) else null
                if (deep != null) any = true
                sb.append(deep ?: parts[i]); i++
            }
        }
        return if (any) sb.toString() else null
    }

    /** Глубокий фоллбэк: фраза режется по знакам препинания, переводимые куски
     *  замещаются через one(), остальное остаётся как есть. Ничего не
     *  переведено → null. */
    private fun pieces(core: String): String? {
        val sb = StringBuilder(); var touched = false; var i = 0
        SPLIT.findAll(core).forEach { m ->
            sb.append(piece(core.substring(i, m.range.first)) { touched = true })
            // Delimiters and their surrounding spaces are copied verbatim.
            sb.append(m.value); i = m.range.last + 1
        }
        sb.append(piece(core.substring(i)) { touched = true })
        return if (touched) sb.toString() else null
    }

    /** Кусок: перевод без крайних пробелов, сами пробелы сохраняются. */
    private inline fun piece(p: String, hit: () -> Unit): String {
        if (p.isBlank() || !CYR.containsMatchIn(p)) return p
        val pre = p.takeWhile { it == ' ' }
        val suf = p.takeLastWhile { it == ' ' }
        val r = one(p.trim()) ?: return p
        hit()
        return pre + r + suf
    }
}
