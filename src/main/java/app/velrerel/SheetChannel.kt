/*
 * Builds the per-channel sheet on MainActivity and the helpers that colour and dim its cards.
 * chanSheet(i) opens a sheet with a row of four channel chips, a row of tab chips and one body
 * card filled according to chTab. Every control writes straight into the channel object c taken
 * from chCorner(i), then calls eqApply(fin) or Engine.changed(), and layout-changing taps also
 * call show(). Once the body is complete it goes through gate, which first calls paint to tint the
 * card by Caps.who and then dims rows and adds a warning when Caps.why reports a reason. chTab,
 * selCorner, dashCh and page are activity state shared with the rest of the screen.
 */
package app.velrerel

import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

// ==================================================================
//  ОКНО КАНАЛА — таблица и шторка
// ==================================================================

internal fun MainActivity.chanSheet(i: Int) {
    // The note carries both the channel index and the current tab, and selCorner is set before
    // openSheet so it already holds i when the builder lambda runs.
    Crash.note("окно канала $i вкладка $chTab")
    selCorner = i
    // When p.hp() is true the translated title gets an extra " · " suffix; the lambda builds and
    // returns node as the sheet content.
    openSheet(L.t(chFull[i]) + (if (p.hp()) " · " + L.t("наушники") else "")) {
        val c = chCorner(i)
        val node = u.col(0, 12)

        // === 4 ячейки таблицы сверху — переключение канала ===
        val pager = u.row(6, false)
        // Each chip reopens the sheet through chanSheet(k), so switching channel rebuilds
        // everything with the new index. Only chip k == i is shown selected, and weight 1 with
        // width 0 splits the row evenly.
        for (k in 0..3) {
            pager.addView(u.chip(chShort[k], k == i) { chanSheet(k) },
                u.lp(0, -2, 1f))
        }
        node.addView(pager)

        // === вкладки мастера ===
        val tabs = u.flow(6)
        // No chip is listed for "eq", so a leftover "eq" value is mapped to "main" here; this
        // keeps one of the four tab chips lit.
        if (chTab == "eq") chTab = "main"   // вкладки eq в меню нет
        for ((id, name) in listOf(
            "main" to (if (p.hp()) "Уровень" else "Задержка и уровень"),
            "flt" to "Фильтры, бас, мягкость",
            "comp" to "Компрессор",
            "lim" to "Лимитер"
        )) {
            tabs.addView(u.chip(name, chTab == id) { chTab = id; show() })
        }
        node.addView(tabs)

        // === внутренности вкладки ===
        val body = u.card()
        // At most one note is added, and the first true branch wins. For example i = 2 with
        // p.hp(), p.matrix4 and p.huDelay false and p.outCh of 2 takes the second branch, and i -
        // 2 names chShort[0], the front of the same side.
        when {
            p.huDelay && !p.hp() -> body.addView(u.note(huRouteNote(i), 1))
            i >= 2 && !p.hp() && !p.matrix4 && p.outCh != 4 ->
                body.addView(u.note(
                    "В 2 каналах задний динамик получает тот же сигнал, что и " +
                        chShort[i - 2] +
                        ": настраивай сторону на " + chShort[i - 2] + ".", 2))
            i >= 2 && !p.hp() && p.matrix4 && !p.rearDelays() ->
                body.addView(u.note(L.t(
                    "Матрица «на провод Л/П»: тыл звучит в проводе своей стороны, с задержкой " +
                        "переда этой стороны. Своя задержка тыла — в 4 каналах, при " +
                        "«Задержки: у каждого из 4 углов» или чипом магнитолы."), 2))
        }

        // Any chTab value not matched below falls to the else branch and shows the delay-and-level
        // page.
        when (chTab) {
            "flt" -> {
                body.addView(u.h("Фильтры канала"))
                if (p.fltPaired() && !p.hp())
                    body.addView(u.mut(L.t(
                        "Чип делает ФВЧ и ФНЧ на пару: у второго динамика пары — то же самое.")))
                // The range runs from 0 to 500 Hz in steps of 5, and 0 is shown as off.
                // p.pairFlt(i) runs after each filter edit, whether from this slider or from the
                // slope chips.
                body.addView(u.slider("ФВЧ (срез низа)", 0.0, 500.0, 5.0, c.hp,
                    { v -> if (v <= 0) "выкл" else "${v.toInt()} Гц" }) { v, fin ->
                    c.hp = v; p.pairFlt(i); eqApply(fin)
                })
                val slopeRow = u.row(6)
                // A slope chip stores the slope, pairs the filter, shows slopeTip, marks the
                // engine changed and calls show() so the selected chip moves.
                for ((sl, nm) in SLOPES) slopeRow.addView(
                    u.chip(nm, c.hpSl == sl) { c.hpSl = sl; p.pairFlt(i); slopeTip(sl); Engine.changed(); show() })
                // The chip row sits inside a horizontal scroller with its bar hidden, so slopes
                // that do not fit can be swiped sideways.
                val hscroll = android.widget.HorizontalScrollView(this)
                hscroll.isHorizontalScrollBarEnabled = false
                hscroll.addView(slopeRow); body.addView(hscroll)
                body.addView(u.slider("ФНЧ (срез верха)", 0.0, 20000.0, 50.0, c.lp,
                    { v -> if (v <= 0) "выкл" else "${v.toInt()} Гц" }) { v, fin ->
                    c.lp = v; p.pairFlt(i); eqApply(fin)
                })
                val slopeRow2 = u.row(6)
                for ((sl, nm) in SLOPES) slopeRow2.addView(
                    u.chip(nm, c.lpSl == sl) { c.lpSl = sl; p.pairFlt(i); slopeTip(sl); Engine.changed(); show() })
                val hscroll2 = android.widget.HorizontalScrollView(this)
                hscroll2.isHorizontalScrollBarEnabled = false
                hscroll2.addView(slopeRow2); body.addView(hscroll2)
                body.addView(u.h("Буст баса канала").apply { setPadding(0, u.dp(10), 0, u.dp(4)) })
                // Values within 0.05 of zero are labelled off. Boost runs from −6 to +12 dB.
                body.addView(u.slider("Подъём", -6.0, 12.0, 0.5, c.bb,
                    { v -> if (kotlin.math.abs(v) < 0.05) "выкл" else "%+.1f дБ".format(v) }) { v, fin ->
                    c.bb = v; eqApply(fin)
                })
                body.addView(u.slider("Ниже частоты", 30.0, 200.0, 5.0, c.bbHz,
                    { v -> "${v.toInt()} Гц" }) { v, fin -> c.bbHz = v; eqApply(fin) })
                body.addView(u.h("Мягкость верха").apply { setPadding(0, u.dp(10), 0, u.dp(4)) })
                // The stored value is positive (0 to 9), but the label prints it with a minus sign
                // because it is a cut.
                body.addView(u.slider("Убрать резкость (выше 5 кГц)", 0.0, 9.0, 0.5, c.soft,
                    { v -> if (v < 0.05) "выкл" else "−%.1f дБ".format(v) }) { v, fin ->
                    c.soft = v; eqApply(fin)
                })
                body.addView(u.slider("Добавка уровня канала", -24.0, 12.0, 0.5, c.lvl,
                    { v -> "%+.1f дБ".format(v) }) { v, fin -> c.lvl = v; eqApply(fin) })
            }
            "eq" -> {
                body.addView(u.h("Эквалайзер канала · 10 полос"))
                for (fi in 0 until 10) {
                    // Bands at or above 1000 are divided by 1000 and truncated. A band of 16000
                    // reads "16 кГц"; one of 500 reads "500 Гц".
                    val nm = if (OCT10[fi] >= 1000) "${(OCT10[fi] / 1000).toInt()} ${L.t("кГц")}"
                             else "${OCT10[fi].toInt()} ${L.t("Гц")}"
                    body.addView(u.slider(nm, -12.0, 12.0, 0.5, c.eq[fi],
                        { v -> "%+.1f дБ".format(v) }) { v, fin -> c.eq[fi] = v; eqApply(fin) })
                }
                // The fill zeroes every band in place, and show() is needed so all ten sliders
                // redraw at zero.
                body.addView(u.btn("↺ Сбросить EQ канала") {
                    c.eq.fill(0.0); Engine.changed(); show()
                })
            }
            "comp" -> {
                body.addView(u.h("Компрессор канала"))
                val presRow = u.row(6)
                // выбранный пресет динамики; «off», когда компрессор и лимитер выключены
                val act = if (c.cOn || c.lOn) c.dynP else "off"
                // Only presets that HpLabels.shown allows for "chdyn" get a chip, and each chip's
                // text also comes from HpLabels.
                val presetsShown = ChanDynPresets.list.filter { HpLabels.shown("chdyn", it.id) }
                for (pr in presetsShown)
                    presRow.addView(u.chip(HpLabels.name("chdyn", pr.id, pr.name),
                        act == pr.id) {
                        // повторный тап по выбранному пресету выключает динамику
                        ChanDynPresets.apply(c, if (act == pr.id && pr.id != "off") "off" else pr.id)
                        Engine.changed(); show()
                    })
                body.addView(android.widget.HorizontalScrollView(this)
                    .apply { isHorizontalScrollBarEnabled = false; addView(presRow) })
                body.addView(u.switch_("Компрессор канала", c.cOn, null) {
                    c.cOn = it; c.dynP = ""; Engine.changed(); show()     // ручной тумблер сбрасывает пресет
                })
                if (c.cOn) {
                    // Each manual slider clears c.dynP, the same way the switch does, so values
                    // tuned by hand are no longer tied to a preset chip.
                    body.addView(u.slider("Порог", -50.0, 0.0, 1.0, c.cThr, { v -> "%.0f дБ".format(v) }) { v, fin ->
                        c.cThr = v; c.dynP = ""; eqApply(fin) })
                    body.addView(u.slider("Степень", 1.0, 10.0, 0.5, c.cRat, { v -> "%.1f:1".format(v) }) { v, fin ->
                        c.cRat = v; c.dynP = ""; eqApply(fin) })
                    body.addView(u.slider("Атака", 1.0, 100.0, 1.0, c.cAtt, { v -> "${v.toInt()} мс" }) { v, fin ->
                        c.cAtt = v; c.dynP = ""; eqApply(fin) })
                    body.addView(u.slider("Спад", 20.0, 1000.0, 10.0, c.cRel, { v -> "${v.toInt()} мс" }) { v, fin ->
                        c.cRel = v; c.dynP = ""; eqApply(fin) })
                    body.addView(u.slider("Компенсация громкости", 0.0, 12.0, 0.5, c.cPost, { v -> "+%.1f дБ".format(v) }) { v, fin ->
                        c.cPost = v; c.dynP = ""; eqApply(fin) })
                }
            }
            "lim" -> {
                body.addView(u.h("Лимитер канала"))
                body.addView(u.switch_(
                    "Лимитер канала", c.lOn,
                    if (p.hp()) "Этот канал не получит сигнал выше потолка — громкие пики не бьют по ушам"
                    else "Динамик этого канала не получит сигнал выше потолка"
                ) { c.lOn = it; c.dynP = ""; Engine.changed(); show() })
                // The ceiling and release sliders exist only while c.lOn is true; the switch above
                // calls show() so they appear or vanish.
                if (c.lOn) {
                    body.addView(u.slider("Потолок", -12.0, 0.0, 0.5, c.lCeil, { v -> "%.1f дБ".format(v) }) { v, fin ->
                        c.lCeil = v; c.dynP = ""; eqApply(fin) })
                    // The release slider is left out when p.hp() is true.
                    if (!p.hp()) body.addView(u.slider("Отпускание", 10.0, 500.0, 5.0, c.lRel, { v -> "${v.toInt()} мс" }) { v, fin ->
                        c.lRel = v; c.dynP = ""; eqApply(fin) })
                }
            }
            else -> {  // "main" — задержка + уровень
        // The whole delay block is built only when p.hp() is false; the level part below is built
        // in both cases.
        if (!p.hp()) {
            body.addView(u.h("Задержка"))
            val big = u.text("${ms2(c.ms)} ${L.t("мс")}", 34, C.corner[i], true)
            big.gravity = android.view.Gravity.CENTER
            body.addView(big)

            // на широком экране все четыре кнопки в одном ряду
            val wideBtn = isWide() && resources.configuration.screenWidthDp >= 560
            val rowFar = u.row(8, false)
            val rowNear = if (wideBtn) rowFar
                else u.row(8, false).also {
                    it.setPadding(0, u.dp(6), 0, 0)
                }
            // The delay is converted to samples at 48 kHz, rounded, shifted by the step, clamped
            // at zero and converted back. Example: 0.10 ms gives 4.8, rounded to 5; a step of −5
            // gives 0 ms, and a step of +1 gives 6/48 = 0.125 ms.
            fun bumpMs(step5: Int) {
                // шаг в сэмплах при 48 кГц, не меньше нуля
                val next = Math.round(c.ms * 48.0) + step5
                c.ms = next.coerceAtLeast(0L) / 48.0
                p.delaySrc = "manual"; Engine.changed(); show()
            }
            fun compactLabel(v: View): View {
                // ярлык кнопки в одну строку, узкие боковые отступы
                (v as? TextView)?.let {
                    it.maxLines = 1
                    it.setPadding(u.dp(2), it.paddingTop, u.dp(2), it.paddingBottom)
                }
                return v
            }
            // The 5-sample step is about 0.104 ms and is labelled 0,10, while 1 sample is about
            // 0.021 ms. The no-break space keeps each arrow on one line with its number.
            rowFar.addView(compactLabel(u.btn("◀◀\u00A00,10") { bumpMs(-5) }),
                u.lp(0, -2, 1f))
            rowFar.addView(compactLabel(u.btn("◀\u00A00,02") { bumpMs(-1) }),
                u.lp(0, -2, 1f))
            rowNear.addView(compactLabel(u.btn("0,02\u00A0▶", true) { bumpMs(1) }),
                u.lp(0, -2, 1f))
            rowNear.addView(compactLabel(u.btn("0,10\u00A0▶▶", true) { bumpMs(5) }),
                u.lp(0, -2, 1f))
            body.addView(rowFar)
            if (!wideBtn) body.addView(rowNear)
            body.addView(u.mut(
                "◀ — раньше, ▶ — позже. Один шаг 0,02 мс = 1 сэмпл ≈ 7 мм пути звука."))
            // Whatever the slider reports is snapped to the 48 kHz grid: 0.02 becomes 0.96
            // samples, rounded to 1, which stores 1/48 ≈ 0.0208 ms.
            body.addView(u.slider("", 0.0, 20.0, 0.02, c.ms, { v -> "%.2f мс".format(v) }) { v, fin ->
                // задержка округляется до сэмпла при 48 кГц
                c.ms = Math.round(v * 48.0) / 48.0; p.delaySrc = "manual"
                big.text = "${ms2(c.ms)} ${L.t("мс")}"
                eqApply(fin)
                // While dragging, only the big readout and eqApply(false) run; show() waits for
                // the final value.
                if (fin) show()
            })
            val tot = finalDelays()[i]
            // The centimetre figure is tot times p.sound() divided by 10, printed with no
            // decimals; for example tot 1.0 with p.sound() 343 prints 34.
            body.addView(u.mut("Шаг 0,02 мс — это один сэмпл, 7 мм пути звука. В общей сцене считается от самого раннего канала: сейчас итог ${ms2(tot)} мс (${"%.0f".format(tot * p.sound() / 10).replace('.', ',')} ${L.t("см")})."))
        }

            // уровень канала
            body.addView(u.h("Уровень").apply { setPadding(0, u.dp(8), 0, u.dp(4)) })
            body.addView(u.slider("Уровень канала", -24.0, 6.0, 0.5, c.db, { v -> "%+.1f дБ".format(v) }) { v, fin ->
                c.db = v; eqApply(fin)
            })

            // переключатели — состояние видно сразу
            val flags = u.flow(8)
            // Each chip is lit when the channel is in its normal state (playing, phase straight),
            // and every tap flips the flag and redraws.
            flags.addView(u.chip(if (c.mute) "Канал выключен" else "Канал играет", !c.mute) {
                c.mute = !c.mute; Engine.changed(); show() })
            flags.addView(u.chip(if (c.inv) "Фаза: перевёрнута" else "Фаза: прямая", !c.inv) {
                c.inv = !c.inv; Engine.changed(); show() })
            flags.addView(u.chip("Соло", p.solo == i) {
                // Tapping Solo on the soloed channel clears it to −1; on any other channel it
                // moves solo here.
                p.solo = if (p.solo == i) -1 else i; Engine.changed(false); show() })
            // магнитола не глушит канал полностью — поясняем, что вышло
            if (p.huDelay && !p.hp() && c.mute) body.addView(u.mut(if (Ak7604.on)
                "DSP магнитолы не умеет выключать канал совсем — он убавлен на 10 дБ (тише чип не даёт)."
            else "DSP магнитолы выключать канал не умеет — убавь уровень этого канала его регулятором."))
            flags.addView(u.btn("🔊 Тест") { Engine.testCorner(i) })
            flags.addView(u.btn("■ Стоп") {
                // Procs.corner(-1) is called first, then the player is stopped only if
                // Engine.player is not null.
                Procs.corner(-1); Engine.player?.stop()
            })
            body.addView(flags)

            // переход к эквалайзеру канала на дашборде
            body.addView(u.btn("🎚 Эквалайзер этого канала") {
                // The dashboard reads dashCh, so it is set before the sheet closes and page
                // switches to "dash".
                dashCh = i
                closeSheet(false)
                page = "dash"
                show()
            })

            // сброс канала и копирование его обработки на остальные
            if (!p.hp()) body.addView(u.btn("↩ Канал как на сайте (задержка, уровень, фильтры, EQ, бас, динамика)") {
                p.resetCorner(i); p.delaySrc = "manual"; Engine.changed(); show()
            })
            body.addView(u.btn("Этот канал — на все 4 (фильтры, EQ, буст, динамика)") {
                val arr = if (p.hp()) p.hpCorners else p.corners
                // The list is chosen by p.hp(), and the identity check skips c itself, so procTo
                // runs once for each of the other entries.
                for (cc in arr) if (cc !== c) c.procTo(cc)
                Engine.changed()
                Tip.show(this,
                    L.t("Готово: обработка этого канала скопирована на все 4. Задержки и уровни сцены не тронуты."))
                show()
            })

        }
        }
        // тип ячейки по вкладке
        val feat = when (chTab) {
            "eq" -> "cheq"
            "flt" -> "chflt"
            "comp", "lim" -> "chdyn"
            else -> "chmain"
        }
        // gate runs only after the body holds all its rows, because it counts and dims the
        // existing children and inserts its warning by index.
        gate(body, feat, i)
        node.addView(body)
        node
    }
}

