package app.velrerel

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

// DSP knob discovery. A knob lives in one of the unit's own control planes: settings, a shared-prefs entry, a
// system property, a mixer control or a driver parameter. Restoring writes each knob's stock value back, and
// guardSoon keeps a root-written restore script (/data/local/tmp/dsp_restore.sh) in step with the touched flag.
object DspLearn {
    @Volatile private var pending = false   // cleared by restoreAll
    @Volatile private var pendingWhy = 0    // cleared by restoreAll

    private val allPend = AtomicReference<Params?>(null)

    // Per-session record by key; cleared on a full restore.
    private val sentK = ConcurrentHashMap<String, String>()
    @Volatile private var pendingMsg = ""
    private val pushPool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cs-learn-push").apply { isDaemon = true }
    }

    /** Shell commands that put every knob back to its stock value: `settings put` (or `settings delete` when
     *  there is no stock value), `setprop`, `tinymix` in both syntaxes, an in-place edit of the shared-prefs
     *  file, and finally one `am force-stop` per package whose prefs were edited. */
    fun restoreCmds(c: Context): String {
        val sb = StringBuilder()
        val am = LinkedHashSet<String>()
        for (k in knobs(c)) {
            val d = k.stock ?: ""
            val s = d.replace("'", "")
            val n = s.replace(Regex(""), "")
            val w = s.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { "'$it'" }
            val t = k.key
            if (t.startsWith("settings/")) {
                val parts = t.removePrefix("settings/").split(*charArrayOf(), limit = 2)
                val ns = parts[0]
                val part = parts[1]
                val key = ns.filter { it.isLetter() }
                val keyPart = part.replace("'", "")
                sb.append(
                    if (k.stock == null) "settings delete $key '$keyPart'\n"
                    else "settings put $key '$keyPart' '$s'\n"
                )
            } else if (t.startsWith("prop/")) {
                val prop = t.removePrefix("prop/").replace("'", "")
                sb.append("setprop '$prop' '$s'\n")
            } else if (t.startsWith("mix/")) {
                val q = t.removePrefix("mix/").replace("'", "")
                sb.append("tinymix '$q' $w >/dev/null 2>&1 || tinymix set '$q' $w >/dev/null 2>&1\n")
            } else if (t.startsWith("prefs/")) {
                val parts = t.removePrefix("prefs/").split(*charArrayOf(), limit = 3)
                if (parts.size == 3) {
                    // quotes stripped: every part lands inside a single-quoted shell word
                    val unit = parts[0].replace("'", "")
                    val file = parts[1].replace("'", "")
                    val inner = parts[2].replace("'", "")
                    sb.append("$inner\" value=\"\\)[^\"]*\"#\\1$n\"#; s#\\(name=\"$inner$n<#' '/data/data/$unit/shared_prefs/$file' 2>/dev/null\n")
                    am.add(unit)
                }
            }
        }
        for (p in am) {
            val pc = p.filter { it.isLetterOrDigit() || it == '.' || it == '_' }
            sb.append("am force-stop $pc\n")
        }
        return sb.toString()
    }

    /** Whether a restorable change was made (the "touched" flag). */
    fun touched(c: Context): Boolean = prefs(c).getBoolean("touched", false)


    /** On the push thread: writes the restore script when the touched flag is set, removes it otherwise, then
     *  kicks WakeWatch. */
    fun guardSoon(c: Context) {
        val touched = prefs(c).getBoolean("touched", false)
        pushPool.execute {
            runCatching {
                val r = if (touched) restoreCmds(c) else ""
                sh(
                    if (r.isBlank()) "rm -f /data/local/tmp/dsp_restore.sh"
                    else "cat > /data/local/tmp/dsp_restore.sh <<'DSPEOF'\n$r\nDSPEOF\nchmod 644 /data/local/tmp/dsp_restore.sh"
                )
                WakeWatch.kick()
            }
        }
    }

    /** Puts the sound back to stock and writes every knob's stock value again.
     *  @param keepFlat without [force], leaves everything as it is. */
    fun restoreAll(c: Context, force: Boolean = false, keepFlat: Boolean = false) {
        if (Remote.isClient()) return
        if (keepFlat && !force) return

        sentK.clear()

        pending = false
        pendingMsg = ""
        pendingWhy = 0

        if (force) runCatching { FytDsp.restore(c) }
        runCatching { TwDsp.restore(c) }
        if (!force) {
            val flatLive = runCatching { Ak7604.isFlat(c) }.getOrDefault(false)
            if (flatLive) runCatching { Ak7604.restore(c) }
        }
        if (force || prefs(c).getBoolean("touched", false)) {
            prefs(c).edit().putBoolean("touched", false).apply()   // cleared first, so guardSoon removes the restore script
            guardSoon(c)
            if (force && Ak7604.known(c)) Ak7604.restore(c)
            allPend.set(null)
            pushPool.execute {
                runCatching {
                    val d = mutableSetOf<String>()
                    for (k in knobs(c)) write(c, k.key, k.stock, d)
                    // packages collected by the writes are stopped afterwards
                    if (d.isNotEmpty()) stopLater(d)
                }
                sentK.clear()
            }
        }
    }

    /** Current value of a knob by key; null for an unknown key family or an unset setting. */
    fun read(c: Context, key: String): String? {
        if (key.startsWith("settings/")) {
            val p = key.removePrefix("settings/").split(*charArrayOf(), limit = 2)
            val `val` = sh("settings get ${p[0].filter { it.isLetter() }} '${p[1].replace("'", "")}'").trim()
            return if (`val` != "null") `val` else null
        }
        if (key.startsWith("prop/")) return sh("getprop '${key.removePrefix("prop/").replace("'", "")}'").trim()
        if (key.startsWith("mix/")) return mixer()[key.removePrefix("mix/")]
        if (key.startsWith("param/")) return readParam(c, key.removePrefix("param/"))
        return null
    }


    class Prog(val done: Int, val total: Int, val missing: List<String>) { val pct: Int get() = if (total == 0) 0 else Math.round(done * 100.0 / total).toInt() }

    // A built profile: its knobs, the keys it skipped and any error.
    class Profile(val id: String, val source: String, val knobs: List<Knob>, val skipped: List<String>, val error: String?) {
        val sameUnit get() = id.isNotEmpty() && id == fingerprint()
    }

    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    // One key's old and new value.
    class Change(val key: String, val old: String?, val new: String?)

    // A yes/no guess together with the signs it rests on.
    class HuGuess(val yes: Boolean, val signs: List<String>)

    // A yes/no line with a title and detail.
    class Way(val ok: Boolean, val title: String, val detail: String)

    class Knob(val name: String, val key: String, val stock: String?, val unit: String = "", val scale: Double = 0.0, val on: String? = null, val off: Double = 0.0) {
        fun raw(v: Double): String = "${Math.round(off + scale * v)}"
        fun value(raw: String?): Double? { val r = raw?.trim()?.toDoubleOrNull() ?: return null; return if (scale == 0.0) null else (r - off) / scale }
    }

    class Snap(val lines: Map<String, String>)
}
