package app.velrerel

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

private fun MainActivity.seatRow(function: () -> Pair<Boolean, Boolean>): View {
    val pair = function()
    val driverSeat = pair.first
    val centerSeat = pair.second
    val flow = u.flow(6)
    flow.addView(segBtn("Водитель", driverSeat) {
        (1..3).forEach {
            // The indices 0..2 take all three head coordinates from siteHead.
            p.head[it - 1] = p.siteHead.get(it - 1)
        }
        p.delaySrc = "head"
        p.headDelays()
        Engine.changed()
        show(this)
    })
    flow.addView(segBtn("Центр", centerSeat) {
        // Only coordinate 0 is zeroed, and the others stay as they were.
        p.head[0] = 0.0
        p.delaySrc = "head"
        p.headDelays()
        Engine.changed()
        show(this)
    })
    // This is selected only for a head-based position matching neither preset. Tapping it only
    // shows a hint and changes nothing.
    flow.addView(segBtn("Своё место", p.delaySrc == "head" && !driverSeat && !centerSeat) {
        Tip.show(this, L.t("Потяни пальцем кружок слушателя или любой динамик на схеме — задержки пересчитаются сами. «Цифры с сайта» вернут и слушателя, и динамики как на сайте."), true)
    })
    flow.addView(segBtn("Цифры с сайта", p.delaySrc == "site" && !p.spkMoved) {
        siteDelaysNow(this)
        show(this)
    })
    return flow
}

private fun MainActivity.hpSeatRow(): View {
    val flow = u.flow(6)
    flow.addView(segBtn("↺ На место", !p.hpMoved() && abs(p.hpRot) < 0.5) {
        p.hpReset()
        p.hpRot = 0.0
        Engine.changed()
        show(this)
    })
    flow.addView(segBtn("⟲ 15°", false) { hpSeatRowTurn(15.0) })
    flow.addView(segBtn("⟳ 15°", false) { hpSeatRowTurn(-15.0) })
    // A positive rotation reads as ⟲, matching the ⟲ button that adds +15.
    flow.addView(segBtn(if (abs(p.hpRot) < 0.5) "Прямо" else (if (p.hpRot > 0) "⟲ " else "⟳ ") + abs(p.hpRot).roundToInt() + "°", abs(p.hpRot) < 0.5) {
        p.hpRot = 0.0
        Engine.changed()
        show(this)
    })
    return flow
}

private fun MainActivity.hpSeatRowTurn(d: Double) {
    var r: Double = p.hpRot + d
    // wrap the angle into [-180, 180)
    r = (r + 540) % 360 - 180
    // Worked example: 170 + 15 = 185 wraps to (185 + 540) % 360 - 180 = -175. Anything under half
    // a degree snaps to 0, the same 0.5 threshold the reset and "Прямо" buttons use to show as
    // selected.
    if (abs(r) < 0.5) {
        r = 0.0
    }
    p.hpRot = r
    Engine.changed()
    show(this)
}

private fun MainActivity.phaseRow(all: Boolean): View {
    val flow = u.flow(6)
    flow.addView(u.text(L.t("Фаза 180°:"), 12.5, C.mut, true).apply { gravity = Gravity.CENTER_VERTICAL; minHeight = u.touch })
    (0..3).forEach {
        if (all || it < 2) {
            val cc = chCorner(it)
            val short: Array<String> = arrayOf("Лев.", "Прав.")
            // When all is false only indices 0 and 1 reach here, so the two short labels are
            // enough.
            val label: String = if (!all) short.get(it) else chShort.get(it)
            flow.addView(segBtn(L.t(label), cc.inv) {
                cc.inv = !cc.inv
                Engine.changed()
                Tip.show(this, L.t(chFull.get(it)) + ": " + L.t(if (cc.inv) "фаза перевёрнута (180°)" else "фаза прямая (0°)"))
                show(this)
            })
        }
    }
    return flow
}

private fun MainActivity.phaseRowOrNot(all: Boolean): View {
    // no room for the phase row on short wide screens
    if (isWide() && resources.getConfiguration().screenHeightDp < 720) {
        val v: View = View(this)
        v.setVisibility(View.GONE)
        return v
    }
    return phaseRow(all)
}

private fun MainActivity.listenSeg(): View {
    val flow = u.flow(6)
    listenChips().forEach {
        flow.addView(it)
    }
    return flow
}

