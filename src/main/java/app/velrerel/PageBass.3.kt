package app.velrerel

import android.view.View

fun bassTabApply(fx: BassFx, activity: MainActivity, hasChip: Boolean) {
    fx.preset = ""; activity.eqApply(hasChip)
}

/** Toggles a bass compressor preset: clicking the current one turns compression off. */
fun compressorPresetClick(fx: BassFx, current: String, preset: BassCompPresets.P, activity: MainActivity, view: View) {
    // Turning off only clears cOn and leaves fx.on set. Clicking the active preset while the bass
    // block is off re-applies it instead.
    if (fx.on && current == preset.id) {
        fx.cOn = false
    } else {
        if (!fx.on) fx.on = true
        BassCompPresets.apply(fx, preset.id)
    }
    // A manual preset pick no longer matches any full bass preset, so the preset name is cleared.
    fx.preset = ""
    Engine.changed()
    activity.show()
}

/** Copy the bass compressor settings into the graph's compressor. */
private fun copyBassToComp(comp: Comp, fx: BassFx) {
    comp.thr = fx.thr
    comp.ratio = fx.ratio
    comp.knee = fx.knee
    comp.auto = fx.auto
    comp.post = fx.post
}

/** Pull compressor state back into the Bass tab settings. */
private fun syncCompFromBass(fx: BassFx, comp: Comp, activity: MainActivity, graph: CompGraph, hasChip: Boolean) {
    fx.thr = comp.thr
    fx.ratio = comp.ratio
    fx.auto = comp.auto
    fx.post = comp.post

    bassTabApply(fx, activity, hasChip)
    // With the chip the whole page is redrawn; otherwise only the sliders are re-synced.
    if (hasChip) activity.show() else activity.u.syncSliders(graph.rootView)
}

/** Toggles a subsonic filter preset: clicking the current one sets the filter to 0 Hz. */
fun subsonicPresetClick(fx: BassFx, current: String, preset: SubsonicPresets.P, activity: MainActivity, view: View) {
    fx.subsonic = if (current == preset.id) 0.0 else preset.hz
    // 0 Hz means the filter is off. Only a non-zero cutoff switches the bass block on, and
    // clearing the filter never switches it off.
    if (fx.subsonic > 0.0) fx.on = true
    fx.preset = ""
    Engine.changed()
    activity.show()
}

private fun bassTabLimApply(fx: BassFx, activity: MainActivity, hasChip: Boolean) {
    // Also clears limP, since manual limiter edits no longer match a limiter preset.
    fx.limP = ""; fx.preset = ""; activity.eqApply(hasChip)
}

/** Toggles a limiter preset: clicking the current one turns the limiter off. */
fun limiterPresetClick(current: String, preset: BassLimPresets.P, fx: BassFx, activity: MainActivity, view: View) {
    // Unlike the compressor toggle, this ignores fx.on: clicking the current preset always turns
    // the limiter off.
    if (current == preset.id) {
        fx.limOn = false
    } else {
        BassLimPresets.apply(fx, preset.id)
        fx.on = true
    }
    fx.preset = ""
    Engine.changed()
    activity.show()
}

fun updateBassSummary(summary: TT, fx: BassFx, activity: MainActivity) {
    summary.text = when {
        !fx.on -> L.t("выключен")
        else -> fun(): String {
            if (quiet(activity)) return L.t("нет звука")
            // Shows one decimal with a comma, e.g. bassRed 3.46 gives " −3,5 ".
            val reduction = String.format(" −%.1f ", Procs.bassRed).replace('.', ',')
            var txt = L.t("Сжатие баса") + reduction + L.t("дБ")
            if (fx.limOn) txt += " · " + L.t("лимитер") +
                String.format(" −%.1f ", Procs.bassCut).replace('.', ',') + L.t("дБ")
            return txt
        }()
    }
}

/** Card with the head unit chip's own bass boost, loudness and equalizer switches;
 *  null when the chip is absent or hp() is set. */
fun MainActivity.chipFxCard(): View? {
    if (!Ak7604.present(this) || p.hp()) return null
    val card = u.card()
    card.addView(u.h("🎛 Чип магнитолы"))
    if (!chipOk(this)) {
        card.addView(u.mut(
            "Бас-буст, Loudness и эквалайзер может делать сам чип магнитолы — " +
            "после громкости, как родное приложение, звучит глубже. Работает в режиме " +
            "«DSP магнитолы» с каналами через чип."))
        card.addView(u.btn("Включить режим чипа…") {
            page = "set"; subSel["set"] = "Магнитола"; fillRail(); show()
        })
        return card
    }
    card.addView(u.switch_(
        "Бас-буст и Loudness — чипом", p.chipFx,
        "Бас-буст (54–214 Гц, до +8 дБ) и Loudness делает сам чип — " +
        "после громкости, как в родном приложении. Настраиваются ниже, как обычно, и полными пресетами."
    ) { on -> p.chipFx = on; Engine.changed(); show() })
    // Turning chip EQ on clears eqLin; turning it off does not restore eqLin.
    card.addView(u.switch_(
        "Эквалайзер — чипом", p.eqChip,
        "Кривая общего эквалайзера приложения уходит в эквалайзер чипа (шаг 1 дБ). " +
        "Звучит после громкости, как родная обработка."
    ) { on -> p.eqChip = on; if (on) p.eqLin = false; Engine.changed(); show() })
    return card
}
