package app.velrerel

import android.os.SystemClock

// Автозапуск dsp_wake.sh через Shizuku/root после сна: внешний вызов делается только когда
// намерение (галка ∧ DSP) поменялось с последней успешной попытки.
object WakeWatch {
    private const val D = "/data/local/tmp/dsp_wake"
    private const val VER = "2"
    @Volatile private var want: String? = null          // намерение, применённое последней успешной попыткой
    @Volatile private var failAt = 0L
    @Volatile private var busy = false
    @Volatile private var guardInit = false
    @Volatile var state = ""   // ""=ничего не делали · ok · fail · need(нет Shizuku/root) · off

    /**
     * Clears the applied intent, so the next tick runs the external call again even if nothing
     * changed.
     */
    fun kick() { want = null }

    fun tick(p: Params) {
        val intent = p.enabled && p.autoStart &&
            try { DspLearn.headUnit(Engine.app).yes } catch (_: Throwable) { false }
        val touched = try { DspLearn.touched(Engine.app) } catch (_: Throwable) { false }
        // Сторож ставится один раз за сессию.
        if (touched && !guardInit) { guardInit = true; try { DspLearn.guardSoon(Engine.app) } catch (_: Throwable) {} }

        // The intent and the touched flag form the signature. After a successful attempt with the
        // same signature, no shell call is made.
        val sig = "$intent/$touched"
        // busy blocks a second attempt while the worker thread is still running.
        if (sig == want || busy) return
        val now = SystemClock.elapsedRealtime()
        // failAt is set when an attempt starts and cleared only on success. A failed or throwing
        // attempt therefore waits 60 s before the next one.
        if (failAt != 0L && now - failAt < 60_000L) return        // после неудачи — не чаще раза в минуту
        // Without Shizuku or root nothing runs and failAt is left as is. "need" is shown only when
        // autostart is wanted.
        if (!ShizukuBridge.granted() && Root.known != true) { if (intent) state = "need"; return }
        busy = true; failAt = now
        Thread {
            try {
                // With no intent and no touched flag, only the flag file is removed and the script
                // is not copied.
                val out = if (!intent && !touched) {
                    ShizukuBridge.exec("rm -f /data/local/tmp/dsp_wake.on; echo off")
                } else {
                    val script = Engine.app.assets.open("dsp_wake.sh").bufferedReader().use { it.readText() }
                    ShizukuBridge.exec(
                        (if (intent) "touch /data/local/tmp/dsp_wake.on; "
                         else "rm -f /data/local/tmp/dsp_wake.on; ") +
                        // Другая версия уже запущенного скрипта — гасим её процесс.
                        "if [ \"\$(cat /data/local/tmp/dsp_wake.ver 2>/dev/null)\" != \"" + VER + "\" ]; then p=\$(cat /data/local/tmp/dsp_wake.pid 2>/dev/null); [ -n \"\$p\" ] && grep -q dsp_wake /proc/\$p/cmdline 2>/dev/null && kill \$p; rm -f /data/local/tmp/dsp_wake.pid; fi\n" +
                        "cat > /data/local/tmp/dsp_wake.sh <<'DSPEOF'\n" + script + "\nDSPEOF\n" +
                        "chmod 755 /data/local/tmp/dsp_wake.sh\n" +
                        // setsid — отвязать скрипт от шелла
                        "if command -v setsid >/dev/null 2>&1; then setsid nohup sh /data/local/tmp/dsp_wake.sh >/dev/null 2>&1 < /dev/null & " +
                        "else nohup sh /data/local/tmp/dsp_wake.sh >/dev/null 2>&1 < /dev/null & fi\n" +
                        "echo started")
                }
                // Успех выключения — ответ без «ERR», успех запуска — «started» в ответе.
                val applied = if (!intent && !touched) !out.startsWith("ERR") else out.contains("started")
                if (applied) { want = sig; failAt = 0L }
                // "off" whenever intent is false, even if removing the flag failed.
                state = if (!intent) "off" else if (applied) "ok" else "fail"
                Engine.note("Автозапуск после сна: $state " + out.trim().take(120))
            } catch (e: Throwable) {
                state = if (!intent) "off" else "fail"
                Engine.note("Автозапуск после сна: $state " + e.toString().take(120))
            }
            // Reset outside the try, so an exception cannot leave busy stuck on.
            busy = false
        }.start()
    }
}

// Подпись состояния для экрана.
fun WakeWatch.text() = when (state) {
    "ok" -> L.t("следит (через Shizuku)")
    "fail" -> L.t("не запустилось — см. журнал")
    "need" -> L.t("нужен запущенный Shizuku")
    "off" -> L.t("выключено"); else -> "…" }
