/*
 * Builds a plain-text diagnostic report about the device, app mode, audio outputs, firmware
 * effects, settings and packages, then packs it with other collected files into a zip saved to the
 * shared Downloads collection. text appends sections in a fixed order, and wraps each probe in
 * runCatching so a failing probe loses only its own lines. pack writes that text and optional
 * files into a scratch folder, zips the folder into a private file, copies the zip into MediaStore
 * and removes the temporaries. The URI of the saved zip is kept in the "learn" preferences.
 */
package app.velrerel

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import java.io.BufferedOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Отчёт для разработчика: магнитола, режим приложения, выходы звука, эффекты прошивки,
 *  настройки системы и пакеты, связанные со звуком. */
object DevReport {

    // Шаблоны имён микросхем звуковых процессоров.
    const val CHIPS = "AK77[0-9][0-9]|AK76[0-9][0-9]|AK75[0-9][0-9]|AK4[0-9][0-9][0-9]|TEF66[0-9][0-9]|SAF77[0-9][0-9]|SAF36[0-9][0-9]|DIRANA|TDA74[0-9][0-9]|TDA77[0-9][0-9]|TDA75[0-9][0-9]|FDA80[0-9]|BD37[0-9][0-9][0-9]|BD34[0-9][0-9][0-9]|BU321[0-9][0-9]|ADAU1[0-9][0-9][0-9]|SIGMADSP|CS4[78]L[0-9][0-9]|CS48[0-9][0-9]|TAS[35][0-9][0-9][0-9]|PT231[0-9]|PT232[0-9]|NJW11[0-9][0-9]|ASP37[0-9][0-9]|SI479[0-9][0-9]|HIFI4|TENSILICA|R2A1[0-9][0-9][0-9][0-9]"

