/*
 * Builds the learning panel that maps settings of the head unit's own DSP, and draws the controls
 * that use what was learned. Extension functions on MainActivity add views to a LinearLayout card
 * and open dialogs. A dialog's confirm action stores the answer through DspLearn and then calls
 * show(), often after Engine.changed(), so the screen is rebuilt from DspLearn state instead of
 * being edited in place. When Remote.isClient() is true, actions such as restore, import and the
 * chip probe are not run here; a named command goes out through Remote.cmd. Slow steps go through
 * learnBg, which sets learnBusy, runs the work on a new thread and clears learnBusy on the UI
 * thread afterwards, so the card shows what is in progress.
 */
package app.velrerel

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.text.SpannableString
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.plusAssign
import java.util.Locale
import kotlin.math.roundToInt

/**
 * On a client, only the "restore" command is sent and nothing runs locally. With force,
 * DspLearn.setFlat(this, false) runs before restoreAll. The two trailing steps are each wrapped in
 * runCatching, so a failing restore does not stop HeadUnit.Fyt from being switched off, and no
 * exception reaches the caller.
 */
fun MainActivity.restoreHeadUnit(force: Boolean) {
    if (Remote.isClient()) { Remote.cmd(this, "restore"); return }
    if (force) DspLearn.setFlat(this, false)
    runCatching { DspLearn.restoreAll(this, force) }
    runCatching { if (HeadUnit.Fyt.active) HeadUnit.Fyt.use(false) }
}

/**
 * Routes a just-learned change by its knob name. Names that need a unit open a dialog asking what
 * the native DSP screen shows. Phase and Loudness are stored at once. Bass boost and an EQ band
 * ask for a before/after pair. Any other name is remembered with no unit. Every branch ends with
 * show(), either here or inside the dialog callback.
 */
fun MainActivity.learnKnob(nm: String, ch: DspLearn.Change) {
    when {
        (nm.startsWith("Задержка")) -> { askDelayUnit(nm, ch); return }
        (nm.startsWith("Громкость канала ")) ->
            askUnit(nm, ch, "db", "Сколько дБ показывает родное DSP на этом канале сейчас?",
                "например -3 (не 0)")
        (nm.startsWith("ФВЧ ") || nm.startsWith("ФНЧ ")) ->
            askUnit(nm, ch, "hz", "Какую частоту (Гц) показывает родное DSP на этом канале сейчас?",
                "например 80")
        (nm.startsWith("Фаза ") || nm == "Loudness") -> {
            // Switch-like knobs need no unit question. Engine.changed() lets the engine see the
            // new knob before the redraw.
            DspLearn.rememberSwitch(this, nm, ch)
            Tip.show(this, L.t("Запомнил: ") + L.t(nm))
            Engine.changed(); show(); return
        }
        (nm == "Бас-буст (сила)") -> { askTwo(nm, ch,
            "Бас-буст: сколько дБ показывало родное DSP до и после?"); return }
        (nm == "Эквалайзер — полоса…") -> {
            // The band's frequency cannot be read from the knob name, so it is asked for first.
            // The answer becomes part of the knob name handed to askTwo.
            val box = EditText(this).apply {
                // No SIGNED flag here, because a band frequency is never negative.
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = L.t("например 125")
            }
            AppAlert(this)
                .setTitle(L.t("Какая это полоса (частота, Гц)?"))
                .setView(box)
                .setPositiveButton("OK") { _, _ ->
                    val f = box.text.toString().replace(',', '.').toDoubleOrNull()
                    // Accepts 10 to 22000 Hz, both ends included. A blank or unparsable entry
                    // gives null and lands here as well. The comma was turned into a dot first, so
                    // "12,5" parses as 12.5.
                    if (f == null || f < 10 || f > 22000) {
                        Tip.show(this,
                            L.t("Введи частоту полосы, например 125")); return@setPositiveButton }
                    // At 1000 Hz and above, the value is printed with "%.0f"; below that it is
                    // rounded to an Int. For example, 1250.4 gives "1250" and 62.5 gives "63",
                    // because roundToInt rounds a half up. Either way the label is a whole number.
                    val fLabel = if (f >= 1000) "%.0f".format(Locale.US, f)
                                 else f.roundToInt().toString()
                    // The built name starts with "EQ ", which is the prefix learnOps checks with
                    // startsWith when deciding whether to offer the flat switch.
                    askTwo("EQ $fLabel Гц", ch,
                        "Полоса EQ: сколько дБ показывало родное DSP до и после?")
                }
                .setNegativeButton(L.t("Отмена"), null).show()
        }
        else -> { DspLearn.remember(this, nm, ch)
            // Fallback for every other name: stored without a unit. Unlike the other branches,
            // Engine.changed() is not called here.
            Tip.show(this, L.t("Запомнил: ") + L.t(nm)); show() }
    }
}

