/*
 * Builds the dynamic equalizer card: the chosen presets, a DynEqView, a live "Now" line, the
 * over/standalone switch, a collapsible preset picker and a strength slider. The selection lives
 * in p.dynEqP as preset ids joined with "+", and the multi-select mode lives in the UI prefs.
 * Every handler that changes the sound calls Engine.changed() and then show(), which rebuilds this
 * card, so the ids snapshot read at the top always matches the stored selection.
 */
package app.velrerel

import android.view.View
import kotlin.math.roundToInt

// Частота для строки «Сейчас»: от 1 кГц — в килогерцах, дробная часть через запятую.
private fun dqHz(f: Double) = if (f >= 1000) {
    // Whole kilohertz lose the fraction and the rest keep one decimal with a comma: 2000 gives "2
    // kHz", 2500 gives "2,5 kHz", and 440.4 gives "440 Hz".
    val k = if (f % 1000 == 0.0) (f / 1000).toInt().toString() else "%.1f".format(f / 1000).replace('.', ',')
    "$k ${L.t("кГц")}"
} else "${f.roundToInt()} ${L.t("Гц")}"

fun MainActivity.dynEqCard(): View {
    val c = u.card()
    c.addView(u.h("\uD83C\uDF9A Динамический эквалайзер"))

    // This is read once per rebuild; the chip and mode handlers below work from this snapshot.
    val ids = DynEqPresets.ids(p.dynEqP)
    // A missing key means single-preset mode.
    val multi = uiPrefs().getBoolean("dqMulti", false)
    c.addView(
        u.kv(
            if (ids.size > 1) "Пресеты" else "Пресет",
            ids.joinToString(" + ") { L.t(DynEqPresets.title(it, p.hp())) }.ifEmpty { "—" },
            C.acc
        )
    )
    // Описание показывается, только когда выбран один пресет.
    if (ids.size == 1) c.addView(u.mut(DynEqPresets.about(ids[0], p.hp())))

    c.addView(DynEqView(this))

    val liveText = u.text("", 13, C.text)
    c.addView(liveText)

    Caps.why(p, "dyneq")?.let { c.addView(u.note("⚠ " + L.t(it), 2)) }

    // Кривую играет DSP магнитолы напрямую.
    val chip = p.direct && p.eqChipNow()
    c.addView(
        u.switch_("Поверх эквалайзера", p.dynEqOver,
            if (p.dynEqOver) {
                if (p.hp()) "Вместе с обычной кривой (коррекция под модель и твоя правка): кривая настраивает наушники, динамические полосы поверх неё работают бережно — «Бас без хрипа» убирает ровно тот подъём, что дала кривая."
                else if (chip) "Вместе с кривой, которую играет DSP магнитолы (сайт, Precise Volume, твоя правка, тембр, «Бас»): кривая настраивает машину, динамические полосы движка поверх неё работают бережно — «Бас без хрипа» убирает ровно тот подъём, что дала кривая."
                else "Вместе с обычной кривой (сайт, Precise Volume, твоя правка): кривая настраивает машину, динамические полосы поверх неё работают бережно — «Бас без хрипа» убирает ровно тот подъём, что дала кривая."
            } else {
                if (p.hp()) "Сам по себе: обычная кривая выключена (её подъёмы не играют и не забирают запас), звук формирует только динамический EQ — пресеты работают в 1,5 раза сильнее. Коррекция под модель наушников в этом режиме не звучит."
                else if (chip) "Сам по себе: обычная кривая в DSP магнитолы становится ровной (её подъёмы не играют), звук формирует динамический EQ движка — пресеты в 1,5 раза сильнее. Тембр и «Бас» остаются. Работает, пока звук идёт через движок (Shizuku); без него магнитола играет обычную кривую."
                else "Сам по себе: обычная кривая выключена (её подъёмы не играют и не забирают запас), звук формирует только динамический EQ — пресеты работают в 1,5 раза сильнее. Подгонка под салон с сайта в этом режиме не звучит."
            }
        ) { p.dynEqOver = it; Engine.changed(); show() }
    )

    c.addView(
        u.btn(if (dqPanelOpen) "✨ Пресеты динамического EQ ▴" else "✨ Пресеты динамического EQ ▾") {
            // Opening or closing the panel only rebuilds the UI and leaves the engine untouched.
            dqPanelOpen = !dqPanelOpen; show()
        }
    )

    if (dqPanelOpen) {
        c.addView(
            segs(
                listOf(
                    Triple("Один пресет", !multi, {
                        uiPrefs().edit().putBoolean("dqMulti", false).apply()
                        // Из нескольких в один — остаётся последний выбранный.
                        if (ids.size > 1) {
                            p.dynEqP = ids.last()
                            Engine.changed()
                        }
                        show()
                    }),
                    Triple("Несколько сразу", multi, {
                        uiPrefs().edit().putBoolean("dqMulti", true).apply()
                        show()
                    })
                )
            )
        )

        if (multi) {
            c.addView(u.mut("Пресеты складываются с умом: полосы одного направления ближе полуоктавы становятся одной — берётся больший размах, а не сумма, и порог, что срабатывает раньше. Сочетание не режет сильнее самого сильного из них. Повторное нажатие убирает пресет из набора."))
        }

        for (cat in DynEqPresets.cats) {
            c.addView(u.text(DynEqPresets.catTitle(cat, p.hp()), 13.5, C.mut))
            c.addView(
                u.flow(6).apply {
                    for (preset in DynEqPresets.list) {
                        if (preset.cat != cat) continue
                        // In headphone mode the presets in HP_HIDDEN are not offered at all.
                        if (p.hp() && preset.id in DynEqPresets.HP_HIDDEN) continue
                        var ttl = DynEqPresets.title(preset.id, p.hp())
                        // The check mark appears only in multi mode; in single mode the chip's
                        // selected state alone marks the choice.
                        if (multi && preset.id in ids) ttl = "✓ " + L.t(ttl)
                        addView(
                            u.chip(ttl, preset.id in ids) {
                                // ИМЕНАМИ: состояние не зависит от того, какие пресеты есть в списке.
                                val next = if (multi) {
                                    // Tapping toggles the preset: it is removed if present,
                                    // otherwise appended. If that empties the set, the tapped id
                                    // is kept, so the selection is never empty. With ids [a],
                                    // tapping a gives "a" again.
                                    val mut = ids.toMutableList()
                                    if (!mut.remove(preset.id)) mut.add(preset.id)
                                    if (mut.isNotEmpty()) mut.joinToString("+") else preset.id
                                } else preset.id
                                p.dynEqP = next
                                Engine.changed(); show()
                            }
                        )
                    }
                }
            )
        }
    }

    // The slider runs from 0 to 1.5 in steps of 0.05, and the label shows percent, so 0.75 reads
    // "75 %". Changes go through eqApply(post) instead of Engine.changed().
    c.addView(
        u.slider(
            "Сила", 0.0, 1.5, 0.05, p.dynEqAmt,
            { "${(it * 100).roundToInt()} %" }
        ) { v, post ->
            p.dynEqAmt = v; eqApply(post)
        })

    c.addView(
        u.mut("Полоса со знаком «\u2212» убавляется, только когда в ней громко; со знаком «+» — добавляется, только когда тихо. Кривая эквалайзера при этом не меняется. 100 % — как задумано в пресете, 150 % — сильнее.")
    )

    // Строка «Сейчас» обновляется вместе с прежним обработчиком live.
    val prevLive = live
    // The new handler wraps whatever live held before and calls it first. It re-resolves p.dynEqP
    // on every tick, so it follows selection changes without a rebuild.
    live = {
        prevLive?.invoke()
        val r = DynEqPresets.resolve(p.dynEqP)
        liveText.text = if (r == null) "" else {
            // Не больше 8 полос.
            L.t("Сейчас:") + " " + r.bands.take(8).mapIndexed { i, b ->
                dqHz(b.f) + " " + "%+.1f".format(Procs.dynEq[i]).replace('.', ',').replace("-", "\u2212")
            }.joinToString(" · ") + " " + L.t("дБ")
        }
    }
    // This single call fills the line at once instead of waiting for the next tick.
    live?.invoke()
    return c
}
