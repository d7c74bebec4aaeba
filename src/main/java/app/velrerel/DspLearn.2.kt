package app.velrerel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DspLearn {
    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    class HuGuess(val yes: Boolean, val signs: List<String>)
    @Volatile private var huCache: HuGuess? = null

    /**
     * The first result is kept for the whole process; concurrent first calls may each run the
     * probe, and the last write wins.
     */
    fun headUnit(c: Context): HuGuess =
        huCache ?: guessHu(c).also { huCache = it }

    private fun guessHu(c: Context): HuGuess {
        val pm = c.packageManager
        val s = ArrayList<String>()
        if (dspPackages(c).isNotEmpty()) s += "DSP-приложение магнитолы"
        val automotive = runCatching { pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) }.getOrDefault(false)
        if (automotive)
            s += "Android Automotive"
        // A failed check defaults to true, so an error never adds the "no telephony" sign.
        if (!runCatching { pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) }.getOrDefault(true))
            s += "нет телефонной связи"
        runCatching {
            val b = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (b != null) {
                val present = b.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
                val plug = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // Counts a missing battery, or one that is plugged in and at full charge (level
                // 100 of scale 100), as mains power.
                if (!present || (plug != 0 && level * 100 >= scale * 100))
                    s += "питание от сети, «батарея» всегда 100 %"
            }
        }
        runCatching {
            val dm = c.resources.displayMetrics
            val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val rot = wm.defaultDisplay.rotation
            // At rotation 0 or 180 the metrics show the natural shape; at 90 or 270 width and
            // height are swapped. A 1024x600 screen at rotation 0 counts as naturally landscape.
            val natural =
                if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) dm.widthPixels > dm.heightPixels
                else dm.heightPixels > dm.widthPixels
            if (natural) s += "экран от природы горизонтальный"
        }
        runCatching {
            val p = ProcessBuilder("getprop").redirectErrorStream(true).start()
            // Reads all output before waiting so the process cannot stall on a full pipe.
            val txt = p.inputStream.bufferedReader().readText(); p.waitFor()
            // Only matches inside the bracketed names and values of getprop lines.
            if (Regex("\\[[^\\]]*(mcu|canbus|can_type|carsetting|car_model|sys\\.fyt|ro\\.fyt|syu)[^\\]]*\\]", RegexOption.IGNORE_CASE).containsMatchIn(txt))
                s += "в прошивке есть MCU/CAN-шина"
        }
        // The string test must match the text added above exactly. Automotive or a DSP app decides
        // alone; otherwise at least two signs are needed.
        return HuGuess(
            automotive || "DSP-приложение магнитолы" in s || s.size >= 2, s)
    }

    @Throws(IOException::class)
    fun appInfo(c: Context, pk: List<String>): String {
        val o = StringBuilder()
        o.append("=== VelreRel: сведения о магнитоле ===\n")
        o.append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())).append('\n')
        o.append("Приложение: ")
        o.append(runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrElse { "?" }).append('\n')
        o.append("Устройство: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" · ").append(Build.DEVICE)
            .append(" · плата ").append(Build.BOARD).append(" · железо ").append(Build.HARDWARE)
        // The SoC fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31)
            o.append(" · SoC ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL)
        o.append('\n')
        o.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(") · ")
            .append(Build.DISPLAY).append('\n')
        val hu = headUnit(c)
        o.append("Похоже на магнитолу: ").append(if (hu.yes) "да" else "нет")
            .append(" — ").append(hu.signs.joinToString().ifEmpty { "признаков нет" }).append('\n')
        o.append("Shizuku: ").append(if (ShizukuBridge.granted()) if (isRoot()) "root" else "оболочка" else "нет").append('\n')
        o.append("Платформа: ").append(HeadUnit.platform(c)).append('\n')
        if (HeadUnit.Fyt.state.ok)
            o.append("FYT: ").append(FytDsp.describe()).append('\n')
        if (TwDsp.present()) {
            // Probes only when the chip or registers are still unknown; a failed probe is ignored.
            runCatching { if (TwDsp.chip < 0 || TwDsp.regs == null) TwDsp.probe(c) }
            o.append(TwDsp.describe(c)).append('\n')
            o.append("ro.tw.version: ")
                .append(runCatching { sh("getprop ro.tw.version").trim() }.getOrDefault("")).append('\n')
            // Masks each byte so it prints unsigned, e.g. -1 becomes 255.
            TwDsp.regs?.let { r -> o.append("регистры: ").append(r.joinToString(",") { (it.toInt() and 0xFF).toString() }).append('\n') }
        }
        o.append('\n').append("=== DSP-приложения ===")
        for (p in pk) {
            val ver = runCatching { c.packageManager.getPackageInfo(p, 0) }.getOrNull()
            o.append('\n').append(p).append("  ").append(ver?.versionName ?: "?").append(" (").append(ver?.longVersionCode ?: 0L).append(")")
        }
        if (pk.isEmpty()) o.append("\nне найдены")
        o.append("\n\n=== Выходы звука (как их видит Android) ===")
        runCatching {
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            o.append("\nЧастота по умолчанию: ").append(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE))
                .append(" Гц, буфер ").append(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
            for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                o.append("\n• тип ").append(d.type).append(" «").append(d.productName).append("» каналы ")
                // An empty list means the device accepts any value.
                o.append(d.channelCounts.joinToString().ifEmpty { "любые" })
                o.append(" · маски ").append(d.channelMasks.joinToString { Integer.toHexString(it) })
                o.append(" · Гц ").append(d.sampleRates.joinToString().ifEmpty { "любые" })
            }
        }
        o.append('\n')
        return o.toString()
    }

    fun lastZip(c: Context): Uri? =
        c.getSharedPreferences("learn", 0).getString("zip", null)?.let { Uri.parse(it) }

    /**
     * True only when the shell prints exactly "y".
     */
    fun hasDeep(): Boolean =
        sh("[ -d /sdcard/Download/VelreRel_DSP/deep ] && echo y").trim() == "y"
}
