/*
 * Builds the channels card and the two dialogs behind its added-channel rows. channelsCard lists
 * the four corner channels and up to subN added channels, showing each one's final delay and
 * level. Each row opens a per-channel sheet. It also adds hints for site channels that have no
 * output here, and buttons to add or remove channels. addChannelDialog sets the count and role of
 * the added channels and resets their levels and filters when the role is new. subSheet edits one
 * added channel, and each edit calls Engine.changed, usually followed by show() to rebuild the
 * page.
 */
package app.velrerel

import android.view.View
import kotlin.math.roundToInt

/**
 * Two decimals with a comma separator, so 1.234 becomes "1,23" followed by the unit.
 */
private fun fmtMs(v: Double): String = "%.2f".format(v).replace('.', ',') + " " + L.t("мс")
/**
 * Magnitudes below 0.05 print as an unsigned "0". Other values get a sign and one decimal, so
 * -3.26 becomes "-3,3".
 */
private fun fmtDb1(v: Double): String = (if (kotlin.math.abs(v) < 0.05) "0" else "%+.1f".format(v).replace('.', ',')) + " " + L.t("дБ")
/**
 * The role label comes from subRole. With one channel there is no side suffix; otherwise k must be
 * 0 (left) or 1 (right) to index the side letters.
 */
fun subName(k: Int): String {
    val role = when (Engine.p.subRole) { "full" -> "Доп. канал"; "mid" -> "Мидбас"; "tw" -> "Пищалка"; else -> "Саб" }
    return if (Engine.p.subN == 1) role else "$role " + arrayOf("Л", "П")[k]
}

fun MainActivity.channelsCard(): View {
    val c = u.card()
    c.addView(u.h("🔌 Каналы"))
    // Any exception from the probe counts as no chip, which selects the fallback texts and the
    // rear-as-sub dialog.
    val acousticPresent = runCatching { Ak7604.present(this) }.getOrDefault(false)
    // Indices 0 to 3 are FL, FR, RL and RR, and the added channels read 4 + k, so this array must
    // cover 4 + subN entries.
    val fin = p.finalMs6()
    arrayOf("FL", "FR", "RL", "RR").forEachIndexed { i, s ->
        val tag = when (p.siteRole(s)) { "sub" -> " · " + L.t("саб (по сайту)"); "mix" -> " · " + L.t("с сабом (по сайту)"); "tw" -> " · " + L.t("пищалки (по сайту)"); else -> "" }
        val r = u.kv(L.t(chFull[i]) + tag, "${fmtMs(fin[i])} · ${fmtDb1(p.corners[i].db)}", C.corner[i])
        r.isClickable = true; r.setOnClickListener { chanSheet(i) }
        c.addView(r)
    }
    for (k in 0 until p.subN) {
        val r = u.kv(L.t(subName(k)), "${fmtMs(fin[4 + k])} · ${fmtDb1(p.subs[k].db)}", C.acc)
        r.isClickable = true; r.setOnClickListener { subSheet(k) }
        c.addView(r)
    }
    // Каналы сайта без своего выхода у магнитолы: показываем задержку с сайта и подсказку.
    for (s in p.siteExtra()) {
        // The delay can be missing from siteExtraMs, and then the delay text is left out of the
        // hint.
        val ms = p.siteExtraMs[s]
        val msg = if (s == "SB") {
            if (p.subN > 0) L.t("На сайте саб на своём канале — его задержка идёт в каналы саба") + (ms?.let { " (${fmtMs(it)})" } ?: "")
            else L.t("На сайте саб на своём канале") + (ms?.let { " · ${fmtMs(it)}" } ?: "") + ". " + L.t(
                if (acousticPresent) "Добавь канал саба — задержка, уровень и фаза уйдут в выход саба магнитолы."
                else "У этой магнитолы нет отдельного выхода саба, которым управляет приложение: выставь это в своём DSP / усилителе.")
        } else {
            L.t(if (s == "TL") "Пищалка левая на своём канале" else "Пищалка правая на своём канале") + (ms?.let { " · ${fmtMs(it)}" } ?: "") +
            ". " + L.t("Отдельных выходов для пищалок у магнитолы нет: если они на своём DSP/усилителе — выставь эту задержку там; если подключены через фильтр к передним — играют с задержкой ПЛ/ПП.")
        }
        val m = u.mut(msg, 12.5)
        m.visibility = View.VISIBLE; c.addView(m)
    }
    if (p.siteRole("RL") == "sub" || p.siteRole("RR") == "sub") {
        // This is true only when both rear corners, indices 2 and 3, already have the "sub" preset
        // selected.
        val bothSub = listOf(2, 3).all { "sub" in ChPresets.selected(p.corners[it]) }
        c.addView(u.note(L.t(if (bothSub) "Тыл — канал саба: ФНЧ 80 Гц, сабсоник 25 Гц (как на сайте)."
            else "По сайту саб подключён к заднему каналу. Сделай ЗЛ/ЗП каналом саба — ФНЧ 80 Гц и сабсоник 25 Гц, чтобы в саб не шли голос и верх."), if (bothSub) 1 else 2))
        // Each rear is checked before toggling, so a corner that already has "sub" is left alone
        // rather than toggled again.
        if (!bothSub) c.addView(u.btn("🔊 Тыл — канал саба") { listOf(2, 3).forEach { if ("sub" !in ChPresets.selected(p.corners[it])) ChPresets.toggle(p.corners[it], "sub") }; Engine.changed(); show() })
    }
    // Каналы саба: добавить (моно/стерео) или убрать добавленные.
    val sBar = u.flow(8)
    // The cap is two added channels, matching the two entries of subs.
    if (p.subN < 2) sBar.addView(u.btn("＋ Добавить канал") { addChannelDialog(acousticPresent) })
    if (p.subN > 0) sBar.addView(u.btn("− Убрать добавленные каналы") {
        // Only the count is cleared; the stored settings in subs stay and are reused if channels
        // are added back with the same role.
        p.subN = 0; Engine.changed(); show()
        Tip.show(this, L.t("Каналы убраны — выходы саба магнитолы вернулись к своим настройкам"))
    })
    c.addView(sBar)
    // The warning appears whenever the chip is absent, or when neither direct nor huDelay is on.
    if (p.subN > 0 && !(acousticPresent && (p.direct || p.huDelay))) {
        c.addView(u.note(L.t("Каналы саба работают через DSP магнитолы (чип): включи «Прямое управление DSP» или режим «DSP магнитолы»."), 2))
    }
    return c
}

