package app.velrerel

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Shifts the corner delay by d ms (0..20, two decimals) and refreshes the panel.
private fun sceneTabFillPanelStep(corner: Corner, activity: MainActivity, text: EditText, view: SceneView, layout: LinearLayout, d: Double) {
    // Clamps to 0..20 first, then rounds to two decimals. For example, 3.456 gives 345.6, which
    // rounds to 346 and becomes 3.46; 19.99 + 0.05 is capped at 20.0.
    corner.ms = ((corner.ms + d).coerceIn(0.0, 20.0) * 100).roundToInt() / 100.0
    // Set before eqApply and the chip refresh that follow.
    activity.p.delaySrc = "manual"
    text.setText(String.format(Locale.US, "%.2f", corner.ms))
    eqApply(activity, true)
    view.invalidate()
    sceneTabSrcChips(layout, activity)
}

// Toggles a channel preset on the corner and rebuilds the panel.
private fun sceneTabFillPanelToggle(corner: Corner, preset: ChPresets.P, activity: MainActivity, layout: LinearLayout, view: SceneView, layout1: LinearLayout) {
    ChPresets.toggle(corner, preset.id)
    activity.p.pairFlt(activity.selCorner)
    Engine.changed()
    sceneTabFillPanel(layout, activity, view, layout1)
}

// Updates the loop status line and, unless a test tone is playing, the matrix status line.
private fun sceneTabRefreshStatus(onRefresh: (() -> Unit)?, loopText: TT, activity: MainActivity, matrixText: TT) {
    onRefresh?.invoke()
    loopText.text = if (ShizukuBridge.looping)
        "Петля (${ShizukuBridge.mode}): вход ${fmtDb(activity, ShizukuBridge.inDb)} → выход ${fmtDb(activity, ShizukuBridge.outDb)} → ${ShizukuBridge.outName}"
    else ""
    loopText.visibility = if (ShizukuBridge.looping) View.VISIBLE else View.GONE
    val (status, level) = matrixStatus(activity)
    // A playing test tone's message stays on screen; the matrix status only replaces it once that
    // text is gone.
    if (!matrixText.text.startsWith("Играет тон")) {
        matrixText.text = status
        matrixText.setTextColor(Color.parseColor(if (level == 1) "#9FF0C9" else "#F6D58A"))
        // A good status (level 1) stays hidden unless hints are on.
        matrixText.visibility = if (level != 1 || Ui.hints) View.VISIBLE else View.GONE
    }
}

