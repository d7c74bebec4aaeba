package app.velrerel

import android.view.View
import android.widget.HorizontalScrollView
import kotlin.math.roundToInt

// A second tap on the already selected mode switches the loudness help off.
private fun enhanceCardMode(f: Flow, a: MainActivity, label: String, amt: Double, base: Double) {
    // Tolerance 0.05 matches the amount slider step, so a slider value landing on a mode's numbers
    // also lights that chip.
    val active = Math.abs(a.p.smartLoudAmt - amt) < 0.05 && Math.abs(a.p.ldBase - base) < 0.05
    f.addView(
        a.u.chip(label, active) {
            // Re-reads the current values at tap time. A tap on the matching mode turns smartLoud
            // off and leaves amount and base as they are, so that mode is still the one matched
            // later.
            if (Math.abs(a.p.smartLoudAmt - amt) < 0.05 && Math.abs(a.p.ldBase - base) < 0.05) {
                a.p.smartLoud = false
            } else {
                a.p.smartLoudAmt = amt
                a.p.ldBase = base
            }
            Engine.changed()
            show(a)
        }
    )
}

fun MainActivity.enhanceCard(): View {
    val c = u.card()
    val sub = arrayOf("Тихая музыка", "Обычная", "Громкая", "Очень громкая")
    val txt = u.text("", 12.5, Palette.amber, false)
    c.addView(
        u.switch_(
            "🔊 Лёгкое усиление громкости",
            p.smartLoud,
            "Когда звук совсем тихий, мягко подпирает НИЗ и чуть-чуть ВЕРХ — чтобы слышны были бит и вокал. На бытовой громкости почти ничего не делает. Это не лимитер: не абьюзит и не бьёт по ушам."
        ) { on: Boolean ->
            p.smartLoud = on; Engine.changed(); show(this)
        }
    )
    // With the feature off and the older skin, only the switch is shown.
    if (!p.smartLoud && !Skin.modern) return gate(c, "enhance")
    // Each pair is (smartLoudAmt, ldBase). The linked map keeps chip order as written.
    val modes = linkedMapOf(
        "Тонкий" to Pair(0.4, 0.8),
        "Обычный" to Pair(0.7, 1.0),
        "Мощный" to Pair(1.0, 1.3)
    )
    c.addView(u.mut("Насколько сильно добавлять", null))
    c.addView(
        u.flow {
            for ((label, pr) in modes) {
                enhanceCardMode(this, this@enhanceCard, label, pr.first, pr.second)
            }
        }
    )
    c.addView(
        u.slider(
            "Насколько сильно добавлять", 0.0, 1.5, 0.05, p.smartLoudAmt,
            { v -> "×${v.format(1)}${if (v < 0.07) " (выкл)" else ""}" },
            null,
            { v, fin -> p.smartLoudAmt = v; eqApply(fin) }
        )
    )
    c.addView(u.mut("Начинает помогать, когда громкость упала ниже", null))
    // The slider stores an index 0..3 and ldBase stores the dB value from this array. The label
    // array below must keep the same order and length. coerceIn(0, 3) keeps a rounded index inside
    // both arrays.
    val thrOld = arrayOf(-12.0, -7.0, -2.0, 4.0)
    c.addView(
        u.slider(
            "Начинает помогать, когда громкость упала ниже", 0.0, 3.0, 1.0,
            thrOld.indexOfMin(p.ldBase),
            { v -> arrayOf("-12 дБ (рано)", "-7 дБ (обычно)", "-2 дБ (поздно)", "+4 дБ")[v.roundToInt().coerceIn(0, 3)] },
            null,
            { v, fin -> p.ldBase = thrOld[v.roundToInt().coerceIn(0, 3)]; eqApply(fin) }
        )
    )
    c.addView(
        u.mut(
            "«Очень громкая» уже на бытовой — вот почему тут эффект едва слышен. Подсказка: чтобы не мешало разговорам, сниши громкость минут в 30–40, и мысленно добавь к ней эти дБ — итог примерно тот же.",
            null
        )
    )
    val btxt = u.text("", 12.5, Palette.amber, false)
    c.addView(btxt)
    // Each card wraps the callback already in live instead of replacing it, so cards built earlier
    // keep their per-tick updates and run first.
    val prevLive = live?:{}
    live = {
        prevLive()
        val vol = Procs.volDb
        txt.setText(
            L.t("Сейчас громкость") + " " + "%.0f".format(vol) + " " + L.t("дБ") + " → " + L.t("низ") + " " +
                "+%.1f".format(p.loudBassDb(vol)) + " · " + L.t("верх") + " " + "+%.1f".format(p.loudTrebDb(vol)) +
                " " + L.t("дБ")
        )
        btxt.setText(
            L.t("Сейчас бас-буст:") + " " + "+%.1f".format(p.bbNowDb(vol)) + " " + L.t("дБ") + " · " +
                p.bbHz.roundToInt() + " " + L.t("Гц")
        )
    }
    return gate(c, "enhance")
}