private fun MainActivity.addChannelDialog(chip: Boolean) {
    if (!chip) {
        // Без чипа отдельного выхода саба нет: предлагаем сделать тыл каналом саба.
        AppAlert(this)
            .setTitle(L.t("Добавить канал"))
            .setMessage(L.t("Звук Android выходит максимум на 4 канала (ПЛ, ПП, ЗЛ, ЗП) — других выходов у магнитолы без своего DSP нет. Саб обычно подключают к заднему каналу: тогда сделай тыл каналом саба (ФНЧ 80 Гц, сабсоник 25 Гц). Пищалки на отдельных каналах — только на внешнем DSP."))
            .setPositiveButton(L.t("Тыл — канал саба")) { _, _ -> NoCrash.act("тыл — саб") { listOf(2, 3).forEach { if ("sub" !in ChPresets.selected(p.corners[it])) ChPresets.toggle(p.corners[it], "sub") }; Engine.changed(); show() } }
            .setNegativeButton(L.t("Отмена"), null)
            .show()
        // Without the chip, the role list below is never offered.
        return
    }
    // Выбор роли канала — саб / мидбас / доп. канал / пищалки
    val modes = listOf(
        Triple("Саб — один канал (оба выхода саба одинаково)", 1, "sub"),
        Triple("Саб Л и Саб П — два канала", 2, "sub"),
        Triple("Мидбасы Л и П (на выходах саба)", 2, "mid"),
        Triple("Ещё пара динамиков Л и П (на выходах саба)", 2, "full"),
        Triple("Пищалки Л и П (на выходах саба)", 2, "tw")
    )
    AppAlert(this).setTitle(L.t("Добавить канал"))
        .setItems(modes.map { L.t(it.first) }.toTypedArray()) { _, which -> NoCrash.act("добавить канал") {
            val (_, n, role) = modes[which]
            // The old count and role are saved before being overwritten, so the reset and copy
            // decisions compare old against new.
            val prevN = p.subN; val prevRole = p.subRole
            p.subN = n; p.subRole = role
            // Первый канал или новая роль: сбрасываем уровни и ставим фильтры роли.
            if (prevN == 0 || prevRole != role) {
                // Both entries are reset even for mono, so a later switch to stereo starts from
                // the same values.
                for (i in 0 until 2) { val q = p.subs[i]; q.db = 0.0; q.inv = false; q.mute = false }
                // The pair is (hp, lp). For "sub" this gives hp 25 and lp 80; for "tw" it gives hp
                // 3000 and lp 0, which the sheet shows as off.
                val (fnc, sf) = when (role) {
                    "sub" -> 25.0 to 80.0; "mid" -> 50.0 to 400.0; "tw" -> 3000.0 to 0.0; else -> 0.0 to 0.0
                }
                for (i in 0 until 2) { val q = p.subs[i]; q.hp = fnc; q.lp = sf; q.hpSl = 24; q.lpSl = 24 }
                // Site values are applied after the role filters, then head-unit delays are
                // recomputed when delaySrc is "head".
                p.subFromSite()
                if (p.delaySrc == "head") p.headDelays()
            }
            // Моно → стерео в той же роли: второй канал копирует первый.
            if (n == 2 && prevN == 1 && prevRole == role) p.subs[0].copyTo(p.subs[1])
            Engine.changed(); show()
            // The option text is cut at " (" and then " —", so "Саб Л и Саб П — два канала"
            // becomes "Саб Л и Саб П".
            Tip.show(this, L.t("Добавлено:") + " " + L.t(modes[which].first.substringBefore(" (").substringBefore(" —")))
        } }.setNegativeButton(L.t("Отмена"), null).show()
}

