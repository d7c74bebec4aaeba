/*
 * Learns where a head unit's native DSP keeps its settings, then drives those settings from the
 * app's own sound profile. Detection code scans packages, system features, I²C device names and
 * the ALSA mixer. start/snapshot/finish compare everything the shell can read before and after the
 * user turns a native control, and the remember* methods store the chosen key in the "hu_learn"
 * preferences as a knob with stock value, scale and offset. desired turns a Params profile into
 * key → raw values through those knobs, and send/write push them through settings, props, prefs
 * files, tinymix, audio parameters or TwDsp registers. tick schedules check passes on the single
 * push thread to keep the unit in line and retry failures, while restoreAll, stepBack and the
 * guard script written by guardSoon bring stock values back.
 */
package app.velrerel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Surface
import android.view.WindowManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.roundToInt

object DspLearn {
    /**
     * Learning progress as done of total items, plus the labels still missing. pct rounds to
     * nearest: 7 of 17 gives 41.2 → 41. A total of 0 gives 0 instead of dividing by zero.
     */
    class Prog(val done: Int, val total: Int, val missing: List<String>) { val pct: Int get() = if (total == 0) 0 else Math.round(done * 100.0 / total).toInt() }

    // A built profile: its knobs, the keys it skipped and any error.
    class Profile(val id: String, val source: String, val knobs: List<Knob>, val skipped: List<String>, val error: String?) {
        /**
         * True only when the profile carries a non-empty id equal to this device's fingerprint, so
         * a profile without an id never counts as made on this unit.
         */
        val sameUnit get() = id.isNotEmpty() && id == fingerprint()
    }

    /**
     * Outcome of one finish pass: the changed keys (snapshot diff plus log parameters), the
     * filtered log lines and the path the text report was copied to.
     */
    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    // One key's old and new value.
    class Change(val key: String, val old: String?, val new: String?)

    // A yes/no guess together with the signs it rests on.
    class HuGuess(val yes: Boolean, val signs: List<String>)

    // A yes/no line with a title and detail.
    class Way(val ok: Boolean, val title: String, val detail: String)

    /**
     * A learned control. The key carries a family prefix (settings/, prop/, prefs/, mix/, param/,
     * tw/) that write and read dispatch on. stock is the value to restore, and on is the raw value
     * that means "on" for switches. Numeric knobs map as raw = off + scale × value, and a scale of
     * 0 marks a knob with no numeric mapping.
     */
    class Knob(val name: String, val key: String, val stock: String?, val unit: String = "", val scale: Double = 0.0, val on: String? = null, val off: Double = 0.0) {
        /**
         * Rounds to a whole raw number. For example, scale 100, off 0 and v 2.5 give "250"; scale
         * 12.5 and v 3 give 37.5, which becomes "38".
         */
        fun raw(v: Double): String = "${Math.round(off + scale * v)}"
        /**
         * Inverse of raw: "250" with scale 100 and off 0 gives 2.5. Unparseable text or a zero
         * scale gives null, so switch knobs never yield a number.
         */
        fun value(raw: String?): Double? { val r = raw?.trim()?.toDoubleOrNull() ?: return null; return if (scale == 0.0) null else (r - off) / scale }
    }

    /**
     * Flat key → value map. Besides knob families it holds db/ and file entries compared by md5,
     * and tw/ entries holding register bytes.
     */
    class Snap(val lines: Map<String, String>)


    /**
     * Shared output folder for APK copies, reports and learn logs; several shell commands below
     * spell the same path out literally.
     */
    const val DIR = "/sdcard/Download/VelreRel_DSP"
    /**
     * Path of the restore script; guardSoon writes and removes the same path literally.
     */
    const val GUARD = "/data/local/tmp/dsp_restore.sh"

    /**
     * Elapsed-realtime time before which tick does not retry a flat push on a failed AK7604 path;
     * each retry moves it 30 s ahead.
     */
    @Volatile private var akFlatRetry = 0L
    /**
     * Snapshot from start that finish compares against. While it is set, tick skips its head-unit
     * check so a learning session sees only the user's own change.
     */
    @Volatile var before: Snap? = null
    @Volatile var beforeAt = 0L
    /**
     * Keeps bgTick from queuing a second poll while one is running; the poll clears it in its
     * finally block.
     */
    @Volatile private var bgBusy = false
    /**
     * Previous background snapshot. It is reset when the DSP app leaves the foreground or the mode
     * is toggled, so the next poll only re-baselines.
     */
    @Volatile private var bgPrev: Snap? = null
    /**
     * Set while a check is queued or running on the push thread, so tick never queues two at once.
     */
    @Volatile private var checking = false
    @Volatile private var deepStop = false
    /**
     * Computed once per process by headUnit.
     */
    @Volatile private var huCache: HuGuess? = null
    /**
     * Cached result of the learned part of chipKinds; every knob save or reset sets it back to
     * null.
     */
    @Volatile private var kindCache: Set<String>? = null
    @Volatile var last: Result? = null
    @Volatile private var lastTick = 0L
    /**
     * Elapsed-realtime time of the next periodic (light) check; tick moves it 60 s ahead each time
     * it fires.
     */
    @Volatile private var nextPer = 0L
    /**
     * Wall time of the last pending notice, so send reports a stuck write at most once a minute.
     */
    @Volatile private var noteAt = 0L
    /**
     * Set by send when at least one key was refused. While it stays true, tick keeps retrying and
     * check resends even without divergence.
     */
    @Volatile var pending = false
    /**
     * Reason code for pending, set by send: 0 none, 1 nothing able to write, 2 the unit refused.
     */
    @Volatile var pendingWhy = 0
    /**
     * Consecutive retry count; tick resets it once nothing is stuck and uses it to lengthen the
     * retry gap.
     */
    @Volatile private var retries = 0
    @Volatile private var retryAt = 0L
    /**
     * Wall time of the last batched force-stop; stopLater keeps batches at least 3 s apart.
     */
    @Volatile private var stopAt = 0L
    /**
     * True while a batched force-stop is scheduled; later calls only add packages to stopPk.
     */
    @Volatile private var stopQueued = false
    /**
     * Elapsed-realtime time of the next timed TwDsp heal pass in tick.
     */
    @Volatile private var twNext = 0L
    /**
     * Last list built by detect, kept for callers that show it again.
     */
    @Volatile var ways: List<Way>? = null

    // Seam for tests: when set, replaces shell execution.
    @Volatile var testSh: ((String) -> String)? = null
    /**
     * Every shell command passes through here, so a test that sets testSh sees all commands and
     * can script their replies.
     */
    private fun sh(cmd: String): String = testSh?.invoke(cmd) ?: ShizukuBridge.exec(cmd)

    // Remote client asks the host; otherwise Shizuku, known root or a TW DSP is enough.
    fun ready(): Boolean = if (Remote.isClient()) Dev.hb("ready")
        else (ShizukuBridge.granted() || Root.known == true || TwDsp.present())
    /**
     * Root is judged by the uid the shell reports: output that begins with "0" means uid 0.
     */
    fun isRoot(): Boolean = sh("id -u").trim().startsWith("0")

