package app.velrerel

import android.content.Context
import android.text.SpannableString
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.view.plusAssign

/**
 * Adds the learning tools to c. While DspLearn.ways is null it offers only the chip check, then
 * calls stop() and returns, so nothing after that branch is added.
 */
private fun learnTools(activity: MainActivity, c: LinearLayout, stop: () -> Unit) {
    c += activity.u.btn("📦 Отчёт для разработчика (всё в один ZIP)") { v ->
        v.isEnabled = false
        Toast.makeText(activity, "Собираю отчёт…", Toast.LENGTH_SHORT).show()
        activity.io {
            val f = DspLearn.buildBugReport(activity)
            // Views and toasts are touched only inside onUi, because the report is built in io.
            activity.onUi {
                v.isEnabled = true
                if (f != null) {
                    Toast.makeText(activity, "Готово. Отправь файл автору — Instagram в «О программе».", Toast.LENGTH_LONG).show()
                    activity.shareFile(f, "VelreRel — отчёт для разработчика")
                } else {
                    Toast.makeText(activity, "Ошибка при сборке отчёта", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    c += activity.u.mut("Сводка о магнитоле: чип, выходы звука, эффекты прошивки, настройки звука, что нашло обучение. С Shizuku — ещё и собранное глубокой проверкой. Пришли этот файл автору.")
    val ways = DspLearn.ways
    if (ways == null) {
        c += activity.u.btn("🔎 Проверить магнитолу: чипы и способы управления", true) { v ->
            v.isEnabled = false
            activity.io {
                // After the check, refresh() rebuilds the screen, so this branch is decided again
                // against DspLearn.ways.
                DspLearn.quickWays(activity)
                activity.onUi { activity.refresh() }
            }
        }
        // stop() runs before the early return; everything below is added only once ways is known.
        stop()
        return
    } else {
        c += activity.u.text("Что нашлось", 14, C.text, true)
        for (w in ways) {
            val sp = SpannableString((if (w.ok) "✔ " else "✖ ") + L.t(w.title) + " — " + w.detail)
            c += activity.u.text(sp, 12.5, if (w.ok) C.text else C.mut)
        }
        c += activity.u.btn("↻ Проверить заново") { v ->
            v.isEnabled = false
            activity.io {
                DspLearn.quickWays(activity)
                activity.onUi { activity.refresh() }
            }
        }
    }
    c += activity.u.switch_("Учиться в фоне", DspLearn.bgOn(activity),
        "Пока открыто родное DSP магнитолы, приложение само смотрит, что меняется, и складывает находки сюда. Ничего не меняет — только смотрит. Каждую настройку достаточно подвинуть один раз."
    ) { on -> DspLearn.onBg(activity, on) }
    val found = DspLearn.candidates(activity).filter { ch ->
        // Уже сохранённые ручки не показываем.
        DspLearn.knobs(activity).none { it.key == ch.key }
    }
    if (found.isNotEmpty()) {
        // The header counts all unsaved findings, but at most 12 rows are drawn below it.
        c += activity.u.h("Найдено в фоне: ${found.size}").apply { setPadding(0, activity.u.dp(8), 0, activity.u.dp(4)) }
        // Shows the last 12 in reverse order. For example, with 20 findings, items 20 down to 9
        // are drawn.
        for (ch in found.takeLast(12).reversed()) {
            val g = DspLearn.guessCh(ch)
            val row = activity.u.col(0, 4)
            row.background = activity.u.bgr(C.card2, 12)
            row.setPadding(activity.u.dp(10), activity.u.dp(8), activity.u.dp(10), activity.u.dp(8))
            row += activity.u.text(SpannableString((g?.let { "$it · " } ?: "") + ch.key), 12.5, C.text, true)
            // A missing old or new value is shown as ∅.
            row += activity.u.text(SpannableString((ch.old ?: "∅") + "  →  " + (ch.new ?: "∅")), 12, C.mut)
            val b = activity.u.flow(6)
            b += activity.u.btn("▶ Проверить") { _ -> DspLearn.test(activity, listOf(ch)) }
            // Confirming under a name is offered only when guessCh returns one. Otherwise the save
            // button reads "✔ Это работает" instead of "Другое…".
            if (g != null) b += activity.u.btn("✔ Это «${L.t(g)}»", true) { _ ->
                DspLearn.confirm(activity, g, ch)
                DspLearn.log("В фоне подтверждено: ${L.t(g)}")
                activity.refresh()
            }
            b += activity.u.btn(if (g != null) "Другое…" else "✔ Это работает") { _ ->
                DspLearn.saveKnob(activity, ch.key, DspLearn.guessName(ch.key), ch, note = "из фонового обучения")
            }
            b += activity.u.btn("✕") { _ -> DspLearn.dismissCandidate(activity, ch) }
            row += b
            c += row
        }
        c += activity.u.btn("Очистить находки") { _ ->
            DspLearn.clearCandidates(activity)
            activity.refresh()
        }
    }
    val dsp = DspLearn.dspPackages(activity)
    // known without present gives the note with level 2; a detected chip gives level 1.
    if (Ak7604.known(activity)) {
        c += if (Ak7604.present(activity))
            activity.u.note("🎛 Найден чип AKM AK7604 — им можно управлять напрямую (задержки, уровни, фаза, кроссоверы каждого выхода), без обучения. Сначала — проба.", 1)
        else
            activity.u.note("🎛 Родное DSP той же платформы, что у магнитол с чипом AK7604 (служба car). Если проба на слух пройдёт — управление напрямую, как у AK7604.", 2)
        val row = activity.u.flow(8)
        row += activity.u.btn("▶ Проба AK7604", true) { _ -> DspLearn.testAk7604(activity) }
        row += activity.u.btn("📋 Настройки чипа") { _ ->
            DspLearn.report(activity, "Настройки чипа")
            DspLearn.copy(activity, "Таблица AK7604")
            Toast.makeText(activity, "Скопировано", Toast.LENGTH_SHORT).show()
        }
        // The send button appears only when reportUri is not null.
        if (Ak7604.reportUri(activity) != null) {
            row += activity.u.btn("📤 Отправить отчёт (ZIP)") { _ -> DspLearn.sendAk7604Report(activity) }
        }
        c += row
        // Результат пробы на слух: null — проба ещё не проводилась.
        val ok = activity.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .let { if (it.contains("ak7604ok")) it.getBoolean("ak7604ok", false) else null }
        // When the probe has never run (null), no result line is added.
        if (ok == true) {
            c += activity.u.mut("✔ Проба прошла: управление чипом работает. Включи «Каналы — через чип AK7604» ниже.")
        } else if (ok == false) {
            c += activity.u.mut("✖ На слух не сработало — скопируй текст пробы и пришли автору.")
        }
    }
    c += activity.u.text("${L.t("DSP магнитолы:")} ${dsp.joinToString(", ").ifEmpty { L.t("не найдено") }}", 12.5, C.mut)
    val row2 = activity.u.flow(8)
    // Both branches call the same action; the device guess only changes the label and the hint
    // text.
    val runDeep: () -> Unit = { DspLearn.runDeep(activity) }
    val guess = DspLearn.headUnit(activity)
    if (guess.yes) {
        c += activity.u.btn("🔬 Глубокая проверка чипа (для разбора)", true) { _ -> runDeep() }
        if (DspLearn.dspPackages(activity).isEmpty()) {
            c += activity.u.mut(L.t("Похоже на магнитолу") + " (" + guess.signs.joinToString(", ") { L.t(it) } + "), "
                + L.t("но её DSP-приложение не нашлось — проверка соберёт всё остальное."))
        }
    } else {
        c += activity.u.mut(L.t("🔬 Глубокая проверка чипа нужна на магнитоле — здесь не похоже на магнитолу")
            + (if (guess.signs.isNotEmpty()) " (" + L.t("есть только:") + " " + guess.signs.joinToString(", ") { L.t(it) } + ")" else "")
            + ". " + L.t("Если это всё-таки магнитола — проверь вручную."))
        c += activity.u.btn("Это магнитола — всё равно проверить") { _ -> runDeep() }
    }
    row2 += activity.u.btn("📦 Сохранить DSP-приложения") { _ -> DspLearn.backupDsp(activity) }
    // Uses the first DSP package that has a launch intent. If none has one, the open button is
    // left out.
    val launch = dsp.firstNotNullOfOrNull { activity.packageManager.getLaunchIntentForPackage(it) }
    if (launch != null) row2 += activity.u.btn("🎛 Открыть родной DSP") { _ ->
        activity.startActivity(launch)
    }
    row2 += activity.u.btn("🗜 Упаковать собранное в ZIP") { _ -> DspLearn.pack(activity, quiet = false) }
    // Sending is offered only once lastZip returns a file.
    if (DspLearn.lastZip(activity) != null) {
        row2 += activity.u.btn("📤 Отправить архив", true) { _ -> DspLearn.sendZip(activity) }
    }
    c += row2
    // A three-step diff. Step 1 stores a snapshot in DspLearn.before. Steps 2–3 stay shown until
    // before is cleared.
    if (DspLearn.before == null) {
        c += activity.u.btn("1 · Запомнить как сейчас", true) { _ -> DspLearn.snapshotBefore(activity) }
        c += activity.u.mut("Потом: открой родной DSP, поменяй ОДНУ настройку сильно (например, задержку ПЛ до упора или фейдер назад), вернись и нажми «Что изменилось».")
    } else {
        c += activity.u.note("2 · Теперь в родном DSP поменяй одну настройку и вернись сюда.", 2)
        val row3 = activity.u.flow(8)
        row3 += activity.u.btn("3 · Что изменилось", true) { _ -> DspLearn.diffNow(activity) }
        row3 += activity.u.btn("Отмена") { _ ->
            DspLearn.before = null
            activity.refresh()
        }
        c += row3
    }
    val last = DspLearn.last
    if (last != null) {
        c += activity.u.h("Найдено: ${last.changes.size} изменений · ${last.log.size} строк журнала").apply { setPadding(0, activity.u.dp(10), 0, activity.u.dp(4)) }
        // An empty diff still shows the header with 0 changes, followed by this explanation.
        if (last.changes.isEmpty()) {
            c += activity.u.note("Настройки и файлы не поменялись — значит, DSP шлёт значения прямо в чип. Тогда нужен разбор его приложения: нажми «🔬 Глубокая проверка чипа» и отправь архив из Download/VelreRel_DSP автору (Instagram в «О программе»).", 2)
        }
        // Only the first 14 changes in rank order get action rows.
        for (ch in DspLearn.rank(last.changes).take(14)) {
            val g = DspLearn.guessCh(ch)
            val row = activity.u.col(0, 4)
            row.background = activity.u.bgr(C.card2, 12)
            row.setPadding(activity.u.dp(10), activity.u.dp(8), activity.u.dp(10), activity.u.dp(8))
            row += activity.u.text(SpannableString(ch.key), 12.5, C.text, true)
            row += activity.u.text(SpannableString((ch.old ?: "∅") + "  →  " + (ch.new ?: "∅")), 12, C.mut)
            val b2 = activity.u.flow(6)
            b2 += activity.u.btn("▶ Проверить на слух") { _ -> DspLearn.test(activity, listOf(ch)) }
            // Same actions as the background rows. Only the log text and the saved note differ.
            if (g != null) b2 += activity.u.btn("✔ Это «${L.t(g)}»", true) { _ -> DspLearn.confirm(activity, g, ch); DspLearn.log("Подтверждено находкой из разбора: ${L.t(g)}"); activity.refresh() }
            b2 += activity.u.btn(if (g != null) "Другое…" else "✔ Это работает") { _ ->
                DspLearn.saveKnob(activity, ch.key, DspLearn.guessName(ch.key), ch, note = "из просмотра журнала")
            }
            row += b2
            c += row
        }
        c += activity.u.btn("📋 Скопировать отчёт для автора") { _ ->
            DspLearn.copyReport(activity)
            Toast.makeText(activity, "Скопировано — вставьте в чат", Toast.LENGTH_SHORT).show()
        }
    }
}