fun MainActivity.toneCard(): View {
    val c = u.card()
    val names = arrayOf("Бас (до 100 Гц)", "Тело (около 300 Гц)", "Голос (около 3 кГц)", "Верх (от 8 кГц)")
    c.addView(u.switch_("🎛 Тембр — 4 ручки", p.toneOn, "Быстрая настройка характера звука поверх эквалайзера: бас, тело, голос, верх.") {
        p.toneOn = it; Engine.changed(); show(this)
    })
    execRow(c, "tone")
    if (!p.toneOn && !Skin.modern) return gate(c, "tone")
    val row = u.row(6)
    for ((pName, pT) in TonePresets.list) {
        // A preset chip is lit only while tone is on and all four knobs are within 0.01 of the
        // preset.
        val act = p.toneOn && (0..3).all { Math.abs(p.tone[it] - pT[it]) < 0.01 }
        row.addView(
            u.chip(pName, act) {
                if (p.toneOn && (0..3).all { Math.abs(p.tone[it] - pT[it]) < 0.01 }) {
                    p.toneOn = false; Engine.changed(); show(this)
                } else {
                    for (i in 0..3) p.tone[i] = pT[i]
                    p.toneOn = true; Engine.changed(); show(this)
                }
            }
        )
    }
    val scr = HorizontalScrollView(this); scr.isHorizontalScrollBarEnabled = false; scr.addView(row); c.addView(scr)
    toneAiRow(c)
    for (i in 0..3) {
        c.addView(u.slider(
            names[i], -12.0, 12.0, 0.5, p.tone[i],
            { v -> if (Math.abs(v) < 0.05) "0" else "%+.1f дБ".format(v) }
        ) { v, fin ->
            p.tone[i] = v
            // Moving a knob while tone is off switches it on. The full Engine.changed() and show
            // pass runs only when fin is true. Mid-drag only eqApply runs.
            if (!p.toneOn) {
                p.toneOn = true
                if (fin) { Engine.changed(); show(this) } else eqApply(fin)
            } else eqApply(fin)
        })
    }
    val liveTxt = u.text("", 12.5, C.mut)
    c.addView(liveTxt)
    c.addView(
        u.switch_(
            "Мягкость добавки",
            p.toneSoftOn,
            "Выключена — добавка тембра всегда целиком, ничего сама не убавляет."
        ) { p.toneSoftOn = it; Engine.changed(); show(this) }
    )
    if (p.toneSoftOn) c.addView(
            u.slider(
                "Сколько мягкости", 0.05, 1.0, 0.05, p.toneSoft.coerceAtLeast(0.05),
                { v -> "${(v * 100).roundToInt()} %" }
            ) { v, fin -> p.toneSoft = v; eqApply(fin) }
        )
    c.addView(u.mut("Мягко — добавка сама убавляется там, где эта полоса в песне и так громкая: бас плотный, но не бубнит и не забивает лимитер. Жёстко — добавка всегда полная."))
    deEssRows(c)
    c.addView(
        u.slider("Тонкомпенсация тембра", 0.0, 1.0, 0.05, p.toneLoud,
            { v -> if (v < 0.03) "выкл" else "${(v * 100).roundToInt()} %" }
        ) { v, fin -> p.toneLoud = v; eqApply(fin) }
    )
    c.addView(u.mut("Чем тише громкость, тем больше добавляется бас и немного верх — на тихой громкости звук не становится «плоским»."))
    val prevLive = live?:{}
    live = {
        prevLive()
        liveTxt.setText(if (Engine.internalEq()) L.t("Сейчас добавлено:") + " " + (0..3).joinToString("  ") { "%+.1f".format(Procs.tone[it]) } + " " + L.t("дБ") else "")
    }
    return gate(c, "tone")
}