/**
 * Any value below −120 prints as silence; otherwise the value is rounded to whole decibels, so
 * −3.6 gives "-4 дБ" and exactly −120 still prints a number.
 */
internal fun MainActivity.fmtDb(db: Double): String {
    if (db < -120) return "тишина"
    return "%.0f дБ".format(db)
}

// ==================================================================
//  ГЕЙМИФИКАЦИЯ — раскраска карточек цветом пути
// ==================================================================

/** Заголовок секции: жирный TextView короче 60 символов или ряд,
 *  начинающийся с жирного TextView. */
internal fun MainActivity.isHead(v: View): Boolean {
    // EditText is excluded because it is itself a TextView. The 60-character limit applies only to
    // a bare TextView, not to the first child of a row.
    if (v is TextView && v !is EditText && v.typeface?.isBold == true && v.text.length < 60) return true
    if (v is LinearLayout && v.childCount > 0) {
        val h = v.getChildAt(0)
        if (h is TextView && h !is EditText && h.typeface?.isBold == true) return true
    }
    return false
}

/** Красит карточку цветом пути, который отвечает за функцию feat канала ch:
 *  шапку, рамку и пилюлю с именем. Бейдж ставится после шапки (или первым). */
internal fun MainActivity.paint(c: LinearLayout, feat: String, ch: Int = 0): LinearLayout {
    // The card is returned untouched unless both PathCol flags are on and Caps.who names an owner.
    if (!PathCol.on || !PathCol.ext) return c
    val owner = Caps.who(p, feat, ch) ?: return c
    val col = PathCol.of(owner)
    val has = c.childCount > 0 && isHead(c.getChildAt(0))
    if (has) {
        // A match from isHead means the first child is either the bold TextView itself or a row
        // whose first child is one.
        val head = c.getChildAt(0).let { it as? TextView ?: (it as LinearLayout).getChildAt(0) as TextView }
        head.setTextColor(col)                 // шапка — его цветом, как и рамка
    }
    c.background = u.plate(
        cardColor[c] ?: C.card, 14, col and 0xffffff or (0xAA shl 24), true)
    val pill = u.pill("● ${L.t(Caps.whoName(p, owner))}")
    pill.setTextColor(col)
    pill.background = u.bgr(col and 0xffffff or (0x22 shl 24), 99, col and 0xffffff or (0x77 shl 24))
    // The pill goes right after the header when there is one, otherwise at the top.
    c.addView(pill, if (has) 1 else 0, LinearLayout.LayoutParams(-2, -2))
    return c
}

