// Weaker copy of enhanceCard (the fuller one stands in PageBass.kt). Kept out of the build (build-excludes.txt).
package app.velrerel

import android.view.View
import android.widget.HorizontalScrollView
import kotlin.math.roundToInt

/**
 * Builds the loudness-enhancement card, which starts with a switch that stores p.smartLoud,
 * notifies Engine and calls show(this). When the feature is off and Skin.modern is false, only
 * that switch is shown, wrapped by gate. Otherwise it adds strength presets, a strength slider, a
 * four-step threshold slider and two live readouts. Those readouts hook into the activity's live
 * callback chain.
 */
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
    // Early exit: with the switch off on the non-modern skin, none of the controls below are
    // built.
    if (!p.smartLoud && !Skin.modern) return gate(c, "enhance")
    val modes = linkedMapOf(
        "Тонкий" to Pair(0.4, 0.8),
        "Обычный" to Pair(0.7, 1.0),
        "Мощный" to Pair(1.0, 1.3)
    )
    c.addView(u.mut("Насколько сильно добавлять", null))
    c.addView(
        u.flow {
            for ((label, pr) in modes) {
                // Each preset hands its pair of numbers to enhanceCardMode, in the insertion order
                // of the linked map.
                enhanceCardMode(this, this@enhanceCard, label, pr.first, pr.second)
            }
        }
    )
    // Range 0.0–1.5 in 0.05 steps; the label adds an off marker for values below 0.07, so 0.05
    // reads as off.
    c.addView(
        u.slider(
            "Насколько сильно добавлять", 0.0, 1.5, 0.05, p.smartLoudAmt,
            { v -> "×${v.format(1)}${if (v < 0.07) " (выкл)" else ""}" },
            null,
            { v, fin -> p.smartLoudAmt = v; eqApply(fin) }
        )
    )
    c.addView(u.mut("Начинает помогать, когда громкость упала ниже", null))
    val thrOld = arrayOf(-12.0, -7.0, -2.0, 4.0)
    // Slider positions are indexes into thrOld, rounded and clamped to 0..3. Position 2.0 stores
    // −2.0 dB in p.ldBase.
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
    c.addView(txt)
    c.addView(btxt)
    // Capturing the previous callback and calling it first keeps any earlier live updates running
    // alongside these two labels.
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