fun MainActivity.calCard(): View {
    val layout = u.card(bg = C.card2)
    layout.addView(u.text("🎯 Подстройка матрицы под твою магнитолу", 14, C.text, true))
    layout.addView(u.mut("Каждая магнитола раскладывает Л/П по тылу по-своему. Выбери угол, нажми «▶ Слушать» и крути два ползунка, пока шум не будет идти ТОЛЬКО из этого угла, а остальные динамики не замолчат. Так для каждого угла — дальше музыка кодируется ровно под твою магнитолу."))
    val ss = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
    val cRow = u.row(6)
    for (i in 0 until 4) {
        cRow.addView(u.chip(ss[i], calCorner == i) {
            calCorner = i
            if (Procs.test >= 0) Engine.testCorner(i)   // живьём переключаем корнер под слушание
            show(this)
        })
    }
    layout.addView(cRow)
    // Captured here so every click handler below acts on the corner chosen when the card was
    // built.
    val selCorner = calCorner
    // Прослушивание выбранного угла
    val listen = Procs.test == selCorner
    layout.addView(u.btn(if (listen) "■ Стоп" else "▶ Слушать ${ss[selCorner]}", !listen) {
        if (listen) { Procs.corner(-1); Engine.player?.stop() } else Engine.testCorner(selCorner)
        show(this)
    })

    // Два ползунка: PAN и PHASE для выбранного угла
    layout.addView(u.slider("Баланс Л ↔ П", 0.0, 1.0, 0.01, p.calPan[selCorner], { v ->
        when { v < 0.02 -> "только Л"; v > 0.98 -> "только П"
            else -> "Л ${((1 - v) * 100).roundToInt()} · П ${(v * 100).roundToInt()}" }
    }) { v, live -> p.calPan[selCorner] = v; eqApply(this, live) })
    // Wraps the stored phase into 0..360 so negative values land on the dial. For example, -90
    // becomes 270. The slider stops at 345 in steps of 15, so 360 shows as 0.
    layout.addView(u.slider("Фаза П относительно Л", 0.0, 345.0, 15.0, ((p.calPh[selCorner] % 360) + 360) % 360, { v ->
        val d = v.roundToInt()
        "$d°${when (d) { 0 -> " (в фазе)"; 180 -> " (противофаза)"; 90, 270 -> " (сдвиг ¼)"; else -> "" }}"
    }) { v, live -> p.calPh[selCorner] = v; eqApply(this, live) })

    // Кнопки калибровки (разные наборы, все в одном ряду)
    layout.addView(u.text("Начать с готового кодирования (для всех углов):", 13, C.mut))
    val setRow = u.row(6)
    // A preset chip counts as on only when all eight values match what put writes. The 1e-6
    // tolerance absorbs floating-point error.
    fun isOn(rFront: Double, rRear: Double): Boolean =
        abs(p.calPan[0]) < 1e-6 && abs(p.calPan[1] - 1.0) < 1e-6 &&
        abs(p.calPan[2] - rFront) < 1e-6 && abs(p.calPan[3] - (1 - rFront)) < 1e-6 &&
        abs(p.calPh[0]) < 1e-6 && abs(p.calPh[1]) < 1e-6 &&
        abs(p.calPh[2] - rRear) < 1e-6 && abs(p.calPh[3] - rRear) < 1e-6
    fun put(q: Params, rFront: Double, rRear: Double) {
        q.calPan[0] = 0.0; q.calPh[0] = 0.0
        q.calPan[1] = 1.0; q.calPh[1] = 0.0
        q.calPan[2] = rFront; q.calPh[2] = rRear
        // Rear right mirrors rear left's balance (0.33 gives 0.67), and both rears share one
        // phase.
        q.calPan[3] = 1 - rFront; q.calPh[3] = rRear
    }
    fun setAll(label: String, rFront: Double, rRear: Double) {
        setRow.addView(u.chip(label, isOn(rFront, rRear)) {
            areaPreset("surr", label, label, null, isOn(rFront, rRear),
                { q -> put(q, rFront, rRear) },
                { q -> val z = Params(); for (i in 0 until 4) { q.calPan[i] = z.calPan[i]; q.calPh[i] = z.calPh[i] } },
                manualOnly = true)
        })
    }
    setAll("Pro Logic II (как у магнитол и Boom)", 0.33, 180.0)
    setAll("Pro Logic I (тыл моно)", 0.50, 180.0)
    setAll("Тыл сильнее в свою сторону", 0.22, 180.0)
    setAll("Тыл со сдвигом ¼", 0.33, 90.0)
    layout.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(setRow) })

    // Сброс (в ОДИН ряд)
    val rowRst = u.row(8)
    rowRst.addView(u.btn("↺ Угол по умолчанию") {
        p.calDefault(selCorner)
        Engine.changed()
        show(this)
    })
    rowRst.addView(u.btn("↺ Все углы") {
        for (i in 0 until 4) p.calDefault(i)
        Engine.changed()
        show(this)
    })
    layout.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(rowRst) })

    layout.addView(u.mut("Подсказка: для тыла обычно помогает фаза около 180° (противофаза) и баланс ближе к своей стороне. Для переда — фаза 0° и баланс в свою сторону. Сохраняется сразу."))
    return layout
}