private fun MainActivity.volSlider(): LinearLayout {
    // Values within ±0.05 dB would print as ±0.0, so they read as "как есть" instead.
    return u.slider("Громкость DSP", -24.0, 24.0, 0.5, p.outGainDb, { if (abs(it) < 0.05) L.t("как есть") else String.format("%+.1f " + L.t("дБ"), it) }) { v, f ->
        p.outGainDb = v
        eqApply(f)
    }
}

private fun MainActivity.dial(ourEq: Boolean, dly: DoubleArray, max: Double, dialRef: ArrayList<DialView>, lblRef: ArrayList<Function2<DoubleArray, Double, Unit>>, i: Int): DialView {
    val d = DialView(this)
    // When the EQ is not ours, channels 2 and 3 get the muted colour.
    d.color = if (!ourEq && i >= 2) C.mut else C.corner.get(i)
    d.label = L.t(chMid.get(i))
    d.value = if (p.hp()) String.format("%+.1f", chCorner(i).db).replace('.', ',') else ms2(dly.get(i))
    d.unit = L.t(if (p.hp()) "дБ" else "мс")
    val v0: Double
    val mx: Double
    if (p.hp()) {
        // In headphone mode the dial shows gain, not delay: db + 24 over 30 maps -24 dB to 0 and
        // +6 dB to a full dial.
        v0 = chCorner(i).db + 24
        mx = 30.0
    } else {
        v0 = dly.get(i)
        mx = max
    }
    d.frac = (v0 / mx).toFloat()
    d.setOnClickListener {
        chTab = "main"
        chanSheet(i)
    }
    dialRef.add(d)
    // Only delay mode registers an updater, so later delays and a new maximum can refresh this
    // dial without rebuilding it.
    if (!p.hp()) lblRef.add { dd, mx ->
        d.value = ms2(dd.get(i))
        d.frac = (dd.get(i) / mx).toFloat()
        d.invalidate()
    }
    return d
}

private fun MainActivity.salonTitle(seat: () -> Pair<Boolean, Boolean>): TextView {
    return u.text(if (p.hp()) "Наушники · 4 виртуальных канала" else (if (p.huDelay) L.t("Задержки → DSP магнитолы") + " · " else "") + "Салон · " + L.t(if (p.delaySrc == "site") "задержки с сайта" else if (p.delaySrc == "manual") "задержки выставлены вручную" else if (seat().first) "слушатель на месте водителя" else if (seat().second) "слушатель по центру" else "своё место слушателя"), 12.5, C.mut, true)
}

private fun MainActivity.eqSrcBtns(wide: Boolean = false): View {
    val g: ViewGroup = if (wide) u.row(6) else u.flow(6)
    // The chip counts as on only when it is supported, otherwise the Android button shows as
    // selected.
    val chipOn = p.eqChip && chipOk()
    if (chipOk()) g.addView(eqChipBtn())
    g.addView(segBtn(if (ShizukuBridge.looping) "Движок" else "Android", !p.eqLin && !chipOn) {
        p.eqLin = false
        p.eqChip = false
        Engine.changed()
        show(this)
    })
    if (p.direct || Caps.engine(p) || Caps.canEngine(p)) {
        val bb = segBtn("Движок · лин. фаза", p.eqLin && !chipOn && !p.direct) {
            if (p.direct) {
                Tip.show(this, L.t("Линейная фаза нужна движку приложения — в «Прямом управлении DSP» её нет. Есть «Обычный» (эффекты Android) и «Чип»."), true)
            } else {
                p.eqLin = true
                p.eqChip = false
                Engine.changed()
                show(this)
            }
        }
        // In direct mode the button stays clickable so its tap can explain why, and the lower
        // alpha only dims it.
        if (p.direct) bb.setAlpha(0.45f)
        g.addView(bb)
    }
    g.addView(segBtn("Динамический", p.eqDyn) {
        p.eqDyn = !p.eqDyn
        Engine.changed()
        Tip.show(this, L.t(if (p.eqDyn) "Динамический EQ включён — поверх кривой (настройки — в «Эквалайзере»)" else "Динамический EQ выключен — кривая осталась"))
        show(this)
    })
    return g
}

private fun MainActivity.eqSrcHint(): TextView {
    return u.text(L.t(if (p.hp()) "Кто делает EQ. При смене на миг может щёлкнуть или чуть измениться громкость." else "Кто делает EQ. При смене на миг может щёлкнуть или чуть измениться громкость. Линейная фаза: EQ делает движок, а EQ магнитолы стоит ровно."), 11.5, C.mut)
}

private fun MainActivity.eqSrcBlock(): View {
    val b = u.col(0, 4)
    b.addView(eqSrcBtns())
    b.addView(eqSrcHint())
    return b
}