fun MainActivity.subSheet(k: Int) {
    openSheet(L.t(subName(k))) {
        val col = u.col(0, 10)
        val s = p.subs[k]
        // Filter sliders read from subs[0] and write to both entries, so the two channels keep the
        // same filters.
        val lead = p.subs[0]                                // ФНЧ/сабсоник — одни на оба, правим на любом
        col.addView(u.card().also { c ->
            c.addView(u.h("${L.t(subName(k))} · " + L.t("выход саба DSP магнитолы")))
            val ch = u.flow(6)
            for ((id, nm) in listOf("sub" to "Саб", "mid" to "Мидбасы", "full" to "Динамики", "tw" to "Пищалки")) {
                // Switching role here only reapplies site values; unlike addChannelDialog, it does
                // not reset levels or filters.
                ch.addView(u.chip(nm, p.subRole == id) { if (p.subRole != id) { p.subRole = id; p.subFromSite(); Engine.changed(); show() } })
            }
            c.addView(ch)

            c.addView(u.slider("Задержка", 0.0, 14.0, 0.01, s.ms, { fmtMs(it) }) { v, d -> s.ms = v; Engine.changed(d) })
            // Кнопка: взять задержку этого выхода с сайта.
            val extraKey = when { p.subRole == "sub" -> "SB"; p.subRole == "tw" -> if (k == 0) "TL" else "TR"; else -> "" }
            if (p.siteExtraMs.containsKey(extraKey)) {
                val sx = p.siteExtraMs[extraKey] ?: 0.0
                c.addView(u.btn("↺ Задержка с сайта (${fmtMs(sx)})") {
                    // The map is read again on click, in case it changed after the sheet was
                    // built.
                    p.siteExtraMs[extraKey]?.let { s.ms = it }
                    Engine.changed(); show()
                })
            }
            // The slider shows the value clamped to -10..0, but s.db keeps any value outside that
            // range until the slider is moved.
            c.addView(u.slider("Уровень", -10.0, 0.0, 1.0, s.db.coerceIn(-10.0, 0.0), { fmtDb1(it) }) { v, d -> s.db = v; Engine.changed(d) })
            c.addView(u.switch_("Фаза 180°", s.inv, "Бас тише или «отстаёт» в месте слушателя — попробуй перевернуть фазу саба.") { on -> s.inv = on; Engine.changed(); show() })
            c.addView(u.switch_("Канал выключен", s.mute, null) { on -> s.mute = on; Engine.changed(); show() })
        })
        col.addView(u.card().also { c ->
            c.addView(u.text(L.t("Фильтры саба") + (if (p.subN == 2) " · " + L.t("общие на Саб Л и Саб П") else ""), 14, C.text, true))
            // maxLp caps the second slider, which edits hp, and maxHp caps the first, which edits
            // lp. For "sub" this gives lp up to 250 and hp up to 60.
            val maxLp = if (p.subRole == "tw") 10000.0 else if (p.subRole == "sub") 60.0 else 500.0
            val maxHp = if (p.subRole == "sub") 250.0 else 20000.0
            // Ranges above 1000 step by 50, smaller ones by 5. A value of 0 shows as off.
            c.addView(u.slider("ФНЧ (выше не играет)", 0.0, maxHp, if (maxHp > 1000) 50.0 else 5.0, lead.lp.coerceIn(0.0, maxHp), { v -> if (v <= 0) L.t("выкл") else "${v.roundToInt()} ${L.t("Гц")}" }) { v, d -> lead.lp = v; p.subs[1].lp = v; Engine.changed(d) })
            c.addView(u.slider(if (p.subRole == "sub") "Сабсоник (ниже не играет)" else "ФВЧ (ниже не играет)",
                0.0, maxLp, if (maxLp > 1000) 50.0 else 1.0, lead.hp.coerceIn(0.0, maxLp), { v -> if (v <= 0) L.t("выкл") else "${v.roundToInt()} ${L.t("Гц")}" }) { v, d -> lead.hp = v; p.subs[1].hp = v; Engine.changed(d) })
            val fs = u.flow(6)
            fs.addView(u.text(L.t("Крутизна:"), 12.5, C.mut))
            for (sl in listOf(12, 24, 36, 48)) {
                // One chip sets the low-pass and high-pass slopes of both channels at once.
                fs.addView(u.chip(sl.toString(), lead.lpSl == sl) { lead.lpSl = sl; lead.hpSl = sl; p.subs[1].lpSl = sl; p.subs[1].hpSl = sl; Engine.changed(); show() })
            }
            c.addView(fs)
        })
        col.addView(u.mut("Задержка, уровень, фаза и фильтры уходят в выход саба DSP магнитолы. В режиме «Цифры с сайта» задержку саба задаёт сайт (канал «Саб»), как у остальных каналов."))
        // The column returned here is the content of the sheet.
        col
    }
}
