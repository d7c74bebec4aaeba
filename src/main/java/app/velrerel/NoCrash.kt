package app.velrerel

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

/** Перехватывает ошибки и записывает их в отчёт, чтобы приложение продолжало работать. */
object NoCrash {

    val caught = CopyOnWriteArrayList<String>()
    private var installed = false
    private val hits = ArrayDeque<Long>()
    @Volatile var act: MainActivity? = null

    /** Штатное перехватывание: записать подробности, пометить и сохранить отчёт, но не уронить. */
    fun soft(where: String, e: Throwable) {
        // The list is capped at 200 entries, each keeping at most 4 app frames, so a repeating
        // error cannot grow it without bound.
        if (caught.size < 200) caught.add(
            "$where: ${e::class.java.simpleName}: ${e.message?.take(140)} @ " +
                e.stackTrace.filter { it.className.startsWith("app.velrerel") }
                    .take(4).joinToString(" < ") { "${it.fileName}:${it.lineNumber}" },
        )
        Crash.note("поймана ошибка ($where): ${e::class.java.simpleName}: ${e.message?.take(160)}")
        Crash.soft(where, e)
    }

    /**
     * Действие пользователя: ошибка (кроме нехватки памяти) не закрывает приложение,
     * а записывается в отчёт и показывается подсказкой.
     */
    fun act(where: String, f: () -> Unit) {
        try { f() } catch (e: Throwable) {
            // Out-of-memory errors are rethrown; recovering from them is not attempted.
            if (e is OutOfMemoryError) throw e
            soft(where, e)
            act?.let { a -> runCatching {
                Tip.show(a, L.t("Не получилось — ошибка записана в отчёт") + ": " + (e.message ?: e::class.java.simpleName).take(80))
            } }
        }
    }

    /** Ошибка при построении раздела: экран с подробностями, приложение не умирает. */
    fun page(a: MainActivity, where: String, mk: () -> View): View {
        return try {
            mk()
        } catch (e: Throwable) {
            if (e is OutOfMemoryError) throw e
            soft(where, e)
            errorCard(a, e)
        }
    }

    fun errorCard(a: MainActivity, e: Throwable): View {
        val u = a.u
        val col = u.col(0, 12).apply { setPadding(u.dp(16), u.dp(24), u.dp(16), u.dp(24)) }
        val card = u.card().apply {
            addView(u.h("⚠ Этот раздел не открылся"))
            addView(u.mut(L.t("Приложение работает дальше, обработка звука не прервана. Ошибка записана — скопируй отчёт и пришли автору.")))
            addView(u.mut((e::class.java.simpleName + ": " + (e.message ?: "")).take(200)))
            addView(u.flow(8).apply {
                addView(u.btn("🏠 На главный экран") { act("на главный") {
                    // A failing sheet close must not stop the return to the main screen.
                    runCatching { a.closeSheet(false) }
                    a.page = "dash"; a.show()
                } })
                addView(u.btn("📋 Копировать отчёт") { act("копировать отчёт") {
                    a.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("crash",
                            Crash.short(Crash.peekSoft(a) ?: Crash.text(e))))
                    Tip.show(a, L.t("Скопировано"))
                } })
            })
        }
        return col.apply { addView(card) }
    }

    /**
     * Ловит ошибки в цикле главного потока: если ошибка восстановима, она уходит в отчёт,
     * экран перестраивается, а цикл продолжается.
     */
    fun install(a: MainActivity) {
        act = a
        // Hooks the main loop once per process; later calls only update act. Under the robolectric
        // fingerprint the loop is never wrapped.
        if (installed || Build.FINGERPRINT == "robolectric") return
        installed = true
        Handler(Looper.getMainLooper()).post {
            while (true) {
                // Looper.loop() returns only by throwing here, so wrapping it and looping again
                // keeps the main thread handling messages after a caught error.
                try { while (true) Looper.loop() }
                catch (e: Throwable) {
                    if (!recoverable(e)) throw e
                    soft("главный поток", e)
                    // More than one hit in the 6-second window means the error is repeating, so
                    // recovery also returns to the main screen.
                    val againLoop = hits.size > 1
                    // Recovery is posted so it runs as a normal message after the loop has been
                    // re-entered, not inside the catch.
                    act?.let { Handler(Looper.getMainLooper()).post {
                        runCatching { it.recover(againLoop) }
                    } }
                }
            }
        }
    }

    /** Можно ли дать экрану жить после этой ошибки. */
    private fun recoverable(e: Throwable): Boolean {
        if (e is OutOfMemoryError) return false
        // Запуск и переход между экранами системным клиентом. Если он не собрался, это уже конец.
        val frames = e.stackTrace.joinToString(" ") { "${it.className}.${it.methodName}" }
        // A failure while launching, resuming or binding is rethrown and ends the app, since there
        // is no screen to rebuild.
        if (listOf("android.app.servertransaction", "ActivityThread.handleLaunchActivity",
                "ActivityThread.performLaunchActivity", "ActivityThread.handleResumeActivity",
                "ActivityThread.handleBindApplication", "Instrumentation.callActivityOnCreate").any { it in frames })
            return false
        // Не больше четырёх ошибок за последние 6 секунд.
        val now = SystemClock.uptimeMillis()
        hits.addLast(now)
        // Sliding window: only hits within 6 s of now stay. Five errors within 6 s give size 5, so
        // the fifth is rethrown.
        while (hits.isNotEmpty() && now - hits.first() > 6_000) hits.removeFirst()
        return hits.size <= 4
    }

}

/** Сбрасывает состояние показа и перестраивает экран; при повторной ошибке возвращает на главный экран. */
fun MainActivity.recover(again: Boolean) {
    // Clears the show flags the interrupted pass may have left set before build runs again.
    inShow = false; showAgain = false; showWait = false; fingerDown = false
    if (again) { runCatching { closeSheet(false) }; page = "dash" }
    build()
    Tip.show(this, L.t(
        if (again) "Ошибка повторилась — открыл главный экран. Отчёт сохранён"
        else "Была ошибка — экран обновлён, отчёт сохранён"))
}
