/*
 * Keeps an in-memory catalogue of headphone EQ profiles, built by load from a gzipped asset, an
 * optional opra.txt and a user file of downloaded profiles, then sorted by name. search filters
 * and ranks that catalogue, and stays empty until load has run. fetchIndex, on its own thread,
 * rebuilds opra.txt through fetchOpra and opraLine, reloads, then merges filterless entries parsed
 * from an index page. download fetches one of those entries' parametric file, appends it to the
 * user file and swaps it into the list. Replacements of list happen under this object's monitor.
 */
package app.velrerel

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream

import org.json.JSONObject

object AutoEqDb {
    /** f пусто → фильтров нет, профиль онлайн и качается по path. */
    class E(
        val name: String,
        val src: String,
        val type: Char,
        val pre: Double,
        val f: String,
        val path: String = "",
    ) {
        val online: Boolean get() = f.isEmpty()
        /**
         * Identity for dedupe and replacement: the same name from two sources gives two distinct
         * keys.
         */
        val key: String get() = "$name|$src"
        /**
         * Unpacked again on every access; only curve() caches.
         */
        val filters: List<AutoEq.F> get() = AutoEq.unpack(f)
        // кривая считается один раз и кэшируется
        @Volatile private var curveCache: DoubleArray? = null
        fun curve(): DoubleArray? {
            if (online) return null
            // A null result from AutoEq.curve looks like a cache miss, so it would be recomputed
            // on the next call.
            return curveCache ?: AutoEq.curve(pre, filters).also { curveCache = it }
        }
    }

    /**
     * Always replaced by a new list, never mutated, so readers can iterate their snapshot without
     * locking.
     */
    @Volatile var list: List<E> = emptyList(); private set
    @Volatile var version: String = ""; private set
    /**
     * Set only when reading the bundled database fails, and never cleared afterwards.
     */
    @Volatile var error: String = ""; private set
    /**
     * Makes load a no-op after the first run; fetchIndex clears it to force a reload.
     */
    @Volatile var loaded = false; private set

    private fun userFile(c: Context) = File(c.filesDir, "autoeq_user.txt")

    /**
     * Parses "name|src|type|pre|f". Fewer than five fields gives null and extra fields are
     * ignored. An empty type becomes '?', and an unparsable preamp becomes 0.0. An empty fifth
     * field yields an entry that counts as online with an empty path.
     */
    private fun line(l: String): E? {
        val p = l.split('|')
        if (p.size < 5) return null
        return E(p[0], p[1], p[2].firstOrNull() ?: '?', p[3].toDoubleOrNull() ?: 0.0, p[4])
    }

    /**
     * Sources are merged in a fixed order: assets, then opra.txt overrides, then user-file entries
     * only for keys still missing. Each step swallows its own failure so later steps still run.
     */
    @Synchronized fun load(c: Context) {
        if (loaded) return
        val a = ArrayList<E>(12000)
        runCatching {
            version = c.assets.open("autoeq/version.txt").bufferedReader().use { it.readText() }.trim()
        }
        runCatching {
            c.assets.open("autoeq/db.gzip").use { raw ->
                GZIPInputStream(raw).bufferedReader().forEachLine { line(it)?.let(a::add) }
            }
        }.onFailure { error = it.toString() }
        // opra.txt перекрывает профили из ассетов, если в нём достаточно строк
        runCatching {
            opraFile(c).takeIf(File::exists)?.let { file ->
                val m = HashMap<String, E>()
                // Lines starting with "#" overwrite version even when the rest of the file is
                // later ignored. In the map, a later line with a repeated key wins.
                file.forEachLine { l ->
                    if (l.startsWith("#")) {
                        runCatching { version = l.substring(1).trim() }
                    } else {
                        line(l)?.let { m[it.key] = it }
                    }
                }
                // With 1000 or fewer profiles the file contributes nothing; with 1001 it is
                // merged.
                if (m.size > 1000) {
                    // Maps each key to its index so overrides replace entries in place and unknown
                    // keys are appended. For duplicate asset keys, associate keeps the last index,
                    // so only that copy is replaced.
                    val idx = a.withIndex().associate { it.value.key to it.index }
                    for ((k, p) in m) {
                        val i = idx[k]
                        if (i != null) a[i] = p else a.add(p)
                    }
                }
            }
        }
        // A user line whose key already came from assets or opra.txt is dropped. So is a key
        // repeated in the user file, where the first copy is kept.
        val keys = HashSet<String>()
        a.forEach { keys.add(it.key) }
        runCatching {
            userFile(c).takeIf(File::exists)?.forEachLine {
                line(it)?.takeIf { p -> !keys.contains(p.key) }?.let { p ->
                    a.add(p)
                    keys.add(p.key)
                }
            }
        }
        // The sort is stable, so names equal ignoring case keep their merge order.
        list = a.sortedBy { it.name.lowercase() }
        loaded = true
    }

