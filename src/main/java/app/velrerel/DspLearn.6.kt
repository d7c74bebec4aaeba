package app.velrerel

import android.content.Context
import android.media.AudioManager
import java.io.File
import java.util.Date

/** Обучение DSP-магнитолы: снимает слепок состояния ДО и ПОСЛЕ того как ты двигаешь
 *  эквалайзер/фейдер/баланс/звук в DSP, и пишет разницу + свежий журнал в файл
 *  (/sdcard/Download/VelreRel_DSP/learn_*.txt). */
object DspLearn {

    class Snap(val lines: Map<String, String>)
    class Change(val key: String, val old: String?, val new: String?)
    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    @Volatile private var before: Snap? = null
    @Volatile private var beforeAt = 0L
    @Volatile var last: Result? = null

    /** Экранирует одинарные кавычки для вставки внутрь '...' в команде shell. */
    private fun escQuote(s: String) = s.replace("'", "'\\''")

    /** Снимок всего, что может задеть DSP: system/global/secure, getprop,
     *  prefs и базы DSP-пакетов (root), mixer-контролы, регистры TwDsp, аудио-файлы (md5). */
    fun snapshot(c: Context): Snap {
        val m = LinkedHashMap<String, String>()
        for (ns in listOf("system", "global", "secure")) kv("settings/$ns/", sh("settings list $ns")).let(m::putAll)
        for (l in sh("getprop").lines()) {
            val mt = Regex("\\[(.+?)]: \\[(.*)]").find(l) ?: continue
            m["prop/${mt.groupValues[1]}"] = mt.groupValues[2]
        }
        if (isRoot()) {
            for (p in dspPackages(c)) {
                for (f in sh("ls /data/data/$p/shared_prefs/ 2>/dev/null").lines().map { it.trim() }.filter { it.endsWith(".xml") }) {
                    val xml = sh("cat '/data/data/${escQuote(p)}/shared_prefs/${escQuote(f)}'")
                    // <int name="..." value="..."/>, <string name="...">...</string>, <boolean .../>
                    Regex("<(\\w+) name=\"([^\"]+)\"(?: value=\"([^\"]*)\")?\\s*/?>([^<]*)").findAll(xml).forEach { mt ->
                        val key = "prefs/$p/$f/${mt.groupValues[2]}"
                        // The value attribute wins, otherwise element text is used: <int name="x"
                        // value="3"/> gives "3", and <string name="s">ab</string> gives "ab".
                        m[key] = mt.groupValues[3].ifEmpty { mt.groupValues[4] }.trim()
                    }
                }
                // md5 файлов баз (содержимое бинарное)
                for (f in sh("ls /data/data/$p/databases/ 2>/dev/null").lines().map { it.trim() }.filter { it.isNotEmpty() && !it.endsWith("-journal") }) {
                    // md5sum prints "hash  path", so only the hash is kept. A failed read gives an
                    // empty string.
                    m["db/$p/$f"] = sh("md5sum '/data/data/${escQuote(p)}/databases/${escQuote(f)}' 2>/dev/null").substringBefore(' ').trim()
                }
            }
        }
        // mixer-контролы (ALSA)
        for ((k, v) in mixer()) m["mix/$k"] = v
        // Bytes are stored unsigned (0..255), and only for indices accepted by learnOk.
        if (TwDsp.present()) TwDsp.readRegs()?.forEachIndexed { i, b -> if (TwDsp.learnOk(i)) m["tw/$i"] = (b.toInt() and 0xff).toString() }
        // аудио-файлы конфигурации — md5
        for (d in listOf("/data/misc/audio", "/mnt/vendor/persist/audio", "/persist/audio", "/data/vendor/audio")) {
            for (f in sh("ls $d 2>/dev/null").lines().map { it.trim() }.filter { it.isNotEmpty() })
                m["file$d/$f"] = sh("md5sum '$d/${escQuote(f)}' 2>/dev/null").substringBefore(' ').trim()
        }
        return Snap(m)
    }

    /**
     * Clearing logcat first means finish() reads only log lines written after this point, and the
     * snapshot is taken after the clear.
     */
    fun start(c: Context) { sh("logcat -c"); before = snapshot(c); beforeAt = System.currentTimeMillis() }