/** Помечает карточку, если функция недоступна: гасит строки, добавляет
 *  предупреждение и, где можно, кнопку включения через Shizuku. */
internal fun MainActivity.gate(c: LinearLayout, feat: String, ch: Int = 0, live: Boolean = false): LinearLayout {
    // paint runs even for available features, so every gated card is coloured; only cards with a
    // Caps.why reason continue.
    paint(c, feat, ch)
    val why = Caps.why(p, feat, ch) ?: return c
    val has = c.childCount > 0 && isHead(c.getChildAt(0))
    // без прямого доступа и движка строки не принимают нажатия
    val thru = !p.direct && !Caps.canEngine(p) && !live
    // The loop runs before the warning is added, so neither the note nor the Shizuku button is
    // dimmed.
    for (ci in 0 until c.childCount) {
        if (ci == 0 && has) continue                       // шапку не гасим
        c.getChildAt(ci).alpha = if (live) 0.80f else 0.42f
        if (thru) swallow(c.getChildAt(ci))
    }
    // The note takes index 1 after a header or 0 without one, and the optional button goes right
    // below it at 2 or 1.
    c.addView(u.note("⚠ ${L.t(why)} ${L.t(Caps.where(p))}", 2),
        if (has) 1 else 0)
    if (thru && PathCol.ext) c.addView(u.btn("⚡ Включить через Shizuku", true)
        { shizukuOffer() }, if (has) 2 else 1)
    return c
}
