package app.velrerel

import android.content.Context
import android.content.pm.ApplicationInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicReference

object DspLearn {
    class HuGuess(val yes: Boolean, val signs: List<String>)
    class Snap(val lines: Map<String, String>)
    class Result(val changes: List<Change>, val log: List<String>, val file: String)
    class Way(val ok: Boolean, val title: String, val detail: String)

    const val DIR = "/sdcard/Download/VelreRel_DSP"
    const val GUARD = "/data/local/tmp/dsp_restore.sh"

    @Volatile private var akFlatRetry = 0L
    @Volatile private var before: Snap? = null
    @Volatile private var beforeAt = 0L
    @Volatile private var bgBusy = false
    @Volatile private var bgPrev: Snap? = null
    @Volatile private var checking = false
    @Volatile private var deepStop = false
    @Volatile private var huCache: HuGuess? = null
    @Volatile private var kindCache: Set<String>? = null
    @Volatile private var last: Result? = null
    @Volatile private var lastTick = 0L
    @Volatile private var nextPer = 0L
    @Volatile private var noteAt = 0L
    @Volatile private var pending = false
    @Volatile private var pendingWhy = 0
    @Volatile private var retries = 0
    @Volatile private var retryAt = 0L
    @Volatile private var stopAt = 0L
    @Volatile private var stopQueued = false
    @Volatile private var twNext = 0L
    @Volatile private var ways: List<Way>? = null

    // Seam for tests: when set, replaces shell execution.
    @Volatile var testSh: ((String) -> String)? = null
    /**
     * When testSh is set, ShizukuBridge is never called.
     */
    private fun sh(cmd: String): String = testSh?.invoke(cmd) ?: ShizukuBridge.exec(cmd)

    // Remote client asks the host; otherwise Shizuku, known root or a TW DSP is enough.
    fun ready(): Boolean = if (Remote.isClient()) Dev.hb("ready")
        else (ShizukuBridge.granted() || Root.known == true || TwDsp.present())
    fun isRoot(): Boolean = sh("id -u").trim().startsWith("0")

    private fun stamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    // ── automotive vendor package prefixes.
    private val VENDOR = listOf("android.car.app.", "com.syu.", "com.microntek.", "android.microntek.",
        "com.tw.", "com.hct.", "com.lsec.", "com.fyt.", "com.ts.", "com.autochips.", "com.hzbhd.",
        "com.wits.", "com.szchoiceway.", "com.roadrover.", "com.zhonghong.", "com.atoto.", "com.nwd.",
        "com.teyes.", "com.softwinner.", "com.allwinnertech.")
    private val WORD = Regex("""^(dsp\w*|\w*dsp|akm\w*|eq|equalizer|amp|amplifier|audio_?settings?|sound_?settings?|soundeffects?|carsound\w*)$""", RegexOption.IGNORE_CASE)
    /**
     * Boundaries are non-letters (\p{L}), so Cyrillic and CJK words don't match inside longer
     * words.
     */
    private val LABEL = Regex("""(^|[^\p{L}])(dsp|eq|equali[sz]er|эквалайзер|еквалайзер|аудиопроцессор|усилитель|amplifier|audio settings|sound settings|настройки звука|音效|均衡器|音场)($|[^\p{L}])""", RegexOption.IGNORE_CASE)