/** Диалог с двумя числами — «было» и «стало», в дБ. */
fun MainActivity.askTwo(nm: String, ch: DspLearn.Change, q: String) {
    // The dialog takes a single view, so both fields share one column, padded 20 dp on each side.
    val box = u.col(0, 6).apply { setPadding(u.dp(20), 0, u.dp(20), 0) }
    fun field(h: String) = EditText(this).apply {
        // Signed decimal input, since a level before or after can be negative, for example -3.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
            InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = L.t(h); setTextColor(C.text)
    }
    val vBefore = field("было, дБ (например 0)")
    val vAfter = field("стало, дБ (например 3)")
    box.addView(vBefore); box.addView(vAfter)
    // The message shows the raw old and new strings of the change, with "?" for null, so the user
    // can match them to the dB values they saw.
    AppAlert(this)
        .setTitle(L.t(q))
        .setMessage(L.t("Цифры DSP: было ") + (ch.old ?: "?") +
            L.t(", стало ") + (ch.new ?: "?"))
        .setView(box)
        .setPositiveButton("OK") { _, _ ->
            val bDb = vBefore.text.toString().replace(',', '.').toDoubleOrNull()
            // A blank or unparsable field gives null. The save is then skipped and the error tip
            // is shown instead.
            val aDb = vAfter.text.toString().replace(',', '.').toDoubleOrNull()
            // One error tip covers both a null field and a false result from remember2; its text
            // asks for two different numbers. Only a true result counts as learned.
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
    // On a client the import runs on the head unit through the "import" command. Only a tip is
    // shown here, and no result dialog follows.
    if (Remote.isClient()) {
        Remote.cmd(this, "import")
        Tip.show(this, L.t("Забираю настройки из DSP магнитолы…"))
        return
    }
    // The import runs off the UI thread under learnBg, which also puts the busy text on the card
    // while it runs.
    learnBg("Забираю настройки из DSP магнитолы…") {
        // importTo works on p and returns a message, which is shown translated. The dialog and
        // Engine.changed() are posted back with runOnUiThread, because dialogs must be created on
        // the UI thread.
        val msg = DspLearn.importTo(this, p)
        runOnUiThread {
            // Engine.changed() runs before the dialog opens, so the engine sees the imported
            // values in p.
            Engine.changed()
            AppAlert(this)
                .setTitle(L.t("Забрать из DSP магнитолы"))
                .setMessage(L.t(msg))
                .setPositiveButton("OK", null).show()
        }
    }
}

/**
 * Asks for the value the native DSP shows right now, in the given unit such as "db" or "hz", and
 * stores it with the change. The "не знаю" button stores the knob with no unit instead; the tip
 * then says the app can only put such a knob back, not change it.
 */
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
            // Zero is refused, whether it was typed or came from empty input. The tip asks the
            // user to set another value in the native DSP and learn again.
            if (v == 0.0) { Tip.show(this,
                L.t("Нужно число не 0 — поставь в родном DSP другое значение и выучи снова"))
                return@setPositiveButton }
            DspLearn.remember(this, nm, ch, unit, v)
            Tip.show(this, L.t("Запомнил: ") + L.t(nm))
            Engine.changed(); show()
        }
        .setNegativeButton(L.t("не знаю")) { _, _ ->
            DspLearn.remember(this, nm, ch)
            Tip.show(this, L.t("Запомнил без единиц — менять его приложение не сможет, только вернуть как было"))
            show()
        }.show()
}

/**
 * Delay knobs ask for the displayed number, and the button pressed picks the unit: positive means
 * "ms", neutral means "cm" and negative means "raw". All three go to askDelayUnitDone with the
 * same EditText.
 */
fun MainActivity.askDelayUnit(nm: String, ch: DspLearn.Change) {
    // No SIGNED flag, because the displayed delay is not negative; askDelayUnitDone also refuses
    // values of zero or less for ms and cm.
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

/**
 * Shared finish for the three delay buttons. It takes the activity as ctx because it is a plain
 * function, not an extension.
 */
private fun askDelayUnitDone(
    box: android.widget.EditText, ctx: MainActivity, nm: String, ch: DspLearn.Change, unit: String) {
    // Blank input becomes 0.0. For "raw" that 0.0 is stored as is.
    val v = box.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
    // For "ms" and "cm" the value must be above zero. For example, 1.25 ms is kept, while 0 or -1
    // only shows a tip and stores nothing.
    if (unit != "raw" && v <= 0) { Tip.show(ctx,
        L.t("Введи число больше нуля — сколько показывает родное DSP"))
        return }
    DspLearn.remember(ctx, nm, ch, unit, v)
    Tip.show(ctx, L.t("Запомнил: ") + L.t(nm)); ctx.show()
}

/** Карточка «🎓 DSP магнитолы — обучение» (Настройки → Магнитола); на пульте — то, что выучила магнитола. */
fun MainActivity.learnCard(): View {
    // A client does not learn on its own; it gets the remote card instead.
    if (Remote.isClient()) return learnRemote()
    val c = u.card()
    c.addView(u.h("🎓 DSP магнитолы — обучение"))
    // done decides whether the tools and learned-knob controls are drawn. The progress block is
    // always drawn.
    val done = DspLearn.isDone(this)
    learnProgress(c, done)
    // Что сейчас делается в фоне (learnBg).
    if (learnBusy.isNotEmpty()) c.addView(u.note(L.t(learnBusy), 2))
    // The tools and operating controls appear only while learning is not marked done.
    if (!done) { learnTools(this, c) {}; learnOps(c) }
    val fl = u.flow(8)
    // Профиль выученных ручек — в файл и из файла; ответ приходит в onActivityResult.
    if (DspLearn.knobs(this).isNotEmpty()) fl.addView(u.btn("💾 Сохранить профиль DSP") {
        // runCatching keeps a missing document picker from crashing the screen; the tap then has
        // no effect.
        runCatching {
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "VelreRel_DSP_profile.json"), MainActivity.RQ_DSP_SAVE)
        }
    })
    fl.addView(u.btn("📂 Загрузить профиль DSP") {
        runCatching {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), MainActivity.RQ_DSP_LOAD)
        }
    })
    c.addView(fl)
    return c
}

/** Скопировать текст в буфер обмена с подсказкой. */
fun MainActivity.copyText(t: String) {
    // The clipboard service is looked up by class. If it is null, no clip is set, but the "copied"
    // tip is still shown. Any exception skips the tip as well.
    runCatching {
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("VelreRel", t))
        Tip.show(this, L.t("Скопировано"))
    }
}

/**
 * Shares the last packed archive through the system chooser. Returns silently when
 * DspLearn.lastZip gives null.
 */
