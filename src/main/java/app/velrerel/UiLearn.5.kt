package app.velrerel

import android.view.Gravity
import android.widget.LinearLayout

private fun MainActivity.learnOps(c: LinearLayout) {
    val knobs = DspLearn.knobs(this)
    // One entry per corner (4). Null means that corner's delay is not learned yet, so `delayed` is
    // 0..4.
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
            if (on) {
                // Chip mode forces stereo output and turns off quad and the 4-channel matrix,
                // because the head unit's chip splits front and rear.
                p.outCh = 2; Out.quadActive = false; p.matrix4 = false
            } else DspLearn.leaveToEngine(this, p)
            Engine.changed(); show()
        })

        if (p.huDelay) {
            Ak7604.pairWarn(p)?.let { c.addView(u.note(it, 2)) }
            // The chip can only cut a channel, so any corner above +0.5 dB gets a note that levels
            // are rescaled to the loudest one.
            if (p.corners.any { it.db > 0.5 }) c.addView(u.mut(
                "Чип умеет только убавлять канал (−10…0 дБ): самый громкий канал становится 0 дБ, остальные — относительно него."))
            (if (Remote.isClient()) Dev.hs("akLast") else Ak7604.lastPush)
                .takeIf { it.isNotEmpty() }?.let { c.addView(u.mut(it)) }
            // Фаза каждого угла — чипами.
            val flow = u.flow(6)
            flow.addView(u.text(L.t("Фаза 180°:"), 12.5, C.mut, true)
                .also { it.gravity = Gravity.CENTER_VERTICAL; it.minHeight = u.touch })
            // Index 0..3 picks the corner, matching chShort and chFull.
            for (i in 0..3) {
                val corner = p.corners[i]
                flow.addView(u.chip(chShort[i], corner.inv) {
                    // Flips the phase on the corner in place and notifies the engine before the
                    // tip and redraw.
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
                // Chip EQ and eqLin are never on together: turning chip EQ on clears eqLin.
                if (on) p.eqLin = false
                Engine.changed(); show()
            })
            c.addView(u.switch_("Бас-буст и Loudness — чипом", p.chipFx,
                "Loudness делает сам чип — после громкости, как в родном приложении. Бас-буст (54–214 Гц, до +8 дБ) — блоком чипа с «Запасом под эквалайзер чипа», без него — той же частотой и силой в кривой приложения до лимитера (без треска). Включаются и настраиваются как обычно: Звук → Улучшения и полные пресеты.") { on ->
                p.chipFx = on; Engine.changed(); show()
            })
        }

        c.addView(u.btn("↩ Как было (заводские)") {
            if (Remote.isClient()) Remote.cmd(this, "restore")
            else { DspLearn.setFlat(this, false); DspLearn.restoreAll(this, true) }
            // Restoring also leaves chip mode, so the engine handles channels again.
            if (p.huDelay) { p.huDelay = false; Engine.changed() }
            Tip.show(this, L.t("Возвращаю исходные значения"))
            h.postDelayed({ show() }, 800)
        })
    } else if (FytDsp.on(this)) {
        c.addView(u.mut("Задержки каналов сейчас ставит чип магнитолы через службу FYT (эксперимент) — переключатель в карточке «\uD83C\uDF9B DSP магнитолы» выше."))
    } else if (delayed > 0) {
        c.addView(u.switch_(
            "Задержки — через DSP магнитолы", p.huDelay,
            L.t("Каналов выучено:") + " " + delayed + " " + L.t("из 4") + " (" +
                (0..3).filter { hu[it] != null }.joinToString(", ") { L.t(chShort[it]) } + "). " +
                L.t("Задержки настраиваешь как обычно — в приложении, а выставляет их чип магнитолы. Эквалайзер, компрессор, лимитер и остальное делает приложение. Звук из приложения идёт стерео (2 канала), перед и зад разводит магнитола.")
        ) { on ->
            p.huDelay = on
            if (on) {
                // Same stereo-only rule as chip mode with AK7604.
                p.outCh = 2; Out.quadActive = false; p.matrix4 = false
            } else {
                DspLearn.leaveToEngine(this, p)
            }
            Engine.changed(); show()
        })

        if (delayed < 4) {
            // Lists the indices of corners still null so the note can name them.
            val missing = (0..3).filter { hu[it] == null }
            c.addView(u.note(
                "Не хватает задержки: " + missing.joinToString(", ") { chShort[it] } +
                    " — выучи её так же (поменяй в родном DSP, «Что изменилось», «✔ Это работает»).", 2))
        }
    } else if (p.huDelay) {
        c.addView(u.note("Режим «DSP магнитолы» включён, но задержки чипа ещё не выучены — пока их делает приложение. Выучи «Задержка ПЛ…ЗП» ниже, и их возьмёт чип.", 2))
    }

    // «Ровно» предлагается при AK7604 или если выучены EQ, бас-буст или Loudness родного DSP.
    if (Ak7604.active(this) || DspLearn.knobs(this).any {
            it.name.startsWith("EQ ") || it.name.startsWith("Бас-буст") || it.name == "Loudness"
        }) {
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

    // The pending note appears only in chip mode.
    if (p.huDelay) pendNoteTo(c)

    if (knobs.isNotEmpty()) {
        val tt = u.h("Выученные регуляторы")
        tt.setPadding(0, u.dp(10), 0, u.dp(4))
        c.addView(tt)
        if (knobs.any { it.key.startsWith("prefs/") }) c.addView(u.mut(
            "Регуляторы из файлов родного DSP (с root) применяются перезапуском его приложения — пачкой и не чаще раза в 3 с. В этот момент возможен короткий щелчок."))
        // A remote client only lists knob names, since values are read on the host.
        if (Remote.isClient()) {
            c.addView(u.mut(knobs.joinToString(", ") { L.t(it.name) }))
        } else {
            for (knob in knobs) {
                val s = DspLearn.read(this, knob.key)
                val row = u.row(8)
                row.addView(u.text(L.t(knob.name) + "  ·  " + (s ?: "?"), 14, C.text), u.lp(0, -2, 1f))
                // «−»/«+» только для числовых значений.
                val d = s?.toDoubleOrNull()
                if (d != null) {
                    row.addView(u.btn("−") { learnOpsStep(this, knob, d, -1) })
                    row.addView(u.btn("+") { learnOpsStep(this, knob, d, 1) })
                }
                c.addView(row)
            }
        }
        val flow = u.flow(8)
        flow.addView(u.btn("↩ Как было (заводские)") {
            if (Remote.isClient()) Remote.cmd(this, "restore")
            else { DspLearn.setFlat(this, false); DspLearn.restoreAll(this, true) }
            Tip.show(this, L.t("Возвращаю исходные значения"))
            h.postDelayed({ show() }, 800)
        })
        // Restores factory values first, while the learned knobs are still known, then forgets
        // them. The button is hidden on a remote client.
        if (!Remote.isClient()) flow.addView(u.btn("Забыть выученное") {
            DspLearn.restoreAll(this, true)
            DspLearn.resetLearning(this)
            Engine.changed(); show()
        })
        c.addView(flow)
    }
}