    // Chip name fragment → description.
    private val CHIPS: LinkedHashMap<String, String> = linkedMapOf(
        "ak7738" to "AKM AK7738 — DSP",
        "ak7739" to "AKM AK7739 — DSP",
        "ak7604" to "AKM AK7604 — DSP",
        "ak7601" to "AKM AK7601 — DSP",
        "ak4" to "AKM — кодек",
        "tef668" to "NXP TEF668x — тюнер с DSP",
        "saf77" to "NXP SAF775x — DSP",
        "tda7419" to "ST TDA7419 — звуковой процессор",
        "tda7719" to "ST TDA7719 — звуковой процессор",
        "tda7729" to "ST TDA7729 — звуковой процессор",
        "tda7388" to "ST TDA7388 — усилитель 4×41 Вт (без DSP)",
        "tda7850" to "ST TDA7850 — усилитель (без DSP)",
        "fda" to "ST FDA — цифровой усилитель",
        "adau" to "Analog Devices ADAU — DSP",
        "bd37" to "ROHM BD37xxx — звуковой процессор",
        "bd34" to "ROHM BD34xxx — звуковой процессор",
        "pt231" to "PTC PT231x — звуковой процессор",
        "tas" to "TI TAS — цифровой усилитель/DSP",
        "tfa98" to "NXP TFA98xx — умный усилитель",
        "aw88" to "Awinic — умный усилитель",
        "speaker_amp" to "усилитель динамика",
        "nau88" to "Nuvoton NAU88 — кодек",
        "es8" to "Everest ES8xxx — кодек")
    // Audio HAL parameter prefixes that are not sound tuning.
    private val PARAM_SKIP = Regex("""^(routing|screen|rotation|bt_|bt|a2dp|hfp|sco|g_call|card|device|input_source|connect|disconnect|pid|uid|tid|io|calling|format|channels|sampling_rate|frame_count|stream|usb|hdmi|fm_|tty_mode|mode|reconfig|suspend|offload|vr_|hotword|wfd|mic|voice|call)""", RegexOption.IGNORE_CASE)
    /**
     * A daemon thread, so pending stop tasks don't keep the process alive.
     */
    private val stopPool: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cs-learn-stop").apply { isDaemon = true }
    }
    private val stopPk: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val bgPool: ExecutorService = Executors.newSingleThreadExecutor()
    private val hostKnob = Knob("пульт", "", null, null, 0.0, null, 0.0, 120, null)
    // Allowed change keys and values.
    private val KEY_OK = Regex("""^(settings/(system|secure|global)/[A-Za-z0-9_.:\-]{1,80}|prop/[A-Za-z0-9_.\-]{1,90}|prefs/[A-Za-z0-9_.]{1,80}/[A-Za-z0-9_.\-]{1,80}\.xml/[A-Za-z0-9_.:\-]{1,80}|mix/[A-Za-z0-9 _.:\-()]{1,80}|param/[A-Za-z0-9_.:\-]{1,80})$""")
    /**
     * Empty values are allowed, up to 64 characters. Quotes, slashes and semicolons are rejected.
     */
    private val VAL_OK = Regex("""^[A-Za-z0-9_.,:+\- ]{0,64}$""")
    /**
     * The empty string stands for a unitless value.
     */
    private val UNITS = setOf("", "ms", "cm", "db", "hz", "sw", "raw")
    /**
     * A LinkedHashMap, so iteration follows this insertion order.
     */
    private val KINDS: LinkedHashMap<String, String> = linkedMapOf(
        "lvl" to "Громкость канала",
        "inv" to "Фаза",
        "hp" to "ФВЧ",
        "lp" to "ФНЧ")
    // Channel labels: front left/right, rear left/right.
    private val CH = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
    private val akKnob = Knob("AK7604", "ak7604", null, "ms", 100.0, "1", 0.0, 64, null)
    private val fytKnob = Knob("FYT", "fyt", null, "ms", 12.5, "1", 0.0, 64, null)
    private val allPend = AtomicReference<Params?>(null)
    private val sentK = ConcurrentHashMap<String, String>()
    @Volatile private var pendingMsg = ""
    @Volatile private var pendingNames = ""
    private val flatPendK = AtomicReference<Map<String, String>?>(null)
    private val pushPool: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "cs-learn-push").apply { isDaemon = true }
    }
    private val due = ConcurrentSkipListSet<Long>()
    private val flaps = ConcurrentHashMap<String, List<Long>>()

    /**
     * The first result is kept for the life of the process, so apps installed later are not seen.
     * Concurrent first calls may each scan, and the last one to finish is stored.
     */
    fun dspPackages(c: Context): List<String> { pkCache?.let { return it }
        return scanPackages(c).also { pkCache = it } }
    @Volatile private var pkCache: List<String>? = null
    private fun scanPackages(c: Context): List<String> {
        // If the package list cannot be read, no packages are found and extract reports none.
        var all: List<ApplicationInfo> = try { c.packageManager.getInstalledApplications(0) } catch (_: Throwable) { emptyList() }
        val out = mutableListOf<ApplicationInfo>()
        for (ai in all) {
            val p = ai.packageName
            if (p == c.packageName) continue
            // Only preinstalled or updated system apps can pass the word and label checks below;
            // other apps qualify only through the vendor-prefix rule.
            val pre = ai.flags and 0x81 != 0  // FLAG_SYSTEM|FLAG_UPDATED_SYSTEM_APP
            // The first segment (such as "com") is dropped, and WORD must match a whole segment,
            // so "eq" matches but "equal" does not.
            val tail = p.split('.').drop(1)
            val vendor = VENDOR.any { p.startsWith(it) }
            // Vendor app with an audio-related package name.
            if (vendor && (p.contains("dsp", true) || p.contains("audio", true) ||
                    p.contains("sound", true) || p.contains("eq", true) || p.contains("amp", true) ||
                    p.startsWith("com.syu.ms"))) { out.add(ai); continue }
            if (!pre) continue
            if (tail.any { WORD.matches(it) } || labelDsp(c, ai)) out.add(ai)
        }
        // This exclusion also removes vendor-prefix matches. Sorting keeps the order stable
        // between scans.
        return out.map { it.packageName }
            .filter { p -> listOf("soundpicker", "soundrecorder", "maxmpz", "spotify", "youtube", "google")
                .none { p.contains(it, true) } }
            .sorted()
    }
    // Label in any language contains a DSP word.
    private fun labelDsp(c: Context, ai: ApplicationInfo): Boolean = try {
        val l = c.packageManager.getApplicationLabel(ai).toString()
        // A label equal to the package name carries no real label, so it is skipped rather than
        // matched like a package name.
        l != ai.packageName && LABEL.containsMatchIn(l)
    } catch (_: Throwable) { false }

    // ── copy the DSP apps' APKs and their dumpsys output to DIR.
    fun extract(c: Context): String {
        val sb = StringBuilder()
        sh("mkdir -p $DIR")
        for (p in dspPackages(c)) {
            // pm path prints one "package:/path" line per APK, and split APKs give several lines.
            val apks = sh("pm path $p").lines()
                .map { it.trim().removePrefix("package:") }.filter { it.endsWith(".apk") }
            apks.forEachIndexed { i, src ->
                val dst = "$DIR/$p${if (apks.size > 1) "_$i" else ""}.apk"
                // chmod runs only if cp succeeds, leaving the copy readable by other apps in
                // Download.
                sh("cp '$src' '$dst' && chmod 666 '$dst'")
                sb.append("✔ ").append(dst.substringAfterLast('/')).append('\n')
            }
            // Errors go into the file too, and ";" lets chmod run even when dumpsys fails.
            sh("dumpsys package $p > '$DIR/$p.dumpsys.txt' 2>&1; chmod 666 '$DIR/$p.dumpsys.txt'")
        }
        // The text is empty only when no APK path was found for any package. Dumpsys files may
        // still have been written.
        if (sb.isEmpty()) sb.append("DSP-приложений магнитолы не нашёл.\n")
        sb.append("\nПапка: Download/VelreRel_DSP")
        return sb.toString()
    }
}
