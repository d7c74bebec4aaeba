package app.velrerel

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.TimeUnit

import rikka.shizuku.Shizuku

// Root-операции через su или через шелл Shizuku (uid 0).
// Все вызовы блокирующие — дёргать с IO/фона.
// su проверяется по нескольким путям и обоими способами (аргументы и stdin).
object Root {
    @Volatile var known: Boolean? = null
    // время последней неудачной проверки: 20 с после неё не сканируем заново;
    // force=true обходит это.
    @Volatile private var lastNo: Long = 0
    // путь к su, которым дошли до рута; viaStdin — что команду он принимает через stdin.
    @Volatile var suPath: String = "su"
    @Volatile var viaStdin: Boolean = false
    @Volatile var PATHS = listOf("su", "/sbin/su", "/system/xbin/su", "/system/bin/su",
        "/su/bin/su", "/debug_ramdisk/su", "/data/adb/ksu/bin/su", "/system/sbin/su",
        "/vendor/bin/su", "/magisk/.core/bin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su")

    // канонический путь (разворачивает симлинки); "su" — через PATH
    private fun canon(p: String): String = try {
        val f = if (p == "su") {
            val env = System.getenv("PATH").orEmpty()
            env.split(':').map { File(it, "su") }.firstOrNull { it.exists() } ?: return "su"
        } else File(p)
        f.canonicalPath
    } catch (_: Throwable) { p }

    // Root ли процесс шелла, которым владеет Shizuku (uid 0).
    fun shizukuRoot(): Boolean =
        ShizukuBridge.granted() && runCatching { rikka.shizuku.Shizuku.getUid() == 0 }.getOrDefault(false)

    private fun out(p: Process, waitS: Long): String? {
        val sb = StringBuilder()
        // Output is drained on a separate thread so the process cannot block on a full pipe while
        // waitFor is waiting.
        val reader = Thread { runCatching { p.inputStream.bufferedReader().use { val t = it.readText(); synchronized(sb) { sb.append(t) } } } }
        reader.isDaemon = true
        reader.start()
        val done = runCatching { p.waitFor(waitS, TimeUnit.SECONDS) }.getOrDefault(false)
        if (!done) { runCatching { p.destroy() }; return null }
        reader.join(1000)
        return synchronized(sb) { sb.toString() }
    }

    // один пробный запуск "id": вывод su; null — su не запустился (IOException); "" — прочий сбой.
    private fun ask(path: String, stdin: Boolean): String? =
        try {
            val q = if (!stdin) ProcessBuilder(path, "-c", "id").redirectErrorStream(true).start()
                    else ProcessBuilder(path).redirectErrorStream(true).start().also { p ->
                        runCatching {
                            p.outputStream.bufferedWriter().use { it.write("id\nexit\n") }
                        }
                    }
            out(q, 20) ?: "время вышло"
        } catch (_: IOException) { null } catch (_: Throwable) { "" }

    fun available(force: Boolean = false): Boolean {
        val v = known
        // A positive result is cached for good. A negative one is returned without a rescan only
        // within 20 s of lastNo and only when force is false. For example, with lastNo 5 s ago,
        // force=false returns false at once, while force=true probes again.
        if (v != null && (v || !force && System.currentTimeMillis() - lastNo < 20_000)) return v
        val seen = HashSet<String>()
        for (raw in PATHS) {
            // Paths that resolve to the same binary, such as symlinks, are probed only once.
            if (!seen.add(canon(raw))) continue // та же цель — пропускаем
            // null means this su could not be started at all, so the next path is tried.
            val o = ask(raw, false) ?: continue
            if (o.contains("uid=0")) {
                suPath = raw; viaStdin = false; known = true; return true
            }
            // This su rejected "-c", so it is retried with the command written to stdin.
            if (Regex("(?i)usage|unknown|invalid|illegal|unrecognized").containsMatchIn(o)) {
                val s = ask(raw, true)
                if (s != null && s.contains("uid=0")) {
                    suPath = raw; viaStdin = true; known = true; return true
                }
            }
            // A timeout costs 20 s per path, so the scan stops here instead of waiting again on
            // later paths.
            if (o == "время вышло") break // упёрлись во что-то долгое — не долбим дальше
        }
        lastNo = System.currentTimeMillis()
        known = false; return false
    }

    // дёшево (без процессов): похоже ли, что рут вообще есть на устройстве.
    fun maybe(): Boolean = known == true || runCatching {
        PATHS.any { p -> if (p == "su") canon("su") != "su" else File(p).exists() }
    }.getOrDefault(false)