fun MainActivity.shareZip() {
    val ctx: Context = this
    val uri = DspLearn.lastZip(ctx) ?: return
    // If starting the chooser throws, the tip names the Download folder where the file lies, so it
    // can be sent by hand.
    runCatching {
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "VelreRel DSP")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            L.t("Отправить архив")))
    }.onFailure { Tip.show(ctx, L.t("Не открылось — файл лежит в Download/VelreRel_DSP")) }
}

@JvmName("learnBgOf") fun learnBg(a: MainActivity, what: String, work: () -> Unit) = a.learnBg(what, work)
fun MainActivity.learnBg(what: String, work: () -> Unit) {
    // learnBusy is set and show() runs before the thread starts, so learnCard shows the busy text
    // for the whole time the work runs.
    learnBusy = what
    show()
    // The work runs on a new Thread. It must not touch views directly and has to post UI changes
    // with runOnUiThread, as importHu and akProbeAsk do.
    Thread {
        // A failure is written to Engine.note with its message and otherwise swallowed. learnBusy
        // is cleared either way, so the card never stays busy after an exception.
        runCatching { work() }
            .onFailure { Engine.note("DSP: ${it.message}") }
        runOnUiThread { learnBusy = ""; show() }
    }.start()
}

/** Разобрать учебный профиль → диалог по факту → «да, загрузить» применяет добавками.
 *  Ничего не трогает молча. */
fun MainActivity.dspProfileAsk(txt: String) {
    // parseProfile returns the error, the skipped entries, the knobs, and the sameUnit and id
    // fields used below.
    val p = DspLearn.parseProfile(txt)
    // On a parse error only a tip is shown: the error plus up to three skipped entries. Each entry
    // is split at its first ": ", so the prefix stays as is and only the part after it is
    // translated.
    if (p.error != null) {
        Tip.show(this, L.t(p.error) +
            if (p.skipped.isNotEmpty()) ": " + p.skipped.take(3).joinToString("; ") {
                it.substringBefore(": ") + ": " + L.t(it.substringAfter(": "))
            } else "", true)
        return
    }
    // Counts the file's knobs per kind code from DspLearn.kindOf. kindRu turns known codes into
    // words; an unknown code is printed as is through the ?: fallback.
    val byKind = p.knobs.groupingBy { DspLearn.kindOf(it.name) }.eachCount()
    val kindRu = mapOf("dly" to "задержки", "lvl" to "уровни каналов", "inv" to "фаза",
        "hp" to "ФВЧ", "lp" to "ФНЧ", "eq" to "полосы EQ", "bb" to "бас-буст", "ld" to "Loudness", "" to "прочие ручки")
    // fresh counts the file knobs whose name is not learned yet. It is only shown in the message;
    // applyProfile decides what is really added and returns its own count.
    val have = DspLearn.knobs(this).map { it.name }.toSet()
    val fresh = p.knobs.count { it.name !in have }
    // The id is appended only for a profile from another unit, and only when it is non-empty.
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
            // added == 0 is passed as the third argument of Tip.show, the same position that gets
            // true for the parse-error tip above.
            Tip.show(this, L.t("Добавлено ручек:") + " $added", added == 0)
            show()
        }
        .setNegativeButton(L.t("Отмена"), null).show()
}