    /**
     * Failed parts are either left out or shown as an error line, so the call still returns a
     * report when individual probes throw.
     */
    fun text(c: Context): String = buildString {
        // Puts a blank line before each header so sections stand apart in the text.
        fun section(t: String) = append("\n=== $t ===\n")
        append("VelreRel DSP — отчёт для разработчика\n")
        // Prints the version name with the long version code in parentheses, or "?" when the
        // package lookup throws.
        append("Приложение: ${runCatching { c.packageManager.getPackageInfo(c.packageName, 0).let { "${it.versionName} (${it.longVersionCode})" } }.getOrNull() ?: "?"} · ")
        append(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
        append(" · Shizuku: ${if (ShizukuBridge.granted()) "да" else "нет"}\n")

        section("Магнитола")
        // fold turns a failure into an "ошибка:" line instead of dropping it silently, unlike most
        // blocks below.
        append(runCatching { HeadUnit.report(c) }.fold({ it }, { "ошибка: ${it.message}" })).append('\n')
        runCatching {
            val p = DspLearn.headUnit(c)
            append("Похоже на магнитолу: ${if (p.yes) "да" else "нет"} (${p.signs.joinToString(", ")})\n")
        }
        append("DSP-приложения: ")
        // ifEmpty runs after getOrDefault, so a failed lookup prints "?" while an empty list
        // prints "не найдено".
        append(runCatching { DspLearn.dspPackages(c).joinToString(", ") }.getOrDefault("?")
            .ifEmpty { "не найдено" }).append('\n')

        section("Режим приложения")
        runCatching {
            val p = Engine.p
            append("режим ${p.mode}, DSP магнитолы ${p.huDelay}, прямое ${p.direct}, EQ чипом ${p.eqChip}, " +
                "выход ${p.outCh} кан., слушаю ${p.listen}\n")
        }
        runCatching {
            append("AK7604: известна ${Ak7604.known(c)}, есть ${Ak7604.present(c)}, " +
                "управляется ${Ak7604.active(c)}\n")
        }
        runCatching {
            append("Topway: ${TwDsp.present()} · FYT: ${HeadUnit.Fyt.state.status}\n")
        }

        section("Выходы звука")
        runCatching {
            val am = c.getSystemService(AudioManager::class.java)!!
            append("частота ${am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)} Гц, " +
                "буфер ${am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)} кадров\n")
            // An empty rate or channel array is printed as «любые»; masks and encodings get no
            // such fallback and may print empty.
            for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                append("• тип ${d.type} «${d.productName}» адрес «${d.address}» " +
                    "частоты ${d.sampleRates.joinToString(",").ifEmpty { "любые" }} " +
                    "каналы ${d.channelCounts.joinToString(",").ifEmpty { "любые" }} " +
                    "маски ${d.channelMasks.joinToString(",")} форматы ${d.encodings.joinToString(",")}\n")
            }
        }.onFailure { append("нет: ${it.message}\n") }

        section("Звуковые эффекты прошивки (AudioEffect)")
        runCatching {
            for (e in AudioEffect.queryEffects()) {
                append("• «${e.name}» от «${e.implementor}» тип ${e.type} uuid ${e.uuid} " +
                    "режим ${e.connectMode}\n")
            }
        }.onFailure { append("нет: ${it.message}\n") }

        section("Настройки системы про звук (имя = значение)")
        // Case-insensitive substring match, so short tokens also catch unrelated keys, e.g. "eq"
        // inside "frequency".
        val audioKey = Regex("(?i)eq|dsp|audio|sound|bass|treble|loud|balance|fader|delay|speaker|amp|mcu|volume|mute|subwoofer|field|surround|akm|tw_|fyt|syu")
        for ((name, uri) in listOf("system" to Settings.System.CONTENT_URI,
            "global" to Settings.Global.CONTENT_URI,
            "secure" to Settings.Secure.CONTENT_URI)) {
            // Each table is queried on its own, so a table that throws writes only its own "нет
            // доступа" line and the others still print.
            runCatching {
                c.contentResolver.query(uri, arrayOf("name", "value"), null, null, null)?.use { cur ->
                    var n = 0
                    // Caps output at 400 matching rows per table; skipped rows, including those
                    // with a null name, do not count toward the cap.
                    while (cur.moveToNext() && n < 400) {
                        val key = cur.getString(0) ?: continue
                        if (!key.contains(audioKey)) continue
                        // Values are cut to 200 characters, and a null value prints as "null".
                        append("$name/$key = ${cur.getString(1)?.take(200)}\n"); n++
                    }
                }
            }.onFailure { append("$name: нет доступа\n") }
        }

        section("Обучение (что нашлось)")
        runCatching {
            val w = DspLearn.ways
            // A null list means the check never ran; an empty list prints nothing.
            if (w == null) append("проверка магнитолы не запускалась\n")
            else for (way in w) append("${if (way.ok) "✔" else "✖"} ${way.title} — ${way.detail}\n")
        }
        runCatching {
            for (k in DspLearn.knobs(c)) append("регулятор ${k.key}\n")
        }
        runCatching {
            // Only the last 40 candidates are listed.
            for (cand in DspLearn.candidates(c).takeLast(40)) append("находка ${cand.key}: ${cand.old} → ${cand.new}\n")
        }

        section("Звуковые пакеты (все, с версиями)")
        runCatching {
            val pm = c.packageManager
            // Broad tokens such as "eq", "tw" or "bt" match many unrelated package names.
            val pkgs = pm.getInstalledPackages(0).filter {
                it.packageName.contains(Regex("(?i)audio|sound|dsp|eq|music|car|mcu|syu|fyt|tw|topway|teyes|hct|microntek|lsec|amp|radio|bt"))
            }
            for (p in pkgs.sortedBy { it.packageName }) {
                // Counts as system only when applicationInfo exists and has FLAG_SYSTEM set;
                // missing info counts as non-system.
                val sys = p.applicationInfo?.flags?.let { it and ApplicationInfo.FLAG_SYSTEM != 0 } == true
                append("${p.packageName} ${p.versionName} ${if (sys) "[система]" else ""}\n")
            }
        }
    }

