package app.velrerel

import android.content.Context
import android.os.Looper
import java.util.ArrayDeque

/**
 * Keeps the crash file location, the context and a rolling log of the last 30 actions that is
 * appended to every report.
 */
object Crash {
    private var ctx: Context? = null
    private var file: java.io.File? = null
    private val notes = ArrayDeque<String>()
    /** Отметить последнее действие — лечь в крашлог перед падением. */
    fun note(s: String) { synchronized(notes) { notes.addLast("${java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())} $s"); while (notes.size > 30) notes.removeFirst() } }

    fun install(c: Context) {
        file = java.io.File(c.filesDir, "crash.txt"); ctx = c
        val dflt = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val full = java.io.StringWriter().also { e.printStackTrace(java.io.PrintWriter(it)) }.toString()
                val lines = full.lines()
                // Over 160 lines keeps the first 110 and last 40, so the count is size minus 150:
                // a 200-line trace reports 50 skipped.
                val sw = if (lines.size > 160) lines.take(110).joinToString("\n", postfix = "\n\t… пропущено ${lines.size - 150} строк …\n") + lines.takeLast(40).joinToString("\n") else full
                val acts = synchronized(notes) { notes.joinToString("\n") }
                // A failed version lookup writes "?" so the report is still saved.
                file?.writeText("Версия: ${runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrDefault("?")}\nПоток: ${t.name}\n\n$sw\n— Последние действия —\n$acts")
            }
            // Падение не в главном потоке (и не OutOfMemory) считаем мягким: отчёт переносится
            // в crash_soft.txt, дефолтный обработчик не вызывается — процесс продолжает работу.
            if (t != Looper.getMainLooper().thread && e !is OutOfMemoryError) {
                // The report was just written as crash.txt; moving it makes the next launch read
                // it as a soft crash. The previous handler is not called for this thread.
                runCatching { java.io.File(c.filesDir, "crash.txt").renameTo(java.io.File(c.filesDir, "crash_soft.txt")) }
            } else {
                // Main-thread crashes and OutOfMemoryError go to the previous handler; if there
                // was none, nothing more happens.
                dflt?.uncaughtException(t, e)
            }
        }
    }

    /** Записать «мягкое» падение (приложение продолжает работу) в crash_soft.txt
     *  вместе с последними действиями из [note]. */
    fun soft(where: String, e: Throwable) {
        // Nothing is recorded before install has run.
        val c = ctx ?: return
        runCatching {
            val acts = synchronized(notes) { notes.joinToString("\n") }
            // Overwrites any earlier soft report, so only the latest one is kept.
            java.io.File(c.filesDir, "crash_soft.txt").writeText(
                "Версия: ${runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrDefault("?")}\n" +
                "Где: $where (приложение не закрылось)\n\n${text(e)}\n— Последние действия —\n$acts")
        }
    }
    fun text(e: Throwable): String {
        val full = java.io.StringWriter().also { e.printStackTrace(java.io.PrintWriter(it)) }.toString()
        val lines = full.lines()
        return if (lines.size > 160) (lines.take(110) + "\t…" + lines.takeLast(40)).joinToString("\n") else full
    }
    /** Прочитать мягкое падение без удаления. Null — файла нет или он не читается. */
    fun peekSoft(c: Context): String? = runCatching { java.io.File(c.filesDir, "crash_soft.txt").readText() }.getOrNull()
    /** Взять и удалить мягкое падение. Null — его нет или текст пуст. */
    fun takeSoft(c: Context): String? {
        val f = java.io.File(c.filesDir, "crash_soft.txt"); if (!f.exists()) return null
        // The file is deleted even when reading fails; an unreadable file then yields null.
        val s = runCatching { f.readText() }.getOrDefault(""); f.delete()
        return short(s).takeIf { it.isNotBlank() }
    }

    /** Текст прошлого краша (файл удаляется). Слишком длинный текст сжимается через [short]. */
    fun take(c: Context): String? {
        val f = java.io.File(c.filesDir, "crash.txt"); if (!f.exists()) return null
        val s = runCatching { f.readText() }.getOrDefault(""); f.delete()
        return short(s).takeIf { it.isNotBlank() }
    }

    /** Сжать длинный текст: первые 120 и последние 60 строк; если и этого много —
     *  начало и конец по символам. */
    fun short(s: String): String {
        // Texts up to 40,000 characters are returned unchanged.
        if (s.length <= 40_000) return s
        val lines = s.lines()
        val head = lines.take(120)
        val tail = lines.takeLast(60)
        val joined = (head + "… пропущено …" + tail).joinToString("\n")
        if (joined.length <= 40_000) return joined
        // 25,000 + 14,000 + 3 separator characters = 39,003, so the result stays within 40,000.
        return joined.take(25_000) + "\n…\n" + joined.takeLast(14_000)
    }
}
