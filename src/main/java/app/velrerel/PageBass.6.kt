package app.velrerel

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.roundToInt

fun MainActivity.bassAiRow(c: LinearLayout, b: BassFx) {
    val sys = SystemFit.of(p)
    val active = SystemFit.active(this, p)
    c.addView(u.text(L.t("✨ От ИИ") + (if (active != null) " · " + L.t("под твою систему") else ""), 13.5, C.mut))
    areaResetBtn("bass", "tone")?.let { c.addView(it) }
    val g = u.flow(6)
    val pres = buildList {
        if (sys != null) add(BassPresets.sysPreset(sys))
        addAll(BassPresets.ai.filter { HpLabels.shown("bass", it.id) })
    }
    // A chip is highlighted only while bass is on and its preset matches.
    for (q in pres) g.addView(u.chip(q.name, b.on && b.preset == q.id) {
        // After applying, presets other than "ai_sys" are refitted to the active system; the
        // disable action only turns bass off.
        areaPreset("bass", q.id, q.name, HpLabels.about("bass", q.id, q.about), b.on && b.preset == q.id,
            { p -> BassPresets.applyP(p.bass, q); if (active != null && q.id != "ai_sys") SystemFit.fitBass(p.bass, active); p.bassStack(false, "") },
            { p -> p.bass.on = false },
            "✨ Пресет от ИИ: бас добавлен умеренно, с запасом до потолка.",
            active != null || q.id == "ai_sys")
    })
    c.addView(g)
}

/** ИИ-пресеты тона: (название, описание, значения полос). При активной системе
 *  значения полос подогнаны под неё. */
fun MainActivity.toneAiValues(): List<Triple<String, String, DoubleArray>> {
    val sys = SystemFit.of(p)
    val active = SystemFit.active(this, p)
    val out = mutableListOf<Triple<String, String, DoubleArray>>()
    if (sys != null) out.add(Triple("✨ Под мою систему", TonePresets.sysAbout(sys), TonePresets.sysTone(sys)))
    for (q in TonePresets.ai) {
        // Only the listed presets are fitted; the system entry added above keeps its sysTone
        // values.
        val v = if (active != null) SystemFit.fitTone(q.g, active) else q.g
        out.add(Triple(HpLabels.name("tone", q.id, q.name), HpLabels.about("tone", q.id, q.about), v))
    }
    return out
}

fun MainActivity.toneAiRow(c: LinearLayout) {
    val sys = SystemFit.active(this, p)
    c.addView(u.text(L.t("✨ От ИИ") + (if (sys != null) " · " + L.t("под твою систему") else ""), 13.0, C.mut))
    val row = u.row(6)
    for ((name, about, v) in toneAiValues()) {
        row.addView(u.chip(name, toneAiSame(v)) {
            // The display name serves as the preset id here; the last argument is true when a
            // system is active or for the system entry itself.
            areaPreset("tone", name, name, about, toneAiSame(v),
                { p -> for (i in 0 until 4) p.tone[i] = v[i]; p.toneOn = true },
                { p -> p.toneOn = false },
                "✨ Тембр от ИИ: небольшие сдвиги, запаса до потолка хватает.",
                sys != null || name == "✨ Под мою систему")
        })
    }
    c.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(row) })
}

/** Стоит ли тон уже на этом пресете: совпадение до 0.01 по всем четырём полосам. */
private fun MainActivity.toneAiSame(v: DoubleArray): Boolean {
    if (!p.toneOn) return false
    // Negated test, so a NaN band also counts as a mismatch and the preset is not shown as
    // current.
    for (i in 0..3) if (!(abs(p.tone[i] - v[i]) < 0.01)) return false
    return true
}

fun MainActivity.bassOffNote(c: LinearLayout, b: BassFx) {
    if (b.on) return
    c.addView(u.note(L.t("«Бас» выключен — эти настройки работают внутри него. Пресеты и выключатели ниже включат его сами."), 2))
    c.addView(u.btn("🔊 " + L.t("Включить «Бас»")) { b.on = true; Engine.changed(); show(this) })
}

// Пресеты вокала: каждый задаёт midDb и width.

fun MainActivity.vcPresets(c: LinearLayout) {
    val g = u.flow(6)
    val cur = VcPresets.match(p)
    for (q in VcPresets.list) {
        g.addView(u.chip(q.name, cur == q.id) {
            // Tapping the preset that already matches switches vocal off instead of applying it
            // again.
            if (cur == q.id) p.vcOn = false else { p.vcOn = true; p.midDb = q.mid; p.width = q.width }
            Engine.changed(); show(this)
        })
    }
    c.addView(g)
    VcPresets.list.find { it.id == cur }?.let { c.addView(u.note(L.t(it.about), 1)) }
}

fun MainActivity.deEssRows(c: LinearLayout) {
    // Values at or below 0.001 count as off; switching on starts at 0.5, inside the slider's
    // 0.1–1.0 range.
    c.addView(u.switch_("🐍 Антишипение (шипящие и тарелки)", p.deEss > 0.001,
        "Убавляет верх только в те моменты, когда шипящие «с/ш/ц» и тарелки выпирают — остальное время звук не меняется. В Bluetooth-наушниках убирает «шуршание» кодека на ярком верхе.") { on ->
        p.deEss = if (on) 0.5 else 0.0; Engine.changed(); show(this)
    })
    if (p.deEss > 0.001) {
        c.addView(u.slider("Сила антишипения", 0.1, 1.0, 0.05, p.deEss, { "${(it * 100).roundToInt()} %" }) { v, live -> p.deEss = v; eqApply(this, live) })
    }
}