    /** Собрать полный пакет данных в /Download/VelreRel_DSP/ как zip. */
    fun pack(c: Context): Uri? {
        // Falls back to the internal cache when external app storage is unavailable.
        val base = c.getExternalFilesDir(null) ?: c.cacheDir
        // Clearing first keeps files from an earlier run out of this zip.
        val dir = File(base, "dev_pack").apply { deleteRecursively(); mkdirs() }
        // Not wrapped, so a write error here propagates out of pack instead of returning null.
        File(dir, "report.txt").writeText(text(c))
        runCatching {
            File(dir, "dsp_profile.json").writeText(DspLearn.profileJson(c,
                runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull() ?: "?"))
        }
        // Optional files are copied only when present, overwriting any copy in the folder.
        File(c.filesDir, "VelreRel_AK7604.txt").let { if (it.exists()) it.copyTo(File(dir, "VelreRel_AK7604.txt"), true) }
        File(c.filesDir, "crash.txt").let { if (it.exists()) it.copyTo(File(dir, "crash.txt"), true) }
        // Copies go through the Shizuku shell; errors are discarded, so missing sources simply
        // leave those files out.
        if (ShizukuBridge.granted()) runCatching {
            ShizukuBridge.exec("cp -r /sdcard/Download/VelreRel_DSP/deep '${dir.absolutePath}/' 2>/dev/null; " +
                    "cp /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt '${dir.absolutePath}/' 2>/dev/null; " +
                    "chmod -R 777 '${dir.absolutePath}' 2>/dev/null; echo ok")
        }
        // Timestamp to the second, pattern yyyyMMdd_HHmmss, gives each saved zip its own display
        // name.
        val name = "VelreRel_report_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.zip"
        // сначала zip в приватную папку, потом копия в MediaStore
        val zipFile = File(base, "dev_report.zip")
        // If zipping fails, the scratch folder is removed and pack returns null.
        runCatching {
            ZipOutputStream(BufferedOutputStream(zipFile.outputStream())).use { zos ->
                dir.listFiles()?.sortedBy { it.name }?.forEach { addToZip(zos, it, it.name) }
            }
        }.onFailure { dir.deleteRecursively(); return null }
        // The shell removal runs first, then the app deletes whatever remains.
        if (ShizukuBridge.granted()) runCatching {
            ShizukuBridge.exec("rm -rf '${dir.absolutePath}'")
        }
        dir.deleteRecursively()
        // Inserts a Downloads entry under Download/VelreRel_DSP and streams the private zip into
        // it; any failure yields null and leaves the private zip in place.
        return runCatching {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/zip")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/VelreRel_DSP")
            }
            val uri = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            c.contentResolver.openOutputStream(uri)!!.use { out ->
                zipFile.inputStream().use { it.copyTo(out) }
            }
            uri
        }.onSuccess { zipFile.delete(); c.getSharedPreferences("learn", 0).edit().putString("zip", it.toString()).apply() }
            .getOrNull()
    }

    /**
     * Directories add no entry of their own; their children are visited in name order with paths
     * relative to the scratch folder.
     */
    private fun addToZip(zos: ZipOutputStream, f: File, path: String) {
        if (f.isDirectory) { f.listFiles()?.sortedBy { it.name }?.forEach { addToZip(zos, it, "$path/${it.name}") }; return }
        // Skips unreadable files and files over 64 MiB (67,108,864 bytes).
        if (!f.canRead() || f.length() > 64 * 1024 * 1024) return
        // Errors are swallowed per file, so one bad file does not stop the rest of the zip.
        runCatching {
            f.inputStream().use {
                // Leading slashes are trimmed so entry names stay relative.
                zos.putNextEntry(ZipEntry(path.trimStart('/')))
                it.copyTo(zos)
                zos.closeEntry()
            }
        }
    }
}
