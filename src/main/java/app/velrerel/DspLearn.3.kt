package app.velrerel

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DspLearn {

    class Change(val path: String, val before: String, val after: String)
    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    /**
     * Runs through sh -c with stderr merged into the output. Any failure gives "", and output is
     * read fully before waitFor so a full pipe cannot stall the process.
     */
    private fun sh(cmd: String): String = try {
        val p = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText(); p.waitFor(); out
    } catch (e: Throwable) { "" }

    private fun safe(s: String) =
        s.isNotBlank() && !s.contains("Permission denied") && !s.contains("not found")

    private val SENSITIVE = listOf(
        "fastrpc", "vendor/dsp", "disconnect_cb", "tz/",
        "qcom,msm-dai", "usb", "adsp", "compress-gapless", "secure",
        "crypto", "qseecom", "biometric", "cam", "camera", "sensor")

    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
    @Volatile
    var deepStop: Boolean = false

    /** Жёсткая остановка: убить все фоновые циклы. */
    fun stopLoops() {
        // Volatile, so loops on other threads see the stop before the processes are killed.
        deepStop = true
        sh("pkill -f 'velrerel/dl' ; pkill -f 'velrerel/rec.sh' ; true")
    }

    /** Упаковать папку deep в один .zip. */
    fun packZip(c: Context): String {
        val base = c.getExternalFilesDir(null) ?: return "Нет папки приложения"
        val deep = java.io.File(base, "deep_pack")
        val df = deep.absolutePath
        // заранее чистим и собираем в deep_pack
        sh("rm -rf '$df'; mkdir -p '$df'; " +
            "cp -r /sdcard/Download/VelreRel_DSP/deep '$df/' 2>/dev/null; " +
            "cp /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt '$df/' 2>/dev/null; " +
            "chmod -R 777 '$df' 2>/dev/null; echo ok")
        val report = java.io.File(base, "VelreRel_DSP_report.txt")
        val name = "VelreRel_DSP_${stamp()}.zip"
        val f = java.io.File(base, "VelreRel_DSP.zip")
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
        if (err != null) return "ZIP не получился: ${err.message}"
        sh("rm -rf '$df'")  // чистим deep_pack — не мусорим
        if (n == 0) { f.delete(); return "Нечего паковать — сначала запусти глубокую проверку" }
        val uri = runCatching {
            val cv = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Download/VelreRel_DSP")
            }
            // A null from insert or openOutputStream throws here, so uri becomes null and the
            // app-folder copy is kept.
            val u = c.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            c.contentResolver.openOutputStream(u)!!.use { o -> f.inputStream().use { it.copyTo(o) } }
            u
        }.getOrNull()
        // Taken before f.delete() below, which would make the length 0. Rounds down with a floor
        // of 1, so 1500 bytes shows as 1 KB.
        val kb = maxOf(1L, f.length() / 1024)
        if (uri != null) {
            c.getSharedPreferences("learn", Context.MODE_PRIVATE).edit()
                .putString("zip", uri.toString()).apply()
            f.delete()   // копия уже в Download — дубликат из android/data больше не нужен
        } else {
            // Clears any earlier URI so "zip" never points at an older export.
            c.getSharedPreferences("learn", Context.MODE_PRIVATE).edit().remove("zip").apply()
        }
        return if (uri != null)
            "✔ ZIP: Download/VelreRel_DSP/$name (${kb} КБ, файлов: $n)"
        else "✔ ZIP: ${f.absolutePath} (${kb} КБ)"
    }

    private fun addEntry(zos: java.util.zip.ZipOutputStream, f: java.io.File, rel: String): Int {
        if (f.isDirectory) {
            var n = 0
            // Sorting by name keeps entry order stable. The result is the number of files added
            // under this folder.
            f.listFiles()?.sortedBy { it.name }?.forEach { n += addEntry(zos, it, "$rel/${it.name}") }
            return n
        }
        // Unreadable files and files over 64 MiB (67108864 bytes) count as 0 and are left out.
        if (!f.canRead() || f.length() > 64L * 1024 * 1024) return 0   // гигантов пропускаем
        var added = 0
        runCatching {
            f.inputStream().use { ins ->
                zos.putNextEntry(java.util.zip.ZipEntry(rel.trimStart('/')))
                ins.copyTo(zos); zos.closeEntry()
                added = 1
            }
        }
        // Stays 0 when the copy throws, so only files fully written are counted.
        return added
    }

}
