/*
 * Extension functions on MainActivity for the head-unit DSP screen. importHu pulls the head unit's
 * settings through MpHu, reports the outcome with Tip and re-renders. learnOps adds views to a
 * given LinearLayout using the activity's u builder. It shows DSP chip details, a button that
 * reads the chip EQ, a signal-path note and an inspection button, and these work through TwDsp,
 * signalPathNote and BootUtils. confirmAsk wraps a yes/cancel AlertDialog around a callback.
 */
package app.velrerel

import android.view.View
import android.widget.LinearLayout

/**
 * ⬇ ЗАБРАТЬ из DSP магнитолы — прочитать её текущие настройки в состояние
 * приложения. Подтверждение не спрашивается.
 */
fun MainActivity.importHu() {
    // A null result means the read failed. Otherwise the returned value is shown to the user as
    // the success message.
    val r = MpHu.importFromHeadUnit(this)
    if (r == null) {
        Tip.show(this, "Не вышло считать настройки DSP магнитолы")
    } else {
        // The quick sound cue plays only on success, before the message appears.
        vm.soundQuick()
        Tip.show(this, r)
    }
    // render runs on both branches, so the screen reflects whatever state the import left.
    render()
}

/**
 * The callback runs only from the positive button; the cancel button has a null listener, so it
 * just dismisses the dialog.
 */
private fun confirmAsk(a: MainActivity, q: String, yes: String, then: () -> Unit) {
    android.app.AlertDialog.Builder(a)
        .setTitle(q)
        .setPositiveButton(yes) { _, _ -> then() }
        .setNegativeButton("Отмена", null).show()
}

/**
 * Управление DSP-чипом (TwDsp): чтение EQ чипа, заметка о сигнальном тракте
 * и проверка того, что ещё читается с магнитолы.
 */
private fun MainActivity.learnOps(c: LinearLayout) {
    // The blocks down to the inspection button depend on TwDsp.present(); the IP note at the end
    // is checked on its own.
    if (TwDsp.present()) {
        val chip = TwDsp.knownChip(this)
        // eqChipOk chooses between the full EQ block (note, read button and value rows) and a
        // single muted notice.
        if (TwDsp.eqChipOk(chip)) {
            c.addView(u.note("🎚 DSP чип ${TwDsp.label(chip)} (значения прочитаны протоколом фабрики, не угаданы). Семь полос, 31 Гц до 20 кГц, и усиление на каждую — шкала сверена на железе: уровни совпали с установленными VelreRel-ом до дб. НЕ выключается основной EQ — это другое пространство, другие числа и другая точка применения, параллельно, а не вместо. КАЖДОЕ применение — с подтверждением.", 1))
            c.addView(u.btn("▶ Прочитать реальные 7 полос чипа", true) {
                val saved = TwDsp.readEq(this, chip)
                // An empty readEq result is reported as a failure rather than as zero bands;
                // otherwise its size is shown as the band count.
                Tip.show(this, if (saved.isEmpty()) "Не вышло прочитать EQ чипа" else "Прочитана матрица ${saved.size} полос")
                render()
            })
            // Pairs whose text is null are skipped, so only entries that have a value get a row.
            for ((i, t) in chipEqRows(this, chip)) {
                if (t != null) c.addView(u.kv(i, t, C.acc))
            }
        } else {
            // EQ этого чипа не поддерживается — только сообщаем об этом
            c.addView(u.mut("🎚 DSP чип ${TwDsp.label(chip)}: считано только доступность UE.Service, не параметры. Его EQ-тег не сверен с магнитолой на радио (для проверенного AK7509 УВЕ-96 — ECI×2) — поэтому под него своих настроек ПОКА НЕЛЬЗЯ записать, чтобы не угадать не туда.", 1))
        }

        // When signalPathNote returns null, the note uses the fallback text instead of embedding
        // the line.
        val spLine = signalPathNote(this)
        c.addView(u.note(
            if (spLine != null) "📟 $spLine — ровно ТО, что предусилитель даёт уму: разница между тем, на которой хочет ухо, и тем, на которой молчит этот движитель, все пять спокойствий." +
            " Присадка пустого отрезка и пламени. НЕ общая эквализация, по-прежнему рядом с установлены режим" +
            " ежи / ТО ЖЕ, что значит «Следить».\n" +
            "🔧 Но вот что несёт entry, что reader — не IEM, вещь предыдущего образа: К О Н Г О Т для надежды" +
            " развитием под У К, и и з м е р и т ь Д С П-выход как штатный принцип звучания (канал в / phone/BT-каналы" +
            " — каждый, / я не о s). С И М П Т О Ш И · К А К / ЧТО О Н З-З Н А Ч Е Н О чтобч ничего" +
            " еще а не изменять"
            else "форма📟 выхода — все пять спокойствий (AK × чип твой) — здесь не прочитано; ветер" +
            " BootUtils/AudioService у той же платы, что записать реально получить" +
            " в эфирности и другого" +
            " мелкой к началу стажировку. Если ты с здесь ничего измер);" +
            " диагностики. не Ничего разрушено"
        ))
        // The button is added only if getExternalFilesDir and BootUtils.mpDir both yield non-null
        // values; if either is null, it is hidden.
        getExternalFilesDir(null)?.let { BootUtils.mpDir(it)?.path }?.let { dir ->
            c.addView(u.btn("🔍 Проверить: что тут ещё читается с магнитолы", false) {
                val r = BootUtils.inspectDs(dir)
                val note = buildString {
                    // If fromHu is empty, a fixed sentence replaces the list.
                    if (r.fromHu.isNotEmpty()) append("Умеет читать: ").append(r.fromHu.joinToString()).append(".")
                    else append("Пока ничего, где ни проверили, не читается тем же приложением.")
                    // A platform match names the neighbours. Without a match the platform is
                    // shown, or fallback text if it is empty.
                    if (r.platformMatch) {
                        append(" ").append(r.platform).append(" — тот же, что у ")
                            .append(r.neighbours.joinToString()).append(".")
                        // Counts are summed over every category, so {a:2, b:3} gives 5. The
                        // sentence is added only when the sum is positive.
                        val guards = r.strippedByCat.values.sum()
                        if (guards > 0) append(" В этой категории у него вырезано ").append(guards)
                            .append(" проверок на модель/тюнер/сборку — подтверждает: ")
                            .append(r.neighbours.joinToString()).append(" уже своё здесь")
                            .append(", и трогать тут что-то вслепую не надо.")
                    } else append(" ").append(r.platform.ifEmpty {
                        "Это не тот же блок, что те, для которых это писали" }).append(".")
                    // This closing sentence is appended in every case.
                    append("\n\n(Никакого железа при этом не трогаем — это чистое чтение, до проверки на слух.)")
                }
                Tip.show(this, note)
            })
        }

    }

    // This note depends only on the act flag read from Dev.ho("fyt"), not on whether a DSP chip is
    // present.
    if (Dev.ho("fyt").optBoolean("act")) {
        c.addView(u.mut("🔌 Магнитола раздаёт музыку ещё и ПО IP (0.0.0.0:8384): VelreRel берёт у неё ПОТОК и обрабатывает по-своему — это и есть разделение дорожек. Забирается на «▸ Плеер».", 1))
    }

}