    /**
     * Sortable year-to-second stamp used in learn-log and archive file names, always formatted
     * with Locale.US digits.
     */
    private fun stamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    // ── automotive vendor package prefixes.
    private val VENDOR = listOf("android.car.app.", "com.syu.", "com.microntek.", "android.microntek.",
        "com.tw.", "com.hct.", "com.lsec.", "com.fyt.", "com.ts.", "com.autochips.", "com.hzbhd.",
        "com.wits.", "com.szchoiceway.", "com.roadrover.", "com.zhonghong.", "com.atoto.", "com.nwd.",
        "com.teyes.", "com.softwinner.", "com.allwinnertech.")
    /**
     * Tested against single package-name segments after the first, whole segment only. In
     * "com.x.dsp" the segment "dsp" matches, and "akmctrl" matches through akm\w*, but "eqpro"
     * does not because eq must stand alone.
     */
    private val WORD = Regex("""^(dsp\w*|\w*dsp|akm\w*|eq|equalizer|amp|amplifier|audio_?settings?|sound_?settings?|soundeffects?|carsound\w*)$""", RegexOption.IGNORE_CASE)
    /**
     * A DSP word counts only when no letter touches it on either side. "EQ Pro" matches, while
     * "Request" does not, because the "eq" in it sits next to letters.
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
     * Single daemon thread that runs the delayed force-stop batches from stopLater.
     */
    private val stopPool: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cs-learn-stop").apply { isDaemon = true }
    }
    /**
     * Packages waiting for the next batched force-stop. A concurrent set lets writers add names
     * while the scheduled task drains it.
     */
    private val stopPk: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Runs background learning polls one at a time; bgBusy stops the queue from growing.
     */
    private val bgPool: ExecutorService = Executors.newSingleThreadExecutor()
    // Allowed change keys and values.
    private val KEY_OK = Regex("""^(settings/(system|secure|global)/[A-Za-z0-9_.:\-]{1,80}|prop/[A-Za-z0-9_.\-]{1,90}|prefs/[A-Za-z0-9_.]{1,80}/[A-Za-z0-9_.\-]{1,80}\.xml/[A-Za-z0-9_.:\-]{1,80}|mix/[A-Za-z0-9 _.:\-()]{1,80}|param/[A-Za-z0-9_.:\-]{1,80})$""")
    /**
     * Imported stock and on values: at most 64 characters from a small set with no quotes or shell
     * metacharacters; an empty value is allowed.
     */
    private val VAL_OK = Regex("""^[A-Za-z0-9_.,:+\- ]{0,64}$""")
    private val UNITS = setOf("", "ms", "cm", "db", "hz", "sw", "raw")
    /**
     * Kind code → the name prefix the wizard writes. learnedKind looks for "<prefix> <channel>",
     * for example "ФВЧ ЗЛ" for the rear-left high-pass knob.
     */
    private val KINDS: LinkedHashMap<String, String> = linkedMapOf(
        "lvl" to "Громкость канала",
        "inv" to "Фаза",
        "hp" to "ФВЧ",
        "lp" to "ФНЧ")
    /**
     * Latest profile waiting to be pushed. A non-null value means a push task is already queued,
     * so push only replaces the profile it will send.
     */
    private val allPend = AtomicReference<Params?>(null)
    /**
     * Key → value last written successfully. send skips keys already holding the wanted value, and
     * clearing the map forces a full resend.
     */
    private val sentK = ConcurrentHashMap<String, String>()
    @Volatile private var pendingMsg = ""
    @Volatile var pendingNames = ""
    /**
     * Latest flat map waiting for pushFlat's queued task; it works the same way as allPend.
     */
    private val flatPendK = AtomicReference<Map<String, String>?>(null)
    /**
     * One daemon thread for writes to the unit. Pushes, checks, restores and the guard script
     * therefore run one at a time, in the order they were queued.
     */
    private val pushPool: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "cs-learn-push").apply { isDaemon = true }
    }
    /**
     * Elapsed-realtime deadlines for extra passes. tick takes every deadline at or before now and
     * clears them, so duplicates collapse into one pass.
     */
    private val due = ConcurrentSkipListSet<Long>()
    /**
     * Per-key timestamps of recent re-sends, used by flap to stop endless retries on a key the
     * unit keeps changing back.
     */
    private val flaps = ConcurrentHashMap<String, MutableList<Long>>()

    /**
     * The scan runs once per process; packages installed later are not seen until restart.
     */
    fun dspPackages(c: Context): List<String> { pkCache?.let { return it }
        return scanPackages(c).also { pkCache = it } }
    @Volatile private var pkCache: List<String>? = null
    /**
     * Two routes lead in. A package under a listed vendor prefix whose name mentions
     * dsp/audio/sound/eq/amp is taken at once. Any other package must be a system app whose name
     * segment or label has a DSP word.
     */
    private fun scanPackages(c: Context): List<String> {
        // A failing package query yields an empty list instead of an exception.
        var all: List<ApplicationInfo> = try { c.packageManager.getInstalledApplications(0) } catch (_: Throwable) { emptyList() }
        val out = mutableListOf<ApplicationInfo>()
        for (ai in all) {
            val p = ai.packageName
            if (p == c.packageName) continue
            val pre = ai.flags and 0x81 != 0  // FLAG_SYSTEM|FLAG_UPDATED_SYSTEM_APP
            // Name segments after the first: "com.x.dsp" gives ["x", "dsp"].
            val tail = p.split('.').drop(1)
            val vendor = VENDOR.any { p.startsWith(it) }
            // Vendor app with an audio-related package name.
            if (vendor && (p.contains("dsp", true) || p.contains("audio", true) ||
                    p.contains("sound", true) || p.contains("eq", true) || p.contains("amp", true) ||
                    p.startsWith("com.syu.ms"))) { out.add(ai); continue }
            // Outside vendor prefixes, only preinstalled or updated system apps are considered at
            // all.
            if (!pre) continue
            if (tail.any { WORD.matches(it) } || labelDsp(c, ai)) out.add(ai)
        }
        // Common media and system apps are dropped by substring, and the result is sorted so the
        // list and the cache are stable.
        return out.map { it.packageName }
            .filter { p -> listOf("soundpicker", "soundrecorder", "maxmpz", "spotify", "youtube", "google")
                .none { p.contains(it, true) } }
            .sorted()
    }
    // Label in any language contains a DSP word.
    private fun labelDsp(c: Context, ai: ApplicationInfo): Boolean = try {
        val l = c.packageManager.getApplicationLabel(ai).toString()
        // A label equal to the package name is not a real label and does not count.
        l != ai.packageName && LABEL.containsMatchIn(l)
    } catch (_: Throwable) { false }

    // ── copy the DSP apps' APKs and their dumpsys output to DIR.
    fun extract(c: Context): String {
        // One "✔" line is collected per copied APK. An empty result means no package produced an
        // APK path.
        val sb = StringBuilder()
        sh("mkdir -p $DIR")
        for (p in dspPackages(c)) {
            // pm path prints lines like "package:/data/app/…/base.apk"; the prefix is removed and
            // only .apk paths are kept.
            val apks = sh("pm path $p").lines()
                .map { it.trim().removePrefix("package:") }.filter { it.endsWith(".apk") }
            apks.forEachIndexed { i, src ->
                val dst = "$DIR/$p${if (apks.size > 1) "_$i" else ""}.apk"
                // chmod 666 makes the copies readable to other apps that browse the Download
                // folder.
                sh("cp '$src' '$dst' && chmod 666 '$dst'")
                sb.append("✔ ").append(dst.substringAfterLast('/')).append('\n')
            }
            // dumpsys output, errors included, goes into a text file beside the APKs.
            sh("dumpsys package $p > '$DIR/$p.dumpsys.txt' 2>&1; chmod 666 '$DIR/$p.dumpsys.txt'")
        }
        if (sb.isEmpty()) sb.append("DSP-приложений магнитолы не нашёл.\n")
        sb.append("\nПапка: Download/VelreRel_DSP")
        return sb.toString()
    }

    /**
     * Computed once per process; later changes on the device do not update the cached guess.
     */
    fun headUnit(c: Context): HuGuess =
        huCache ?: guessHu(c).also { huCache = it }

    /**
     * Collects readable sign texts. Some signs are decisive on their own, and the rest only count
     * in pairs.
     */
    private fun guessHu(c: Context): HuGuess {
        val pm = c.packageManager
        val s = ArrayList<String>()
        if (dspPackages(c).isNotEmpty()) s += "DSP-приложение магнитолы"
        val automotive = runCatching { pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) }.getOrDefault(false)
        if (automotive)
            s += "Android Automotive"
        // The default of true means that a failing feature query adds no "no telephony" sign.
        if (!runCatching { pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) }.getOrDefault(true))
            s += "нет телефонной связи"
        runCatching {
            // A null receiver returns the last sticky battery intent without registering anything.
            val b = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (b != null) {
                val present = b.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
                val plug = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // Counts as mains power when the battery is reported absent, or when it is plugged
                // in with level ≥ scale (for example 100 of 100).
                if (!present || (plug != 0 && level * 100 >= scale * 100))
                    s += "питание от сети, «батарея» всегда 100 %"
            }
        }
        runCatching {
            val dm = c.resources.displayMetrics
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val rot = wm.defaultDisplay.rotation
            // At rotation 0 or 180 the reported size is the natural one. At 90 or 270 it is
            // swapped, so a natural-landscape screen then shows height > width.
            val natural =
                if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) dm.widthPixels > dm.heightPixels
                else dm.heightPixels > dm.widthPixels
            if (natural) s += "экран от природы горизонтальный"
        }
        runCatching {
            // getprop runs in the app's own process here, not through sh, so this sign works
            // without any shell bridge.
            val p = ProcessBuilder("getprop").redirectErrorStream(true).start()
            val txt = p.inputStream.bufferedReader().readText(); p.waitFor()
            if (Regex("\\[[^\\]]*(mcu|canbus|can_type|carsetting|car_model|sys\\.fyt|ro\\.fyt|syu)[^\\]]*\\]", RegexOption.IGNORE_CASE).containsMatchIn(txt))
                s += "в прошивке есть MCU/CAN-шина"
        }
        // Yes when the device is automotive or has a DSP app, or otherwise when at least two
        // weaker signs agree.
        return HuGuess(
            automotive || "DSP-приложение магнитолы" in s || s.size >= 2, s)
    }

    @Throws(IOException::class)
    fun appInfo(c: Context, pk: List<String>): String {
        // Builds the plain-text device summary shown to the user and handed to the deep script as
        // cs_deep_app.txt.
        val o = StringBuilder()
        o.append("=== VelreRel: сведения о магнитоле ===\n")
        o.append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())).append('\n')
        o.append("Приложение: ")
        o.append(runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrElse { "?" }).append('\n')
        o.append("Устройство: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" · ").append(Build.DEVICE)
            .append(" · плата ").append(Build.BOARD).append(" · железо ").append(Build.HARDWARE)
        if (Build.VERSION.SDK_INT >= 31)
            o.append(" · SoC ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL)
        o.append('\n')
        o.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(") · ")
            .append(Build.DISPLAY).append('\n')
        val hu = headUnit(c)
        o.append("Похоже на магнитолу: ").append(if (hu.yes) "да" else "нет")
            .append(" — ").append(hu.signs.joinToString().ifEmpty { "признаков нет" }).append('\n')
        // Three states: root or plain shell when Shizuku is granted, and "нет" otherwise.
        o.append("Shizuku: ").append(if (ShizukuBridge.granted()) if (isRoot()) "root" else "оболочка" else "нет").append('\n')
        o.append("Платформа: ").append(HeadUnit.platform(c)).append('\n')
        if (HeadUnit.Fyt.state.ok)
            o.append("FYT: ").append(FytDsp.describe()).append('\n')
        if (TwDsp.present()) {
            // Probe only when the chip or the register copy is still unknown, so repeated reports
            // do not probe again.
            runCatching { if (TwDsp.chip < 0 || TwDsp.regs == null) TwDsp.probe(c) }
            o.append(TwDsp.describe(c)).append('\n')
            o.append("ro.tw.version: ")
                .append(runCatching { sh("getprop ro.tw.version").trim() }.getOrDefault("")).append('\n')
            // Register bytes are printed as unsigned decimals: a byte of -1 shows as 255.
            TwDsp.regs?.let { r -> o.append("регистры: ").append(r.joinToString(",") { (it.toInt() and 0xFF).toString() }).append('\n') }
        }
        o.append('\n').append("=== DSP-приложения ===")
        for (p in pk) {
            val ver = runCatching { c.packageManager.getPackageInfo(p, 0) }.getOrNull()
            // longVersionCode shows 0 when the package info cannot be read.
            o.append('\n').append(p).append("  ").append(ver?.versionName ?: "?").append(" (").append(ver?.longVersionCode ?: 0L).append(")")
        }
        if (pk.isEmpty()) o.append("\nне найдены")
        o.append("\n\n=== Выходы звука (как их видит Android) ===")
        runCatching {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            o.append("\nЧастота по умолчанию: ").append(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE))
                .append(" Гц, буфер ").append(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
            // Each output device shows its type code, name, channel counts, channel masks in hex
            // and sample rates; an empty list means "any".
            for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                o.append("\n• тип ").append(d.type).append(" «").append(d.productName).append("» каналы ")
                o.append(d.channelCounts.joinToString().ifEmpty { "любые" })
                o.append(" · маски ").append(d.channelMasks.joinToString { Integer.toHexString(it) })
                o.append(" · Гц ").append(d.sampleRates.joinToString().ifEmpty { "любые" })
            }
        }
        o.append('\n')
        return o.toString()
    }

    /**
     * Reads the Download URI stored by packZip in the separate "learn" preferences; null when the
     * last packing had no URI.
     */
    fun lastZip(c: Context): Uri? =
        c.getSharedPreferences("learn", 0).getString("zip", null)?.let { Uri.parse(it) }

    /**
     * Checks for the deep output folder through the shell, because the folder may not be readable
     * to the app itself.
     */
    fun hasDeep(): Boolean =
        sh("[ -d /sdcard/Download/VelreRel_DSP/deep ] && echo y").trim() == "y"

    private fun safe(s: String) =
        s.isNotBlank() && !s.contains("Permission denied") && !s.contains("not found")

    private val SENSITIVE = listOf(
        "fastrpc", "vendor/dsp", "disconnect_cb", "tz/",
        "qcom,msm-dai", "usb", "adsp", "compress-gapless", "secure",
        "crypto", "qseecom", "biometric", "cam", "camera", "sensor")
    /** Жёсткая остановка: убить все фоновые циклы. */
    fun stopLoops() {
        // deep's polling loop checks this flag every 2 s and stops.
        deepStop = true
        // The final "; true" keeps the command's exit status at zero even when no process matched.
        sh("pkill -f 'velrerel/dl' ; pkill -f 'velrerel/rec.sh' ; true")
    }

    /** Упаковать папку deep в один .zip. */
    fun packZip(c: Context): String {
        // Staging goes through the shell because the deep output may be readable only to the shell
        // user; chmod 777 then lets the app read the copies.
        val base = c.getExternalFilesDir(null) ?: return "Нет папки приложения"
        val deep = java.io.File(base, "deep_pack")
        val df = deep.absolutePath
        // заранее чистим и собираем в deep_pack
        sh("rm -rf '$df'; mkdir -p '$df'; " +
            "cp -r /sdcard/Download/VelreRel_DSP/deep '$df/' 2>/dev/null; " +
            "cp /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt '$df/' 2>/dev/null; " +
            "chmod -R 777 '$df' 2>/dev/null; echo ok")
        // Fallback report file in the app folder itself, used only when deep_pack yields no
        // entries.
        val report = java.io.File(base, "VelreRel_DSP_report.txt")
        // The Download copy gets a stamped name, while the private zip has a fixed name and is
        // overwritten on each run.
        val name = "VelreRel_DSP_${stamp()}.zip"
        val f = java.io.File(base, "VelreRel_DSP.zip")
        // Counts files actually written; addEntry returns 0 for skipped or unreadable ones.
        var n = 0
        val err = runCatching {
            java.util.zip.ZipOutputStream(java.io.BufferedOutputStream(
                java.io.FileOutputStream(f))).use { zos ->
                // напрямую из deep_pack
                deep.listFiles()?.forEach { n += addEntry(zos, it, it.name) }
                // запасной: лёгкий отчёт
                if (n == 0 && report.canRead()) n += addEntry(zos, report, report.name)
            }
        }.exceptionOrNull()
        // An exception while zipping returns the message at once and leaves deep_pack in place.
        if (err != null) return "ZIP не получился: ${err.message}"
        sh("rm -rf '$df'")  // чистим deep_pack — не мусорим
        // With no entries the empty zip is deleted and the user is told to run the deep check
        // first.
        if (n == 0) { f.delete(); return "Нечего паковать — сначала запусти глубокую проверку" }
        // MediaStore insert into Download/VelreRel_DSP. Any failure, including a null insert or
        // stream, leaves uri null and keeps the private zip as the result.
        val uri = runCatching {
            val cv = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Download/VelreRel_DSP")
            }
            val u = c.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            c.contentResolver.openOutputStream(u)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
            u
        }.getOrNull()
        // Size is shown in whole KB with a minimum of 1, so a 300-byte zip reads "1 КБ".
        val kb = maxOf(1L, f.length() / 1024)
        if (uri != null) {
            c.getSharedPreferences("learn", Context.MODE_PRIVATE).edit()
                .putString("zip", uri.toString()).apply()
            f.delete()   // копия уже в Download — дубликат из android/data больше не нужен
        } else {
            // A failed publish clears the stored URI so lastZip does not point at an older
            // archive.
            c.getSharedPreferences("learn", Context.MODE_PRIVATE).edit().remove("zip").apply()
        }
        return if (uri != null)
            "✔ ZIP: Download/VelreRel_DSP/$name (${kb} КБ, файлов: $n)"
        else "✔ ZIP: ${f.absolutePath} (${kb} КБ)"
    }

    /**
     * Recursive walk with children sorted by name, so archive order is stable. Returns how many
     * files were written, and the entry path is rel with any leading slash removed.
     */
    private fun addEntry(zos: java.util.zip.ZipOutputStream, f: java.io.File, rel: String): Int {
        if (f.isDirectory) {
            var n = 0
            f.listFiles()?.sortedBy { it.name }?.forEach { n += addEntry(zos, it, "$rel/${it.name}") }
            return n
        }
        // Unreadable files and files over 64 MiB add nothing and count as 0.
        if (!f.canRead() || f.length() > 64L * 1024 * 1024) return 0   // гигантов пропускаем
        var added = 0
        // An error inside a file's copy is swallowed and that file counts as 0; the zip keeps
        // going.
        runCatching {
            f.inputStream().use { ins ->
                zos.putNextEntry(java.util.zip.ZipEntry(rel.trimStart('/')))
                ins.copyTo(zos); zos.closeEntry()
                added = 1
            }
        }
        return added
    }

    // ===== Глубокая диагностика с привилегиями (батник, отмена: флаг deepStop) =====

    /**
     * Глубокая проверка: запускает сценарий deep.sh в фоне для найденных DSP-пакетов,
     * следит за его шагами (не дольше 6 минут), затем собирает сводку и архив
     * в Download/VelreRel_DSP и возвращает текст итога.
     */
    fun deep(c: Context, onStep: (String) -> Unit): String {
        // The script ships as an asset; without it nothing runs.
        val script = runCatching { c.assets.open("deep.sh").readBytes() }.getOrNull()
            ?: return "Нет сценария проверки"
        var pkgs = dspPackages(c)
        val fromPm = runCatching {
            c.packageManager.getInstalledPackages(0).map { it.packageName }
                .filter { it.startsWith("android.car.app") }
        }.getOrDefault(emptyList())
        // Adds every installed android.car.app* package, removes duplicates and excludes this app.
        pkgs = (pkgs + fromPm).distinct().filter { it != c.packageName }
        // The base64 alphabet has no single quote, so the encoded script sits inside '…' unchanged
        // and is decoded on the device.
        val b64 = Base64.encodeToString(script, Base64.NO_WRAP)
        // Cleared before launch, so a stop request from an earlier run does not end this one.
        deepStop = false
        // Передаём сценарию выжимку приложения (cs_deep_app.txt).
        val appinfo = appInfo(c, pkgs).toByteArray(Charsets.UTF_8).let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // The app summary travels the same way, base64 through echo, and lands in a file the
        // script can read.
        sh("echo '$appinfo' | base64 -d > /data/local/tmp/cs_deep_app.txt")
        // запускаем в фоне (nohup), PID пишем в cs_deep.pid, чтобы можно было остановить
        sh("P=\$(cat /data/local/tmp/cs_deep.pid 2>/dev/null); [ -n \"\$P\" ] && { pkill -P \$P 2>/dev/null; kill \$P 2>/dev/null; }; " +
            "rm -f /data/local/tmp/cs_deep.pid; rm -rf /sdcard/Download/VelreRel_DSP/deep; " +
            "echo '$b64' | base64 -d > /data/local/tmp/cs_deep.sh && " +
            "(nohup sh /data/local/tmp/cs_deep.sh --full '${pkgs.joinToString(" ")}' < /dev/null > /data/local/tmp/cs_deep.log 2>&1 & echo \$! > /data/local/tmp/cs_deep.pid) ; echo started")

        // Start time for the elapsed counter and the 360 s limit.
        val start = System.currentTimeMillis()
        var lastStep = ""
        var timedOut = false
        while (true) {
            // Polls every 2 s. The shell output prints .step, a newline, then .done, so a finished
            // run ends with "done".
            Thread.sleep(2000)
            // текущий шаг (.step) и признак завершения (.done)
            val dres = sh("cat /sdcard/Download/VelreRel_DSP/deep/.step 2>/dev/null; echo; cat /sdcard/Download/VelreRel_DSP/deep/.done 2>/dev/null").trim()
            if (dres.endsWith("done")) break
            // The first line is the current step; an empty value or "ok" means the script has not
            // reported a step yet.
            val step = dres.lines().firstOrNull()?.trim() ?: ""
            val elapsed = (System.currentTimeMillis() - start) / 1000
            // Счётчик «запускаю», пока .step ещё не появился; после 20 с добавляем хвост лога.
            if (step.isEmpty() || step == "ok") {
                var line = "Глубокая проверка: запускаю… (${elapsed} с)"
                // After 20 s without a step, the last three log lines are added so a stuck start
                // is visible.
                if (elapsed >= 20) {
                    val trail = sh("tail -n 3 /data/local/tmp/cs_deep.log 2>/dev/null").trim()
                    if (trail.isNotEmpty() && trail != "ok") line += "\n" + trail
                }
                onStep(line)
            }
            if (step.isNotEmpty() && step != "ok") {
                val msg = "Глубокая проверка: $step ($elapsed с)"
                // A step message is sent only when its text changes. The seconds are part of the
                // text, though, so updates still arrive about every poll.
                if (msg != lastStep) { onStep(msg); lastStep = msg }
            }
            // A stop request and a run longer than 6 minutes both end the wait as timedOut.
            if (deepStop || elapsed > 360) { timedOut = true; break }
        }
        // On stop or timeout the script and its children are killed, a report is built from what
        // exists, and a .result with SIZE 0 plus the report size is written.
        if (timedOut) {
            // остановка или таймаут: гасим процесс и собираем отчёт из того, что успело собраться
            sh("P=\$(cat /data/local/tmp/cs_deep.pid 2>/dev/null); [ -n \"\$P\" ] && { pkill -P \$P 2>/dev/null; kill \$P 2>/dev/null; }; " +
                "rm -f /data/local/tmp/cs_deep.pid; sh /data/local/tmp/cs_deep.sh --report '${pkgs.joinToString(" ")}'; " +
                "rm -f /sdcard/Download/VelreRel_DSP/deep.tgz; { echo SIZE 0; echo TXT \$(stat -c %s /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt); } > /sdcard/Download/VelreRel_DSP/deep/.result")
        }

        val result = sh("cat /sdcard/Download/VelreRel_DSP/deep/.result 2>/dev/null")
        val size = Regex("SIZE (\\d+)").find(result)?.groupValues?.get(1)?.toLongOrNull()
        // Each "CHIP <count> <name>" line becomes "name (count упоминаний)"; for example "CHIP 12
        // ak7604" gives "ak7604 (12 упоминаний)".
        val chipLines = Regex("CHIP\\s+(\\d+)\\s+(\\S+)").findAll(result)
            .map { "${it.groupValues[2]} (${it.groupValues[1]} упоминаний)" }.toList()
        // "?" when the script reported no AKM file count.
        val akm = Regex("AKM_FILES (\\d+)").find(result)?.groupValues?.get(1) ?: "?"

        val sb = StringBuilder()
        if (timedOut) {
            sb.append(if (deepStop) "Остановлено. " else "Шло дольше 6 минут — остановил. ")
            sb.append("Упаковал то, что успело собраться.\n\n")
        }
        // Размер текстовой сводки; если её нет — строим отчёт заново, а в крайнем случае
        // пишем выжимку приложения в его собственную папку.
        var txtSize = Regex("TXT (\\d+)").find(result)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // With no report size, the report is built again and measured directly.
        if (txtSize <= 0L) {
            sh("sh /data/local/tmp/cs_deep.sh --report '${pkgs.joinToString(" ")}'")
            txtSize = sh("stat -c %s /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt 2>/dev/null").trim().toLongOrNull() ?: 0L
        }
        // If there is still no report, the app writes its own summary into its private folder; any
        // failure there is swallowed.
        if (txtSize <= 0L) {
            runCatching {
                val mine = File(c.getExternalFilesDir(null), "VelreRel_DSP_report.txt")
                mine.writeText(appInfo(c, pkgs))
                sb.append("✔ Сводка (только то, что видно приложению): ").append(mine.absolutePath).append("\n")
            }
        }
        if (txtSize > 0L) {
            sb.append("✔ Сводка текстом: Download/VelreRel_DSP/VelreRel_DSP_report.txt (")
                .append(java.lang.Math.max(1L, txtSize / 1024)).append(" КБ)\n")
        }
        // ZIP собирает packZip; строка с «✔» в начале означает успех.
        val zipLine = packZip(c)
        // packZip marks success with a leading "✔", so the text decides which message follows.
        if (zipLine.startsWith("✔")) {
            sb.append(zipLine).append("\n")
            sb.append("Этот ZIP можно отправить куда угодно — кнопка «📤 Отправить архив».\n\n")
        } else {
            sb.append("Архив не получился — система его не дала. Сводки текстом хватит для начала.\n\n")
        }
        sb.append("DSP-приложения: ").append(pkgs.joinToString().ifEmpty { "не найдены (это телефон? проверку делай на магнитоле)" }).append('\n')
        // Chip findings come only from a finished run, because an interrupted run writes no CHIP
        // or AKM lines.
        if (!timedOut) {
            sb.append("Файлы прошивки с упоминанием AKM: ").append(akm).append('\n')
            sb.append(if (chipLines.isEmpty()) "Модель чипа в файлах не названа — её видно по архиву."
            else "Похоже на чип: ${chipLines.joinToString(", ")}")
        }
        sb.append('\n').append('\n').append("Архив лежит в Download/VelreRel_DSP. Чтобы приложение научилось управлять этим DSP напрямую, отправь сводку и архив автору — Instagram в «О программе».")
        return sb.toString()
    }

    /** Установлен ли пакет [p]. */
    private fun has(c: Context, p: String): Boolean =
        runCatching { c.packageManager.getPackageInfo(p, 0); true }.getOrDefault(false)

    /** Зондирование — что работает на этом экземпляре. */
    fun detect(c: Context): List<Way> {
        // Each entry says whether a path works and how control would go. The learning entry is
        // always added last as the fallback.
        val r = ArrayList<Way>()

        // Shizuku — с правами root или с правами оболочки.
        val root = isRoot()
        // Shizuku counts as available when granted; the detail text depends on whether the shell
        // runs as uid 0.
        r.add(Way(ShizukuBridge.granted(), "Shizuku",
            if (root) "работает с правами root — видно всё, вплоть до файлов DSP-приложения"
            else "права оболочки — настройки системы, свойства, журнал"))

        // Прямой путь FYT: если пакет есть, обучение не нужно.
        val fyt = has(c, "com.syu.ms")
        // The FYT path is reported by the package alone; true means no learning is needed.
        r.add(Way(fyt, "FYT (com.syu.ms)",
            "прямое управление DSP по протоколу FYT — без обучения"))

        // Topway: по пакету или по наличию класса TWUtil.
        val tw = has(c, "com.tw.service") || try {
            // A missing class throws, which reads as "not Topway".
            Class.forName("android.tw.john.TWUtil"); true } catch (e: Throwable) { false }
        // The chip is asked for twice, once for the support check and once for its name.
        if (tw) {
            // Эквалайзер поддерживаемого чипа — напрямую через TWUtil, иначе обучение.
            r.add(Way(true, "Topway TS",
                if (TwDsp.eqChipOk(TwDsp.knownChip(c))) "эквалайзер чипа ${TwDsp.chipName(TwDsp.knownChip(c))} — напрямую через TWUtil, без обучения; остальное — обучение"
                else "платформа найдена (TWUtil) — управление через обучение"))
        }

        // Microntek MTCD/MTCE — только по пакету; управление через обучение.
        if (has(c, "android.microntek.service") || has(c, "com.microntek.controlsettings"))
            r.add(Way(true, "Microntek MTCD/MTCE",
                "платформа найдена — управление через обучение"))
        // HCT — только по пакету; управление через обучение.
        if (has(c, "com.hct.service") || has(c, "com.hct.carsettings"))
            r.add(Way(true, "HCT", "платформа найдена — управление через обучение"))
        // Прочие платформы, распознанные HeadUnit (кроме уже перечисленных,
        // неизвестной и MTK), — управление через обучение.
        val plat = HeadUnit.platform(c)
        // Platforms already listed above, unknown platforms and MTK names are excluded, so each
        // platform appears only once.
        if (plat !in setOf("FYT (com.syu.ms)", "Topway TS (TWUtil)", "Microntek MTCD/MTCE",
                "HCT", "неизвестная") && !plat.startsWith("MTK"))
            r.add(Way(true, plat, "платформа найдена — управление через обучение"))

        // Канальная карта FYT — только если связь с FYT установлена.
        if (HeadUnit.Fyt.state.ok)
            // Shown only when the FYT link is up; ok follows FytDsp.canDelay.
            r.add(Way(FytDsp.canDelay(), "Каналы чипа FYT", FytDsp.describe()))

        // MTK/car: подтверждённый AK7604 — прямое управление; та же платформа
        // без подтверждения — приглашение запустить пробу AK7604.
        if (Ak7604.present(c))
            r.add(Way(true, "Служба car (MTK)",
                "чип AKM AK7604 — прямое управление после пробы"))
        else if (Ak7604.family(c))
            r.add(Way(true, "Служба car (MTK)",
                "родное DSP той же платформы, что у AK7604, — нажми «▶ Проба AK7604»: если левый передний стихнет, управление работает"))

        // DSP-приложения магнитолы; отмечаем, если среди них есть AKM.
        val apps = dspPackages(c)
        // The detail lists the packages and adds a mark when any name contains "akm".
        r.add(Way(apps.isNotEmpty(), "DSP-приложение магнитолы",
            apps.joinToString().ifEmpty { "не найдено" } +
                    if (apps.any { it.contains("akm", ignoreCase = true) }) " · чип AKM" else ""))

        // Чипы на шине I²C — определяем по имени устройства в /sys.
        val chips = sh("for d in /sys/bus/i2c/devices/*; do " +
                "n=\$(cat \$d/name 2>/dev/null); " +
                "[ -n \"\$n\" ] && echo \"\$(basename \$d)=\$n\"; done")
            .lines().filter { '=' in it }.mapNotNull { line ->
                val nm = line.substringAfter('=').lowercase()
                // Each "bus-address=name" line becomes "description (bus-address)" for the first
                // CHIPS fragment found in the name; lines whose name matches nothing are dropped.
                CHIPS.entries.firstOrNull { nm.contains(it.key) }
                    ?.let { "${it.value} (${line.substringBefore('=')})" }
            }
        // Пустой список — обычный случай: у бюджетных магнитол DSP за MCU,
        // тогда управление идёт через обучение.
        r.add(Way(chips.isNotEmpty(), "Звуковые чипы на шине I²C",
            chips.joinToString("; ").ifEmpty {
                "не видны — у бюджетных магнитол DSP обычно за MCU, тогда работает обучение"
            }))

        // ALSA-микшер (tinymix): считаем регуляторы, похожие на звуковые.
        if (sh("(command -v tinymix || ls /system/bin/tinymix /vendor/bin/tinymix) 2>/dev/null").isNotBlank()) {
            // All tinymix controls are counted; names that look sound-related are also counted,
            // and the first six are listed.
            val ctrls = mixer()
            val dsp = ctrls.keys.filter {
                Regex("eq|delay|bass|treble|fade|balance|loud|gain|vol|dsp|filter|bypass", RegexOption.IGNORE_CASE)
                    .containsMatchIn(it)
            }
            r.add(Way(ctrls.isNotEmpty(), "ALSA-микшер (tinymix)",
                "${ctrls.size} регуляторов, похожих на звук: ${dsp.size}" +
                        if (dsp.isEmpty()) "" else " (${dsp.take(6).joinToString()}…)"))
        } else {
            r.add(Way(false, "ALSA-микшер (tinymix)", "нет tinymix в прошивке"))
        }

        // Обучение — всегда рабочий путь (любая магнитола).
        r.add(Way(true, "Обучение", "работает с любым чипом: меняешь настройку в родном DSP — приложение находит, где она живёт"))
        // Kept for later display.
        ways = r
        return r
    }

    // Вывод tinymix: поля через табуляцию; в первом — номер, в четвёртом — имя
    // регулятора, с пятого — значение.
    fun mixer(): Map<String, String> {
        // Insertion order follows tinymix output order. A repeated control name keeps the last
        // value.
        val m = LinkedHashMap<String, String>()
        for (line in sh("tinymix 2>/dev/null").lines()) {
            val p = line.split('\t')
            // Only lines whose first field is a number and that have at least five tab fields
            // count. "3\tINT\t1\tEQ Gain\t5\t5" gives "EQ Gain" → "5 5".
            if (p.size >= 5 && p[0].trim().toIntOrNull() != null)
                m[p[3].trim()] = p.drop(4).joinToString(" ").trim()
        }
        return m
    }

    // Строки «ключ<sep>значение» → карта; к ключу добавляется префикс.
    private fun kv(prefix: String, text: String, sep: Char = '='): Map<String, String> {
        // Later lines overwrite earlier ones with the same key.
        val m = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            // i > 0 skips lines with no separator or an empty key. "a=b=c" gives key "a" and value
            // "b=c".
            val i = line.indexOf(sep)
            if (i > 0) m[prefix + line.substring(0, i).trim()] = line.substring(i + 1).trim()
        }
        return m
    }

    /** Экранирует одинарные кавычки для вставки внутрь '...' в команде shell. */
    private fun escQuote(s: String) = s.replace("'", "'\\''")

    /** Снимок всего, что может задеть DSP: system/global/secure, getprop,
     *  prefs и базы DSP-пакетов (root), mixer-контролы, регистры TwDsp, аудио-файлы (md5). */
    fun snapshot(c: Context): Snap {
        val m = LinkedHashMap<String, String>()
        // "settings list" prints key=value lines, and each becomes "settings/<ns>/<key>".
        for (ns in listOf("system", "global", "secure")) kv("settings/$ns/", sh("settings list $ns")).let(m::putAll)
        for (l in sh("getprop").lines()) {
            // getprop lines look like "[name]: [value]" and become "prop/name" → value. Lines that
            // don't fit are skipped.
            val mt = Regex("\\[(.+?)]: \\[(.*)]").find(l) ?: continue
            m["prop/${mt.groupValues[1]}"] = mt.groupValues[2]
        }
        // App data folders are readable only as root, so without root the snapshot covers just
        // settings, props, mixer, registers and audio files.
        if (isRoot()) {
            for (p in dspPackages(c)) {
                for (f in sh("ls /data/data/$p/shared_prefs/ 2>/dev/null").lines().map { it.trim() }.filter { it.endsWith(".xml") }) {
                    val xml = sh("cat '/data/data/${escQuote(p)}/shared_prefs/${escQuote(f)}'")
                    // <int name="..." value="..."/>, <string name="...">...</string>, <boolean .../>
                    Regex("<(\\w+) name=\"([^\"]+)\"(?: value=\"([^\"]*)\")?\\s*/?>([^<]*)").findAll(xml).forEach { mt ->
                        val key = "prefs/$p/$f/${mt.groupValues[2]}"
                        // Takes the value attribute when present, else the text between tags. <int
                        // name="x" value="5"/> gives "5", and <string name="y">abc</string> gives
                        // "abc".
                        m[key] = mt.groupValues[3].ifEmpty { mt.groupValues[4] }.trim()
                    }
                }
                // md5 файлов баз (содержимое бинарное)
                for (f in sh("ls /data/data/$p/databases/ 2>/dev/null").lines().map { it.trim() }.filter { it.isNotEmpty() && !it.endsWith("-journal") }) {
                    // Databases are binary, so only their md5 is compared; journal files are
                    // skipped because they change on their own.
                    m["db/$p/$f"] = sh("md5sum '/data/data/${escQuote(p)}/databases/${escQuote(f)}' 2>/dev/null").substringBefore(' ').trim()
                }
            }
        }
        // mixer-контролы (ALSA)
        for ((k, v) in mixer()) m["mix/$k"] = v
        // Only registers that TwDsp.learnOk accepts are included, stored as unsigned decimals.
        if (TwDsp.present()) TwDsp.readRegs()?.forEachIndexed { i, b -> if (TwDsp.learnOk(i)) m["tw/$i"] = (b.toInt() and 0xff).toString() }
        // аудио-файлы конфигурации — md5
        for (d in listOf("/data/misc/audio", "/mnt/vendor/persist/audio", "/persist/audio", "/data/vendor/audio")) {
            for (f in sh("ls $d 2>/dev/null").lines().map { it.trim() }.filter { it.isNotEmpty() })
                // Keys join the folder path directly, e.g. "file/data/misc/audio/<name>"; an md5
                // change means the file changed.
                m["file$d/$f"] = sh("md5sum '$d/${escQuote(f)}' 2>/dev/null").substringBefore(' ').trim()
        }
        return Snap(m)
    }

    /**
     * Clearing logcat first means finish sees only log lines written after the baseline.
     */
    fun start(c: Context) { sh("logcat -c"); before = snapshot(c); beforeAt = System.currentTimeMillis() }

    fun finish(c: Context): Result {
        // With no baseline, every key in the new snapshot shows up as a change from ∅.
        val b = before ?: Snap(emptyMap())
        val a = snapshot(c)
        // Keys that change by themselves (clocks, radios, boot and service state) are left out of
        // the diff.
        val churn = Regex("(time|uptime|boot|battery|wifi|bluetooth|location|screen_off|last_|_timestamp|ntp|net\\.|gsm\\.|ril\\.|sys\\.usb|vold|dalvik|init\\.svc|debug\\.tracing|heapprofd|ro\\.boottime|persist\\.sys\\.dalvik|service\\.bootanim|sys\\.sysctl|logd)", RegexOption.IGNORE_CASE)
        // The union of both key sets, sorted, so keys that appeared or vanished also count, in a
        // stable order.
        val changes = (b.lines.keys + a.lines.keys).toSortedSet().mapNotNull { k ->
            val bv = b.lines[k]; val av = a.lines[k]
            if (bv != av && !churn.containsMatchIn(k)) Change(k, bv, av) else null
        }.toMutableList()
        // свежий журнал — всё, что похоже на звук/DSP, с момента «до»
        val dspLog = sh("logcat -d -v brief").lines()
            .filter { it.contains(Regex("dsp|eq|akm|delay|fader|balance|bass|treble|loud|reverb|echo|surround|field|setparam|set_param|mcu|serial|tty|i2c|spi|sound|audio_?hal|gain|volume|phase|filter|crossover", RegexOption.IGNORE_CASE)) }
            .filter { !it.contains("app.velrerel") }
            .takeLast(400)
        // set_param / ключ=значение в логе
        changes += params(c, dspLog)
        // The report lists each change as "key: old → new" with ∅ for a missing side, followed by
        // the filtered log.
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
        // Stamped name, so each learning pass keeps its own log file.
        val path = "/sdcard/Download/VelreRel_DSP/learn_${stamp()}.txt"
        runCatching {
            // Written to the app cache first and then copied by shell cp with chmod 666; a failure
            // only skips the file copy.
            File(c.cacheDir, "learn.txt").writeText(report)
            sh("cp '${File(c.cacheDir, "learn.txt").absolutePath}' '$path' && chmod 666 '$path'")
        }
        val res = Result(changes, dspLog, path)
        // Kept so the caller can show the latest pass again.
        last = res
        return res
    }

    private fun am(c: Context) = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** set_param-ключи из журнала и их текущие значения (AudioManager
     *  getParameters). Шумные ключи (PARAM_SKIP) пропускаем, берём не больше 30. */
    fun params(c: Context, log: List<String>): List<Change> {
        // LinkedHashMap keeps first-seen key order, while a later log line overwrites the value.
        val seen = LinkedHashMap<String, String>()
        for (l in log) {
            // Only lines that mention set_param / setparam (any case) are parsed.
            if (!l.contains(Regex("set_?param", RegexOption.IGNORE_CASE))) continue
            // Only the text after the first "aram" is searched, or the whole line if it is
            // missing. "set_parameters: dsp_gain=5;fader=2" gives dsp_gain → 5 and fader → 2.
            Regex("([A-Za-z_][A-Za-z0-9_.\\-]{2,40})=([^\\s;,\"')\\]]{1,40})").findAll(l.substringAfter("aram", l))
                .forEach { mt -> val k = mt.groupValues[1]; if (!PARAM_SKIP.containsMatchIn(k)) seen[k] = mt.groupValues[2] }
        }
        // At most 30 keys. Old is the current AudioManager value, and keys whose log value already
        // equals it are dropped.
        return seen.entries.take(30).map { Change("param/${it.key}", readParam(c, it.key), it.value) }.filter { it.old != it.new }
    }
    private fun readParam(c: Context, k: String): String? {
        val s = runCatching { am(c).getParameters(k) }.getOrNull() ?: return null
        // getParameters answers "k=v;k2=v2". The first piece for k is taken, and an empty value
        // reads as null.
        return s.split(';').map { it.trim() }.firstOrNull { it.startsWith("$k=") }?.substringAfter('=')?.ifEmpty { null }
    }

    /** Вывод `sh` может содержать строки `@rc=<код выхода>`.
     *  Успех — когда последний найденный код равен 0. Если код не найден,
     *  проверяем текстовые признаки ошибок (Permission denied, Invalid mixer…, «Exception»). */
    fun okOut(r: String): Boolean {
        // Output beginning with "ERR" is a failure whatever else it contains.
        if (r.startsWith("ERR")) return false
        // The last marker wins: "@rc=1\n@rc=0" counts as success.
        val rc = Regex("@rc=(\\d+)").findAll(r).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
        if (rc != null) return rc == 0
        // rc не увидели — берём признаки с текстом.
        return !r.contains(Regex("Exception|Permission denied|not permitted|Failed to|can't read|Invalid mixer|Error:", RegexOption.IGNORE_CASE))
    }

    // stop (пачка): пакеты складываем, форс-стоп отложенно одной пачкой.
    private fun stopLater(pk: Set<String>) {
        // Packages are added first, so a batch already scheduled still picks them up.
        stopPk.addAll(pk)
        if (stopQueued) return                                     // уже запланирован — просто пополняем набор
        stopQueued = true
        // Keeps batches at least 3 s apart, with a 300 ms minimum: a stop 1 s ago gives a 2000 ms
        // delay.
        val delay = maxOf(300L, stopAt + 3000 - System.currentTimeMillis())
        stopPool.schedule({
            // The flag is cleared before draining, so a package added during the drain either
            // joins this batch or schedules a new one.
            stopQueued = false; stopAt = System.currentTimeMillis()
            val all = stopPk.toList(); stopPk.removeAll(all.toSet())
            // Package names are reduced to letters, digits, dots and underscores before reaching
            // the shell.
            all.forEach { sh("am force-stop " + it.filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' }) }
        }, delay, TimeUnit.MILLISECONDS)
    }

    // Возвращает успех (по коду возврата команды).
    fun write(c: Context, key: String, v: String?, stop: MutableSet<String>? = null): Boolean {
        // A remote client never writes; the host does that.
        if (Remote.isClient()) return false
        // Single quotes are removed from the value, and clean also drops characters that would
        // break the sed expression used for prefs.
        val s = (v ?: "").replace("'", "")
        val clean = Regex("[#\\\\&<>\"\r\n]").replace(s, "")
        if (key.startsWith("settings/")) {
            // "settings/system/foo" gives namespace "system" and key "foo"; the namespace keeps
            // only letters.
            val (ns, k) = key.removePrefix("settings/").split('/', limit = 2)
            val nst = ns.filter { it.isLetter() }
            val kt = k.replace("'", "")
            // Both forms leave the last quote open; the line below closes it and appends the
            // exit-code echo that okOut reads.
            val cmd = if (v == null) "settings delete $nst '${kt}" else "settings put $nst '${kt}' '${s}"
            return okOut(sh(cmd + "'; echo @rc=\$?"))
        }
        if (key.startsWith("prop/")) {
            return okOut(sh("setprop '${key.removePrefix("prop/").replace("'", "")}' '" + s + "'; echo @rc=\$?"))
        } else if (key.startsWith("prefs/")) {
            val seg = key.removePrefix("prefs/").split('/', limit = 3)
            // Prefs files live in app data, so root and a full "package/file/key" path are
            // required.
            if (seg.size < 3 || !isRoot()) return false
            val (pkg, file, k) = seg.map { it.replace("'", "") }
            val path = "/data/data/$pkg/shared_prefs/$file"
            // подставить новое значение ключа в файл prefs
            val expr = "sed -i 's#\\(name=\"" + k + "\" value=\"\\)[^\"]*\"#\\1" + clean + "\"#; s#\\(name=\"" + k + "\">\\)[^<]*<#\\1" + clean + "<#' '" + path + "'; echo @rc=\$?"
            val ok = okOut(sh(expr))
            // The owning app is stopped only after a successful edit. Callers that pass a set
            // collect packages for one batched stop instead.
            if (ok) { if (stop != null) stop.add(pkg) else sh("am force-stop " + pkg.filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' }) }       // рестарт плеера только по успеху
            return ok
        } else if (key.startsWith("mix/")) {
            val nm = key.removePrefix("mix/").replace("'", "")
            val args = shArgs(clean)
            // tinymix is tried with both argument styles; @rc reflects the last command to run.
            val cmd = "tinymix '$nm' $args >/dev/null 2>&1 || tinymix set '" + nm + "' " + args + " >/dev/null 2>&1; echo @rc=\$?"
            return okOut(sh(cmd))
        } else if (key.startsWith("param/")) {
            // A null value cannot be sent as a parameter, so it fails.
            v ?: return false
            // Semicolons are removed because they separate pairs in a parameter string. A call
            // that does not throw counts as success.
            return try { am(c).setParameters(key.removePrefix("param/") + "=" + v.replace(";", "")); true } catch (_: Throwable) { false }
        } else if (key.startsWith("tw/")) {
            // регистр DSP: номер из ключа, значение — целое число
            val n = key.removePrefix("tw/").toIntOrNull() ?: return false
            // A register value must be a whole number; anything else fails without writing.
            val vi = v?.trim()?.toIntOrNull() ?: return false
            return TwDsp.writeReg(n, vi)
        }
        // Unknown key families (db/, file) cannot be written.
        return false
    }

    // Каждое слово значения — отдельный аргумент в одинарных кавычках (апострофы уже удалены).
    private fun shArgs(s: String): String =
        s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { "'$it'" }

    // Дважды переключает настройку между старым и новым значением, затем вызывает done в главном потоке.
    fun wiggle(c: Context, ch: Change, done: () -> Unit) {
        // Uses its own thread, not pushPool, and takes about 4.8 s. The order old, new, old, new
        // leaves the new value in place.
        Thread {
            repeat(2) {
                write(c, ch.key, ch.old); Thread.sleep(1200L)
                write(c, ch.key, ch.new); Thread.sleep(1200L)
            }
            // done runs on the main thread, so it can touch UI.
            Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }

    // ── режим «обучение»: флаг хранится в prefs ──
    fun bgOn(c: Context) = prefs(c).getBoolean("bg", false)
    /**
     * Dropping bgPrev makes the next poll take a fresh baseline instead of comparing across the
     * toggle.
     */
    fun setBg(c: Context, on: Boolean) { prefs(c).edit().putBoolean("bg", on).apply(); bgPrev = null }

    /**
     * Takes the package before the first "/" in the focus line: "…{… com.x.y/com.x.y.Main}" gives
     * "com.x.y". No match gives "".
     */
    fun foreground(): String =
        Regex("([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)/").find(sh("dumpsys window | grep -m1 -E 'mCurrentFocus|mFocusedApp'"))?.groupValues?.get(1) ?: ""
    // опрос идёт только пока Shizuku доступен и на экране DSP-плеер; изменения копятся в prefs как кандидаты
    fun bgTick(c: Context) {
        // Skips when a poll is running, the mode is off or Shizuku is not granted.
        if (bgBusy || !bgOn(c) || !ShizukuBridge.granted()) return
        bgBusy = true; bgPool.execute {
            try {
                val d = foreground()
                // A non-DSP app in front resets the baseline, so changes made elsewhere are never
                // recorded.
                if (d !in dspPackages(c)) { bgPrev = null; return@execute }            // плеер неактивен — сбрасываем слепок
                val now = snapshot(c)
                val before = bgPrev; bgPrev = now
                if (before == null) return@execute                         // первый слепок — сравнивать не с чем
                // Broader than finish's filter: brightness, music volume and safe-media keys are
                // also ignored, because they move during normal use.
                val noise = Regex("(time|uptime|boot|battery|wifi|bluetooth|location|screen|last_|stamp|ntp|net\\.|gsm\\.|ril\\.|usb|vold|dalvik|init\\.svc|tracing|heapprofd|bootanim|sysctl|logd|brightness|volume_music|audio\\.safemedia)", RegexOption.IGNORE_CASE)
                // Starts from the stored candidates so keys found in earlier polls are kept.
                val merged = candidates(c).associateBy { it.key }.toMutableMap()
                for (k in before.lines.keys + now.lines.keys) {
                    val a = before.lines[k]; val b = now.lines[k]
                    if (a == b || noise.containsMatchIn(k)) continue
                    // для уже известного ключа сохраняем первое старое значение
                    val old = merged[k]?.old ?: a
                    merged[k] = Change(k, old, b)
                }
                // saveCand keeps only the last 60 candidates.
                saveCand(c, merged.values.toList())
            } catch (_: Throwable) { /* ошибки опроса пропускаем */ }
            finally { bgBusy = false }
        }
    }
    /**
     * Candidates are JSON objects {k, o, n}; a missing o or n reads as null. Broken JSON gives an
     * empty list.
     */
    fun candidates(c: Context): List<Change> = runCatching {
        val arr = org.json.JSONArray(prefs(c).getString("cand", "[]"))
        (0 until arr.length()).map { val o = arr.getJSONObject(it)
            Change(o.getString("k"), o.optString("o").takeIf { o.has("o") }, o.optString("n").takeIf { o.has("n") }) }
    }.getOrDefault(emptyList())
    private fun saveCand(c: Context, l: List<Change>) {
        val arr = org.json.JSONArray()
        // The last 60 are kept; null sides are left out so they read back as null.
        l.takeLast(60).forEach { arr.put(org.json.JSONObject().put("k", it.key).apply { it.old?.let { o -> put("o", o) }; it.new?.let { n -> put("n", n) } }) }
        prefs(c).edit().putString("cand", arr.toString()).apply()
    }
    /**
     * Drops every candidate with that key.
     */
    fun dropCand(c: Context, key: String) = saveCand(c, candidates(c).filter { it.key != key })
    fun clearCand(c: Context) { prefs(c).edit().remove("cand").apply() }

    /**
     * Delay guesses from guess win first. The rules below then refine by channel: loudness, phase,
     * high-pass, low-pass, channel level, bass boost. Otherwise guess's answer stands.
     */
    fun guessCh(ch: Change): String? { val k = ch.key.lowercase(); val base = guess(ch.key)
        val chan = Regex("(ПЛ|ПП|ЗЛ|ЗП)$").find(guessChan(k) ?: "")?.value
        if (base?.startsWith("Задержка") == true) return base
        // Both values switch-like (0/1, on/off, true/false, empty) means a Loudness toggle;
        // otherwise it is treated as a loudness strength.
        if ("loud" in k) { return if (isSwitchValue(ch.old) && isSwitchValue(ch.new)) "Loudness" else "Тонкомпенсация" }
        if (chan != null && Regex("phase|polar|invert|inv(_|$)").containsMatchIn(k)) return "Фаза $chan"
        if (chan != null && Regex("hpf|high_?pass|(^|[^a-z])hp([^a-z]|$)").containsMatchIn(k)) return "ФВЧ $chan"
        if (chan != null && Regex("lpf|low_?pass|(^|[^a-z])lp([^a-z]|$)").containsMatchIn(k)) return "ФНЧ $chan"
        // "dsp_fl_gain" gives "Громкость канала ПЛ". A key mentioning eq or band stays with the
        // equaliser guess.
        if (chan != null && Regex("gain|vol|level|lvl").containsMatchIn(k) && !Regex("eq|band").containsMatchIn(k)) return "Громкость канала $chan"
        if (Regex("bass_?boost|bassboost|bbe|bb_?(gain|level)").containsMatchIn(k)) return "Бас-буст (сила)"
        return base
    }
    /**
     * A null value gives null, which is not in the set, so a missing side is not switch-like.
     */
    private fun isSwitchValue(v: String?) = v?.trim()?.lowercase() in setOf("0", "1", "true", "false", "", "off", "on")
    /**
     * The first rule that matches wins, so "fl_rr" gives ПЛ. The suffixes _0 to _3 map to the four
     * channels in CH order.
     */
    private fun guessChan(k: String): String? = when {
        Regex("(^|[^a-z])(fl|lf|front_?l|frontleft|left_?front)([^a-z]|$)|_0$").containsMatchIn(k) -> "ПЛ"
        Regex("(^|[^a-z])(fr|rf|front_?r|frontright|right_?front)([^a-z]|$)|_1$").containsMatchIn(k) -> "ПП"
        Regex("(^|[^a-z])(rl|lr|rear_?l|rearleft|left_?rear)([^a-z]|$)|_2$").containsMatchIn(k) -> "ЗЛ"
        Regex("(^|[^a-z])(rr|rear_?r|rearright|right_?rear)([^a-z]|$)|_3$").containsMatchIn(k) -> "ЗП"
        else -> null
    }

    // Likelihood ranking: the platform names its DSP keys, so the key that moved
    // is processing-relevant, and a key that moved to a clean numeric reading
    // beats one that moved into an opaque encoded blob.
    fun rank(l: List<Change>): List<Change> {
        // Score: 10 when the key names a sound word, 5 when the new value parses as a number, +2
        // for registers and −2 for prefs/db/file keys. "prop/dsp.eq" → "5" scores 15, a prefs key
        // with a word and a text value scores 8.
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
        // Same channel rules as guessChan, applied to the lowercased key.
        val k = key.lowercase()
        val ch = when {
            k.contains(Regex("(^|[^a-z])(fl|lf|front_?l|frontleft|left_?front)([^a-z]|$)|_0$")) -> "ПЛ"
            k.contains(Regex("(^|[^a-z])(fr|rf|front_?r|frontright|right_?front)([^a-z]|$)|_1$")) -> "ПП"
            k.contains(Regex("(^|[^a-z])(rl|lr|rear_?l|rearleft|left_?rear)([^a-z]|$)|_2$")) -> "ЗЛ"
            k.contains(Regex("(^|[^a-z])(rr|rear_?r|rearright|right_?rear)([^a-z]|$)|_3$")) -> "ЗП"
            else -> null
        }
        // A delay-like key counts only with a channel; otherwise it falls through to the later
        // rules.
        if (k.contains(Regex("delay|dly|time_?align|distance|dist")) && ch != null) return "Задержка $ch"
        if (k.contains("fade")) return "Фейдер"
        if (k.contains("balance") || k.contains(Regex("(^|[^a-z])bal"))) return "Баланс"
        if (k.contains("loud")) return "Тонкомпенсация"
        if (k.contains(Regex("reverb|rvb|hall|room"))) return "Реверберация магнитолы"
        if (k.contains("echo")) return "Эхо магнитолы"
        if (k.contains(Regex("surround|sound_?field|stage|3d|space|virtuali"))) return "Звуковое поле магнитолы"
        // Order matters: "sub_bass" gives Сабвуфер because sub is tested before bass, and any key
        // with gain that matched nothing earlier is taken as equaliser.
        if (k.contains("sub")) return "Сабвуфер"
        if (k.contains("bass")) return "Бас"
        if (k.contains("phase")) return "Фаза"
        if (k.contains(Regex("eq|band|gain"))) return "Эквалайзер"
        return null
    }

    /**
     * Learned knobs, candidates, history and flags share this preferences file, which is separate
     * from the "learn" file used for the zip URI.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("hu_learn", Context.MODE_PRIVATE)

    // Host-resolved capability → knob list (positional per channel) for a follower.
    private fun hostHas(k: String): Array<Knob?> {
        // Position i gets the hostKnob placeholder when element i of array k is true, otherwise
        // null. Four positions, in CH order.
        val o = Dev.h(); val a = o?.optJSONArray(k)
        return Array(4) { if (a != null && a.optBoolean(it)) hostKnob else null }
    }

    fun knobs(c: Context): List<Knob> {
        // A client only knows knob names; key is empty and scale 0, so they cannot be written or
        // converted.
        if (Remote.isClient()) { // knob names come from the host
            return Dev.h()?.optJSONArray("kn")?.let { a -> (0 until a.length()).map { Knob(a.optString(it), "", null) } } ?: emptyList()
        }
        return try {
            // Stored fields: n name, k key, s stock, u unit, sc scale, on, of offset. Broken JSON
            // yields an empty list.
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
            // A non-numeric new value cannot be calibrated, so it is stored as a plain knob.
            val raw = ch.new?.trim()?.toDoubleOrNull() ?: return remember(c, name, ch)
            // Shown centimetres are divided by 34.3 (343 cm → 10). ms, hz and db pass through, and
            // any other unit gives 0.
            val sclShown = when (unit) { "cm" -> shown / 34.3; "ms", "hz", "db" -> shown; else -> 0.0 }
            // negative shown values are only allowed for "db"
            val scale = if (unit == "raw" || (unit != "db" && sclShown <= 0.0) || sclShown == 0.0) 0.0 else raw / sclShown  // scale = raw per actual unit
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            arr.put(JSONObject().put("n", name).put("k", ch.key).put("u", unit).put("sc", scale)
                .also { if (ch.old != null) it.put("s", ch.old) })
            // saveKnobs records the previous list in the history first, so stepBack can undo this.
            saveKnobs(c, arr.toString()); kindCache = null
        } catch (t: Throwable) { throw t }
    }

    // Linear calibration from two learned positions: store scale and offset, so
    // non-zero-origin registers convert correctly for setting and reading.
    fun remember2(c: Context, name: String, ch: Change, unit: String, was: Double, now: Double): Boolean {
        try {
            // Two readings at two dial positions define a line. Equal positions or equal raw
            // values give no slope and store nothing.
            val o = ch.old?.trim()?.toDoubleOrNull(); val n = ch.new?.trim()?.toDoubleOrNull()
            val da = now - was
            if (o == null || n == null || kotlin.math.abs(da) < 1e-9 || o == n) return false
            // was 0 → raw 100, now 10 → raw 200 gives sc 10 and of 100; raw(10) = 100 + 100 =
            // "200" checks back.
            val sc = (n - o) / da; val of = n - sc * now
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            arr.put(JSONObject().put("n", name).put("k", ch.key).put("u", unit).put("sc", sc).put("of", of).put("s", ch.old))
            saveKnobs(c, arr.toString()); kindCache = null; return true
        } catch (t: Throwable) { throw t }
    }

    fun rememberSwitch(c: Context, name: String, ch: Change) {   // 2-state
        try {
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            // Switch knobs need no scale: s holds the off value and on holds the new value.
            arr.put(JSONObject().put("n", name).put("k", ch.key).put("u", "sw")
                .also { if (ch.old != null) it.put("s", ch.old); if (ch.new != null) it.put("on", ch.new) })
            saveKnobs(c, arr.toString()); kindCache = null
        } catch (t: Throwable) { throw t }
    }
    fun remember(c: Context, name: String, ch: Change) {
        try {
            val arr = JSONArray(prefs(c).getString("knobs", "[]"))
            // Stored without unit or scale, so it reads back with scale 0 and unit "".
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
        // Prefixes are tested in order. A name that fits none gives "", which parseProfile treats
        // as a generic knob.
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
        // The id is this device's fingerprint, which Profile.sameUnit compares against on import.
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
            // Knobs are exported with their kind, so an importer can check them without knowing
            // the wizard's names.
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
        // Indented by one space for readability.
        return root.toString(1)
    }

    /** Разбор профиля DSP из JSON: годные ручки и предупреждения по остальным. */
    fun parseProfile(txt: String): Profile {
        // Text that is not a JSON object becomes an error profile with no knobs.
        val j = runCatching { JSONObject(txt) }.getOrNull()
            ?: return Profile("", "", emptyList(), emptyList(), "Файл не похож на профиль DSP")
        val arr = j.optJSONArray("knobs")
            ?: return Profile("", "", emptyList(), emptyList(), "В файле нет ручек DSP")
        val knobs = ArrayList<Knob>()
        val warn = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            // Each bad entry adds a warning and is skipped; the rest of the list is still read.
            if (o == null) { warn.add("#${i + 1}: не объект"); continue }
            val name = o.optString("name").trim()
            val key = o.optString("key").trim()
            val unit = o.optString("unit").trim()
            val scale = o.optDouble("scale", 0.0)
            val off = o.optDouble("off", 0.0)
            // An explicit JSON null for stock or on reads the same as a missing field.
            val stock = if (o.has("stock") && !o.isNull("stock")) o.optString("stock") else null
            val on = if (o.has("on") && !o.isNull("on")) o.optString("on") else null
            // Что не в порядке с ручкой; null = годна.
            val err: String? = when {
                // Names must have 1–60 characters with no control characters below 0x20.
                name.isEmpty() || name.length > 60 || name.any { it.code < 0x20 } -> "нет имени"
                !KEY_OK.matches(key) -> "ключ записи не разрешён"
                unit !in UNITS -> "неизвестная единица «$unit»"
                // Non-finite numbers and magnitudes over one million are rejected for both scale
                // and offset.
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
            // Kind rules decide the rest. "Задержка ПЛ" with scale 0 fails with the no-scale
            // warning, "Фаза ЗП" passes only as sw with an on value, and an unknown name passes
            // only with unit "" or sw.
            if (err != null) { warn.add("$name: $err"); continue }
            knobs.add(Knob(name, key, stock, unit, scale, on, off))
        }
        // An error is set only when nothing passed, so one good knob among bad ones still imports.
        val empty = if (knobs.isEmpty()) "В профиле нет годных ручек" else null
        return Profile(j.optString("id"), j.optString("source"), knobs, warn, empty)
    }

    /** Слить ручки в сохранённый список; повторное применение — ничего не добавит. */
    fun mergeKnobs(have: JSONArray, add: List<Knob>): Pair<JSONArray, Int> {
        // Duplicates are judged by name only: a knob whose name already exists is not added, even
        // if its key differs.
        val names = HashSet<String>()
        for (i in 0 until have.length()) {
            have.optJSONObject(i)?.optString("n")?.let { names.add(it) }
        }
        // Works on a copy so the caller's array is not changed.
        val out = JSONArray(have.toString())
        var added = 0
        for (k in add) {
            if (k.name in names) continue
            val o = JSONObject().put("n", k.name).put("k", k.key).put("u", k.unit).put("sc", k.scale)
            // A zero offset is left out, matching how remember writes knobs.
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
        val have = runCatching { JSONArray(prefs(c).getString("knobs", "[]")) }.getOrElse { JSONArray() }
        val (out, added) = mergeKnobs(have, p.knobs)
        // Nothing is saved when nothing was added, so re-importing the same profile adds no
        // history entry.
        if (added > 0) { saveKnobs(c, out.toString()); kindCache = null }
        return added
    }

    /**
     * Channel order used everywhere: front-left, front-right, rear-left, rear-right, indexes 0 to
     * 3.
     */
    val CH = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")

    /** Протокол: хост кнобы не возит — только «выучен ли тип». */
    private val hostKnob = Knob("пульт", "", null)
    /**
     * Placeholder returned for all four channels while the AK7604 path is active; its ms unit and
     * scale let raw and value convert.
     */
    private val akKnob = Knob("AK7604", "ak7604", null, "ms", 100.0, "1")
    /**
     * Same role on the FYT path, with its own scale.
     */
    private val fytKnob = Knob("FYT", "fyt", null, "ms", 12.5, "1")

    /** Ровно 4 канальные ручки для акта (порядок ПЛ,ПП,ЗЛ,ЗП, null = нет канала). */
    fun kindKnobs(c: Context, kind: String): Array<Knob?> {
        // A client only knows which channels the host has learned, so it gets placeholders, never
        // real keys.
        if (Remote.isClient()) {
            val arr = Dev.ho("kk").optJSONArray(kind)
            return Array(4) { if (arr != null && arr.optBoolean(it)) hostKnob else null }
        }
        // Chip paths take precedence: AK7604 covers every kind, and FYT covers only the level
        // kind.
        if (Ak7604.active(c)) return Array(4) { akKnob }
        if (kind == "lvl" && FytDsp.lvlOn(c)) return Array(4) { fytKnob }
        return learnedKind(c, kind)
    }

    private fun learnedKind(c: Context, kind: String): Array<Knob?> {
        // An unknown kind code has no prefix and gives four nulls.
        val prefix = KINDS[kind] ?: return arrayOfNulls(4)
        val list = knobs(c)
        return Array(4) { i ->
            for (g in list.indices.reversed()) {
                val k = list[g]
                // Scans from the end so the latest stored entry for a channel wins. A switch
                // qualifies without a scale; a level knob needs a non-zero scale, and any other
                // knob needs a positive scale.
                if (k.name == "$prefix ${CH[i]}" && (k.unit == "sw" || k.scale > 0 || (kind == "lvl" && k.scale != 0.0))) return@Array k
            }
            // No qualifying knob leaves that channel null.
            null
        }
    }

    /** Доступные типы ручек и их каналы. В клиенте — ровно то, что прислал хост. */
    fun chipKinds(c: Context): Set<String> {
        // Clients use exactly what the host sent.
        if (Remote.isClient()) return Remote.hostKinds
        // AK7604 offers every kind, with no per-channel entries.
        if (Ak7604.active(c)) return KINDS.keys + setOf("eq", "bb", "ld")
        var set = kindCache
        if (set == null) {
            // A kind counts only when channels 0 and 1 are both learned. It then adds entries such
            // as "lvl:0" and "lvl:2" for each learned channel.
            set = KINDS.keys.filter { k -> learnedKind(c, k).let { it[0] != null && it[1] != null } }
                .flatMap { k -> listOf(k) + learnedKind(c, k).indices.filter { i -> learnedKind(c, k)[i] != null }.map { "$k:$it" } }
                .toSet() + extras(c)
            // The cache holds only learned kinds. The FYT and TwDsp additions below are checked
            // again on every call.
            kindCache = set
        }
        return set + (if (FytDsp.lvlOn(c)) setOf("lvl") else emptySet()) +
            (if (TwDsp.on(c)) setOf("eq") else emptySet())
    }

    private fun extras(c: Context): Set<String> {
        val l = knobs(c)
        val out = HashSet<String>()
        // EQ and bass-boost knobs need a scale, while Loudness counts only as a switch.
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

    /** Waits up to 5 s for the push thread to finish what is queued. */
    internal fun drain() {
        // pushPool has one thread, so an empty task finishing means everything queued before it
        // has run. A timeout or error is ignored.
        runCatching { pushPool.submit {}.get(5L, TimeUnit.SECONDS) }
    }

    fun onShizuku() {
        // Asks tick for a pass 1.5 s after Shizuku becomes available.
        due.add(SystemClock.elapsedRealtime() + 1500)
    }

    /**
     * Two passes after wake, at 2 s and 10 s, because the unit may reset its DSP a little later.
     */
    fun onWake() {
        val now = SystemClock.elapsedRealtime()
        due.add(now + 2000)
        due.add(now + 10000)
    }

    fun tick(c: Context, p: Params) {
        val now = SystemClock.elapsedRealtime()
        // The TwDsp heal runs at most once a minute, unless TwDsp reports drift, and only in
        // engine mode (not huDelay).
        if (p.enabled && !p.huDelay && !Remote.isClient()
            && (TwDsp.drift || now >= twNext) && TwDsp.engaged(c)
        ) {
            twNext = now + 60000
            // Params are copied because the caller may change them before the queued task runs.
            val params = p.copy()
            pushPool.execute {
                runCatching {
                    TwDsp.heal(c, params) {
                        // The guard allows a heal only when no DSP app is in front and "tw" has
                        // not flapped. If the foreground check fails, the app counts as absent.
                        runCatching { !dspPackages(c).contains(foreground()) }.getOrDefault(true) && !flap("tw")
                    }
                }
            }
        }
        if (p.enabled && !p.huDelay && !Remote.isClient()) {
            // Takes every deadline up to now, inclusive, and removes it, so each scheduled moment
            // fires once.
            val hit = due.headSet(now, true)
            val empty = hit.isEmpty()
            hit.clear()
            // Without a scheduled pass, a failed AK7604 flat push is retried at most every 30 s,
            // and only while flat is wanted and the chip path is active.
            val akRetry = empty && flatWanted(c) && Ak7604.failed() && now >= akFlatRetry &&
                runCatching { Ak7604.active(c) }.getOrDefault(false)
            if (akRetry) {
                akFlatRetry = now + 30000
            }
            if ((!empty || akRetry) && flatWanted(c)) {
                val params = p.copy()
                pushPool.execute {
                    runCatching {
                        if (Ak7604.active(c)) {
                            if (!Ak7604.isFlat(c) || Ak7604.failed() || Ak7604.verify() > 0) {
                                Ak7604.pushFlat(c)
                            }
                        } else {
                            // Clearing sentK makes send rewrite every flat value, since the unit
                            // may have reset after sleep.
                            sentK.clear()
                            pushFlat(c, params)
                        }
                    }
                }
            }
        }
        // A long gap between ticks means the device slept: schedule extra passes.
        if (lastTick != 0L && now - lastTick > 20000L) {
            due.add(now + 3000)
            due.add(now + 15000)
        }
        lastTick = now
        // The head-unit DSP check runs only outside a learning session and when no check is
        // already queued.
        if (p.enabled && p.huDelay && before == null && !checking && !Remote.isClient()) {
            val hit = due.headSet(now, true)
            val fired = hit.isNotEmpty()
            hit.clear()
            val periodic = now >= nextPer
            if (periodic) {
                nextPer = now + 60000
            }
            // The minute timer or TwDsp drift triggers a light check.
            val scheduled = periodic || TwDsp.drift
            // Any refused write on this path or the chip paths counts as stuck and earns retries.
            val stuck = pending || FytDsp.pending || Ak7604.failed()
            if (!stuck) {
                retries = 0
            }
            val retry = stuck && now >= retryAt
            if (fired || scheduled || retry) {
                if (retry) {
                    retries++
                    retryAt = now + if (retries > 4) 120000 else 15000
                }
                checking = true
                val params = p.copy()
                pushPool.execute {
                    try {
                        // Scheduled deadlines and retries ask for a full check; the minute timer
                        // alone asks for a light one.
                        check(c, params, fired || retry)
                    } catch (_: Throwable) {
                    }
                    // Reset after any outcome, because the catch swallows errors, so tick can
                    // queue the next check.
                    checking = false
                }
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun check(c: Context, q: Params, full: Boolean): Int {
        // Clients never check; the host does.
        if (Remote.isClient()) return 0
        if (Ak7604.active(c)) {
            if (full) {
                // On the AK7604 path only a full check verifies. A mismatch or an earlier failure
                // triggers a push, and the mismatch count is returned.
                val bad = runCatching { Ak7604.verify() }.getOrDefault(0)
                if (bad > 0 || Ak7604.failed()) {
                    Ak7604.push(c, q)
                }
                return bad
            }
            return 0
        }
        if (FytDsp.on(c) && full) {
            // The pending flag is cleared before the push, so a new failure sets it again.
            FytDsp.pending = false
            FytDsp.pushNow(c, q)
        }
        // A full check on an engaged TwDsp resends when TwDsp.differs is null and heals otherwise,
        // adding nothing to the count. Otherwise, when drifting or in a light pass, a heal that
        // returns true counts as one divergence.
        var diverged = if (full && TwDsp.engaged(c)) {
            if (TwDsp.differs() == null) {
                TwDsp.resend()
                TwDsp.pushNow(c, q)
            } else {
                TwDsp.heal(c, q)
            }
            0
        } else if (TwDsp.engaged(c) && (TwDsp.drift || !full) && TwDsp.heal(c, q) {
                runCatching { !dspPackages(c).contains(foreground()) }.getOrDefault(true) && !flap("tw")
            }
        ) {
            1
        } else {
            0
        }
        // desired is empty outside huDelay mode, so nothing else is checked then.
        val want = desired(c, q)
        if (want.isEmpty()) return 0
        val have = readMany(c, want.keys)
        // Only keys with a readable current value are compared. A null reading, or a key family
        // readMany doesn't cover, never counts as off.
        val off = want.filter { (k, v) ->
            val cur = have[k]
            cur != null && !same(cur, v)
        }
        // Leave the values alone while a DSP app is in the foreground.
        if (off.isNotEmpty() && runCatching { dspPackages(c).contains(foreground()) }.getOrDefault(false)) {
            return 0
        }
        // A key that has flapped three times in ten minutes is left alone. Others are removed from
        // sentK so send writes them again.
        for (k in off.keys) {
            if (!flap(k)) {
                sentK.remove(k)
                diverged++
            }
        }
        if (diverged > 0) {
            Engine.note("DSP магнитолы: сверка — разошлось $diverged, досылаю")
        }
        // Sends on divergence or while earlier writes are still pending; send itself skips keys
        // already sent.
        if (diverged > 0 || pending) {
            send(c, want)
        }
        return diverged
    }

    /**
     * Equal after trimming, or numerically within 1e-6: "5" and "5.0" count as the same.
     */
    private fun same(a: String, b: String): Boolean {
        val x = a.trim()
        val y = b.trim()
        if (x == y) return true
        val dx = x.toDoubleOrNull()
        val dy = y.toDoubleOrNull()
        return dx != null && dy != null && Math.abs(dx - dy) < 1e-06
    }

    /** True once [k] was re-sent 3 times within the last 10 minutes. */
    private fun flap(k: String): Boolean {
        val now = System.currentTimeMillis()
        val hits = flaps.getOrPut(k) { Collections.synchronizedList(ArrayList()) }
        synchronized(hits) {
            // Hits older than ten minutes are dropped first. The fourth re-send of a key within
            // that window returns true and is not recorded.
            hits.removeAll { now - it > 600000L }
            if (hits.size < 3) {
                hits.add(now)
                return false
            }
        }
        return true
    }

    @Throws(IOException::class)
    fun readMany(c: Context, keys: Collection<String>): Map<String, String?> {
        val out = HashMap<String, String?>()
        // Settings and props are read in one shell round trip; other families have their own
        // readers below.
        val shell = keys.filter { it.startsWith("settings/") || it.startsWith("prop/") }
        if (shell.isNotEmpty()) {
            // One shell call for all keys; each answer is preceded by an "@@<index>" marker line.
            val cmd = StringBuilder()
            shell.forEachIndexed { i, k ->
                cmd.append("echo @@$i; ")
                if (k.startsWith("settings/")) {
                    val (ns, name) = k.removePrefix("settings/").split('/', limit = 2)
                    val table = ns.filter { it.isLetter() }
                    cmd.append("settings get $table '${name.replace("'", "")}'; ")
                } else {
                    cmd.append("getprop '${k.removePrefix("prop/").replace("'", "")}'; ")
                }
            }
            // Reply such as "@@0\n1\n@@1\n\n". Text after each marker belongs to that key, so key
            // 0 reads "1" and key 1 reads empty, which becomes null.
            val raw = sh(cmd.toString())
            // On a bridge error nothing is filled in, so these keys stay absent from the result.
            if (!raw.startsWith("ERR")) {
                var idx = -1
                val buf = StringBuilder()
                // Stores the collected text for the current index. It runs at each new marker and
                // once at the end.
                fun flush() {
                    if (idx >= 0 && idx < shell.size) {
                        val v = buf.toString().trim()
                        // settings get prints "null" for a missing key, which reads as null just
                        // like empty output.
                        out[shell[idx]] = if (v.isEmpty() || v == "null") null else v
                    }
                }
                for (line in raw.lines()) {
                    val m = Regex("^@@(\\d+)$").find(line.trim())
                    if (m != null) {
                        flush()
                        idx = m.groupValues[1].toInt()
                        buf.setLength(0)
                        continue
                    }
                    // Lines before the first marker are ignored.
                    if (idx >= 0) {
                        buf.append(line)
                        buf.append('\n')
                    }
                }
                flush()
            }
        }
        if (keys.any { it.startsWith("tw/") }) {
            val regs = TwDsp.readRegs()
            for (k in keys) {
                if (k.startsWith("tw/")) {
                    // Register bytes read as unsigned decimals. A bad index or no register copy
                    // gives null.
                    out[k] = k.removePrefix("tw/").toIntOrNull()
                        ?.let { regs?.getOrNull(it) }
                        ?.let { (it.toInt() and 0xff).toString() }
                }
            }
        }
        if (keys.any { it.startsWith("mix/") }) {
            val mix = mixer()
            for (k in keys) {
                if (k.startsWith("mix/")) {
                    out[k] = mix[k.removePrefix("mix/")]
                }
            }
        }
        // Each param key needs its own getParameters call.
        for (k in keys) {
            if (k.startsWith("param/")) {
                out[k] = readParam(c, k.removePrefix("param/"))
            }
        }
        return out
    }

    fun forget(c: Context) {
        // The knobs are removed without a history entry or restore, unlike saveKnobs and
        // resetLearning.
        prefs(c).edit().remove("knobs").apply()
        kindCache = null
    }

    /** Сохраняет реестр рычагов; прежний реестр уходит в журнал отката. */
    private fun saveKnobs(c: Context, json: String) {
        val sp = prefs(c)
        val prev = sp.getString("knobs", "[]") ?: "[]"
        // An unchanged list records no history step.
        if (prev != json) {
            // прежний регистр — в журнал отката
            val h = hist(c)
            h.put(prev)
            // Keeps at most 100 earlier lists, dropping the oldest.
            while (h.length() > 100) h.remove(0)
            sp.edit().putString("knobs", json).putString("hist", h.toString()).apply()
            // Once anything has been touched, the restore script is rewritten so it covers the new
            // knob list.
            if (touched(c)) guardSoon(c)
        }
        kindCache = null
    }

    /** Журнал снимков регистра — лестница «шаг назад». JSON-массив строк в prefs,
     *  без бюджета по байтам: глубина — это число записей, а не размер карты. */
    private fun hist(c: Context): org.json.JSONArray =
        runCatching { org.json.JSONArray(prefs(c).getString("hist", "[]")) }.getOrDefault(org.json.JSONArray())

    /**
     * Each step is one earlier knob list.
     */
    fun undoSteps(c: Context): Int = hist(c).length()

    /** Один шаг назад: возвращает регистр из журнала как текущий. Рычаги, которых
     *  в нём больше нет, возвращаются к заводскому значению; возвращает их имена.
     *  Журнал пуст — пустой список. */
    fun stepBack(c: Context): List<String> {
        val h = hist(c)
        if (h.length() == 0) return emptyList()
        val prev = h.getString(h.length() - 1)
        h.remove(h.length() - 1)
        val cur = knobs(c)
        // The previous list is written back directly, without going through saveKnobs, so the undo
        // itself adds no history entry.
        prefs(c).edit().putString("knobs", prev).putString("hist", h.toString()).apply()
        kindCache = null
        if (touched(c)) guardSoon(c)
        val now = knobs(c)
        // рычаги, пропавшие после отката
        val terms = cur.filter { k -> now.none { it.key == k.key } }
        // Knobs missing from the restored list get their stock value back on the push thread, but
        // only if anything was ever written.
        if (terms.isNotEmpty() && prefs(c).getBoolean("touched", false)) pushPool.execute {
            runCatching {
                val stopped = LinkedHashSet<String>()
                for (k in terms) {
                    write(c, k.key, k.stock, stopped)
                    sentK.remove(k.key)
                }
                if (stopped.isNotEmpty()) stopLater(stopped)
            }
        }
        // The surviving knobs must be sent again, because their keys may now belong to different
        // entries.
        sentK.clear()
        return terms.map { it.name }.distinct()
    }

    /** Сброс реестра — приложение «забывает» свои рычаги, а тронутые
     *  регуляторы возвращаются к заводским значениям. */
    fun resetLearning(c: Context) {
        val cur = knobs(c)
        // The restore task keeps the current list, so the writes use the old knobs even though the
        // list is emptied right after.
        if (cur.isNotEmpty() && prefs(c).getBoolean("touched", false)) pushPool.execute {
            runCatching {
                val stopped = LinkedHashSet<String>()
                for (k in cur) write(c, k.key, k.stock, stopped)
                if (stopped.isNotEmpty()) stopLater(stopped)
            }
            sentK.clear()
        }
        // The old list goes into the history, so stepBack can bring the learning back.
        saveKnobs(c, "[]")
        prefs(c).edit().putBoolean("done", false).apply()
        clearCand(c)
        // Also drops the last result and any running baseline.
        last = null; before = null
    }

    fun isDone(c: Context) = prefs(c).getBoolean("done", false)
    fun setDone(c: Context, v: Boolean) = prefs(c).edit().putBoolean("done", v).apply()

    fun progress(c: Context): Prog {
        var done = 0
        val missing = ArrayList<String>()
        fun put(ok: Boolean, label: String) { if (ok) done++ else missing.add(label) }
        // Seventeen items in all: four delays, four levels and four phases, one each for high-pass
        // and low-pass, and eq, bass boost and Loudness. With all delays and levels learned and
        // nothing else, the result is 8 of 17.
        val delays = delayKnobs(c)
        for (i in 0 until 4) put(delays[i] != null, "Задержка ${CH[i]}")
        val levels = kindKnobs(c, "lvl")
        for (i in 0 until 4) put(levels[i] != null, "Громкость канала ${CH[i]}")
        val phases = kindKnobs(c, "inv")
        for (i in 0 until 4) put(phases[i] != null, "Фаза ${CH[i]}")
        put(kindKnobs(c, "hp").any { it != null }, "ФВЧ")
        put(kindKnobs(c, "lp").any { it != null }, "ФНЧ")
        val ks = chipKinds(c)
        put("eq" in ks, "Эквалайзер")
        put("bb" in ks, "Бас-буст (сила)")
        put("ld" in ks, "Loudness")
        return Prog(done, done + missing.size, missing)
    }

    /** Забрать всё прочитанное из DSP магнитолы в профиль.
     *
     *  Нет регулятора → поле остаётся как есть. */
    fun importTo(c: Context, p: Params): String {
        // Clients are told to import on the unit itself.
        if (Remote.isClient()) return "Забрать настройки — на магнитоле"
        // у известного чипа свой импорт
        if (Ak7604.known(c)) return Ak7604.importTo(c, p)
        val taken = ArrayList<String>()
        val knobs = knobs(c)
        val mstatus = TwDsp.importTo(c, p)
        if (mstatus != null) {
            // TwDsp reporting an equaliser sets eqChip when TwDsp wants it. Any other status ends
            // the import only when no knobs are learned.
            if (mstatus == "эквалайзер") { taken.add(mstatus); if (TwDsp.wanted(c)) p.eqChip = true }
            // при выученных рычагах не возвращаемся — их берём ниже
            else if (knobs.isEmpty()) return mstatus
        }
        if (FytDsp.on(c)) { if (FytDsp.importTo(p)) taken.add("задержки") }
        for (i in 0..3) {
            val ch = p.corners[i]
            // findLast takes the latest stored knob of that name; a value that can't be read or
            // converted leaves the field unchanged.
            val ms = knobs.findLast { it.name == "Задержка ${CH[i]}" && it.scale > 0 }
                ?.let { it.value(read(c, it.key)) }
            if (ms != null) {
                // Values are clamped to the profile's range, so a raw reading that converts to 25
                // ms becomes 20.
                ch.ms = ms.coerceIn(0.0, 20.0)
                taken.add("задержки")
            }
            val db = knobs.findLast { it.name == "Громкость канала ${CH[i]}" && it.scale != 0.0 }
                ?.let { it.value(read(c, it.key)) }
            if (db != null) {
                ch.db = db.coerceIn(-24.0, 12.0)
                taken.add("уровни")
            }
            val inv = knobs.findLast { it.name == "Фаза ${CH[i]}" && it.unit == "sw" }
                ?.let { read(c, it.key) }?.trim()
            if (inv != null) {
                // Phase is inverted when the current raw value equals the knob's on value.
                ch.inv = inv == knobs.findLast { it.name == "Фаза ${CH[i]}" && it.unit == "sw" }
                    ?.on?.trim()
                taken.add("фаза")
            }
            val hp = knobs.findLast { it.name == "ФВЧ ${CH[i]}" && it.scale > 0 }
                ?.let { it.value(read(c, it.key)) }
            if (hp != null) {
                ch.hp = hp.coerceIn(0.0, 500.0)
                taken.add("ФВЧ")
            }
            val lp = knobs.findLast { it.name == "ФНЧ ${CH[i]}" && it.scale > 0 }
                ?.let { it.value(read(c, it.key)) }
            if (lp != null) {
                ch.lp = lp.coerceIn(0.0, 20000.0)
                taken.add("ФНЧ")
            }
        }
        // задержки взяты с головы — источник задержек ручной
        if (taken.contains("задержки")) p.delaySrc = "manual"
        // сила ниже 0.5 дБ — бас-буст выключен
        knobs.findLast { it.name == "Бас-буст (сила)" && it.scale != 0.0 }
            ?.let { it.value(read(c, it.key)) }?.let {
                // A strength of 0.3 dB gives bbDb 0.3 with bbOn false.
                p.bbDb = it.coerceIn(0.0, 12.0)
                p.bbOn = it >= 0.5
                p.chipFx = true
                taken.add("бас-буст")
            }
        // Loudness — тумблер: включён, если значение совпадает с on
        knobs.findLast { it.name == "Loudness" && it.unit == "sw" }
            ?.let { read(c, it.key) }?.trim()
            ?.let {
                // Loudness is on exactly when the raw value equals the knob's on value.
                p.smartLoud = it == knobs.findLast { k -> k.name == "Loudness" && k.unit == "sw" }
                    ?.on?.trim()
                p.chipFx = true
                taken.add("Loudness")
            }
        // EQ bands whose value can't be read are left out, and eqTarget is replaced only if at
        // least one band was read.
        val eq = eqKnobs(c).mapNotNull { (f, k) ->
            (k.value(read(c, k.key)))?.let { f to it }
        }
        if (eq.isNotEmpty()) {
            p.eqTarget = eq
            p.eqChip = true
            taken.add("эквалайзер")
        }
        // Labels go through L.t before joining; repeated categories appear once.
        return if (taken.isEmpty()) "Нечего забирать: регуляторы родного DSP ещё не выучены."
        else "Забрал из DSP магнитолы: ${taken.distinct().joinToString(", ") { L.t(it) }}."
    }

    /**
     * Clears every send record, so the next pass rewrites all knobs and chip values.
     */
    fun resync() {
        sentK.clear()
        Ak7604.resend()
        FytDsp.resend()
        TwDsp.resend()
    }

    fun touch(c: Context) {
        // The flag is read before it is set, so only the first touch writes the guard script.
        val was = prefs(c).getBoolean("touched", false)
        prefs(c).edit().putBoolean("touched", true).apply()
        // первое касание — ставим защиту
        if (!was) guardSoon(c)
    }

    /** Shell commands that put every knob back to its stock value: `settings put` (or `settings delete` when
     *  there is no stock value), `setprop`, `tinymix` in both syntaxes, an in-place edit of the shared-prefs
     *  file, and finally one `am force-stop` per package whose prefs were edited. */
    fun restoreCmds(c: Context): String {
        val sb = StringBuilder()
        val am = LinkedHashSet<String>()
        for (k in knobs(c)) {
            // A missing stock becomes an empty string, so setprop and tinymix lines set empty
            // values. Only settings keys use delete instead.
            val d = k.stock ?: ""
            val s = d.replace("'", "")
            val n = s.replace(Regex("[#\\\\&<>\"\r\n]"), "")
            // Each word of the value becomes its own single-quoted argument: "1 2" gives '1' '2'.
            val w = s.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { "'$it'" }
            val t = k.key
            if (t.startsWith("settings/")) {
                val parts = t.removePrefix("settings/").split('/', limit = 2)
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
                val parts = t.removePrefix("prefs/").split('/', limit = 3)
                if (parts.size == 3) {
                    // quotes stripped: every part lands inside a single-quoted shell word
                    val unit = parts[0].replace("'", "")
                    val file = parts[1].replace("'", "")
                    val inner = parts[2].replace("'", "")
                    sb.append("sed -i 's#\\(name=\"$inner\" value=\"\\)[^\"]*\"#\\1$n\"#; s#\\(name=\"$inner\">\\)[^<]*<#\\1$n<#' '/data/data/$unit/shared_prefs/$file' 2>/dev/null\n")
                    // Packages are collected in a set, so each gets a single force-stop at the
                    // end, after all edits.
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
        // The flag is read on the calling thread, so the script matches the state at call time
        // even though it is written later.
        val touched = prefs(c).getBoolean("touched", false)
        pushPool.execute {
            runCatching {
                val r = if (touched) restoreCmds(c) else ""
                // The quoted heredoc delimiter stops the shell from expanding $ or backticks
                // inside the commands.
                sh(
                    if (r.isBlank()) "rm -f /data/local/tmp/dsp_restore.sh"
                    else "cat > /data/local/tmp/dsp_restore.sh <<'DSPEOF'\n$r\nDSPEOF\nchmod 644 /data/local/tmp/dsp_restore.sh"
                )
                // WakeWatch is kicked after each write or removal.
                WakeWatch.kick()
            }
        }
    }

    /** Puts the sound back to stock and writes every knob's stock value again.
     *  @param keepFlat without [force], leaves everything as it is. */
    fun restoreAll(c: Context, force: Boolean = false, keepFlat: Boolean = false) {
        if (Remote.isClient()) return
        // With keepFlat and no force, nothing is restored and all flags stay as they are.
        if (keepFlat && !force) return

        // Forgets what was sent, so the next push rewrites everything.
        sentK.clear()

        pending = false
        pendingMsg = ""
        pendingWhy = 0

        // FYT is restored only when forced; TwDsp is always restored.
        if (force) runCatching { FytDsp.restore(c) }
        runCatching { TwDsp.restore(c) }
        // Without force, AK7604 is restored only while it is currently flat.
        if (!force) {
            val flatLive = runCatching { Ak7604.isFlat(c) }.getOrDefault(false)
            if (flatLive) runCatching { Ak7604.restore(c) }
        }
        // Stock values are written only when forced or when something was touched.
        if (force || prefs(c).getBoolean("touched", false)) {
            prefs(c).edit().putBoolean("touched", false).apply()   // cleared first, so guardSoon removes the restore script
            guardSoon(c)
            if (force && Ak7604.known(c)) Ak7604.restore(c)
            // Drops any queued profile push, so it cannot overwrite the stock values just queued.
            allPend.set(null)
            pushPool.execute {
                runCatching {
                    val d = mutableSetOf<String>()
                    // Writes every knob's stock value and collects prefs packages, so they are
                    // stopped once in a batch.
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
            val p = key.removePrefix("settings/").split('/', limit = 2)
            // A missing setting prints "null", which reads as null.
            val `val` = sh("settings get ${p[0].filter { it.isLetter() }} '${p[1].replace("'", "")}'").trim()
            return if (`val` != "null") `val` else null
        }
        // An unset prop reads as an empty string, not null.
        if (key.startsWith("prop/")) return sh("getprop '${key.removePrefix("prop/").replace("'", "")}'").trim()
        if (key.startsWith("mix/")) return mixer()[key.removePrefix("mix/")]
        if (key.startsWith("param/")) return readParam(c, key.removePrefix("param/"))
        // db/, file and tw/ keys are not read here.
        return null
    }

    // ── «ровно» и отправка выученных ручек в DSP магнитолы.

    /** Родной DSP — ровно, пока звук делает приложение (флаг в prefs; клиент спрашивает хост). */
    fun flatWanted(c: Context): Boolean =
        if (Remote.isClient()) Dev.hb("flat") else prefs(c).getBoolean("flat", false)

    /** Запоминает флаг; включение ставит «ровно» в очередь тика, выключение возвращает родное
     *  (в режиме «DSP магнитолы» родным управляет он сам). */
    fun setFlat(c: Context, v: Boolean) {
        // Clients don't change the flag; flatWanted asks the host instead.
        if (Remote.isClient()) return
        prefs(c).edit().putBoolean("flat", v).apply()
        sentK.clear()
        // Turning on queues an immediate tick pass. Turning off restores stock only in engine
        // mode, because in huDelay mode the learned knobs already drive the unit.
        if (v) due.add(SystemClock.elapsedRealtime()) else if (!Engine.p.huDelay) restoreAll(c)
    }

    /** Ровно 4 ручки задержки (ПЛ,ПП,ЗЛ,ЗП; null = канал не выучен). */
    fun delayKnobs(c: Context): Array<Knob?> {
        // Clients get placeholders from the host's "dk" flags.
        if (Remote.isClient()) return hostHas("dk")
        if (Ak7604.active(c)) return Array(4) { akKnob }
        if (FytDsp.on(c)) return Array(4) { fytKnob }
        val list = knobs(c)
        // The latest delay knob with a positive scale wins for each channel.
        return Array(4) { i -> list.findLast { it.name == "Задержка ${CH[i]}" && it.scale > 0 } }
    }

    /** Режим «DSP магнитолы» выключен: задержки, уровни и фазу снова делает движок,
     *  магнитола возвращается к заводским (или сразу ровно, если так выбрано). */
    fun leaveToEngine(c: Context, p: Params) {
        if (Remote.isClient()) return
        // On AK7604 the chip goes flat or back to stock and nothing else is done.
        if (Ak7604.active(c)) { if (flatWanted(c)) Ak7604.pushFlat(c) else Ak7604.restore(c); return }
        if (FytDsp.on(c)) FytDsp.restore(c)
        // Without flat wanted, everything goes back to stock.
        if (!flatWanted(c)) { restoreAll(c); return }
        allPend.set(null)
        val stock = LinkedHashMap<String, String>()
        // Only delay, level and phase knobs get stock values back. EQ, bass boost and Loudness are
        // then zeroed by pushFlat.
        for (k in knobs(c)) if (kindOf(k.name) in setOf("dly", "lvl", "inv")) k.stock?.let { stock[k.key] = it }
        if (stock.isNotEmpty()) pushPool.execute { runCatching { send(c, stock) } }
        pushFlat(c, p)
    }

    /** Что должно стоять в магнитоле по профилю q: ключ → сырое значение ручки. */
    fun desired(c: Context, q: Params): LinkedHashMap<String, String> {
        // Keys are inserted in channel order, then EQ, then effects, and a later entry for the
        // same key overwrites an earlier one.
        val out = LinkedHashMap<String, String>()
        // Outside huDelay mode the unit should not follow the profile, so the map is empty.
        if (!q.huDelay) return out
        val ms = q.finalMs4()
        val all = knobs(c)
        val (lvl, inv) = learnedKind(c, "lvl") to learnedKind(c, "inv")
        val (hp, lp) = learnedKind(c, "hp") to learnedKind(c, "lp")
        for (i in 0..3) {
            val co = q.corners[i]
            // Delay knob with scale 100 and a channel delay of 2.5 ms gives raw "250".
            all.findLast { it.name == "Задержка ${CH[i]}" && it.scale > 0 }?.let { out[it.key] = it.raw(ms[i]) }
            // Level knobs may have a negative scale, so only zero is excluded.
            lvl[i]?.takeIf { it.scale != 0.0 }?.let { out[it.key] = it.raw(co.db) }
            // Phase writes on when inverted, else stock; a knob missing the needed value is
            // skipped.
            inv[i]?.let { k -> (if (co.inv) k.on else k.stock)?.let { out[k.key] = it } }
            // Filters of zero or below are not written, so the unit keeps its own setting.
            hp[i]?.takeIf { co.hp > 0 }?.let { out[it.key] = it.raw(co.hp) }
            lp[i]?.takeIf { co.lp > 0 }?.let { out[it.key] = it.raw(co.lp) }
        }
        val curve = q.chipCurve
        // Each EQ band gets the curve value at its frequency from Ak7604.curveAt.
        if (q.eqChip && curve != null) for ((f, k) in eqKnobs(c)) out[k.key] = k.raw(Ak7604.curveAt(curve, f))
        // Effects are written only when chipFx is set. Bass boost sends 0 dB while it is off, and
        // Loudness sends on or stock.
        if (q.chipFx) for (k in all) when (kindOf(k.name)) {
            "bb" -> if (k.scale != 0.0) out[k.key] = k.raw(if (q.chipBbOn()) q.bbDb else 0.0)
            "ld" -> (if (q.smartLoud) k.on else k.stock)?.let { out[k.key] = it }
        }
        return out
    }

    /** Пишет ключи, которые ещё не отправлены с этим значением; итог — в pending*. */
    private fun send(c: Context, want: Map<String, String>) {
        if (Remote.isClient()) return
        // Keys already sent with the same value are skipped, so repeated pushes cost no shell
        // calls.
        val todo = want.filter { (k, v) -> sentK[k] != v }
        val bad = ArrayList<String>()
        if (todo.isNotEmpty()) {
            // The first real write sets the touched flag and with it the restore guard.
            touch(c)
            val stopped = LinkedHashSet<String>()
            // Successful keys are recorded in sentK; failed ones are kept for the pending message.
            for ((k, v) in todo) if (write(c, k, v, stopped)) sentK[k] = v else bad.add(k)
            if (stopped.isNotEmpty()) stopLater(stopped)
        }
        pending = bad.isNotEmpty()
        // 1 — некому писать (нет Shizuku и root), 2 — магнитола не приняла.
        pendingWhy = if (!pending) 0 else if (testSh == null && !ShizukuBridge.granted() && Root.known != true) 1 else 2
        val all = knobs(c)
        // Failed keys are shown by knob name, falling back to the raw key.
        pendingNames = bad.map { k -> all.findLast { it.key == k }?.name ?: k }.distinct().joinToString(", ")
        pendingMsg = when (pendingWhy) {
            1 -> "DSP магнитолы: Shizuku не запущен — отправлю, когда запустится"
            2 -> "DSP магнитолы не принял: $pendingNames"
            else -> ""
        }
        val now = System.currentTimeMillis()
        // The pending notice goes out at most once a minute.
        if (pending && now - noteAt > 60000) { noteAt = now; Engine.note(pendingMsg) }
    }

    /** Родные EQ, бас-буст и Loudness — в ноль, пока звук делает движок (ФВЧ/ФНЧ не трогаем). */
    fun pushFlat(c: Context, q: Params) {
        // Flat is only for engine mode; in huDelay mode desired drives these knobs.
        if (Remote.isClient() || q.huDelay) return
        val want = LinkedHashMap<String, String>()
        for (k in knobs(c)) when (kindOf(k.name)) {
            "eq", "bb" -> if (k.scale != 0.0) want[k.key] = k.raw(0.0)
            "ld" -> k.stock?.takeIf { it != k.on }?.let { want[k.key] = it }
        }
        // A map already waiting means a task is queued; the new map replaces it and no second task
        // is added.
        if (want.isEmpty() || flatPendK.getAndSet(want) != null) return
        // The 60 ms wait lets quick successive calls merge, and only the last map is sent.
        pushPool.execute { Thread.sleep(60); flatPendK.getAndSet(null)?.let { runCatching { send(c, it) } } }
    }

    /** Профиль изменился: выученные ручки — в магнитолу (60 мс, только последнее). */
    fun push(c: Context, q: Params) {
        // Nothing to push from a client, outside huDelay mode or on the AK7604 path.
        if (Remote.isClient() || !q.huDelay || Ak7604.active(c)) return
        // Only the newest profile is kept while a task waits; the copy protects it from later
        // edits by the caller.
        if (allPend.getAndSet(q.copy()) != null) return
        // desired is computed on the push thread from the latest profile, then sent.
        pushPool.execute { Thread.sleep(60); allPend.getAndSet(null)?.let { p -> runCatching { send(c, desired(c, p)) } } }
    }
}