    /** token-and match, префикс в приоритете, онлайн-пресеты — после своих. */
    fun search(q: String, type: Char? = null, max: Int = 80): List<E> {
        // Every whitespace-separated token must occur in the lowercased name, in any order, so "hd
        // 650" matches "HD 650" and "650 HD". A blank query gives no tokens and matches every
        // entry of the type.
        val qq = q.lowercase().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        val prefix = q.trim().lowercase()
        // The whole filtered set is sorted before take. Entries whose name starts with the full
        // trimmed query come first, then offline before online (false sorts before true), then
        // name, then source.
        return list
            .asSequence()
            .filter { p -> (type == null || p.type == type) && qq.all { p.name.lowercase().contains(it) } }
            .sortedWith(
                compareBy<E>(
                    { if (it.name.lowercase().startsWith(prefix)) 0 else 1 },
                    { it.online },
                    { it.name.lowercase() },
                    { it.src },
                ),
            )
            .take(max)
            .toList()
    }

    /**
     * Any status other than 200 throws with the code. The body is cut silently at limit bytes and
     * decoded as UTF-8.
     */
    private fun get(url: String, limit: Int = 4_000_000): String {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "DSP-app")
        }
        try {
            check(con.responseCode == 200) { "HTTP ${con.responseCode}" }
            return con.inputStream.use { inp ->
                val b = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                var n = 0
                while (n < limit) {
                    // minOf keeps the total at limit: with 200_000, twelve full chunks make
                    // 196,608 bytes and the last read asks for 3,392.
                    val r = inp.read(buf, 0, minOf(16384, limit - n))
                    if (r < 0) break
                    b.write(buf, 0, r)
                    n += r
                }
                String(b.toByteArray(), Charsets.UTF_8)
            }
        } finally {
            // Runs on success and on failure alike.
            con.disconnect()
        }
    }

    const val RAW = "https://autoeq.example/results/"
    // a run points the results host elsewhere (a stand-in) through this
    @Volatile var raw = RAW

    /** скачать параметрический файл профиля → добавить в офлайн-базу. */
    fun download(c: Context, e: E, done: (E?) -> Unit) {
        // Runs on a new thread, and done is called on that thread. It receives null on any
        // failure, such as HTTP errors, a file with no filters or a write error.
        Thread {
            val r = runCatching {
                // URLEncoder form-encodes spaces as "+", so they are swapped for %20 to suit a URL
                // path.
                val enc = URLEncoder.encode("${e.name} ParametricEQ.txt", "UTF-8").replace("+", "%20")
                val (preamp, f) = AutoEq.parametric(get(raw + e.path + "/" + enc, 200_000))
                    ?: error("нет фильтров")
                val p = E(e.name, e.src, e.type, preamp, AutoEq.pack(f))
                // Written in the same five-field form that line() parses, so the next load finds
                // it. It is written before the in-memory list changes.
                userFile(c).appendText("${p.name}|${p.src}|${p.type}|${p.pre}|${p.f}\n")
                // If the key is no longer in the list, memory is unchanged while the user file
                // still holds the profile.
                synchronized(this) { list = list.map { if (it.key == e.key) p else it } }
                p
            }.getOrNull()
            done(r)
        }.start()
    }

    private fun num(x: Double): String {
        // Rounds to two decimals and drops ".0" for whole values: 1000.0 gives "1000" and 0.7071
        // gives "0.71". A missing key reads as NaN, which rounds to 0.
        val r = Math.round(x * 100) / 100.0
        return if (r == kotlin.math.floor(r)) r.toLong().toString() else r.toString()
    }

    /** Строка name|source|type|preamp|полосы из записи OPRA; null, если нет продукта,
     *  параметров или тип полосы не распознан. "|" в названиях → "/", "_" в источнике → пробел. */
    fun opraLine(
        eq: JSONObject,
        vend: Map<String, String>,
        prod: Map<String, JSONObject>,
    ): String? {
        val pd = prod[eq.optString("product_id")] ?: return null
        val gp = eq.optJSONObject("parameters") ?: return null
        val bands = gp.optJSONArray("bands") ?: return null
        if (bands.length() == 0) return null
        val body = buildString {
            for (i in 0 until bands.length()) {
                val b = bands.getJSONObject(i)
                // The return inside this inline lambda exits opraLine, so one unknown band type
                // discards the whole profile.
                val code = when (b.optString("type")) {
                    "peak_dip" -> 'P'
                    "low_shelf" -> 'L'
                    "high_shelf" -> 'H'
                    else -> return null
                }
                // Bands are joined by ";" as codeFreq:gain:q, so a 1000 Hz, -3.5 dB, Q 1.41 peak
                // becomes "P1000:-3.5:1.41".
                if (i > 0) append(';')
                append(code).append(num(b.optDouble("frequency")))
                append(':').append(num(b.optDouble("gain_db")))
                append(':').append(num(b.optDouble("q", 0.707)))
            }
        }
        // An unknown vendor leaves just the product name after trim.
        val brand = (vend[pd.optString("vendor_id")].orEmpty() + " " + pd.optString("name")).trim()
            .replace('|', '/')
        val author = eq.optString("author")
        val details = eq.optString("details").trim()
        // "Measured by Foo" gives "Foo", since substring(12) skips exactly that prefix. Otherwise
        // the author's part before "/" is joined with the details. Authors starting with "Rtings"
        // always get that prefix.
        val source = when {
            details.startsWith("Measured by ") -> details.substring(12)
            author == "samplereviewer" -> "samplereviewer · ${details.ifEmpty { "preset" }}"
            details.isNotEmpty() -> author.substringBefore('/') + " · " + details
            else -> author
        }.let { if (author.startsWith("Rtings") && !it.startsWith("Rtings")) "Rtings · $it" else it }
            .replace('|', '/').replace('_', ' ')
        val type = when (pd.optString("subtype")) {
            "in_ear" -> 'i'
            "over_the_ear", "on_ear" -> 'o'
            "earbuds" -> 'e'
            else -> '?'
        }
        return "$brand|$source|$type|${num(gp.optDouble("gain_db", 0.0))}|$body"
    }

    /** OPRA: jsonl за один проход → opra.txt; null при сбое или слишком малом числе профилей. */
    private fun fetchOpra(c: Context): Int? = runCatching {
        // A malformed JSON line throws and turns the whole fetch into null.
        val con = (URL(opra).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "DSP-app")
        }
        var vend = HashMap<String, String>()
        var prod = HashMap<String, JSONObject>()
        val eqs = ArrayList<JSONObject>(14_000)
        try {
            check(con.responseCode == 200) { "HTTP ${con.responseCode}" }
            con.inputStream.bufferedReader().useLines { lines ->
                lines.forEach {
                    if (it.isBlank()) return@forEach
                    val o = JSONObject(it)
                    val d = o.optJSONObject("data") ?: return@forEach
                    when (o.optString("type")) {
                        "vendor" -> vend[o.optString("id")] = d.optString("name")
                        "product" -> prod[o.optString("id")] = d
                        "eq" -> eqs.add(d)
                    }
                }
            }
        } finally {
            con.disconnect()
        }
        // Conversion waits until the stream ends, so lookups do not depend on record order.
        val lines = eqs.mapNotNull { opraLine(it, vend, prod) }
        // Too few profiles returns null before anything is written, so the existing opra.txt
        // stays.
        check(lines.size >= 1_000) { "мало профилей: ${lines.size}" }
        // The data is written to opra.tmp first and then renamed over opra.txt. Its "#OPRA" header
        // line becomes version on the next load.
        val tmp = File(c.filesDir, "opra.tmp")
        tmp.bufferedWriter().use { w ->
            w.write("#OPRA " + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + "\n")
            lines.forEach {
                w.write(it)
                w.write("\n")
            }
        }
        tmp.renameTo(opraFile(c))
        lines.size
    }.getOrNull()

    const val OPRA = "https://raw.githubusercontent.com/opra-project/OPRA/main/dist/database_v1.jsonl"
    @Volatile var opra = OPRA
    private fun opraFile(c: Context) = File(c.filesDir, "opra.txt")

    /** Сначала обновляет opra.txt и при успехе перечитывает базу, затем
     *  подклеивает онлайн-список AutoEQ. done получает число онлайн-профилей
     *  (0, если удалось только OPRA) или null, если не удалось ничего. */
    @Volatile var onlineCount = 0; private set
    /**
     * Holds the profile count from the last fetchOpra, or null if it failed.
     */
    @Volatile var lastOpra: Int? = null; private set

    fun fetchIndex(c: Context, done: (Int?) -> Unit) {
        Thread {
            val opra = fetchOpra(c)
            // Only a successful OPRA refresh clears loaded. The reload runs under the same monitor
            // as other list swaps.
            if (opra != null) synchronized(this) { loaded = false; load(c) }
            val r = runCatching {
                load(c)
                val txt = get(raw + "INDEX.md")
                val seen = HashSet<String>()
                list.forEach { seen.add(it.key) }
                val add = ArrayList<E>()
                // Matches markdown links [name](path), drops a leading "./" and unescapes brackets
                // in the name.
                Regex("""\[(.+?)\]\(\.?/?([^)]+)\)""", RegexOption.MULTILINE).findAll(txt).forEach {
                    val name = it.groupValues[1].replace("\\[", "[").replace("\\]", "]")
                    val path = it.groupValues[2]
                    // "+" becomes %2B before decoding, because URLDecoder would otherwise turn a
                    // literal plus into a space.
                    val dec = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
                        .split('/')
                    // "a/b/c/d" gives "a · b", while "a/b/Name" gives "a".
                    val src = if (dec.size > 3) dec[0] + " · " + dec[1] else dec[0]
                    // Any segment may match. in-ear is tested before earbud, and earbud before
                    // over-ear.
                    val t = when {
                        dec.any { "in-ear" in it } -> 'i'
                        dec.any { "earbud" in it } -> 'e'
                        dec.any { "over-ear" in it } -> 'o'
                        else -> '?'
                    }
                    if (!seen.contains("$name|$src")) {
                        add.add(E(name, src, t, 0.0, "", path))
                        seen.add("$name|$src")
                    }
                }
                synchronized(this) {
                    // Earlier online entries are dropped and replaced; offline ones, including
                    // downloads, stay.
                    list = (list.filter { !it.online } + add).sortedBy { it.name.lowercase() }
                    onlineCount = add.size
                }
                add.size
            }.getOrNull()
            lastOpra = opra
            done(if (r != null || opra != null) r ?: 0 else null)
        }.start()
    }

    fun typeName(t: Char): String = when (t) {
        'e' -> ""
        'i' -> ""
        'o' -> ""
        else -> ""
    }
}
