package app.velrerel

import android.text.InputType
import android.widget.EditText
import java.util.Locale
import kotlin.math.roundToInt

fun MainActivity.restoreHeadUnit(force: Boolean) {
    // On a client the restore goes through Remote as a command, and nothing runs locally.
    if (Remote.isClient()) { Remote.cmd(this, "restore"); return }
    // A forced restore clears the flat state before restoring all values.
    if (force) DspLearn.setFlat(this, false)
    // runCatching keeps a failed restore from skipping the Fyt release on the next line, and that
    // release's own failure is also swallowed.
    runCatching { DspLearn.restoreAll(this, force) }
    runCatching { if (HeadUnit.Fyt.active) HeadUnit.Fyt.use(false) }
}

fun MainActivity.learnKnob(nm: String, ch: DspLearn.Change) {
    // Names are matched by prefix in this order, so delay names go to their own unit dialog before
    // any other branch.
    when {
        (nm.startsWith("Задержка")) -> { askDelayUnit(nm, ch); return }
        (nm.startsWith("Громкость канала ")) ->
            askUnit(nm, ch, "db", "Сколько дБ показывает родное DSP на этом канале сейчас?",
                "например -3 (не 0)")
        (nm.startsWith("ФВЧ ") || nm.startsWith("ФНЧ ")) ->
            askUnit(nm, ch, "hz", "Какую частоту (Гц) показывает родное DSP на этом канале сейчас?",
                "например 80")
        (nm.startsWith("Фаза ") || nm == "Loudness") -> {
            DspLearn.rememberSwitch(this, nm, ch)
            Tip.show(this, L.t("Запомнил: ") + L.t(nm))
            Engine.changed(); show(); return
        }
        (nm == "Бас-буст (сила)") -> { askTwo(nm, ch,
            "Бас-буст: сколько дБ показывало родное DSP до и после?"); return }
        (nm == "Эквалайзер — полоса…") -> {
            val box = EditText(this).apply {
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = L.t("например 125")
            }
            AppAlert(this)
                .setTitle(L.t("Какая это полоса (частота, Гц)?"))
                .setView(box)
                .setPositiveButton("OK") { _, _ ->
                    val f = box.text.toString().replace(',', '.').toDoubleOrNull()
                    // Only 10–22000 Hz is accepted. Empty, unparsable or out-of-range input shows
                    // a tip and closes the dialog without saving.
                    if (f == null || f < 10 || f > 22000) {
                        Tip.show(this,
                            L.t("Введи частоту полосы, например 125")); return@setPositiveButton }
                    // This builds the band label, so 125.4 gives "EQ 125 Гц" and 1000.6 gives "EQ
                    // 1001 Гц". Locale.US keeps the label the same on every device locale.
                    val fLabel = if (f >= 1000) "%.0f".format(Locale.US, f)
                                 else f.roundToInt().toString()
                    askTwo("EQ $fLabel Гц", ch,
                        "Полоса EQ: сколько дБ показывало родное DSP до и после?")
                }
                .setNegativeButton(L.t("Отмена"), null).show()
        }
        else -> { DspLearn.remember(this, nm, ch)
            Tip.show(this, L.t("Запомнил: ") + L.t(nm)); show() }
    }
}

/** Диалог с двумя числами — «было» и «стало», в дБ. */
fun MainActivity.askTwo(nm: String, ch: DspLearn.Change, q: String) {
    val box = u.col(0, 6).apply { setPadding(u.dp(20), 0, u.dp(20), 0) }
    fun field(h: String) = EditText(this).apply {
        // The field is signed because dB readings before or after can be negative.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
            InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = L.t(h); setTextColor(C.text)
    }
    val vBefore = field("было, дБ (например 0)")
    val vAfter = field("стало, дБ (например 3)")
    box.addView(vBefore); box.addView(vAfter)
    AppAlert(this)
        .setTitle(L.t(q))
        .setMessage(L.t("Цифры DSP: было ") + (ch.old ?: "?") +
            L.t(", стало ") + (ch.new ?: "?"))
        .setView(box)
        .setPositiveButton("OK") { _, _ ->
            val bDb = vBefore.text.toString().replace(',', '.').toDoubleOrNull()
            val aDb = vAfter.text.toString().replace(',', '.').toDoubleOrNull()
            // A false result from remember2 shows the same message as an unparsable field.
            if (bDb != null && aDb != null &&
                DspLearn.remember2(this, nm, ch, "db", bDb, aDb)) {
                Tip.show(this, L.t("Запомнил: ") + L.t(nm)); Engine.changed(); show()
            } else Tip.show(this,
                L.t("Нужны два разных числа: было и стало"))
        }
        .setNegativeButton(L.t("Отмена"), null).show()
}

