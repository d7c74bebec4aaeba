package app.velrerel

import android.content.Context
import android.util.Base64
import java.io.File
import kotlin.jvm.Volatile

// This excerpt is one part of the DspLearn class. It holds the deep DSP check, which
// runs a script on the device, polls its progress and builds the summary text, plus
// the ways accessors and a helper that tests whether a package is installed.
// Members used here but declared elsewhere in the class:
//   private fun sh(cmd: String): String
//   fun dspPackages(c: Context): List<String>
//   fun appInfo(c: Context, pk: List<String>): String
//   fun packZip(c: Context): String
//   class Change
object DspLearn {

    /** Способ поиска DSP: удался ли, название и подробности. */
    class Way(val ok: Boolean, val title: String, val detail: String)

    class Result(val changes: List<Change>, val log: List<String>, val file: String)

    // Способы поиска DSP.
    @Volatile private var ways: List<Way>? = null
    fun getWays(): List<Way>? = ways
    fun setWays(ways: List<Way>?) { DspLearn.ways = ways }

    // ===== Глубокая диагностика с привилегиями (батник, отмена: флаг deepStop) =====

    /** Флаг остановки глубокой проверки. */
    @Volatile private var deepStop = false

    /**
     * Глубокая проверка: запускает сценарий deep.sh в фоне для найденных DSP-пакетов,
     * следит за его шагами (не дольше 6 минут), затем собирает сводку и архив
     * в Download/VelreRel_DSP и возвращает текст итога.
     */
    fun deep(c: Context, onStep: (String) -> Unit): String {
        // Without the asset, this returns before any shell command runs.
        val script = runCatching { c.assets.open("deep.sh").readBytes() }.getOrNull()
            ?: return "Нет сценария проверки"
        var pkgs = dspPackages(c)
        val fromPm = runCatching {
            c.packageManager.getInstalledPackages(0).map { it.packageName }
                .filter { it.startsWith("android.car.app") }
        }.getOrDefault(emptyList())
        // Shell output is merged with the "android.car.app" packages and duplicates are dropped.
        // This app is always excluded.
        pkgs = (pkgs + fromPm).distinct().filter { it != c.packageName }
        val b64 = Base64.encodeToString(script, Base64.NO_WRAP)
        // This resets the flag before launch so that a stop left over from an earlier run doesn't
        // end this one at the first poll.
        deepStop = false
        // Передаём сценарию выжимку приложения (cs_deep_app.txt).
        val appinfo = appInfo(c, pkgs).toByteArray(Charsets.UTF_8).let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // NO_WRAP Base64 has no quotes or newlines, so the text fits inside the single-quoted echo
        // argument.
        sh("echo '$appinfo' | base64 -d > /data/local/tmp/cs_deep_app.txt")
        // запускаем в фоне (nohup), PID пишем в cs_deep.pid, чтобы можно было остановить
        sh("P=\$(cat /data/local/tmp/cs_deep.pid 2>/dev/null); [ -n \"\$P\" ] && { pkill -P \$P 2>/dev/null; kill \$P 2>/dev/null; }; " +
            "rm -f /data/local/tmp/cs_deep.pid; rm -rf /sdcard/Download/VelreRel_DSP/deep; " +
            "echo '$b64' | base64 -d > /data/local/tmp/cs_deep.sh && " +
            "(nohup sh /data/local/tmp/cs_deep.sh --full '${pkgs.joinToString(" ")}' < /dev/null > /data/local/tmp/cs_deep.log 2>&1 & echo \$! > /data/local/tmp/cs_deep.pid) ; echo started")

        val start = System.currentTimeMillis()
        var lastStep = ""
        var timedOut = false
        while (true) {
            Thread.sleep(2000)
            // текущий шаг (.step) и признак завершения (.done)
            val dres = sh("cat /sdcard/Download/VelreRel_DSP/deep/.step 2>/dev/null; echo; cat /sdcard/Download/VelreRel_DSP/deep/.done 2>/dev/null").trim()
            // The old deep folder is deleted before launch, so a .done left by an earlier run
            // can't end this loop early. A finished run breaks here before the stop and timeout
            // check below.
            if (dres.endsWith("done")) break
            val step = dres.lines().firstOrNull()?.trim() ?: ""
            val elapsed = (System.currentTimeMillis() - start) / 1000
            // Счётчик «запускаю», пока .step ещё не появился; после 20 с добавляем хвост лога.
            if (step.isEmpty() || step == "ok") {
                var line = "Глубокая проверка: запускаю… (${elapsed} с)"
                if (elapsed >= 20) {
                    val trail = sh("tail -n 3 /data/local/tmp/cs_deep.log 2>/dev/null").trim()
                    if (trail.isNotEmpty() && trail != "ok") line += "\n" + trail
                }
                onStep(line)
            }
            if (step.isNotEmpty() && step != "ok") {
                val msg = "Глубокая проверка: $step ($elapsed с)"
                if (msg != lastStep) { onStep(msg); lastStep = msg }
            }
            // A stop request also sets timedOut, so it gets the same kill-and-report path. The
            // check runs after a 2 s sleep, so the real limit is about 360–362 s.
            if (deepStop || elapsed > 360) { timedOut = true; break }
        }
        // The .result written here has only SIZE 0 and TXT, with no CHIP or AKM_FILES lines.
        // That's why the chip and AKM lines are skipped when timedOut is set.
        if (timedOut) {
            // остановка или таймаут: гасим процесс и собираем отчёт из того, что успело собраться
            sh("P=\$(cat /data/local/tmp/cs_deep.pid 2>/dev/null); [ -n \"\$P\" ] && { pkill -P \$P 2>/dev/null; kill \$P 2>/dev/null; }; " +
                "rm -f /data/local/tmp/cs_deep.pid; sh /data/local/tmp/cs_deep.sh --report '${pkgs.joinToString(" ")}'; " +
                "rm -f /sdcard/Download/VelreRel_DSP/deep.tgz; { echo SIZE 0; echo TXT \$(stat -c %s /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt); } > /sdcard/Download/VelreRel_DSP/deep/.result")
        }

        val result = sh("cat /sdcard/Download/VelreRel_DSP/deep/.result 2>/dev/null")
        val size = Regex("SIZE (\\d+)").find(result)?.groupValues?.get(1)?.toLongOrNull()
        // For example, "CHIP 12 X1" becomes "X1 (12 упоминаний)".
        val chipLines = Regex("CHIP\\s+(\\d+)\\s+(\\S+)").findAll(result)
            .map { "${it.groupValues[2]} (${it.groupValues[1]} упоминаний)" }.toList()
        // This shows "?" when the script reported no AKM_FILES line.
        val akm = Regex("AKM_FILES (\\d+)").find(result)?.groupValues?.get(1) ?: "?"

        val sb = StringBuilder()
        if (timedOut) {
            sb.append(if (deepStop) "Остановлено. " else "Шло дольше 6 минут — остановил. ")
            sb.append("Упаковал то, что успело собраться.\n\n")
        }
        // Размер текстовой сводки; если её нет — строим отчёт заново, а в крайнем случае
        // пишем выжимку приложения в его собственную папку.
        var txtSize = Regex("TXT (\\d+)").find(result)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // If TXT is missing or zero, the report is rebuilt once. stat failing also leaves 0.
        if (txtSize <= 0L) {
            sh("sh /data/local/tmp/cs_deep.sh --report '${pkgs.joinToString(" ")}'")
            txtSize = sh("stat -c %s /sdcard/Download/VelreRel_DSP/VelreRel_DSP_report.txt 2>/dev/null").trim().toLongOrNull() ?: 0L
        }
        if (txtSize <= 0L) {
            // Write errors are swallowed here, so this summary line is just left out.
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
        if (zipLine.startsWith("✔")) {
            sb.append(zipLine).append("\n")
            sb.append("Этот ZIP можно отправить куда угодно — кнопка «📤 Отправить архив».\n\n")
        } else {
            sb.append("Архив не получился — система его не дала. Сводки текстом хватит для начала.\n\n")
        }
        sb.append("DSP-приложения: ").append(pkgs.joinToString().ifEmpty { "не найдены (это телефон? проверку делай на магнитоле)" }).append('\n')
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

}
