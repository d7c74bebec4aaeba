package app.velrerel

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import java.util.Locale

/**
 * Integer values step by i whole units and fractional ones by i tenths. Locale.US keeps a dot as
 * the separator, so d=3.0, i=-1 writes "2" and d=2.5, i=1 writes "2.60".
 */
private fun MainActivity.learnOpStep(knob: DspLearn.Knob, d: Double, i: Int) {
    learnBg("${L.t(knob.name)}…") { DspLearn.touch(this)
        // Целые значения шагают на единицу, дробные — на десятую
        DspLearn.write(this, knob.key, if (d % 1.0 == 0.0) "${d.toLong() + i}"
        else "%.2f".format(Locale.US, d + i * 0.1)) }
}

fun MainActivity.learnProgress(c: LinearLayout, done: Boolean) {
    val prog = DspLearn.progress(this); val undo = DspLearn.undoSteps(this)
    c.addView(u.text("${L.t("Обучение")}: ${prog.pct} %  ·  ${L.t("выучено")} ${prog.done} ${L.t("из")} ${prog.total}" +
        if (done) "  ·  ${L.t("завершено")}" else "", 15, if (prog.pct >= 100) C.acc else C.text, true))
    // Полоса прогресса — цельная, а не россыпь клеточек
    c.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
        // clipToOutline makes the filled part follow the rounded corners of the track.
        background = u.bgr(C.card2, 99); clipToOutline = true
        // The weights split the width as done : remaining. For example, 3 learned of 10 fills 3/10
        // of the bar.
        addView(View(context).apply { background = u.bgr(C.acc, 99) },
            LinearLayout.LayoutParams(0, -1, prog.done.toFloat()))
        addView(View(context), LinearLayout.LayoutParams(0, -1, (prog.total - prog.done).toFloat())) },
        LinearLayout.LayoutParams(-1, u.dp(8)).apply { topMargin = u.dp(4); bottomMargin = u.dp(6) })
    if (!done && prog.missing.isNotEmpty())
        c.addView(u.mut(L.t("Ещё не выучено:") + " " + prog.missing.joinToString(", ") { L.t(it) } + ". " +
            L.t("Не всё есть в каждой магнитоле — заверши, когда выучено то, что тебе нужно.")))
    val row = u.flow(8)
    // The button appears only when there are steps to undo, and it shows their count.
    if (undo > 0) row.addView(u.btn("↶ ${L.t("Шаг назад")} ($undo)") {
        val back = DspLearn.stepBack(this)
        Engine.changed(); Tip.show(this, if (back.isEmpty()) L.t("Вернул обучение, как было до последнего изменения")
        else L.t("Снял:") + " " + back.joinToString(", ") { L.t(it) }); show()
    })
    if (!done) {
        row.addView(u.btn("✔ ${L.t("Завершить обучение")}", true) {
            AppAlert(this).setTitle(L.t("Завершить обучение?"))
                .setMessage(L.t("Выучено") + " ${prog.pct} %. " +
                    L.t("Выученное остаётся и работает. Окно обучения закроется и больше не будет мешать. " +
                        "Продолжить или обучить заново — здесь же: Настройки → Магнитола."))
                .setPositiveButton(L.t("Завершить")) { _, _ ->
                    DspLearn.setDone(this, true); DspLearn.setBg(this, false); DspLearn.setBefore(null); show()
                }
                .setNegativeButton(L.t("Отмена"), null).show()
        })
        // Reset is offered only once some knob has been learned.
        if (DspLearn.knobs(this).isNotEmpty())
        row.addView(u.btn("🔄 ${L.t("Сбросить обучение")}") { askRelearn() })
    } else {
        row.addView(u.btn("🎓 ${L.t("Продолжить обучение")}") { DspLearn.setDone(this, false); show() })
        row.addView(u.btn("🔄 ${L.t("Обучить заново")}") { askRelearn() })
    }
    if (row.childCount > 0) c.addView(row)
}

/** Спрашивает подтверждение и сбрасывает обученное. */
fun MainActivity.askRelearn(): AlertDialog =
    AppAlert(this).setTitle(L.t("Сбросить обучение?")).setMessage(
        L.t("Выученные регуляторы вернутся к заводским значениям, обучение начнётся с 0 %. " +
        "Передумаешь — «Шаг назад» вернёт выученное.")).setPositiveButton(L.t("Сбросить и начать")) { _, _ ->
        DspLearn.resetLearning(this); Engine.changed(); show()
    }.setNegativeButton(L.t("Отмена"), null).show()