    // есть ли способ исполнить команду с правами шелла: su ИЛИ шелл Shizuku (uid 0).
    fun any(force: Boolean = false): Boolean = available(force) || shizukuRoot()

    // запуск команды через найденный su: аргументом -c или через stdin.
    fun process(cmd: String, errToOut: Boolean = false): Process {
        val b = if (viaStdin) ProcessBuilder(suPath) else ProcessBuilder(suPath, "-c", cmd)
        val p = b.redirectErrorStream(errToOut).start()
        if (viaStdin) {
            p.outputStream.bufferedWriter().run { write(cmd + "\n"); flush() }
        }
        return p
    }

    // Долгоживущий su-шелл, общий для всех команд shell().
    private var shP: Process? = null
    private var shW: BufferedWriter? = null
    private var shR: BufferedReader? = null
    private var shN = 0

    private fun closeSh() {
        runCatching { shP?.destroy() }
        shP = null; shW = null; shR = null
    }

    // Общий root-шелл: команда исполняется группой, вывод собирается до строки
    // с уникальным маркером. stdin заглушен, чтобы интерактивное не вешало шелл.
    // При таймауте шелл убиваем; возвращаем частичный вывод или null, если его нет.
    @Synchronized
    fun shell(cmd: String, timeoutS: Long = 30): String? {
        if (!available()) return null
        var p = shP
        // exitValue throws while the process is running, so the shell is restarted only if it is
        // missing or has exited.
        if (p == null || runCatching { p.exitValue(); true }.getOrDefault(false)) {
            closeSh()
            p = runCatching { ProcessBuilder(suPath).redirectErrorStream(true).start() }.getOrNull() ?: return null
            shP = p
            shW = p.outputStream.bufferedWriter()
            shR = p.inputStream.bufferedReader()
        }
        // The counter gives each call its own end marker.
        val m = "__DSP_END_${++shN}__"
        val w = shW ?: return null
        val r = shR ?: return null
        val sb = StringBuilder()
        var ok = false
        val rd = Thread {
            runCatching {
                while (true) {
                    val l = r.readLine() ?: break
                    val end = l.endsWith(m)
                    synchronized(sb) {
                        if (end) { sb.append(l, 0, l.length - m.length); ok = true }
                        else sb.append(l).append('\n')
                    }
                    if (end) break
                }
            }
        }.apply { isDaemon = true }
        val wrote = runCatching {
            // The newline before "}" ends a command that has no ";". The group lets the redirects
            // cover every statement, and the marker is echoed whatever the exit status.
            w.write("{ $cmd\n} </dev/null 2>&1; echo $m\n")
            w.flush()
        }
        if (wrote.isFailure) { closeSh(); return null }
        rd.start()
        rd.join(timeoutS * 1000)
        // Without the marker, the shell is killed so the next call starts a fresh one.
        val (fin, text) = synchronized(sb) { ok to sb.toString() }
        if (!fin) { closeSh(); return if (text.isEmpty()) null else text }
        return text
    }

    // выполнить sh-команду с правами шелла: su ИЛИ шелл Shizuku (uid 0).
    // stdout/stderr слиты. null — ни то ни то.
    fun exec(cmd: String): String? {
        // If the shared shell yields nothing, the command is rerun as a one-shot su process.
        if (available()) return shell(cmd)
            ?: runCatching {
                // "; exit" makes a stdin-fed su end after the command, so out() does not wait the
                // full 30 s.
                out(process(cmd + if (viaStdin) "; exit" else "", errToOut = true), 30) ?: "время вышло"
            }.getOrElse { it.message ?: "ошибка" }
        if (shizukuRoot()) {
            return runCatching {
                val m = Shizuku::class.java.getDeclaredMethod("newProcess",
                    Array<String>::class.java, Array<String>::class.java, String::class.java).apply { isAccessible = true }
                val p = m.invoke(null, arrayOf("sh", "-c", "$cmd 2>&1"), null, null) as Process
                out(p, 30) ?: "время вышло"
            }.getOrElse { it.message ?: "ошибка" }
        }
        return null
    }

    // автовыдача разрешений приложению: "ok" или начало вывода с ошибкой.
    fun grantAll(pkg: String): String {
        val cmd = "pm grant $pkg android.permission.DUMP; " +
            "appops set $pkg PROJECT_MEDIA allow; " +
            "appops set $pkg SYSTEM_ALERT_WINDOW allow; " +
            "dumpsys deviceidle whitelist +$pkg"
        val out = exec(cmd) ?: return "root не найден"
        // Blank output, or output starting with "Added", counts as success. Otherwise only the
        // first 300 chars are returned.
        return if (out.isBlank() || out.trim().startsWith("Added")) "ok" else out.take(300)
    }
}
