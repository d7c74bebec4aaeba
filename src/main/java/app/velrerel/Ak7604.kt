/*
 * Reads and writes the sound processor's settings through raw binder transactions on the
 * "car_service" system service. These settings are channel delay, level and phase, crossovers,
 * bass boost, loudness and EQ bands. The service is reached through Shizuku when it is granted,
 * and through reflection on ServiceManager otherwise. Every read is a synchronous
 * request.dm.get_value call, and every write is a one-way request. push, pushFlat and restore run
 * on one single-thread executor. They first snapshot the chip's own values into the "learn"
 * preferences, then send only what differs from the sentCh/sentX/sentFx/sentEq caches. verify
 * empties any cache entry the chip does not reflect, so the next push sends it again. fitBands
 * turns a 31-point target curve into integer band gains, and log/packReport publish diagnostics to
 * Downloads.
 */
package app.velrerel

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.Parcel
import android.provider.MediaStore
import rikka.shizuku.ShizukuBinderWrapper
import rikka.shizuku.SystemServiceHelper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ln

/**
 * All state is held in this singleton and shared between the caller's thread and the pool thread.
 * The sent* caches and pend are read and written from both.
 */
object Ak7604 {

    /**
     * The installed package that marks the primary variant as present. family() matches other
     * packages by a shorter prefix that this name also starts with.
     */
    const val PKG    = "android.car.app.dspsetting.akm"
    /**
     * Interface token written first in every request parcel by head().
     */
    private const val DESC   = "android.car.server.ICarService"
    /**
     * The two transaction codes carry the same parcel layout from head(). Only T_SYNC waits for a
     * reply.
     */
    private const val T_SYNC = IBinder.FIRST_CALL_TRANSACTION + 4
    private const val T_ONEWAY = IBinder.FIRST_CALL_TRANSACTION + 5
    /**
     * Placed under "type" in a get_value request so that the reply's "value" is an int (TYPE_INT)
     * or a nested Bundle (TYPE_BUNDLE).
     */
    private const val TYPE_INT    = 2
    private const val TYPE_BUNDLE = 7

    /** Имя службы car в ServiceManager. */
    private const val SERVICE = "car_service"

    /**
     * When set, car() returns this binder before trying Shizuku or ServiceManager.
     */
    @Volatile var testBinder: IBinder? = null

    /**
     * Cached lookups: null means not yet asked. Once set, present() and family() return the stored
     * value without querying PackageManager again.
     */
    @Volatile internal var presentC: Boolean? = null
    @Volatile internal var familyC: Boolean? = null

    /**
     * Holds the last result of active(), including the host's answer in a client process.
     */
    @Volatile var on = false
    /**
     * In a client process the answer comes from Dev.hb and is not cached. Otherwise getPackageInfo
     * throws when the package is missing, and runCatching turns that into false.
     */
    fun present(c: Context): Boolean {
        if (Remote.isClient()) return Dev.hb("akP")
        presentC?.let { return it }
        val r = runCatching {
            @Suppress("DEPRECATION") c.packageManager.getPackageInfo(PKG, 0); true
        }.getOrDefault(false)
        presentC = r
        return r
    }

    // Другой вариант DSP-приложения из того же семейства, когда основного нет.
    fun family(c: Context): Boolean {
        // Checking present() first is required. The primary package name itself starts with the
        // scanned prefix, so without it family() would also be true whenever the primary app
        // exists. This way the two results are never both true.
        familyC?.let { return it }
        val r = !present(c) &&
            runCatching {
                @Suppress("DEPRECATION") c.packageManager.getInstalledApplications(0)
                    .any { it.packageName.startsWith("android.car.app.dspsetting") }
            }.getOrDefault(false)
        familyC = r
        return r
    }

    /**
     * True when either variant is installed; a client process asks Dev.hb instead.
     */
    fun known(c: Context): Boolean =
        if (Remote.isClient()) Dev.hb("akK") else present(c) || family(c)

    /**
     * Lookup order is testBinder, then the Shizuku-wrapped service, then the hidden
     * ServiceManager.getService via reflection. The return inside let leaves car() directly. Any
     * exception on the Shizuku path falls through to reflection, and null comes back if every
     * route fails.
     */
    private fun car(): IBinder? {
        testBinder?.let { return it }
        if (ShizukuBridge.granted()) {
            runCatching {
                SystemServiceHelper.getSystemService(SERVICE)?.let {
                    return ShizukuBinderWrapper(it)
                }
            }
        }
        return runCatching {
            Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
                .invoke(null, SERVICE) as IBinder?
        }.getOrNull()
    }

    /**
     * Builds the fixed request layout in this order: token, key string, two zero ints, a null
     * string, then either 1 followed by the Bundle or 0 for no Bundle, then a trailing zero. The
     * service reads fields by position, so sync and oneway both depend on this exact order.
     */
    private fun head(p: Parcel, key: String, b: Bundle?) {
        p.writeInterfaceToken(DESC)
        p.writeString(key)
        p.writeInt(0)
        p.writeInt(0)
        p.writeString(null)
        if (b != null) { p.writeInt(1); b.writeToParcel(p, 0) } else p.writeInt(0)
        p.writeInt(0)
    }

    /**
     * Replaces the binder entirely for both sync and oneway. It receives the transaction code, key
     * and Bundle, and its Pair stands in for the reply.
     */
    @Volatile var testCall: ((Int, String, Bundle?) -> Pair<Int, Bundle?>)? = null

