package app.velrerel

import android.view.View
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.roundToInt

fun MainActivity.enhanceCard(): View {
    val c = u.card()
    c.addView(u.h("✨ Улучшения звука"))
    execRow(c, "loud")
    stackWarn(c)

    c.addView(u.switch_("Loudness",
        p.smartLoud, if (p.hp())
            "Тонкомпенсация, только по-честному: на тихой громкости ухо хуже слышит низ и верх — их подъём растёт по кривым равной громкости (до +15 дБ низа и +6 дБ верха), на громкой остаётся только постоянная часть. Подъём плавный, без «бубнения»; ниже 22 Гц срезается, чтобы не тратить запас на гул."
        else "Как кнопка Loudness на магнитоле, только по-честному: на тихой громкости ухо хуже слышит низ и верх — их подъём растёт по кривым равной громкости (до +15 дБ низа и +6 дБ верха), на громкой остаётся только постоянная часть. Подъём плавный, без «бубнения»; ниже 22 Гц срезается, чтобы не тратить запас на гул.")
    { v -> p.smartLoud = v; Engine.changed(); show() })

    // Both hints are created up front so the live closure can always reference them, even when
    // their branch leaves them detached from the card.
    val ldModeHint = u.text("", 12.5, C.mut)
    val bbCurHint = u.text("", 12.5, C.mut)
    // When the chip does loudness, the app's presets and sliders are hidden entirely.
    if (p.smartLoud && p.ldChipNow()) {
        c.addView(u.note(L.t("Loudness делает чип магнитолы — его собственная кривая, после громкости, как в родном приложении."), 1))
    } else if (p.smartLoud) {
        // пресеты режима тонкомпенсации
        val f = u.flow(6)
        enhanceCardMode(f, "Мягко", 0.7, 1.0)
        enhanceCardMode(f, "Hi-Fi", 1.0, 2.0)
        enhanceCardMode(f, "Постоянный", 0.0, 6.0)
        enhanceCardMode(f, "Мощно", 1.4, 4.0)
        c.addView(f)
        c.addView(u.slider("Сколько добавлять на тихой", 0.0, 3.0, 0.1, p.smartLoudAmt,
            { v -> "${(v * 100).roundToInt()} %" }) { v, fin ->
            p.smartLoudAmt = v; eqApply(fin)
        })
        c.addView(u.slider("Постоянно (на любой громкости)", 0.0, 8.0, 0.5, p.ldBase,
            { v -> if (v < 0.05) L.t("нет") else String.format("+%.1f " + L.t("дБ"), v) }) { v, fin ->
            p.ldBase = v; eqApply(fin)
        })
        c.addView(ldModeHint)
    }

    // Toggling rebuilds the card through show(), because the controls below are chosen only when
    // the card is built.
    c.addView(u.switch_("🔊 Бас-буст приложения",
        p.bbOn, if (p.hp())
            "Подъём низа на выбранной частоте — частота, сила и ширина свои, а «умный» режим на большой громкости сам убавляет подъём, чтобы звук не хрипел."
        else "Подъём низа на выбранной частоте — как Bass Boost магнитолы, но частота, сила и ширина свои, а «умный» режим на большой громкости сам убавляет подъём, чтобы динамики не хрипели.")
    { v -> p.bbOn = v; Engine.changed(); show() })
    if (p.bbOn) {
        val bc = p.chipFxNow()      // бас-буст идёт через чип → частоты чипа, до +8 дБ
        if (bc) c.addView(u.note(L.t("Бас-буст делает чип магнитолы (после громкости): частоты чипа, до +8 дБ."), 1))
        val ff = u.flow(6)
        val freqs = if (bc) Ak7604.BB_HZ
        else intArrayOf(40, 54, 60, 68, 86, 108, 134)
        for (f in freqs)
            // A chip shows as selected when bbHz is within 0.5 Hz of its frequency.
            ff.addView(u.chip("$f " + L.t("Гц"), abs(p.bbHz - f) < 0.5) {
                p.bbHz = f; Engine.changed(); show()
            })
        c.addView(ff)
        // The chip path is capped at +8 dB in 1 dB steps, matching the note above; the app path
        // goes to +12 dB in 0.5 dB steps.
        c.addView(u.slider("Сила бас-буста", 0.0, if (bc) 8.0 else 12.0, if (bc) 1.0 else 0.5, p.bbDb,
            { v -> String.format("+%.1f " + L.t("дБ"), v) }) { v, fin ->
            p.bbDb = v; eqApply(fin)
        })
        val wf = u.flow(6)
        for ((w, name) in listOf(
            0 to "Узко (точечно)", 1 to "Обычно", 2 to "Широко (мягко)")
        ) wf.addView(u.chip(name, p.bbW == w) { p.bbW = w; Engine.changed(); show() })
        c.addView(wf)
        c.addView(u.switch_("Умный: на большой громкости убавляется",
            p.bbSmart, "До −12 дБ громкости — полный подъём, к максимуму — половина: на тихой бас плотный, на громкой динамики не хрипят.")
        { v -> p.bbSmart = v; Engine.changed(); show() })
        c.addView(bbCurHint)
    }
    gate(c, "loud")

    // обновлять подсказки при live
    val prev = live
    // Wrap the previous live callback rather than replace it, so handlers set up earlier still run
    // before these hints refresh.
    live = {
        prev()
        ldModeHint.text = if (p.smartLoud) {
            val corr = p.ldBase + Loudness.lutBoost(0.9) * p.smartLoudAmt * p.ldLutMul()
            "Сейчас: тихо ≈ +${"%.1f".format(corr)} дБ, на громкой — ближе к постоянной"
        } else ""
        bbCurHint.text = if (p.bbOn)
            "${p.bbHz} " + L.t("Гц") + String.format(", +%.1f " + L.t("дБ"), p.bbDb)
        else ""
        Unit
    }
    return c
}