    fun finish(c: Context): Result {
        // Without a prior start(), every current key is reported as newly added.
        val b = before ?: Snap(emptyMap())
        val a = snapshot(c)
        val churn = Regex("(time|uptime|boot|battery|wifi|bluetooth|location|screen_off|last_|_timestamp|ntp|net\\.|gsm\\.|ril\\.|sys\\.usb|vold|dalvik|init\\.svc|debug\\.tracing|heapprofd|ro\\.boottime|persist\\.sys\\.dalvik|service\\.bootanim|sys\\.sysctl|logd)", RegexOption.IGNORE_CASE)
        // The key union also catches keys that appeared or vanished, with null on the missing
        // side. The sorted set orders the report by key.
        val changes = (b.lines.keys + a.lines.keys).toSortedSet().mapNotNull { k ->
            val bv = b.lines[k]; val av = a.lines[k]
            // Keys matching churn are dropped even when they changed.
            if (bv != av && !churn.containsMatchIn(k)) Change(k, bv, av) else null
        }.toMutableList()
        // свежий журнал — всё, что похоже на звук/DSP, с момента «до»
        val dspLog = sh("logcat -d -v brief").lines()
            .filter { it.contains(Regex("dsp|eq|akm|delay|fader|balance|bass|treble|loud|reverb|echo|surround|field|setparam|set_param|mcu|serial|tty|i2c|spi|sound|audio_?hal|gain|volume|phase|filter|crossover", RegexOption.IGNORE_CASE)) }
            .filter { !it.contains("app.velrerel") }
            .takeLast(400)
        // set_param / ключ=значение в логе
        changes += params(c, dspLog)
        val report = buildString {
            append("Обучение DSP магнитолы · ").append(Date()).append('\n')
            append(HeadUnit.platform(c)).append('\n')
            append("Пакеты DSP: ").append(dspPackages(c).joinToString()).append('\n')
            append("root через Shizuku: ").append(isRoot()).append("\n\n")
            append("— Изменилось (${changes.size}) —\n")
            for (ch in changes) append("${ch.key}: ${ch.old ?: "∅"} → ${ch.new ?: "∅"}\n")
            append("\n— Журнал за это время (${dspLog.size} строк) —\n")
            for (l in dspLog) append(l).append('\n')
        }
        sh("mkdir -p /sdcard/Download/VelreRel_DSP")
        val path = "/sdcard/Download/VelreRel_DSP/learn_${stamp()}.txt"
        // The report goes to the cache first and is then copied through the shell. A failure here
        // is swallowed, and the path is still returned.
        runCatching {
            File(c.cacheDir, "learn.txt").writeText(report)
            sh("cp '${File(c.cacheDir, "learn.txt").absolutePath}' '$path' && chmod 666 '$path'")
        }
        val res = Result(changes, dspLog, path)
        last = res
        return res
    }

    private fun am(c: Context) = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** set_param-ключи из журнала и их текущие значения (AudioManager
     *  getParameters). Шумные ключи (PARAM_SKIP) пропускаем, берём не больше 30. */
    fun params(c: Context, log: List<String>): List<Change> {
        val seen = LinkedHashMap<String, String>()
        for (l in log) {
            if (!l.contains(Regex("set_?param", RegexOption.IGNORE_CASE))) continue
            // Only text after the first "aram" is scanned, or the whole line if there is none.
            // Keys are 3–41 characters, and values 1–40 without spaces or separators.
            Regex("([A-Za-z_][A-Za-z0-9_.\\-]{2,40})=([^\\s;,\"')\\]]{1,40})").findAll(l.substringAfter("aram", l))
                .forEach { mt -> val k = mt.groupValues[1]; if (!PARAM_SKIP.containsMatchIn(k)) seen[k] = mt.groupValues[2] }
        }
        // A later log line overwrites the value of the same key. Only the first 30 distinct keys
        // are kept, in order of first appearance. Entries whose current value already equals the
        // logged one are dropped.
        return seen.entries.take(30).map { Change("param/${it.key}", readParam(c, it.key), it.value) }.filter { it.old != it.new }
    }
    private fun readParam(c: Context, k: String): String? {
        val s = runCatching { am(c).getParameters(k) }.getOrNull() ?: return null
        // For "k=5;x=1" this returns "5". An empty value or a failed call gives null.
        return s.split(';').map { it.trim() }.firstOrNull { it.startsWith("$k=") }?.substringAfter('=')?.ifEmpty { null }
    }

    /** Вывод `sh` может содержать строки `@rc=<код выхода>`.
     *  Успех — когда последний найденный код равен 0. Если код не найден,
     *  проверяем текстовые признаки ошибок (Permission denied, Invalid mixer…, «Exception»). */
    fun okOut(r: String): Boolean {
        if (r.startsWith("ERR")) return false
        // The last @rc wins: "@rc=1\n@rc=0" gives true.
        val rc = Regex("@rc=(\\d+)").findAll(r).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
        if (rc != null) return rc == 0
        // rc не увидели — берём признаки с текстом.
        return !r.contains(Regex("Exception|Permission denied|not permitted|Failed to|can't read|Invalid mixer|Error:", RegexOption.IGNORE_CASE))
    }
}