    /**
     * Missing binder raises IllegalStateException through error(). readException() rethrows an
     * exception reported by the service. The reply is then a status int, a presence flag, and an
     * optional Bundle. Both parcels are recycled in finally, even when a step throws.
     */
    fun sync(key: String, b: Bundle?): Pair<Int, Bundle?> {
        testCall?.let { return it(T_SYNC, key, b) }
        val binder = car() ?: error("служба car не найдена")
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            head(data, key, b)
            binder.transact(T_SYNC, data, reply, 0)
            reply.readException()
            val status = reply.readInt()
            val out = if (reply.readInt() != 0) Bundle.CREATOR.createFromParcel(reply) else null
            return status to out
        } finally { data.recycle(); reply.recycle() }
    }

    /**
     * Does nothing in a client process. With FLAG_ONEWAY and no reply parcel, transact returns
     * without waiting, so the service's outcome is never seen here. Only a missing binder or a
     * local transact exception reaches the caller.
     */
    fun oneway(key: String, b: Bundle?) {
        if (Remote.isClient()) return
        testCall?.let { it(T_ONEWAY, key, b); return }
        val binder = car() ?: error("служба car не найдена")
        val data = Parcel.obtain()
        try {
            head(data, key, b)
            binder.transact(T_ONEWAY, data, null, IBinder.FLAG_ONEWAY)
        } finally { data.recycle() }
    }

    /**
     * The index is the channel position 0..5. setCh sends it as "position", and CH, sentCh and
     * readCh use the same index.
     */
    val GAIN_KEYS = arrayOf(
        "data.set.dsp.gain_front_left_vol",  "data.set.dsp.gain_front_right_vol",
        "data.set.dsp.gain_rear_left_vol",   "data.set.dsp.gain_rear_right_vol",
        "data.set.dsp.gain_sub_left_vol",    "data.set.dsp.gain_sub_right_vol")

    /**
     * Index i is the crossover position sent by setXover: even indexes are low-pass keys and odd
     * ones are high-pass. Pairs 0/1, 2/3 and 4/5 are front, rear and sub. restore, restoreSub and
     * flatOnce rely on this parity to pick 20000 or 20 Hz when a filter is off.
     */
    val XOVER_KEYS = arrayOf(
        "data.set.dsp.xover_front_lpf", "data.set.dsp.xover_front_hpf",
        "data.set.dsp.xover_rear_lpf",  "data.set.dsp.xover_rear_hpf",
        "data.set.dsp.xover_sub_lpf",   "data.set.dsp.xover_sub_hpf")

    /**
     * Every label is exactly two characters long. importTo uses that length to tell channel labels
     * apart from its longer item names.
     */
    val CH = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП", "СЛ", "СП")

    /**
     * Returns null when the reply has no Bundle or no nested "value". Exceptions from sync are not
     * caught here.
     */
    fun getBundle(key: String): Bundle? {
        val req = Bundle().apply { putString("key", key); putInt("type", TYPE_BUNDLE) }
        return sync("request.dm.get_value", req).second?.getBundle("value")
    }

    /**
     * Falls back to def both when the reply Bundle is missing and when it lacks "value".
     */
    fun getInt(key: String, def: Int = Int.MIN_VALUE): Int {
        val req = Bundle().apply { putString("key", key); putInt("type", TYPE_INT) }
        return sync("request.dm.get_value", req).second?.getInt("value", def) ?: def
    }

    /**
     * delay is in hundredths of a millisecond, so delay 125 prints as 1.25 ms. Data-class equality
     * is what push and flatOnce compare against sentCh.
     */
    data class Ch(val pos: Int, val delay: Int, val unit: Int, val invert: Int, val gain: Int) {
        fun text(): String = "${CH[pos]}: задержка ${"%.2f".format(delay / 100.0)} мс · " +
            "уровень $gain дБ · фаза ${if (invert != 0) "180°" else "0°"}"
    }

    /**
     * Throws if sync fails and returns null when the service sends no Bundle. Any missing field
     * reads as 0.
     */
    fun readCh(pos: Int): Ch? = getBundle(GAIN_KEYS[pos])?.let {
        Ch(pos, it.getInt("delay"), it.getInt("delay_unit"),
            it.getInt("invert"), it.getInt("gain"))
    }

    /**
     * A single thread runs every push, pushFlat and restore task one after another, so their
     * commands and cache updates never interleave.
     */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * Holds the newest Params waiting to be applied, or null when no push task is queued.
     */
    private val pend = AtomicReference<Params?>(null)
    /**
     * The last channel and crossover values sent, where null means unknown and forces a resend.
     * sentX entries have the form "slope/hz", for example "24/80".
     */
    private val sentCh = arrayOfNulls<Ch>(6)
    private val sentX = arrayOfNulls<String>(6)

    /**
     * Status line of the last push or pushFlat; a leading ✖ marks failure, as failed() checks.
     */
    @Volatile var lastPush = ""

    /**
     * Delay is clamped to 0..1400 and gain to -10..0 before sending; unit and invert pass
     * unchanged. For example, gain 3 goes out as 0 and delay 2000 goes out as 1400.
     */
    fun setCh(c: Ch) {
        oneway("request.dsp.set_gain_vol", Bundle().apply {
            putInt("position", c.pos); putInt("delay_unit", c.unit)
            putInt("invert", c.invert)
            putInt("delay", c.delay.coerceIn(0, 1400))
            putInt("gain", c.gain.coerceIn(-10, 0))
        })
    }

    /**
     * Each section sits in its own runCatching, so one failed read does not stop the report. A
     * failing crossover read just adds no line. The version shown is the status int of
     * get_version. trimEnd drops the final newline.
     */
    fun readAll(): String = buildString {
        val ver = runCatching { sync("request.main.get_version", null).first }.getOrNull()
        append("Служба car: ")
        append(if (car() != null) "есть" else "нет")
        append(if (ShizukuBridge.granted()) " (через Shizuku)" else " (напрямую)")
        if (ver != null) append(", версия $ver")
        appendLine()
        GAIN_KEYS.forEachIndexed { i, _ ->
            appendLine(runCatching { readCh(i)?.text() ?: "${CH[i]}: нет данных" }
                .getOrElse { "${CH[i]}: ошибка ${it.message}" })
        }
        XOVER_KEYS.forEach { key -> runCatching {
            val b = getBundle(key)
            appendLine("${key.removePrefix("data.set.dsp.")}: " +
                if (b == null) "нет данных" else "slope ${b.getInt("slope")}, ${b.getInt("frequency")}")
        } }
        runCatching {
            append("Эквалайзер: тип ")
            append(getInt("data.set.dsp.eq_type", -1))
            append(", раздельно перед/тыл ")
            append(getInt("data.set.dsp.eq_split_type", -1))
            appendLine()
        }
    }.trimEnd()

    /**
     * Internal copy of the report. log appends to it, packReport zips it, and clearLog deletes it.
     */
    private fun local(c: Context) =
        java.io.File(c.filesDir, "VelreRel_AK7604.txt")

    /**
     * The Downloads Uri that log last wrote successfully, kept under "akTxt".
     */
    fun reportUri(c: Context): Uri? =
        c.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .getString("akTxt", null)?.let(Uri::parse)

    /**
     * On the first write the file starts with the app version and device line. Each call appends a
     * timestamped block and then copies the whole file over the saved Uri in "wt" (truncate) mode.
     */
    fun log(c: Context, title: String, body: String): String {
        val f = local(c)
        if (!f.exists()) {
            val ver = runCatching {
                @Suppress("DEPRECATION") c.packageManager.getPackageInfo(c.packageName, 0).versionName
            }.getOrDefault("?")
            f.writeText("${ver}\n" +
                "Устройство: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}\n")
        }
        val ts = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .format(java.util.Date())
        f.appendText("\n--- $ts$title${if (ShizukuBridge.granted()) "" else ""} ---\n$body\n")

        val prefs = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
        val sc: Uri? = reportUri(c)
        // A missing Uri, a null stream (through !!) or a failed copy all make ok false. That sends
        // the code down the branch that inserts a new Downloads entry.
        val ok = sc != null && runCatching {
            c.contentResolver.openOutputStream(sc, "wt")!!
                .use { out -> f.inputStream().use { it.copyTo(out) } }
        }.isSuccess
        val uri = if (ok) sc else runCatching {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "VelreRel_AK7604.txt")
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/VelreRel_DSP")
            }
            c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
                .also { u -> c.contentResolver.openOutputStream(u, "wt")!!.use { f.inputStream().use { s -> s.copyTo(it) } } }
        }.getOrNull()
        // Saves whichever Uri worked, or removes the key when both failed, so the next call tries
        // a fresh insert. The returned path is only a display string.
        prefs.edit().apply { if (uri != null) putString("akTxt", uri.toString()) else remove("akTxt") }.apply()
        return if (uri != null) "Download/VelreRel_DSP/VelreRel_AK7604.txt" else f.absolutePath
    }

    fun clearLog(c: Context) { local(c).delete() }

    /**
     * Returns null when there is no external files dir or writing the zip fails. Otherwise the zip
     * goes to Downloads under a timestamped name, and the Uri of that new entry is returned.
     */
    fun packReport(c: Context): Uri? {
        val base = c.getExternalFilesDir(null) ?: return null
        val drop = java.io.File(base, "ak_pack")
        val drp = drop.absolutePath
        // The dump folder filled by serverInfo is copied, through Shizuku's shell, into this app's
        // external dir with permissions opened. This lets the app's own process read it for
        // zipping.
        if (ShizukuBridge.granted()) ShizukuBridge.exec(
            "rm -rf '$drp'; mkdir -p '$drp'; " +
            "cp -r /sdcard/Download/VelreRel_DSP/deep/car_server '$drp/' 2>/dev/null; " +
            "chmod -R 777 '$drp' 2>/dev/null; echo ok")
        val zip = java.io.File(base, "VelreRel_AK7604.zip")
        if (runCatching { java.util.zip.ZipOutputStream(
                java.io.BufferedOutputStream(zip.outputStream())).use { zs ->
            local(c).let { if (it.exists()) addEntry(zs, it, it.name) }
            drop.listFiles()?.forEach { addEntry(zs, it, it.name) }
        } }.isFailure) return null
        // The temporary copy is removed only once the zip has been written.
        if (ShizukuBridge.granted()) ShizukuBridge.exec("rm -rf '$drp'")
        val ts = java.text.SimpleDateFormat("'VelreRel_AK7604_'yyyyMMdd_HHmmss", java.util.Locale.US)
            .format(java.util.Date())
        return runCatching {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "$ts.zip")
                put(MediaStore.Downloads.MIME_TYPE, "application/zip")
                put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/VelreRel_DSP")
            }
            c.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
                .also { u -> c.contentResolver.openOutputStream(u)!!
                    .use { out -> zip.inputStream().use { it.copyTo(out) } }
                    // The local zip is deleted only after it has been copied into the new
                    // Downloads entry; on failure it stays in the external dir.
                    zip.delete() }
        }.getOrNull()
    }

    /**
     * Directories recurse with "parent/child" entry names and unreadable files are skipped. Each
     * file's failure is swallowed so the rest of the archive is still written. Leading slashes are
     * stripped from entry names.
     */
    private fun addEntry(zs: java.util.zip.ZipOutputStream, f: java.io.File, name: String) {
        if (f.isDirectory) { f.listFiles()?.forEach { addEntry(zs, it, "$name/${it.name}") }; return }
        if (!f.canRead()) return
        runCatching {
            f.inputStream().use {
                zs.putNextEntry(java.util.zip.ZipEntry(name.trimStart('/'))); it.copyTo(zs); zs.closeEntry()
            }
        }
    }

    /**
     * Empty without Shizuku. The script finds the pid of android.car.server and prints its command
     * line and its mapped apk/jar/odex/so paths, minus framework, apex and common libraries,
     * capped at 40. It also prints matching packages and properties. It then copies the mapped
     * apk/jar files into the deep/car_server folder that packReport collects.
     */
    fun serverInfo(): String {
        if (!ShizukuBridge.granted()) return ""
        return ShizukuBridge.exec(
            "P=$(pidof android.car.server); echo pid \$P; " +
            "cat /proc/\$P/cmdline | tr '\\0' ' '; echo; " +
            "grep -E '\\.apk|\\.jar|\\.odex|\\.so' /proc/\$P/maps 2>/dev/null | awk '{print \$6}' | sort -u | " +
            "grep -viE 'framework|/apex/|libc\\+\\+|/system/lib64/lib(c|m|dl|log|utils|binder|cutils)\\.so' | head -40; " +
            "pm list packages -f 2>/dev/null | grep -iE 'car\\.server|carservice|car_service' ; " +
            "getprop | grep -iE 'dsp|akm|7604' | head -20; " +
            "D=/sdcard/Download/VelreRel_DSP/deep/car_server; mkdir -p \$D; " +
            "for a in \$(grep -oE '/[^ ]+\\.(apk|jar)' /proc/\$P/maps 2>/dev/null | sort -u | " +
            "grep -viE '/framework/|/apex/'); do cp \$a \$D/ 2>/dev/null && echo saved \$a; done; " +
            "chmod -R 777 \$D 2>/dev/null").trim()
    }

    /**
     * For the primary variant, a stored ak7604ok=true enables it. While that key has never been
     * stored, Engine.p.direct decides instead. A family variant needs ak7604ok explicitly true.
     * For example, primary present, key absent and direct true gives true, while primary present
     * with the key stored false gives false.
     */
    fun active(c: Context): Boolean {
        if (Remote.isClient()) return Remote.hostAk.also { on = it }
        val p = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
        val r = (present(c) && (p.getBoolean("ak7604ok", false) ||
                (Engine.p.direct && !p.contains("ak7604ok")))) ||
            (family(c) && p.getBoolean("ak7604ok", false))
        on = r
        return r
    }

    /**
     * True only if a binder was found and pingBinder succeeds; any exception counts as
     * unreachable.
     */
    fun reachable(): Boolean =
        if (Remote.isClient()) Dev.hb("akR")
        else runCatching { car()?.pingBinder() ?: false }.getOrDefault(false)
    fun viaShizuku(): Boolean =
        if (Remote.isClient()) Dev.hb("akV") else ShizukuBridge.granted()

    /**
     * Parses the cached "slope/hz". It returns empty when nothing has been sent, and the off label
     * when the slope is 0 or unreadable. For example, "24/80" yields 80 followed by the unit
     * label.
     */
    private fun xoverInfoOne(i: Int): String {
        val s = sentX[i] ?: return ""
        val f = s.substringBefore('/').toIntOrNull() ?: 0
        val hz = s.substringAfter('/').toIntOrNull() ?: 0
        return if (f == 0) L.t("выкл")
               else "$hz " + L.t("Гц")
    }

    /**
     * Covers only positions 0..3; sub crossovers are not shown. A client process takes the text
     * from Dev.hs.
     */
    fun xoverInfo(): String {
        if (Remote.isClient()) return Dev.hs("xo").ifEmpty { "" }
        return L.t("Перед") + ": " +
            L.t("ФНЧ") + " " + xoverInfoOne(0) + ", " +
            L.t("ФВЧ") + " " + xoverInfoOne(1) + "; " +
            L.t("Тыл") + ": " +
            L.t("ФНЧ") + " " + xoverInfoOne(2) + ", " +
            L.t("ФВЧ") + " " + xoverInfoOne(3)
    }

    /**
     * Snapshots the sub channels 4..5 and their crossovers at most once, skipping the read when
     * the key already exists. Channels are stored as [delay, unit, invert, gain] and crossovers as
     * [slope, frequency]. Nothing is stored unless channel 4 was read, so a failed read leaves the
     * next call to try again. Read exceptions propagate to push's catch.
     */
    private fun saveStockSub(c: Context) {
        val p = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
        if (p.contains("akStockSub")) return
        val jo = org.json.JSONObject()
        for (i in 4..5) readCh(i)?.let { jo.put("$i", org.json.JSONArray(listOf(it.delay, it.unit, it.invert, it.gain))) }
        for (i in 4..5) getBundle(XOVER_KEYS[i])?.let {
            jo.put("x$i", org.json.JSONArray(listOf(it.getInt("slope"), it.getInt("frequency")))) }
        if (jo.has("4")) p.edit().putString("akStockSub", jo.toString()).apply()
    }

    /**
     * Sends the stored sub values back to the chip. A stored slope of 0 is sent with 20000 Hz for
     * position 4 and 20 Hz for position 5. Errors while parsing or sending are swallowed, and the
     * snapshot is removed either way, so the next push with subs takes a fresh one.
     */
    private fun restoreSub(c: Context) {
        val s = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .getString("akStockSub", null) ?: return
        runCatching {
            val jo = org.json.JSONObject(s)
            for (i in 4..5) jo.optJSONArray("$i")?.let { a ->
                setCh(Ch(i, a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3))) }
            for (i in 4..5) jo.optJSONArray("x$i")?.let { a ->
                setXover(i, a.getInt(0),
                    if (a.getInt(0) == 0) (if (i % 2 == 0) 20000 else 20) else a.getInt(1)) }
        }
        c.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .edit().remove("akStockSub").apply()
    }

    /**
     * A frequency of 0 or less means the filter is off and returns 0. Otherwise the nearest
     * supported slope is returned, and ties go to the first entry. For example, 30 is 6 away from
     * both 24 and 36 and gives 24, and a requested 0 with a positive frequency gives 6.
     */
    private fun slope(hz: Double, sl: Int): Int {
        if (hz <= 0) return 0
        return intArrayOf(6, 12, 18, 24, 36, 48).minByOrNull { kotlin.math.abs(it - sl) }!!
    }

    /**
     * Snapshots the chip's own values once: channels 0..3, all six crossovers, front bass boost,
     * loudness and EQ type, with -1 when a read gives nothing. The snapshot is stored only if
     * channel 0 was read.
     */
    private fun saveStock(c: Context) {
        val p = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
        if (p.contains("akStock")) return
        val jo = org.json.JSONObject()
        for (i in 0..3) readCh(i)?.let {
            jo.put("$i", org.json.JSONArray(listOf(it.delay, it.unit, it.invert, it.gain))) }
        XOVER_KEYS.indices.forEach { i ->
            val b = getBundle(XOVER_KEYS[i])
            // When b is null the put is skipped and [0,0] is stored for that crossover. Otherwise
            // put returns the object itself, so the read pair stays.
            if (b == null || jo.put("x$i", org.json.JSONArray(
                    listOf(b.getInt("slope"), b.getInt("frequency")))) == null)
                jo.put("x$i", org.json.JSONArray(listOf(0, 0)))
        }
        getBundle("data.set.dsp.bass_boost_front")?.let {
            jo.put("bb", org.json.JSONArray(listOf(
                it.getInt("bass_range", 0), it.getInt("gain", 0)))) }
        jo.put("ld", getInt("data.set.dsp.eq_loudness_on", -1))
        jo.put("eq", getInt("data.set.dsp.eq_type", -1))
        if (jo.has("0")) p.edit().putString("akStock", jo.toString()).apply()
    }

    /**
     * Maps idx on a 0..max scale onto table index 0..40, with max 0 treated as 1 and out-of-range
     * results clamped. For example, idx 7 with max 15 gives round(7×40/15) = round(18.67) = 19.
     */
    fun volDb(idx: Int, max: Int): Double {
        val i = if (max == 40) idx else Math.round(idx * 40.0 / Math.max(1, max)).toInt()
        return VOL_TABLE[i.coerceIn(0, 40)].toDouble().coerceIn(-60.0, 0.0)
    }

    /**
     * 41 entries, so every index volDb can produce (0..40) is valid.
     */
    private val VOL_TABLE = intArrayOf(
        -60, -58, -57, -56, -54, -52, -51, -50, -48, -46, -45, -44, -42, -40, -39, -38, -36, -34, -33, -32, -30,
        -28, -27, -26, -24, -22, -21, -20, -18, -16, -15, -14, -12, -10, -9, -8, -6, -4, -3, -2, 0)

    /**
     * push snaps the requested boost frequency to the closest entry; for example, 100 Hz picks
     * 108, which is 8 away compared with 14 for 86.
     */
    val BB_HZ = intArrayOf(54, 68, 86, 108, 134, 172, 214)

    /**
     * Band centres chosen by the first successful eqBands call, then reused.
     */
    @Volatile private var eqFc: IntArray? = null

    /**
     * Band centre frequencies for the 16- and 40-band layouts. Callers use Q 2 for layouts up to
     * 20 bands and Q 5 above that.
     */
    private val EQ16 = intArrayOf(20, 32, 50, 80, 125, 200, 315, 500, 800, 1250, 2000, 3150, 5000, 8000, 12500, 20000)
    private val EQ40 = intArrayOf(
        20, 24, 28, 34, 40, 48, 57, 67, 80, 95, 113, 135, 160, 190, 226, 269, 320, 381, 453, 538,
        640, 761, 905, 1076, 1280, 1522, 1810, 2153, 2560, 3044, 3620, 4305, 5120, 6089, 7241, 8611, 10240, 12177, 14482, 17222)

    /**
     * A factory value of 0, which is also the default when absent, selects the 16-band set; any
     * other value selects the 40-band set. If getInt throws, nothing is cached.
     */
    fun eqBands(): IntArray = eqFc ?: run {
        val n = if (getInt("data.factory.audio.akm_7604_eq_band_number", 0) == 0) EQ16 else EQ40
        eqFc = n; n
    }

    /**
     * Predicts what the chip would play for a target curve. It fits integer gains, builds one 48
     * kHz peaking filter per non-zero band, and sums their dB magnitudes at each of the 31 ISO31
     * frequencies. If the bands cannot be read, the 16-band set is assumed, and all-zero gains
     * yield 31 zeros.
     */
    fun realDb(sh: DoubleArray): DoubleArray {
        val fcs = runCatching { eqBands() }.getOrDefault(EQ16)
        val q = if (fcs.size > 20) 5.0 else 2.0
        val g = fitBands(sh, fcs, q)
        val bqs = fcs.indices.filter { g[it] != 0 }.map { k ->
            Biquad().apply { peaking(48000.0, fcs[k].toDouble(), q, g[k].toDouble()) } }
        return DoubleArray(31) { i -> bqs.sumOf { it.magDb(48000.0, ISO31[i]) } }
    }

    /**
     * Sends the same boost to loudspeaker_position 1 and then 2, with gain clamped to 0..8.
     */
    fun setBassBoost(hz: Int, gain: Int) {
        for (pos in 1..2) oneway("request.dsp.set_bass_boost", Bundle().apply {
            putInt("loudspeaker_position", pos); putInt("bass_range", hz)
            putInt("gain", gain.coerceIn(0, 8))
        })
    }

    fun setLoudness(on: Boolean) =
        oneway("request.dsp.set_loudness_on", Bundle().apply { putBoolean("arg_boolean", on) })

    /**
     * Values pass through unclamped; callers keep gains within -12..12.
     */
    fun setEqBand(i: Int, fc: Int, q: Float, gain: Int) =
        oneway("request.dsp.set_eq_band_item", Bundle().apply {
            putInt("band_index", i); putInt("frequency", fc)
            putFloat("band_q", q); putInt("gain", gain)
        })

    /**
     * Gains are chosen on a 1/6-octave grid from 20 Hz, which has 60 points because the 61st would
     * pass 20000 Hz. Each band starts at the target at its centre, clipped to ±12. Then 25
     * relaxation passes add 0.6 × the error at the band's nearest grid point. For example, a
     * target of 6 dB and a response of 4 dB raise the gain by 1.2. The gains are then rounded,
     * refined by ±1 search, and capped.
     */
    fun fitBands(cc: DoubleArray, fc: IntArray, q: Double): IntArray {
        val n = fc.size
        val grid = generateSequence(20.0) { it * Math.pow(2.0, 1.0 / 6.0) }
            .takeWhile { it <= 20000.0 }.toList()
        val g = DoubleArray(grid.size) { curveAt(cc, grid[it]) }
        // For each band, the grid index closest in log frequency; relaxation judges that band's
        // error at this point only.
        val nearest = Array(n) { i -> grid.indices.minBy { kotlin.math.abs(ln(grid[it] / fc[i])) } }
        val gf = DoubleArray(n) { curveAt(cc, fc[it].toDouble()).coerceIn(-12.0, 12.0) }
        repeat(25) {
            val resp = fitBandsResp(grid, 48000.0, fc, q, gf)
            for (i in 0 until n) gf[i] = (gf[i] + 0.6 * (g[nearest[i]] - resp[nearest[i]]))
                .coerceIn(-12.0, 12.0)
        }
        val gi = IntArray(n) { Math.round(gf[it]).toInt() }
        var err = fitBandsErr(grid, 48000.0, fc, q, gi, g)
        // Three sweeps try each band one step up and down. A change is kept only if the weighted
        // error drops and the gain stays within -12..12; otherwise it is undone.
        repeat(3) {
            for (i in 0 until n) for (d in intArrayOf(-1, 1)) {
                val v = gi[i] + d
                if (v !in -12..12) continue
                gi[i] = v; val e2 = fitBandsErr(grid, 48000.0, fc, q, gi, g)
                if (e2 < err) err = e2 else gi[i] -= d
            }
        }
        // capBands can only lower gains (down to -12), so the result stays within -12..12.
        capBands(gi, fc, q, cc)
        return gi
    }

    /**
     * Cascaded filters add in dB, so the predicted response is the per-point sum over all non-zero
     * bands.
     */
    private fun fitBandsResp(grid: List<Double>, fs: Double, fc: IntArray, q: Double,
                             gf: DoubleArray): DoubleArray {
        val resp = DoubleArray(grid.size)
        for (i in fc.indices) if (gf[i] != 0.0) {
            val bq = Biquad().apply { peaking(fs, fc[i].toDouble(), q, gf[i]) }
            for (j in grid.indices) resp[j] += bq.magDb(fs, grid[j])
        }
        return resp
    }

    /**
     * Squared error in which points above the target by more than 0.5 dB count five times as much:
     * 1 dB over adds 5, while 1 dB under adds 1. This steers the fit away from overshoot.
     */
    private fun fitBandsErr(grid: List<Double>, fs: Double, fc: IntArray, q: Double,
                            gi: IntArray, g: DoubleArray): Double {
        val resp = fitBandsResp(grid, fs, fc, q, DoubleArray(gi.size) { gi[it].toDouble() })
        var err = 0.0
        for (j in grid.indices) {
            val over = resp[j] - g[j]
            err += over * over + if (over > 0.5) 4.0 * over * over else 0.0
        }
        return err
    }

    /**
     * Runs on a finer 1/24-octave grid. The ceiling is the curve's highest point, but not below 0
     * dB, plus 0.2 dB. On each of at most 4×n steps, it finds the point that most exceeds the
     * ceiling and lowers by 1 dB the band with the strongest +6 dB response there. It stops when
     * nothing exceeds the ceiling or that band is already at -12.
     */
    private fun capBands(gi: IntArray, fc: IntArray, q: Double, cc: DoubleArray) {
        val fs = 48000.0
        val grid = generateSequence(20.0) { it * Math.pow(2.0, 1.0 / 24.0) }
            .takeWhile { it <= 20000.0 }.toList()
        val g = DoubleArray(grid.size) { curveAt(cc, grid[it]) }
        val maxg = maxOf(0.0, g.max())
        val n = fc.size
        // Each band's shape at a fixed +6 dB, used only to decide which band dominates a given
        // point regardless of its current gain.
        val unity = Array(n) { i ->
            Biquad().apply { peaking(fs, fc[i].toDouble(), q, 6.0) }.let { bq -> DoubleArray(grid.size) { bq.magDb(fs, grid[it]) } } }
        val bandArr = Array(n) { i -> cc_bandArr(gi, grid, fs, fc, q, i) }
        val sum = DoubleArray(grid.size) { j -> (0 until n).sumOf { bandArr[it][j] } }
        repeat(fc.size * 4) {
            var j = -1
            var best = 0.0
            for (k in grid.indices) {
                val over = sum[k] - maxg - 0.2
                if (over > best + 1e-9) { j = k; best = over }
            }
            if (j < 0) return
            val i = (0 until n).maxByOrNull { unity[it][j] } ?: return
            if (gi[i] <= -12) return
            gi[i]--
            val arr = cc_bandArr(gi, grid, fs, fc, q, i)
            // Updates the running sum by the change in one band instead of summing every band
            // again.
            for (k in grid.indices) sum[k] += arr[k] - bandArr[i][k]
            bandArr[i] = arr
        }
    }

    /**
     * A band at 0 dB contributes an all-zero row.
     */
    private fun cc_bandArr(gi: IntArray, grid: List<Double>, fs: Double, fc: IntArray, q: Double,
                           i: Int): DoubleArray =
        if (gi[i] == 0) DoubleArray(grid.size) else
            Biquad().apply { peaking(fs, fc[i].toDouble(), q, gi[i].toDouble()) }.let { bq ->
                DoubleArray(grid.size) { bq.magDb(fs, grid[it]) } }

    /**
     * Both c and ISO31 are indexed up to 30. Below the first frequency or above the last, the end
     * value is returned. Between neighbours, c is interpolated linearly in log frequency, so the
     * geometric mean of two neighbours gives their average.
     */
    fun curveAt(c: DoubleArray, f: Double): Double {
        val lf = ln(f)
        if (f <= ISO31[0]) return c[0]
        if (f >= ISO31[30]) return c[30]
        return (0 until 30).first { f < ISO31[it + 1] }.let { i ->
            val t = (lf - ln(ISO31[i])) / (ln(ISO31[i + 1]) - ln(ISO31[i]))
            c[i] + t * (c[i + 1] - c[i])
        }
    }

    /**
     * Frequency is clamped to 20..20000 and the slope is sent as given. Callers pass 20000 for a
     * low-pass and 20 for a high-pass whose slope is 0.
     */
    fun setXover(pos: Int, slope: Int, hz: Int) =
        oneway("request.dsp.set_xover", Bundle().apply {
            putInt("position", pos); putInt("slope", slope)
            putInt("frequency", hz.coerceIn(20, 20000))
        })

    /**
     * sentFx caches "boost Hz/gain/loudness", or null when unknown. fxMiss counts consecutive
     * verify mismatches, and from 3 on verify stops checking effects. sentEq maps band index to
     * last gain. flatPend marks a queued pushFlat.
     */
    @Volatile private var sentFx: String? = null
    @Volatile private var fxMiss = 0
    private val sentEq = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    private val flatPend = AtomicBoolean(false)

    /**
     * Every call stores a copy of p in pend, so the caller's later edits do not leak in. Only a
     * call that finds pend empty schedules a task. After 60 ms that task applies the newest copy,
     * so a burst of calls collapses into one send.
     */
    fun push(c: Context, p: Params) {
        if (Remote.isClient()) return
        if (pend.getAndSet(p.copy()) != null) return
        pool.execute {
            Thread.sleep(60)
            pend.getAndSet(null)?.let { p ->
                try {
                    // The stock snapshot is taken before anything is changed, so restore has the
                    // chip's own values to return to.
                    saveStock(c)
                    val src = p.finalMs6()
                    val hasSubs = p.subN > 0
                    var n = 0
                    // Levels are sent relative to the loudest corner or active sub, with that peak
                    // taken as at least 0. For example, corner dB of 2, 0, -3, 1 give 0, -2, -5,
                    // -1.
                    val maxDb = maxOf(0.0, (p.corners.map { it.db } +
                        if (hasSubs) p.subs.take(p.subN).map { it.db } else emptyList<Double>()).max())
                    val eltAppPref = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
                    // delay_unit comes from stock channel 0 (0 if unknown) and is used for every
                    // channel sent.
                    val origUnit = eltAppPref.getString("akStock", null)?.let {
                        runCatching { org.json.JSONObject(it).getJSONArray("0").getInt(1) }.getOrNull() } ?: 0
                    for (i in 0..3) {
                        val corner = p.corners[i]
                        // Soloing one corner mutes the other three; a muted channel is sent at
                        // -10, the lowest level setCh allows.
                        val mute = corner.mute || (p.solo in 0..3 && p.solo != i)
                        // Milliseconds become hundredths: 3.456 ms gives 346, clamped to 0..1400.
                        val want = Ch(i, Math.round(src[i] * 100).toInt().coerceIn(0, 1400), origUnit,
                            if (corner.inv) 1 else 0,
                            if (mute) -10 else Math.round(corner.db - maxDb).toInt().coerceIn(-10, 0))
                        if (sentCh[i] != want) { setCh(want); sentCh[i] = want; n++ }
                    }
                    if (hasSubs) {
                        saveStockSub(c)
                        for (i in 4..5) {
                            // With one sub, both sub channels follow subs[0]; otherwise channel 4
                            // takes subs[0] and channel 5 takes subs[1].
                            val corner = p.subs[if (p.subN == 1) 0 else i - 4]
                            val want = Ch(i, Math.round(src[i] * 100).toInt().coerceIn(0, 1400), origUnit,
                                if (corner.inv) 1 else 0,
                                if (corner.mute) -10 else Math.round(corner.db - maxDb).toInt().coerceIn(-10, 0))
                            if (sentCh[i] != want) { setCh(want); sentCh[i] = want; n++ }
                        }
                        // Only subs[0] sets the sub crossovers: position 4 from its low-pass and 5
                        // from its high-pass.
                        val su = p.subs[0]
                        for ((i, isLp) in listOf(4 to true, 5 to false)) {
                            // A low-pass outside 1..19999 Hz counts as 0, which makes slope()
                            // return 0 and turns the filter off. The spec truncates Hz, so 80.6
                            // caches as "x/80".
                            val hz = if (isLp) su.lp.takeIf { it in 1.0..19999.0 } ?: 0.0 else su.hp
                            val sl = slope(hz, if (isLp) su.lpSl else su.hpSl)
                            val spec = "$sl/${hz.toInt()}"
                            if (sentX[i] != spec) {
                                setXover(i, sl, if (sl == 0) (if (isLp) 20000 else 20) else hz.toInt())
                                sentX[i] = spec; n++
                            }
                        }
                    } else if (sentCh[4] != null || sentCh[5] != null) {
                        restoreSub(c); sentCh[4] = null; sentCh[5] = null; sentX[4] = null; sentX[5] = null; n++
                    }
                    // Crossover positions 0/1 come from front-left and 2/3 from rear-left; the
                    // right corners' filter values are not sent, as pairWarn reports.
                    for ((i, corner, isLp) in listOf(
                        Triple(0, 0, true), Triple(1, 0, false), Triple(2, 2, true), Triple(3, 2, false))) {
                        val co = p.corners[corner]
                        val hz = if (isLp) co.lp.takeIf { it in 1.0..19999.0 } ?: 0.0 else co.hp
                        val sl = slope(hz, if (isLp) co.lpSl else co.hpSl)
                        val spec = "$sl/${hz.toInt()}"
                        if (sentX[i] != spec) {
                            setXover(i, sl, if (sl == 0) (if (isLp) 20000 else 20) else hz.toInt())
                            sentX[i] = spec; n++
                        }
                    }
                    val p0 = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
                        .getString("akStock", null)
                    val stockJo = p0?.let { runCatching { org.json.JSONObject(it) }.getOrNull() }
                    if (p.chipFx) {
                        // Boost is off (0) when disabled or under 0.5 dB. Otherwise the nearest
                        // BB_HZ step is used, with gain rounded and clamped to 0..8.
                        val bb = if (p.chipBbOn() && p.bbDb >= 0.5) BB_HZ.minBy { kotlin.math.abs(it - p.bbHz) } else 0
                        val bbg = if (bb == 0) 0 else Math.round(p.bbDb.coerceIn(0.0, 8.0)).toInt()
                        // Loudness is on only when smartLoud is set, unless ldEng is also set
                        // while ShizukuBridge.looping is true.
                        val ld = p.smartLoud && (!p.ldEng || !ShizukuBridge.looping)
                        val fx = "$bb/$bbg/$ld"
                        if (sentFx != fx) {
                            setBassBoost(bb, bbg); setLoudness(ld); sentFx = fx; n++
                        }
                    } else if (sentFx != null) {
                        stockJo?.optJSONArray("bb")?.let { setBassBoost(it.getInt(0), it.getInt(1)) }
                            ?: setBassBoost(0, 0)
                        stockJo?.let { jo -> jo.optInt("ld", -1).takeIf { it >= 0 }
                            ?.let { setLoudness(it == 1) } }
                        sentFx = null; n++
                    }
                    val eq = p.chipCurve
                    // There are three cases. A fitted curve sends only the bands that changed.
                    // eqLin without direct zeroes every band. Otherwise, if any band was sent
                    // earlier, user EQ is reset and the stock EQ type restored.
                    if (p.eqChip && eq != null) {
                        val fcs = eqBands()
                        val q = if (fcs.size > 20) 5f else 2f
                        val g = fitBands(eq, fcs, q.toDouble())
                        for (i in fcs.indices) {
                            val want = g[i]
                            if (sentEq[i] != want) {
                                setEqBand(i, fcs[i], q, g[i]); sentEq[i] = want; n++
                            }
                        }
                    } else if (p.eqLin && !p.direct) {
                        val fcs = eqBands()
                        val q = if (fcs.size > 20) 5f else 2f
                        // sentEq[i] is null for a band never sent, and null != 0, so those bands
                        // are sent as 0 too.
                        for (i in fcs.indices) if (sentEq[i] != 0) {
                            setEqBand(i, fcs[i], q, 0); sentEq[i] = 0; n++
                        }
                    } else if (sentEq.isNotEmpty()) {
                        sentEq.clear(); oneway("request.dsp.reset_eq_user_mode", Bundle())
                        stockJo
                            ?.optInt("eq", -1)?.takeIf { it >= 0 }?.let { typ ->
                                oneway("request.dsp.set_eq_type", Bundle().apply { putInt("arg_int", typ) })
                            }
                        n++
                    }
                    // Marks hu_learn as touched whenever at least one command went out.
                    if (n > 0) c.getSharedPreferences("hu_learn", Context.MODE_PRIVATE)
                        .edit().putBoolean("touched", true).apply()
                    // A normal push ends the flat state that pushFlat recorded.
                    if (isFlat(c)) c.getSharedPreferences("learn", Context.MODE_PRIVATE)
                        .edit().putBoolean("akFlat", false).apply()
                    lastPush = "✔ в чипе: " +
                        (0..3).joinToString(" · ") { i -> "${CH[i]} ${"%.2f".format(src[i])}" }
                } catch (e: Throwable) {
                    lastPush = "✖ чип не принял: ${e.message}"
                    Engine.note(lastPush)
                }
            }
        }
    }

    fun isFlat(c: Context) =
        c.getSharedPreferences("learn", Context.MODE_PRIVATE).getBoolean("akFlat", false)

    /**
     * The flag is cleared before the work starts, so a call made during the work queues another
     * run. Only the first flat run, when akFlat was still false, waits 1.5 s, runs verify, and
     * sends again whatever verify cleared.
     */
    fun pushFlat(c: Context) {
        if (Remote.isClient() || flatPend.getAndSet(true)) return
        pool.execute {
            Thread.sleep(60)
            flatPend.set(false)
            try {
                val repeat = isFlat(c)
                var n = flatOnce(c)
                c.getSharedPreferences("learn", Context.MODE_PRIVATE)
                    .edit().putBoolean("akFlat", true).apply()
                if (!repeat) {
                    Thread.sleep(1500)
                    if (verify() > 0) n += flatOnce(c)
                }
                if (n > 0) {
                    c.getSharedPreferences("hu_learn", Context.MODE_PRIVATE)
                        .edit().putBoolean("touched", true).apply()
                    lastPush = "✔ родной DSP — ровно (звук делает приложение)"
                    Engine.note("AK7604: родной DSP — ровно (команд: $n)")
                }
            } catch (e: Throwable) {
                lastPush = "✖ чип не принял: ${e.message}"
                Engine.note("AK7604: ровно не вышло: ${e.message}")
            }
        }
    }

    /**
     * Returns 0 without sending if no stock snapshot can be read. Channels 0..3 get delay 0, level
     * 0 and phase 0 with their stock unit. Subs go back to stock. Crossovers return to stock only
     * where this code had sent one. Effects are turned off and every EQ band is set to 0.
     */
    private fun flatOnce(c: Context): Int {
        saveStock(c)
        val stockJo = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .getString("akStock", null)?.let {
                runCatching { org.json.JSONObject(it) }.getOrNull() } ?: return 0
        val origUnit = stockJo.optJSONArray("0")?.optInt(1) ?: 0
        var n = 0
        for (i in 0..3) {
            val sc = stockJo.optJSONArray("$i")
            val want = Ch(i, 0, sc?.optInt(1) ?: origUnit, 0, 0)
            if (sentCh[i] != want) { setCh(want); sentCh[i] = want; n++ }
        }
        if (sentCh[4] != null || sentCh[5] != null) {
            restoreSub(c); sentCh[4] = null; sentCh[5] = null; sentX[4] = null; sentX[5] = null; n++
        }
        for (i in 0..3) {
            val sent = sentX[i] ?: continue
            val sc = stockJo.optJSONArray("x$i") ?: continue
            val (sl, hz) = sc.optInt(0) to sc.optInt(1)
            val spec = "$sl/$hz"
            if (sent != spec) {
                setXover(i, sl, if (sl == 0) if (i % 2 == 0) 20000 else 20 else hz)
                sentX[i] = spec; n++
            }
        }
        if (sentFx != "0/0/false") { setBassBoost(0, 0); setLoudness(false); sentFx = "0/0/false"; n++ }
        val fcs = eqBands()
        val q = if (fcs.size > 20) 5f else 2f
        for (i in fcs.indices) if (sentEq[i] != 0) { setEqBand(i, fcs[i], q, 0); sentEq[i] = 0; n++ }
        return n
    }

    /**
     * A pair mismatches when high-pass or low-pass differ by more than 1 Hz or their slopes
     * differ.
     */
    private fun pairWarn(a: Corner, b: Corner): Boolean =
        kotlin.math.abs(a.hp - b.hp) > 1.0 || kotlin.math.abs(a.lp - b.lp) > 1.0 ||
        a.hpSl != b.hpSl || a.lpSl != b.lpSl

    /**
     * Returns null when both pairs match; otherwise names the front and/or rear pair.
     */
    fun pairWarn(p: Params): String? {
        val bad = listOfNotNull(
            if (pairWarn(p.corners[0], p.corners[1])) "перед" else null,
            if (pairWarn(p.corners[2], p.corners[3])) "тыл" else null)
        if (bad.isEmpty()) return null
        return "ФВЧ/ФНЧ чип делает на пару (" + bad.joinToString(", ") +
            "): у правого берутся значения левого."
    }

    /**
     * Copies the chip's current values into p. Delay is divided by 100 to give ms, and gain is
     * used as dB. Sub channels are read only for as many subs as p.subN. Crossover index 0/1 feeds
     * corners 0 and 1 and 2/3 feeds corners 2 and 3, with even indexes as low-pass. A stored slope
     * of 0 sets 0 Hz and keeps the old slope.
     */
    fun importTo(c: Context, p: Params): String {
        val out = mutableListOf<String>()
        for (i in 0..3) runCatching { readCh(i) }.getOrNull()?.let { ch ->
            p.corners[i].ms = ch.delay / 100.0; p.corners[i].db = ch.gain.toDouble()
            p.corners[i].inv = ch.invert != 0; out.add(CH[i])
        }
        if (p.subN > 0) for (i in 0 until p.subN) runCatching { readCh(4 + i) }.getOrNull()?.let { ch ->
            p.subs[i].ms = ch.delay / 100.0; p.subs[i].db = ch.gain.toDouble()
            p.subs[i].inv = ch.invert != 0; out.add(CH[4 + i])
        }
        // Any imported channel switches the delay source to manual.
        if (out.isNotEmpty()) p.delaySrc = "manual"
        for (i in 0..3) runCatching { getBundle(XOVER_KEYS[i]) }.getOrNull()?.let { b ->
            val sl = b.getInt("slope"); val hz = b.getInt("frequency").toDouble(); val isLp = (i % 2 == 0)
            for (t in (0..1).takeIf { i < 2 } ?: (2..3)) {
                if (isLp) { p.corners[t].lp = if (sl == 0) 0.0 else hz
                    if (sl > 0) p.corners[t].lpSl = sl }
                else { p.corners[t].hp = if (sl == 0) 0.0 else hz
                    if (sl > 0) p.corners[t].hpSl = sl }
            }
            // The crossover item is listed only when the read of index 3 succeeded.
            if (i == 3) out.add("ФВЧ/ФНЧ")
        }
        runCatching { getBundle("data.set.dsp.bass_boost_front") }.getOrNull()?.let { b ->
            val rng = b.getInt("bass_range", 0); val g = b.getInt("gain", 0)
            // Boost counts as on only when both range and gain are above 0; the range is kept only
            // when above 0.
            p.bbOn = rng > 0 && g > 0; if (rng > 0) p.bbHz = rng.toDouble(); p.bbDb = g.toDouble()
            p.chipFx = true; out.add("бас-буст")
        }
        runCatching { getInt("data.set.dsp.eq_loudness_on", -1) }.getOrNull()?.takeIf { it >= 0 }
            ?.let { p.smartLoud = it == 1; p.chipFx = true; out.add("Loudness") }
        // Two-character items are the channel labels and longer ones are the other imported items;
        // the two groups are joined differently.
        return if (out.isEmpty()) "Из чипа ничего не прочиталось." else
            "Забрал из чипа: задержки, уровни и фаза (" +
            out.filter { it.length == 2 }.joinToString(" ") { L.t(it) } + ")" +
                out.filter { it.length > 2 }.joinToString("") { ", " + L.t(it) } +
                ". Эквалайзер чипа приложение пока прочитать не умеет — его кривую задаёт приложение."
    }

    // Проверка персистентности: читает чип и сравнивает с тем, что отправили.
    fun verify(): Int {
        // Returns how many entries differ and clears each of them, so the next push or flat run
        // sends them again. Channels compare only delay, phase and level, after the same clamping
        // setCh applies. Failed or empty reads are skipped, not counted.
        var n = 0
        for (i in 0..5) sentCh[i]?.let { want ->
            val got = runCatching { readCh(i) }.getOrNull() ?: return@let
            if (got.delay != want.delay.coerceIn(0, 1400) || got.invert != want.invert ||
                got.gain != want.gain.coerceIn(-10, 0)) { sentCh[i] = null; n++ }
        }
        for (i in XOVER_KEYS.indices) {
            val sent = sentX[i] ?: continue
            val b = runCatching { getBundle(XOVER_KEYS[i]) }.getOrNull() ?: continue
            val f = sent.substringBefore('/').toIntOrNull() ?: continue
            val hz = sent.substringAfter('/').toIntOrNull()?.coerceIn(20, 20000) ?: continue
            val bad = b.getInt("slope") != f ||
                (f != 0 && kotlin.math.abs(b.getInt("frequency") - hz) > maxOf(2, hz * 3 / 100))
            if (bad) { sentX[i] = null; n++ }
        }
        sentFx?.let { s ->
            if (fxMiss >= 3) return@let
            runCatching {
                val (bb, bbg, ld) = s.split('/')
                val cbb = bb.toInt(); val cbbg = bbg.toInt(); val cld = ld.toBoolean()
                val b = getBundle("data.set.dsp.bass_boost_front")
                val ldr = getInt("data.set.dsp.eq_loudness_on", -1)
                // With a sent gain of 0, only a non-zero stored gain is a mismatch. A missing
                // Bundle or an unreadable loudness value counts as matching.
                val bbBad = b != null &&
                    if (cbbg == 0) b.getInt("gain", 0) != 0
                    else (b.getInt("bass_range", -1) != cbb || b.getInt("gain", -1) != cbbg)
                val ldBad = ldr >= 0 && ((ldr == 1) != cld)
                if (bbBad || ldBad) { sentFx = null; fxMiss++; n++ } else fxMiss = 0
            }
        }
        if (n > 0) Engine.note("AK7604: сверка — в чипе разошлось $n, досылаю")
        return n
    }

    /**
     * Relies on the ✖ prefix written by push and pushFlat on failure.
     */
    fun failed() = lastPush.startsWith("✖")

    /**
     * Clears channel, crossover and EQ caches but not sentFx, so the next push sends all of those
     * again.
     */
    fun resend() { sentCh.fill(null); sentX.fill(null); sentEq.clear() }

    fun restore(c: Context) {
        if (Remote.isClient()) return
        // hadEq is captured before clearing, because the EQ is reset only when bands were sent
        // earlier. Without a stock snapshot, the caches are cleared but nothing is scheduled.
        sentCh.fill(null); sentX.fill(null); val hadEq = sentEq.isNotEmpty(); sentEq.clear(); sentFx = null
        val s = c.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .getString("akStock", null) ?: return
        pool.execute {
            runCatching {
                val jo = org.json.JSONObject(s)
                for (i in 0..3) jo.optJSONArray("$i")?.let { a ->
                    setCh(Ch(i, a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3))) }
                restoreSub(c)
                for (i in XOVER_KEYS.indices) jo.optJSONArray("x$i")?.let { a ->
                    setXover(i, a.getInt(0),
                        if (a.getInt(0) == 0) (if (i % 2 == 0) 20000 else 20) else a.getInt(1)) }
                jo.optJSONArray("bb")?.let { a -> setBassBoost(a.getInt(0), a.getInt(1)) }
                jo.optInt("ld", -1).takeIf { it >= 0 }?.let { setLoudness(it == 1) }
                if (hadEq) {
                    oneway("request.dsp.reset_eq_user_mode", Bundle())
                    jo.optInt("eq", -1).takeIf { it >= 0 }
                        ?.let { t -> oneway("request.dsp.set_eq_type", Bundle().apply { putInt("arg_int", t) }) }
                }
                // Removing the snapshot and flat flag makes the next push take a fresh snapshot.
                // The caches are cleared again because the chip now holds stock values that no
                // longer match them.
                c.getSharedPreferences("learn", Context.MODE_PRIVATE).edit()
                    .remove("akStock").remove("akFlat").apply()
                sentCh.fill(null); sentX.fill(null); sentEq.clear(); sentFx = null
                Engine.note("AK7604: заводские значения возвращены")
            }.onFailure { Engine.note("AK7604: вернуть не вышло: ${it.message}") }
        }
    }

    // Проба: дважды меняет уровень ПЛ, проверяет, что чип принял значение, и возвращает исходное.
    fun probe(onStep: (String) -> Unit): String {
        // Returns an error text if the service call throws. If the service answers with no channel
        // data, the reply includes the full readAll report.
        val orig = runCatching { readCh(0) }.getOrElse {
            return "✖ Служба магнитолы не ответила: ${it.message}"
        } ?: return "✖ Служба ответила, но настроек ПЛ не отдала. Пришли этот текст автору.\n\n" +
            runCatching { readAll() }.getOrDefault("")
        val out = StringBuilder()
        out.appendLine(orig.text())
        // The test level is far enough from the current one to be heard: gain -3 tests at -10,
        // gain -8 tests at 0.
        val t = if (orig.gain > -6) -10 else 0
        var ok = false
        try {
            // Two rounds, each setting the test level and reading it back after 400 ms. A match in
            // either round counts as accepted. The wait totals 6.8 s, which blocks the caller.
            for (i in 1..2) {
                onStep("Проба AK7604: ПЛ → $t дБ ($i/2) — слушай левый передний")
                setCh(orig.copy(gain = t))
                Thread.sleep(400)
                if (runCatching { readCh(0) }.getOrNull()?.gain == t) ok = true
                Thread.sleep(1800)
                onStep("Проба AK7604: ПЛ вернул ($i/2)")
                setCh(orig)
                Thread.sleep(1200)
            }
        } catch (e: Throwable) {
            out.appendLine("Ошибка: ${e.message}")
        } finally {
            // The original level is sent once more, even after an exception or interruption.
            runCatching { setCh(orig) }
        }
        out.appendLine(runCatching { readCh(0) }.getOrNull()?.text() ?: "")
        out.append(if (ok) "✔ Служба приняла команду: значение в чипе менялось на $t дБ и вернулось.\n" else
            "⚠ Значение в хранилище не поменялось — служба могла не принять команду.\n")
        out.append("Если левый передний дважды стихал — управление чипом работает.")
        Engine.note("AK7604: проба — служба " + if (ok) "приняла команду" else "не приняла команду")
        return out.toString()
    }
}
