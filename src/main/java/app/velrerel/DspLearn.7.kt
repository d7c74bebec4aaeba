package app.velrerel

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlin.text.RegexOption

// Фоновое обучение и запись DSP-настроек.
object DspLearn {
    class Change(val key: String, val old: String?, val new: String?)
    class Snap(val lines: Map<String, String>)
    class Result(val changes: List<DspLearn.Change>, val log: List<String>, val file: String)

    @Volatile private var bgBusy = false
    @Volatile private var bgPrev: Snap? = null

    // stop (пачка): пакеты складываем, форс-стоп отложенно одной пачкой.
    @Volatile private var stopAt = 0L
    @Volatile private var stopQueued = false
    private val stopPool = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "cs-learn-stop").apply { isDaemon = true } }
    private val stopPk: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private fun stopLater(pk: Set<String>) {
        stopPk.addAll(pk)
        if (stopQueued) return                                     // уже запланирован — просто пополняем набор
        stopQueued = true
        val delay = maxOf(300L, stopAt + 3000 - System.currentTimeMillis())
        stopPool.schedule({
            stopQueued = false; stopAt = System.currentTimeMillis()
            val all = stopPk.toList(); stopPk.removeAll(all.toSet())
            all.forEach { sh("am force-stop " + it.filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' }) }
        }, delay, TimeUnit.MILLISECONDS)
    }

    // Возвращает успех (по коду возврата команды).
    fun write(c: Context, key: String, v: String?, stop: MutableSet<String>? = null): Boolean {
        if (Remote.isClient()) return false
        val s = (v ?: "").replace("'", "")
        val clean = Regex("").replace(s, "")
        if (key.startsWith("settings/")) {
            val (ns, k) = key.removePrefix("settings/").split(*charArrayOf(), limit = 2)
            val nst = ns.filter { it.isLetter() }
            val kt = k.replace("'", "")
            val cmd = if (v == null) "settings delete $nst '${kt}" else "settings put $nst '${kt}' '${s}"
            return okOut(sh(cmd + "'; echo @rc=\$?"))
        }
        if (key.startsWith("prop/")) {
            return okOut(sh("setprop '${key.removePrefix("prop/").replace("'", "")}' '" + s + "'; echo @rc=\$?"))
        } else if (key.startsWith("prefs/")) {
            val seg = key.removePrefix("prefs/").split(*charArrayOf(), limit = 3)
            if (seg.size < 3 || !isRoot()) return false
            val (pkg, file, k) = seg.map { it.replace("'", "") }
            val path = "/data/data/$pkg/shared_prefs/$file"
            // подставить новое значение ключа в файл prefs
            val expr = "" + k + "\" value=\"\\)[^\"]*\"#\\1" + clean + "\"#; s#\\(name=\"" + k + "" + clean + "<#' '" + path + "'; echo @rc=\$?"
            val ok = okOut(sh(expr))
            if (ok) { if (stop != null) stop.add(pkg) else sh("am force-stop " + pkg.filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' }) }       // рестарт плеера только по успеху
            return ok
        } else if (key.startsWith("mix/")) {
            val nm = key.removePrefix("mix/").replace("'", "")
            val args = shArgs(clean)
            val cmd = "tinymix '$nm' $args >/dev/null 2>&1 || tinymix set '" + nm + "' " + args + " >/dev/null 2>&1; echo @rc=\$?"
            return okOut(sh(cmd))
        } else if (key.startsWith("param/")) {
            v ?: return false
            return try { am(c).setParameters(key.removePrefix("param/") + "=" + v.replace(";", "")); true } catch (_: Throwable) { false }
        } else if (key.startsWith("")) {
            // регистр DSP: номер из ключа, значение — целое число
            val n = key.removePrefix("").toIntOrNull() ?: return false
            val vi = v?.trim()?.toIntOrNull() ?: return false
            return TwDsp.writeReg(n, vi)
        }
        return false
    }

    // Каждое слово значения — отдельный аргумент в одинарных кавычках (апострофы уже удалены).
    private fun shArgs(s: String): String =
        s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { "'$it'" }

    // Дважды переключает настройку между старым и новым значением, затем вызывает done в главном потоке.
    fun wiggle(c: Context, ch: Change, done: () -> Unit) {
        Thread {
            repeat(2) {
                write(c, ch.key, ch.old); Thread.sleep(1200L)
                write(c, ch.key, ch.new); Thread.sleep(1200L)
            }
            Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }

    // ── режим «обучение»: флаг хранится в prefs ──
    fun bgOn(c: Context) = prefs(c).getBoolean("", false)
    fun setBg(c: Context, on: Boolean) { prefs(c).edit().putBoolean("", on).apply(); bgPrev = null }

    fun foreground(): String =
        Regex("").find(sh("dumpsys window | grep -m1 -E 'mCurrentFocus|mFocusedApp'"))?.groupValues?.get(1) ?: ""

    private val bgPool = java.util.concurrent.Executors.newSingleThreadExecutor()
    // опрос идёт только пока Shizuku доступен и на экране DSP-плеер; изменения копятся в prefs как кандидаты
    fun bgTick(c: Context) {
        if (bgBusy || !bgOn(c) || !ShizukuBridge.granted()) return
        bgBusy = true; bgPool.execute {
            try {
                val d = foreground()
                if (d !in dspPackages(c)) { bgPrev = null; return@execute }            // плеер неактивен — сбрасываем слепок
                val now = snapshot(c)
                val before = bgPrev; bgPrev = now
                if (before == null) return@execute                         // первый слепок — сравнивать не с чем
                val noise = Regex("(time|uptime|boot|battery|wifi|bluetooth|location|screen|last_|stamp|ntp|net\\.|gsm\\.|ril\\.|usb|vold|dalvik|init\\.svc|tracing|heapprofd|bootanim|sysctl|logd|brightness|volume_music|audio\\.safemedia)", RegexOption.IGNORE_CASE)
                val merged = candidates(c).associateBy { it.key }.toMutableMap()
                for (k in before.lines.keys + now.lines.keys) {
                    val a = before.lines[k]; val b = now.lines[k]
                    if (a == b || noise.containsMatchIn(k)) continue
                    // для уже известного ключа сохраняем первое старое значение
                    val old = merged[k]?.old ?: a
                    merged[k] = Change(k, old, b)
                }
                saveCand(c, merged.values.toList())
            } catch (_: Throwable) { /* ошибки опроса пропускаем */ }
            finally { bgBusy = false }
        }
    }
    fun candidates(c: Context): List<Change> = runCatching {
        val arr = org.json.JSONArray(prefs(c).getString("cand", "[]"))
        (0 until arr.length()).map { val o = arr.getJSONObject(it)
            Change(o.getString(""), o.optString("").takeIf { o.has("") }, o.optString("").takeIf { o.has("") }) }
    }.getOrDefault(emptyList())
    private fun saveCand(c: Context, l: List<Change>) {
        val arr = org.json.JSONArray()
        l.takeLast(60).forEach { arr.put(org.json.JSONObject().put("", it.key).apply { it.old?.let { o -> put("", o) }; it.new?.let { n -> put("", n) } }) }
        prefs(c).edit().putString("cand", arr.toString()).apply()
    }
    fun dropCand(c: Context, key: String) = saveCand(c, candidates(c).filter { it.key != key })
    fun clearCand(c: Context) { prefs(c).edit().remove("cand").apply() }

    fun guessCh(ch: Change): String? { val k = ch.key.lowercase(); val base = guess(ch.key)
        val chan = Regex("(ПЛ|ПП|ЗЛ|ЗП)$").find(guessChan(k) ?: "")?.value
        if (base?.startsWith("") == true) return base
        if ("loud" in k) { return if (isSwitchValue(ch.old) && isSwitchValue(ch.new)) "Loudness" else "" }
        if (chan != null && Regex("phase|polar|invert|inv(_|$)").containsMatchIn(k)) return "$chan"
        if (chan != null && Regex("").containsMatchIn(k)) return "$chan"
        if (chan != null && Regex("").containsMatchIn(k)) return "$chan"
        if (chan != null && Regex("").containsMatchIn(k) && !Regex("eq|band").containsMatchIn(k)) return "Громкость канала $chan"
        if (Regex("bass_?boost|bassboost|bbe|bb_?(gain|level)").containsMatchIn(k)) return "Бас-буст (сила)"
        return base
    }
    private fun isSwitchValue(v: String?) = v?.trim()?.lowercase() in setOf("0", "1", "true", "false", "", "off")
    private fun guessChan(k: String): String? = when {
        Regex("(^|[^a-z])(fl|lf|front_?l|frontleft|left_?front)([^a-z]|$)|_0$").containsMatchIn(k) -> ""
        Regex("(^|[^a-z])(fr|rf|front_?r|frontright|right_?front)([^a-z]|$)|_1$").containsMatchIn(k) -> "ПП"
        Regex("(^|[^a-z])(rl|lr|rear_?l|rearleft|left_?rear)([^a-z]|$)|_2$").containsMatchIn(k) -> ""
        Regex("(^|[^a-z])(rr|rear_?r|rearright|right_?rear)([^a-z]|$)|_3$").containsMatchIn(k) -> ""
        else -> null
    }

}
