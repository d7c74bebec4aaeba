package app.velrerel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout

/** Скопировать текст в буфер обмена с подсказкой. */
fun MainActivity.copyText(t: String) {
    runCatching {
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("VelreRel", t))
        Tip.show(this, L.t("Скопировано"))
    }
}

fun MainActivity.shareZip() {
    val ctx: Context = this
    // With no archive, this returns without any tip.
    val uri = DspLearn.lastZip(ctx) ?: return
    runCatching {
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "VelreRel DSP")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            L.t("Отправить архив")))
    }.onFailure { Tip.show(ctx, L.t("Не открылось — файл лежит в Download/VelreRel_DSP")) }
}

fun MainActivity.learnBg(what: String, work: () -> Unit) {
    learnBusy = what
    show()
    Thread {
        runCatching { work() }
            .onFailure { Engine.note("DSP: ${it.message}") }
        // This always runs, even if work threw, so the busy label cannot get stuck.
        runOnUiThread { learnBusy = ""; show() }
    }.start()
}

/** Разобрать учебный профиль → диалог по факту → «да, загрузить» применяет добавками.
 *  Ничего не трогает молча. */
fun MainActivity.dspProfileAsk(txt: String) {
    val p = DspLearn.parseProfile(txt)
    if (p.error != null) {
        Tip.show(this, L.t(p.error) +
            if (p.skipped.isNotEmpty()) ": " + p.skipped.take(3).joinToString("; ") {
                it.substringBefore(": ") + ": " + L.t(it.substringAfter(": "))
            } else "", true)
        return
    }
    // Knobs are counted per kind. The labels below fall back to the raw kind key when it is not in
    // kindRu.
    val byKind = p.knobs.groupingBy { DspLearn.kindOf(it.name) }.eachCount()
    val kindRu = mapOf("dly" to "задержки", "lvl" to "уровни каналов", "inv" to "фаза",
        "hp" to "ФВЧ", "lp" to "ФНЧ", "eq" to "полосы EQ", "bb" to "бас-буст", "ld" to "Loudness", "" to "прочие ручки")
    val have = DspLearn.knobs(this).map { it.name }.toSet()
    // Names already learned are not counted, and each duplicate name in the file counts
    // separately.
    val fresh = p.knobs.count { it.name !in have }
    val msg = L.t(if (p.sameUnit) "Профиль с этой же магнитолы." else "Профиль с другой магнитолы:") +
        (if (!p.sameUnit && p.id.isNotEmpty()) " ${p.id}" else "") + "\n\n" +
        L.t("В файле:") + " " +
        byKind.entries.joinToString(", ") { "${L.t(kindRu[it.key] ?: it.key)} ×${it.value}" } + "\n" +
        (if (p.skipped.isNotEmpty()) L.t("Отброшено (битые или подозрительные):") + " ${p.skipped.size}\n" else "") +
        L.t("Добавится новых:") + " $fresh. " +
        L.t("Ручки, уже выученные на этой магнитоле, остаются — они важнее файла.") +
        "\n\n" + L.t("После загрузки включи «DSP магнитолы» и проверь на слух: если звук не тот — «↩ Вернуть магнитолу как было до приложения».")
    AppAlert(this)
        .setTitle(L.t("Загрузить профиль DSP?"))
        .setMessage(msg)
        .setPositiveButton(L.t("Да, загрузить")) { _, _ ->
            val added = DspLearn.applyProfile(this, p)
            Tip.show(this, L.t("Добавлено ручек:") + " $added", added == 0)
            show()
        }
        .setNegativeButton(L.t("Отмена"), null).show()
}

/** Заметка о настройках DSP, которые ещё не дошли до магнитолы. */
fun MainActivity.pendNoteTo(c: LinearLayout) {
    // Any other value adds no note.
    when (Dev.pendWhy()) {
        1 -> c.addView(u.note(L.t(
            "Shizuku не запущен — настройки DSP магнитолы не дошли. Как только Shizuku запустится, приложение отправит их само."), 2))
        2 -> c.addView(u.note(
            L.t("Магнитола не приняла:") + " " +
                Dev.pendNames().split(", ").joinToString(", ") { L.t(it) } +
                ". " + L.t("Попробую ещё раз сам."), 2))
    }
}

/** Проба AK7604 на слух: ход пробы пишется в лог, ответ пользователя сохраняется. */
fun MainActivity.akProbeAsk() {
    // Клиент не пробует сам: команда уходит на магнитолу.
    if (Remote.isClient()) {
        Remote.cmd(this, "akProbe")
        Tip.show(this, L.t(
            "Проба — на магнитоле: слушай левый передний, ответ — на её экране."), true)
        return
    }
    learnBg("Проба AK7604…") {
        val prog = Ak7604.probe { st ->
            // Показывать текущий шаг пробы, пока идёт работа
            runOnUiThread { if (learnBusy.isNotEmpty() && learnBusy != st) { learnBusy = st; show() } }
        }
        // A failed read becomes "✖ message" text, so the log is still written and the dialog still
        // opens.
        val chip = runCatching { Ak7604.readAll() }
            .getOrElse { "✖ ${it.message}" }
        val server = runCatching { Ak7604.serverInfo() }
            .getOrElse { "✖ ${it.message}" }
        val log = Ak7604.log(this, "проба",
            "$prog\n\nНастройки чипа:\n$chip\n\nСлужба магнитолы:\n$server")
        runOnUiThread {
            AppAlert(this)
                .setTitle(L.t("Проба AK7604"))
                .setMessage(L.t(prog) + "\n\n" +
                    L.t("Всё записано в") + " $log\n\n" +
                    L.t("Левый передний дважды стихал?"))
                .setCancelable(false)
                .setPositiveButton(L.t("Да, стихал")) { _, _ -> akProbeAnswer(this, log, true) }
                .setNegativeButton(L.t("Нет")) { _, _ -> akProbeAnswer(this, log, false) }
                .show()
        }
    }
}

private fun akProbeAnswer(activity: MainActivity, log: String, heard: Boolean) {
    // The answer is stored before the log is written, so it is kept even if logging fails.
    activity.getSharedPreferences("learn", Context.MODE_PRIVATE).edit().putBoolean("ak7604ok", heard).apply()
    Engine.note("AK7604: проба на слух — " + (if (heard) "да" else "нет"))
    // The log write runs off the UI thread.
    Thread {
        Ak7604.log(activity, "ответ", "Левый передний стихал: " + if (heard) "ДА" else "НЕТ")
        activity.runOnUiThread {
            Tip.show(activity, L.t("Записал в") + " $log")
            activity.show()
        }
    }.start()
}