/** Заметка о настройках DSP, которые ещё не дошли до магнитолы. */
fun MainActivity.pendNoteTo(c: LinearLayout) {
    // Dev.pendWhy() picks the note. Code 1 gives the note that delivery waits for a background
    // service to start. Code 2 lists the settings the unit refused. Any other value adds nothing.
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
        // The probe runs on the head unit; this device only shows where to listen and answer.
        Remote.cmd(this, "akProbe")
        Tip.show(this, L.t(
            "Проба — на магнитоле: слушай левый передний, ответ — на её экране."), true)
        return
    }
    // The probe and the chip reads run under learnBg, so the card shows the busy text meanwhile.
    learnBg("Проба AK7604…") {
        // probe reports each step through the callback, from the worker thread. A step replaces
        // learnBusy only while learnBusy is non-empty and different. That skips redraws for a
        // repeated step and ignores steps posted after learnBg has cleared learnBusy.
        val prog = Ak7604.probe { st ->
            // Показывать текущий шаг пробы, пока идёт работа
            runOnUiThread { if (learnBusy.isNotEmpty() && learnBusy != st) { learnBusy = st; show() } }
        }
        // The chip read and the service info are each guarded, so a failure becomes a "✖ message"
        // line in the log instead of ending the probe.
        val chip = runCatching { Ak7604.readAll() }
            .getOrElse { "✖ ${it.message}" }
        val server = runCatching { Ak7604.serverInfo() }
            .getOrElse { "✖ ${it.message}" }
        // Ak7604.log writes the combined text and returns a string naming where it was written.
        // That string is shown in the dialog and passed on to akProbeAnswer.
        val log = Ak7604.log(this, "проба",
            "$prog\n\nНастройки чипа:\n$chip\n\nСлужба магнитолы:\n$server")
        runOnUiThread {
            // The dialog cannot be cancelled, so one of the two buttons must be pressed and an
            // answer is always recorded.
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

/**
 * Stores the answer as "ak7604ok" in the "learn" preferences; learnTools reads that key to show
 * pass or fail, and a missing key means no probe has run. The log append runs on a new thread, and
 * the tip and redraw go back to the UI thread.
 */
private fun akProbeAnswer(activity: MainActivity, log: String, heard: Boolean) {
    activity.getSharedPreferences("learn", Context.MODE_PRIVATE).edit().putBoolean("ak7604ok", heard).apply()
    Engine.note("AK7604: проба на слух — " + (if (heard) "да" else "нет"))
    Thread {
        Ak7604.log(activity, "ответ", "Левый передний стихал: " + if (heard) "ДА" else "НЕТ")
        activity.runOnUiThread {
            Tip.show(activity, L.t("Записал в") + " $log")
            activity.show()
        }
    }.start()
}

// ════════════════════════════════════════════════════════════════════════════
//  Панель «🎓 DSP магнитолы» — обучалка: что уже выучено, забрать настройки
//  из DSP магнитолы, вернуть магнитолу как было, проба чипа AK7604.
// ════════════════════════════════════════════════════════════════════════════

fun MainActivity.learnRemote(): View {
    val c = u.card()
    c.addView(u.h("🎓 DSP магнитолы — обучение"))
    // The learned knobs drive which buttons appear below, as well as the count and the name list.
    val learned = DspLearn.knobs(this)

    c.addView(u.mut(L.t("Обучение идёт на самой магнитоле: меняешь настройку в её родном DSP — приложение там смотрит, что поменялось. Отсюда — всё, что уже выучено, и управление чипом.")))
    c.addView(u.kv(L.t("Выучено регуляторов"), if (learned.isEmpty()) "—" else learned.size.toString(), if (learned.isEmpty()) C.mut else C.acc))
    if (learned.isNotEmpty()) c.addView(u.mut(learned.joinToString(", ") { L.t(it.name) }))

    // Import is offered when there is something to take: learned knobs, a chip that Ak7604.known
    // reports, or TwDsp present with a chip that eqChipOk accepts.
    if (learned.isNotEmpty() || Ak7604.known(this) || (TwDsp.present() && TwDsp.eqChipOk(TwDsp.knownChip(this)))) {
        c.addView(u.btn("⬇ Забрать настройки из DSP магнитолы", true) { importHu() })
    }
    // Restore is offered when knobs are learned or when the "act" flag of Dev.ho("fyt") is true.
    if (learned.isNotEmpty() || Dev.ho("fyt").optBoolean("act")) {
        c.addView(u.btn("↩ Вернуть магнитолу как было до приложения", true) {
            // On a client, restoreHeadUnit only sends the "restore" command.
            restoreHeadUnit(force = true)
            Tip.show(this, L.t("Возвращаю настройки DSP магнитолы к исходным"))
        })
    }

    if (Ak7604.known(this)) {
        c.addView(if (Ak7604.present(this))
            u.note("🎛 Найден чип AKM AK7604 — им можно управлять напрямую (задержки, уровни, фаза, кроссоверы каждого выхода), без обучения. Сначала — проба.", 1)
        else u.note("🎛 Родное DSP той же платформы, что у магнитол с чипом AK7604 (служба car). Если проба на слух пройдёт — управление напрямую, как у AK7604.", 2))
        // The probe button is hidden once Ak7604.active is true.
        if (!Ak7604.active(this)) c.addView(u.btn("▶ Проба AK7604", true) { akProbeAsk() })
    }

    // Adds the same operating controls as on the head unit. Inside learnOps, the restore and flat
    // actions send commands when Remote.isClient() is true, and the knob list is shown without
    // steppers.
    learnOps(c)
    return c
}


/**
 * Draws the head-unit tools in order: report and check buttons, what the check found, background
 * learning with its candidate rows, the chip section, the deep check, app and archive buttons, the
 * snapshot steps, and the rows of the last comparison. Buttons get handler objects built from the
 * activity, and each row's actions act on one DspLearn.Change.
 */
private fun learnTools(activity: MainActivity, c: LinearLayout, stop: () -> Unit) {
    // The report is packed in the background by learnBg; ShareDevReportRun shares it.
    c += activity.u.btn("📦 Отчёт для разработчика (всё в один ZIP)", false, PackDevReportClick(activity))
    c += activity.u.mut("Сводка о магнитоле: чип, выходы звука, эффекты прошивки, настройки звука, что нашло обучение. С Shizuku — ещё и собранное глубокой проверкой. Пришли этот файл автору.")
    // DspLearn.ways stays null until a check has run. While it is null, only the report and check
    // buttons are drawn, and the early return skips the rest of the tools.
    val ways = DspLearn.ways
    if (ways == null) {
        // After the check, learnBg redraws the screen, so this branch is decided again against
        // DspLearn.ways.
        c += activity.u.btn("🔎 Проверить магнитолу: чипы и способы управления", true, CheckHeadUnitClick(activity))
        stop()
        return
    } else {
        c += activity.u.text("Что нашлось", 14, C.text, true)
        for (w in ways) {
            // Each way becomes one line: ✔ or ✖ by w.ok, the translated title, then the
            // untranslated detail. Failed ways use C.mut instead of C.text.
            val sp = SpannableString((if (w.ok) "✔ " else "✖ ") + L.t(w.title) + " — " + w.detail)
            c += activity.u.text(sp, 12.5, if (w.ok) C.text else C.mut)
        }
        c += activity.u.btn("↻ Проверить заново", false, RecheckHeadUnitClick(activity))
    }
    c += activity.u.switch_("Учиться в фоне", DspLearn.bgOn(activity),
        "Пока открыто родное DSP магнитолы, приложение само смотрит, что меняется, и складывает находки сюда. Ничего не меняет — только смотрит. Каждую настройку достаточно подвинуть один раз.",
        LearnInBackgroundToggle(activity))
    // Candidates are compared with learned knobs by key, not by name.
    val found = DspLearn.candidates(activity).filter { ch ->
        // Уже сохранённые ручки не показываем.
        DspLearn.knobs(activity).none { it.key == ch.key }
    }
    if (found.isNotEmpty()) {
        c += activity.u.h("Найдено в фоне: ${found.size}").apply { setPadding(0, activity.u.dp(8), 0, activity.u.dp(4)) }
        // Only the last 12 candidates are drawn, newest first, through takeLast(12) and then
        // reversed(). With 20 found, entries 20 down to 9 appear, while the header still says 20.
        for (ch in found.takeLast(12).reversed()) {
            // guessCh may return a knob name. With a name, the row offers a one-tap confirm plus
            // "Другое…"; without one, only the naming button "✔ Это работает" is offered.
            val g = DspLearn.guessCh(ch)
            val row = activity.u.col(0, 4)
            row.background = activity.u.bgr(C.card2, 12)
            row.setPadding(activity.u.dp(10), activity.u.dp(8), activity.u.dp(10), activity.u.dp(8))
            row += activity.u.text(SpannableString((g?.let { "$it · " } ?: "") + ch.key), 12.5, C.text, true)
            row += activity.u.text(SpannableString((ch.old ?: "∅") + "  →  " + (ch.new ?: "∅")), 12, C.mut)
            val b = activity.u.flow(6)
            b += activity.u.btn("▶ Проверить", false, WiggleCandidateClick(activity, ch))
            // The confirm handler runs first and the note is logged after it, so the log follows
            // the stored confirmation.
            if (g != null) b += activity.u.btn("✔ Это «${L.t(g)}»", true) { v ->
                ConfirmCandidateClick(activity, g, ch)(v)
                Engine.note("В фоне подтверждено: ${L.t(g)}")
            }
            b += activity.u.btn(if (g != null) "Другое…" else "✔ Это работает", false, NameCandidateClick(activity, ch))
            // ✕ drops this one candidate; "Очистить находки" below drops all of them.
            b += activity.u.btn("✕", false, DropCandidateClick(activity, ch))
            row += b
            c += row
        }
        c += activity.u.btn("Очистить находки", false, ClearCandidatesClick(activity))
    }
    // Package list of the native DSP apps. It feeds the label, the open button and the deep-check
    // note below.
    val dsp = DspLearn.dspPackages(activity)
    if (Ak7604.known(activity)) {
        c += if (Ak7604.present(activity))
            activity.u.note("🎛 Найден чип AKM AK7604 — им можно управлять напрямую (задержки, уровни, фаза, кроссоверы каждого выхода), без обучения. Сначала — проба.", 1)
        else
            activity.u.note("🎛 Родное DSP той же платформы, что у магнитол с чипом AK7604 (служба car). Если проба на слух пройдёт — управление напрямую, как у AK7604.", 2)
        val row = activity.u.flow(8)
        row += activity.u.btn("▶ Проба AK7604", true, ProbeChipClick(activity))
        // Reads the chip, writes the log and shows both in a dialog.
        row += activity.u.btn("📋 Настройки чипа", false, ReadChipSettingsClick(activity))
        if (Ak7604.reportUri(activity) != null) {
            row += activity.u.btn("📤 Отправить отчёт (ZIP)", false, SendChipReportClick(activity))
        }
        c += row
        // Результат пробы на слух: null — проба ещё не проводилась.
        val ok = activity.getSharedPreferences("learn", Context.MODE_PRIVATE)
            .let { if (it.contains("ak7604ok")) it.getBoolean("ak7604ok", false) else null }
        if (ok == true) {
            c += activity.u.mut("✔ Проба прошла: управление чипом работает. Включи «Каналы — через чип AK7604» ниже.")
        } else if (ok == false) {
            c += activity.u.mut("✖ На слух не сработало — скопируй текст пробы и пришли автору.")
        }
    }
    // An empty package list prints the "not found" text through ifEmpty.
    c += activity.u.text("${L.t("DSP магнитолы:")} ${dsp.joinToString(", ").ifEmpty { L.t("не найдено") }}", 12.5, C.mut)
    val row2 = activity.u.flow(8)
    // One LearnDeepTask is shared by both deep-check buttons. Only one of the two is drawn, chosen
    // by the yes flag of DspLearn.headUnit.
    val runDeep: () -> Unit = LearnDeepTask(activity)
    val guess = DspLearn.headUnit(activity)
    if (guess.yes) {
        c += activity.u.btn("🔬 Глубокая проверка чипа (для разбора)", true, DeepCheckClick(runDeep))
        // When the device looks like a head unit but no DSP package is found, the signs behind the
        // guess are listed, each passed through HeadUnitSignTranslator.
        if (DspLearn.dspPackages(activity).isEmpty()) {
            c += activity.u.mut(L.t("Похоже на магнитолу") + " (" + guess.signs.joinToString(", ", transform = HeadUnitSignTranslator) + "), "
                + L.t("но её DSP-приложение не нашлось — проверка соберёт всё остальное."))
        }
    } else {
        // When the device does not look like a head unit, whatever signs were found are listed
        // through NotHeadUnitSignTranslator. The "anyway" button still runs the same deep check.
        c += activity.u.mut(L.t("🔬 Глубокая проверка чипа нужна на магнитоле — здесь не похоже на магнитолу")
            + (if (guess.signs.isNotEmpty()) " (" + L.t("есть только:") + " " + guess.signs.joinToString(", ", transform = NotHeadUnitSignTranslator) + ")" else "")
            + ". " + L.t("Если это всё-таки магнитола — проверь вручную."))
        c += activity.u.btn("Это магнитола — всё равно проверить", false, DeepCheckAnywayClick(runDeep))
    }
    row2 += activity.u.btn("📦 Сохранить DSP-приложения", false, SaveDspAppsClick(activity))
    // Uses the first DSP package that has a launch intent and skips packages without one. If none
    // has one, the open button is not drawn.
    val launch = dsp.firstNotNullOfOrNull { activity.packageManager.getLaunchIntentForPackage(it) }
    if (launch != null) row2 += activity.u.btn("🎛 Открыть родной DSP", false, OpenNativeDspClick(activity, launch))
    row2 += activity.u.btn("🗜 Упаковать собранное в ZIP", false, PackArchiveClick(activity))
    // Sharing is offered only when DspLearn.lastZip is non-null, the same check shareZip makes.
    if (DspLearn.lastZip(activity) != null) {
        row2 += activity.u.btn("📤 Отправить архив", true, ShareArchiveClick(activity))
    }
    c += row2
    // DspLearn.before stays null until step 1 takes a snapshot. While a snapshot is set, steps 2
    // and 3 and a cancel button replace step 1.
    if (DspLearn.before == null) {
        c += activity.u.btn("1 · Запомнить как сейчас", true, TakeSnapshotClick(activity))
        c += activity.u.mut("Потом: открой родной DSP, поменяй ОДНУ настройку сильно (например, задержку ПЛ до упора или фейдер назад), вернись и нажми «Что изменилось».")
    } else {
        c += activity.u.note("2 · Теперь в родном DSP поменяй одну настройку и вернись сюда.", 2)
        val row3 = activity.u.flow(8)
        row3 += activity.u.btn("3 · Что изменилось", true, CompareSnapshotClick(activity))
        row3 += activity.u.btn("Отмена", false, CancelSnapshotClick(activity))
        c += row3
    }
    // DspLearn.last holds the result of the last comparison; the header counts its changes and its
    // log lines.
    val last = DspLearn.last
    if (last != null) {
        c += activity.u.h("Найдено: ${last.changes.size} изменений · ${last.log.size} строк журнала").apply { setPadding(0, activity.u.dp(10), 0, activity.u.dp(4)) }
        // A comparison with no changes at all gets a note pointing to the deep check.
        if (last.changes.isEmpty()) {
            c += activity.u.note("Настройки и файлы не поменялись — значит, DSP шлёт значения прямо в чип. Тогда нужен разбор его приложения: нажми «🔬 Глубокая проверка чипа» и отправь архив из Download/VelreRel_DSP автору (Instagram в «О программе»).", 2)
        }
        // Rows follow the order of DspLearn.rank, at most 14. Unlike the background rows, these
        // have no ✕ drop button.
        for (ch in DspLearn.rank(last.changes).take(14)) {
            val g = DspLearn.guessCh(ch)
            val row = activity.u.col(0, 4)
            row.background = activity.u.bgr(C.card2, 12)
            row.setPadding(activity.u.dp(10), activity.u.dp(8), activity.u.dp(10), activity.u.dp(8))
            row += activity.u.text(SpannableString(ch.key), 12.5, C.text, true)
            row += activity.u.text(SpannableString((ch.old ?: "∅") + "  →  " + (ch.new ?: "∅")), 12, C.mut)
            val b2 = activity.u.flow(6)
            b2 += activity.u.btn("▶ Проверить на слух", false, WiggleChangeClick(activity, ch))
            // Same actions as the background rows. Only the log text differs.
            if (g != null) b2 += activity.u.btn("✔ Это «${L.t(g)}»", true) { v -> ConfirmChangeClick(activity, g, ch)(v); Engine.note("Подтверждено находкой из разбора: ${L.t(g)}") }
            b2 += activity.u.btn(if (g != null) "Другое…" else "✔ Это работает", false, NameChangeClick(activity, ch))
            row += b2
            c += row
        }
        c += activity.u.btn("📋 Скопировать отчёт для автора", false, CopyLearnReportClick(activity))
    }
}

/**
 * Draws the controls that use what was learned. Only the first matching case draws: chip control
 * when Ak7604 is active, then a note when FytDsp.on, then a switch for learned delay knobs, then a
 * note when huDelay is on with nothing learned. The flat switch, the pending note and the
 * learned-knob list with steppers follow.
 */
private fun MainActivity.learnOps(c: LinearLayout) {
    val knobs = DspLearn.knobs(this)
    // delayKnobs gives one slot per channel, with indices 0..3 read below, and null where no delay
    // is learned. delayed counts the filled slots; for example, [k, null, k, k] gives 3.
    val hu = DspLearn.delayKnobs(this)
    val delayed = hu.count { it != null }

    if (Ak7604.active(this)) {
        c.addView(u.switch_(
            "Каналы — через чип AK7604",
            p.huDelay,
            L.t("Задержки (шаг 0,01 мс), уровни и фаза каждого угла и ФВЧ/ФНЧ переда и тыла делает чип магнитолы — на любом звуке, даже радио и Bluetooth.") +
                " " + L.t("Эквалайзер, тембр, компрессор, «Бас» и лимитер — в приложении. Эквалайзер, тонкомпенсацию и бас-буст родного DSP приложение не трогает: хочешь — выставь их ровными там.")
        ) { on ->
            p.huDelay = on
            // Turning on sets p.outCh to 2 and clears Out.quadActive and p.matrix4. Turning off
            // hands over through DspLearn.leaveToEngine. Engine.changed() and show() run in both
            // cases.
            if (on) {
                p.outCh = 2; Out.quadActive = false; p.matrix4 = false
            } else DspLearn.leaveToEngine(this, p)
            Engine.changed(); show()
        })

        if (p.huDelay) {
            // pairWarn returns a warning text or null; only a non-null text adds a note.
            Ak7604.pairWarn(p)?.let { c.addView(u.note(it, 2)) }
            // The note appears when any corner's db is above 0.5, because its text explains how
            // the chip handles levels above 0 dB.
            if (p.corners.any { it.db > 0.5 }) c.addView(u.mut(
                "Чип умеет только убавлять канал (−10…0 дБ): самый громкий канал становится 0 дБ, остальные — относительно него."))
            (if (Remote.isClient()) Dev.hs("akLast") else Ak7604.lastPush)
                .takeIf { it.isNotEmpty() }?.let { c.addView(u.mut(it)) }
            // Фаза каждого угла — чипами.
            val flow = u.flow(6)
            flow.addView(u.text(L.t("Фаза 180°:"), 12.5, C.mut, true)
                .also { it.gravity = Gravity.CENTER_VERTICAL; it.minHeight = u.touch })
            // One chip per corner, with the same index into p.corners, chShort and chFull. A tap
            // flips corner.inv, tells the engine, shows the new phase and redraws.
            for (i in 0..3) {
                val corner = p.corners[i]
                flow.addView(u.chip(chShort[i], corner.inv) {
                    corner.inv = !corner.inv; Engine.changed()
                    Tip.show(this, L.t(chFull[i]) + ": " +
                        L.t(if (corner.inv) "фаза перевёрнута (180°)" else "фаза прямая (0°)"))
                    show()
                })
            }
            c.addView(flow)
            c.addView(u.switch_("Эквалайзер — чипом", p.eqChip,
                "Вырезы общего эквалайзера делает чип (шаг 1 дБ), подъёмы — приложение до лимитера (чип стоит после него: его подъёмы переливали бы звук — треск). С «Запасом под эквалайзер чипа» чип делает всю кривую.") { on ->
                p.eqChip = on
                // Turning eqChip on clears p.eqLin. Turning it off leaves eqLin as it was.
                if (on) p.eqLin = false
                Engine.changed(); show()
            })
            c.addView(u.switch_("Бас-буст и Loudness — чипом", p.chipFx,
                "Loudness делает сам чип — после громкости, как в родном приложении. Бас-буст (54–214 Гц, до +8 дБ) — блоком чипа с «Запасом под эквалайзер чипа», без него — той же частотой и силой в кривой приложения до лимитера (без треска). Включаются и настраиваются как обычно: Звук → Улучшения и полные пресеты.") { on ->
                p.chipFx = on; Engine.changed(); show()
            })
        }

        // Restore in this branch also turns huDelay off and tells the engine. The redraw is posted
        // on h 800 ms later.
        c.addView(u.btn("↩ Как было (заводские)") {
            if (Remote.isClient()) Remote.cmd(this, "restore")
            else { DspLearn.setFlat(this, false); DspLearn.restoreAll(this, true) }
            if (p.huDelay) { p.huDelay = false; Engine.changed() }
            Tip.show(this, L.t("Возвращаю исходные значения"))
            h.postDelayed({ show() }, 800)
        })
    } else if (FytDsp.on(this)) {
        // Only a note here; the switch for this path lives in another card.
        c.addView(u.mut("Задержки каналов сейчас ставит чип магнитолы через службу FYT (эксперимент) — переключатель в карточке «\uD83C\uDF9B DSP магнитолы» выше."))
    } else if (delayed > 0) {
        c.addView(u.switch_(
            "Задержки — через DSP магнитолы", p.huDelay,
            L.t("Каналов выучено:") + " " + delayed + " " + L.t("из 4") + " (" +
                (0..3).filter { hu[it] != null }.joinToString(", ") { L.t(chShort[it]) } + "). " +
                L.t("Задержки настраиваешь как обычно — в приложении, а выставляет их чип магнитолы. Эквалайзер, компрессор, лимитер и остальное делает приложение. Звук из приложения идёт стерео (2 канала), перед и зад разводит магнитола.")
        ) { on ->
            p.huDelay = on
            // Same side effects as the chip-mode switch above: on forces p.outCh to 2 and clears
            // the quad and matrix flags, off calls leaveToEngine.
            if (on) {
                p.outCh = 2; Out.quadActive = false; p.matrix4 = false
            } else {
                DspLearn.leaveToEngine(this, p)
            }
            Engine.changed(); show()
        })

        // While fewer than 4 delays are learned, the note names each missing channel, found by its
        // null slot in hu.
        if (delayed < 4) {
            val missing = (0..3).filter { hu[it] == null }
            c.addView(u.note(
                "Не хватает задержки: " + missing.joinToString(", ") { chShort[it] } +
                    " — выучи её так же (поменяй в родном DSP, «Что изменилось», «✔ Это работает»).", 2))
        }
    } else if (p.huDelay) {
        // Reached only when none of the cases above fits: huDelay is on, no delay is learned, and
        // neither the chip nor FytDsp handles channels.
        c.addView(u.note("Режим «DSP магнитолы» включён, но задержки чипа ещё не выучены — пока их делает приложение. Выучи «Задержка ПЛ…ЗП» ниже, и их возьмёт чип.", 2))
    }

    // «Ровно» предлагается при AK7604 или если выучены EQ, бас-буст или Loudness родного DSP.
    if (Ak7604.active(this) || DspLearn.knobs(this).any {
            it.name.startsWith("EQ ") || it.name.startsWith("Бас-буст") || it.name == "Loudness"
        }) {
        // The switch reads DspLearn.flatWanted. On a client the choice goes out as the "huFlat"
        // command with the boolean; locally DspLearn.setFlat applies it and the engine is told.
        c.addView(u.switch_(
            "Родной DSP — ровно, пока звук делает приложение",
            DspLearn.flatWanted(this),
            L.t("Когда режим «DSP магнитолы» выключен и звук делает движок приложения, родной эквалайзер, бас-буст и Loudness магнитолы — в ноль (у AK7604 ещё задержки, фаза и уровни каналов), иначе они звучали бы вместе с обработкой приложения. ФВЧ/ФНЧ родного DSP остаются: фильтры берегут динамики. Переход — одним шагом, без промежуточного возврата родного. В «DSP магнитолы» всё как раньше. Выключишь обработку — родное вернётся, как было.")
        ) { on ->
            if (Remote.isClient()) Remote.cmd(this, "huFlat", on)
            else { DspLearn.setFlat(this, on); Engine.changed() }
            show()
        })
    }

    // The pending-settings note is shown only while huDelay is on.
    if (p.huDelay) pendNoteTo(c)

    if (knobs.isNotEmpty()) {
        val tt = u.h("Выученные регуляторы")
        tt.setPadding(0, u.dp(10), 0, u.dp(4))
        c.addView(tt)
        // Keys starting with "prefs/" get a note that they are applied in batches by restarting
        // the native app.
        if (knobs.any { it.key.startsWith("prefs/") }) c.addView(u.mut(
            "Регуляторы из файлов родного DSP (с root) применяются перезапуском его приложения — пачкой и не чаще раза в 3 с. В этот момент возможен короткий щелчок."))
        if (Remote.isClient()) {
            c.addView(u.mut(knobs.joinToString(", ") { L.t(it.name) }))
        } else {
            for (knob in knobs) {
                // Each knob's current value comes from DspLearn.read; a null value is shown as
                // "?".
                val s = DspLearn.read(this, knob.key)
                val row = u.row(8)
                row.addView(u.text(L.t(knob.name) + "  ·  " + (s ?: "?"), 14, C.text), u.lp(0, -2, 1f))
                // «−»/«+» только для числовых значений.
                val d = s?.toDoubleOrNull()
                if (d != null) {
                    // d is the value at draw time. Each step ends with a redraw through learnBg,
                    // so the next tap uses the freshly read value.
                    row.addView(u.btn("−") { learnOpStep(knob, d, -1) })
                    row.addView(u.btn("+") { learnOpStep(knob, d, 1) })
                }
                c.addView(row)
            }
        }
        val flow = u.flow(8)
        // Unlike the restore in the chip branch, this one leaves huDelay as it is.
        flow.addView(u.btn("↩ Как было (заводские)") {
            if (Remote.isClient()) Remote.cmd(this, "restore")
            else { DspLearn.setFlat(this, false); DspLearn.restoreAll(this, true) }
            Tip.show(this, L.t("Возвращаю исходные значения"))
            h.postDelayed({ show() }, 800)
        })
        // Forgetting is offered only on the head unit. restoreAll runs before resetLearning, while
        // the learned knobs still exist.
        if (!Remote.isClient()) flow.addView(u.btn("Забыть выученное") {
            DspLearn.restoreAll(this, true)
            DspLearn.resetLearning(this)
            Engine.changed(); show()
        })
        c.addView(flow)
    }
}

/**
 * Steps a numeric knob by one unit in direction i (−1 or +1) and writes it in the background after
 * DspLearn.touch. A whole number steps by 1 and stays whole: 12.0 with +1 writes "13". A fraction
 * steps by 0.1 with two decimals in Locale.US: 1.25 with −1 writes "1.15".
 */
private fun MainActivity.learnOpStep(knob: DspLearn.Knob, d: Double, i: Int) {
    learnBg("${L.t(knob.name)}…") { DspLearn.touch(this)
        // Целые значения шагают на единицу, дробные — на десятую
        DspLearn.write(this, knob.key, if (d % 1.0 == 0.0) "${d.toLong() + i}"
        else "%.2f".format(Locale.US, d + i * 0.1)) }
}

fun MainActivity.learnProgress(c: LinearLayout, done: Boolean) {
    // progress gives pct, done, total and the missing names; undoSteps is the number of steps that
    // "Шаг назад" can take back.
    val prog = DspLearn.progress(this); val undo = DspLearn.undoSteps(this)
    // The line turns C.acc once pct reaches 100.
    c.addView(u.text("${L.t("Обучение")}: ${prog.pct} %  ·  ${L.t("выучено")} ${prog.done} ${L.t("из")} ${prog.total}" +
        if (done) "  ·  ${L.t("завершено")}" else "", 15, if (prog.pct >= 100) C.acc else C.text, true))
    // Полоса прогресса — цельная, а не россыпь клеточек
    c.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
        // clipToOutline clips the filled part to the container's rounded background.
        background = u.bgr(C.card2, 99); clipToOutline = true
        addView(View(context).apply { background = u.bgr(C.acc, 99) },
            LinearLayout.LayoutParams(0, -1, prog.done.toFloat()))
        addView(View(context), LinearLayout.LayoutParams(0, -1, (prog.total - prog.done).toFloat())) },
        LinearLayout.LayoutParams(-1, u.dp(8)).apply { topMargin = u.dp(4); bottomMargin = u.dp(6) })
    // The missing list is shown only while learning is not done.
    if (!done && prog.missing.isNotEmpty())
        c.addView(u.mut(L.t("Ещё не выучено:") + " " + prog.missing.joinToString(", ") { L.t(it) } + ". " +
            L.t("Не всё есть в каждой магнитоле — заверши, когда выучено то, что тебе нужно.")))
    val row = u.flow(8)
    // Undo is drawn only when there are steps, and its label shows the count. An empty result from
    // stepBack gets a general message instead of a list of removed names.
    if (undo > 0) row.addView(u.btn("↶ ${L.t("Шаг назад")} ($undo)") {
        val back = DspLearn.stepBack(this)
        Engine.changed(); Tip.show(this, if (back.isEmpty()) L.t("Вернул обучение, как было до последнего изменения")
        else L.t("Снял:") + " " + back.joinToString(", ") { L.t(it) }); show()
    })
    if (!done) {
        row.addView(u.btn("✔ ${L.t("Завершить обучение")}", true) {
            // Finishing sets done, turns background learning off and clears DspLearn.before, so
            // any open snapshot step is dropped.
            AppAlert(this).setTitle(L.t("Завершить обучение?"))
                .setMessage(L.t("Выучено") + " ${prog.pct} %. " +
                    L.t("Выученное остаётся и работает. Окно обучения закроется и больше не будет мешать. " +
                        "Продолжить или обучить заново — здесь же: Настройки → Магнитола."))
                .setPositiveButton(L.t("Завершить")) { _, _ ->
                    DspLearn.setDone(this, true); DspLearn.setBg(this, false); DspLearn.before = null; show()
                }
                .setNegativeButton(L.t("Отмена"), null).show()
        })
        // While learning is not done, reset is offered only if knobs exist. Once done, relearning
        // is always offered.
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