/**
 * Забрать настройки из родного DSP магнитолы; на клиенте — командой через Remote.
 */
fun MainActivity.importHu() {
    if (Remote.isClient()) {
        Remote.cmd(this, "import")
        Tip.show(this, L.t("Забираю настройки из DSP магнитолы…"))
        return
    }
    // The import runs through learnBg, and the result dialog and Engine.changed() are posted back
    // with runOnUiThread.
    learnBg("Забираю настройки из DSP магнитолы…") {
        val msg = DspLearn.importTo(this, p)
        runOnUiThread {
            Engine.changed()
            AppAlert(this)
                .setTitle(L.t("Забрать из DSP магнитолы"))
                .setMessage(L.t(msg))
                .setPositiveButton("OK", null).show()
        }
    }
}

fun MainActivity.askUnit(nm: String, ch: DspLearn.Change, unit: String, q: String, hint0: String) {
    val box = EditText(this).apply {
        inputType = android.text.InputType.TYPE_CLASS_NUMBER or
            android.text.InputType.TYPE_NUMBER_FLAG_SIGNED or
            android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = L.t(hint0)
    }
    AppAlert(this).setTitle(L.t(q))
        .setMessage(L.t("Значение «после» из списка: ") +
                    (ch.new ?: "?"))
        .setView(box)
        .setPositiveButton(L.t("Запомнить")) { _, _ ->
            val v = box.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            // Empty or unparsable input becomes 0.0, so it is rejected the same way as a typed 0.
            if (v == 0.0) { Tip.show(this,
                L.t("Нужно число не 0 — поставь в родном DSP другое значение и выучи снова"))
                return@setPositiveButton }
            DspLearn.remember(this, nm, ch, unit, v)
            Tip.show(this, L.t("Запомнил: ") + L.t(nm))
            Engine.changed(); show()
        }
        .setNegativeButton(L.t("не знаю")) { _, _ ->
            DspLearn.remember(this, nm, ch)
            // "Не знаю" stores the change with no unit.
            Tip.show(this, L.t("Запомнил без единиц — менять его приложение не сможет, только вернуть как было"))
            show()
        }.show()
}

fun MainActivity.askDelayUnit(nm: String, ch: DspLearn.Change) {
    val box = EditText(this).apply {
        inputType = android.text.InputType.TYPE_CLASS_NUMBER or
            android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = L.t("например 1.25")
    }
    AppAlert(this)
        .setTitle(L.t("Сколько показывает родное DSP на этой задержке сейчас?"))
        .setMessage(L.t("Значение «после» из списка: ") +
                    (ch.new ?: "?") + L.t(". Введи число с экрана родного DSP и выбери единицы."))
        .setView(box)
        .setPositiveButton(L.t("мс")) { _, _ ->
            askDelayUnitDone(box, this, nm, ch, "ms") }
        .setNeutralButton(L.t("см")) { _, _ ->
            askDelayUnitDone(box, this, nm, ch, "cm") }
        .setNegativeButton(L.t("не знаю")) { _, _ ->
            askDelayUnitDone(box, this, nm, ch, "raw") }
        .show()
}

private fun askDelayUnitDone(
    box: android.widget.EditText, ctx: MainActivity, nm: String, ch: DspLearn.Change, unit: String) {
    val v = box.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
    // Only ms and cm need a positive number. "Raw" skips the check, so an empty box is stored as
    // 0.0.
    if (unit != "raw" && v <= 0) { Tip.show(ctx,
        L.t("Введи число больше нуля — сколько показывает родное DSP"))
        return }
    DspLearn.remember(ctx, nm, ch, unit, v)
    Tip.show(ctx, L.t("Запомнил: ") + L.t(nm)); ctx.show()
}
