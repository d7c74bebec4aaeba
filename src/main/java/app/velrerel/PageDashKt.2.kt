package app.velrerel

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * The two no-break spaces keep the arrow on the same line as the preset name when the button text
 * wraps.
 */
private fun dashPagePresetBtn(activity: MainActivity): View = activity.u.btn(L.t("Пресет:") + " " + app.velrerel.masterName(activity) + "\u00A0\u00A0" + "›") { go(activity, "presets") }

private fun dashPageLimLine(activity: MainActivity, s: String): View {
    val tv = activity.u.text(L.t("Лимитер:") + " " + s, 12, C.mut)
    tv.setPadding(0, activity.u.dp(5), 0, activity.u.dp(5))
    tv.setOnClickListener { openSheet(activity, L.t("Лимитер")) { app.velrerel.limTab(activity) } }
    return tv
}

private fun dashPageSeatBlock(activity: MainActivity, pick: () -> Pair<Boolean, Boolean>, fine: Boolean): View {
    val col = activity.u.col(0, 4)
    col.addView(if (activity.p.hp()) dashPageHpSeatRow(activity) else dashPageSeatRow(pick, activity))
    col.addView(dashPagePhaseRowOrNot(activity, fine))
    return col
}


// Маленькая кнопка-тумблер строки канала. activeAcc = true — акцентная заливка (тумблер вкл).
private fun dashPageTg(activity: MainActivity, label: String, activeAcc: Boolean, onClick: () -> Unit): TT =
    TT(activity).apply {
        text = label; textSize = Ui.k * 12f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setPadding(activity.u.dp(9), activity.u.dp(5), activity.u.dp(9), activity.u.dp(5))
        minWidth = activity.u.dp(34); minHeight = activity.u.dp(32)
        setTextColor(if (activeAcc) Skin.onColor(C.acc) else C.mut)
        background = activity.u.bgr(if (activeAcc) C.acc else C.card2, 6, C.line, 0)
        setOnClickListener { onClick() }
    }


private fun dashPageKv(activity: MainActivity, key: String, value: String, onClick: () -> Unit): KvRow =
    KvRow(activity, activity.u.dp(6)).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = activity.u.bgr(C.bg, 7, C.line, 0)
        setPadding(activity.u.dp(8), activity.u.dp(5), activity.u.dp(8), activity.u.dp(5))
        addView(activity.u.text(key, 11, C.mut), activity.u.lp(0, -2, 1f))
        addView(activity.u.text(value, 13.5, C.text, true).apply { maxLines = 1 })
        setOnClickListener { onClick() }
    }


// Полоса одного канала: заголовок с S/M/Ø, индикатор уровня, фейдер, параметры и кнопки EQ/Комп/Лим.
// compact=true — кнопки растягиваются по ширине и ужимаются под неё.
private fun dashPageStrip(activity: MainActivity, fine: Boolean, bars: java.util.ArrayList<VuBar>, prof: Boolean,
                    vals: DoubleArray, i: Int, compact: Boolean = false): View {
    val cB = activity.chCorner(i)
    // Without fine mode, channels from index 2 up are shown dimmed but still respond to taps.
    val locked = !fine && i >= 2
    val col = activity.u.col(0, 6)
    col.background = activity.u.bgr(C.card, 12)
    val pd = activity.u.dp(if (compact) 8 else 10)
    col.setPadding(pd, pd, pd, pd)
    col.alpha = if (locked) 0.45f else 1f
    val head = activity.u.row(4)
    // In compact mode every header toggle gets equal weight, so the toggles share the strip width.
    fun stripHdAdd(v: View) = if (compact) head.addView(v, activity.u.lp(0, -2, 1f)) else head.addView(v)
    // In compact mode the channel name goes on its own line above the toggles, so the toggles get
    // the full width.
    if (compact) col.addView(activity.u.text(activity.chShort[i], 15, C.corner[i], true))
    else head.addView(activity.u.text(activity.chShort[i], 15, C.corner[i], true), activity.u.lp(0, -2, 1f))
    // Solo holds a single channel index, with -1 meaning none. Tapping the soloed channel clears
    // solo, and tapping another channel moves solo to it.
    stripHdAdd(dashPageTg(activity, "S", activity.p.solo == i) { activity.p.solo = if (activity.p.solo == i) -1 else i; Engine.changed(false); show(activity) })
    stripHdAdd(dashPageTg(activity, "M", cB.mute) { cB.mute = !cB.mute; Engine.changed(); show(activity) })
    stripHdAdd(dashPageTg(activity, "Ø", cB.inv) { cB.inv = !cB.inv; Engine.changed(); show(activity) })
    col.addView(head)

    val row = activity.u.row(8, false)
    val vu = VuBar(activity).apply { color = C.corner[i]; ch = i }; bars.add(vu)
    row.addView(vu, LinearLayout.LayoutParams(activity.u.dp(9), activity.u.dp(if (prof) 66 else 74)))
    // The number is formatted with the default locale, then '.' is swapped for ','. For example,
    // 3.0 becomes "+3,0".
    val fd = "%+.1f".format(cB.db)
    val gkv = dashPageKv(activity, "Уровень", fd.replace('.', ',') + " " + L.t("дБ")) {
        activity.chTab = "main"; app.velrerel.chanSheet(activity, i)
    }
    // The fader only spans -24..+6 dB, so a level outside that range sits at the end of the track.
    // The label still shows the real value.
    val gFad = FaderView(activity).apply { value = cB.db.coerceIn(-24.0, 6.0)
        // This relies on the value text being the second child added in dashPageKv. While
        // dragging, only the label and the EQ are updated. The page is rebuilt only when fin is
        // true, which keeps the fader from being recreated mid-drag.
        onChange = { v, fin -> cB.db = v; (gkv.getChildAt(1) as TextView).text = "%+.1f".format(v).replace('.', ',') + " " + L.t("дБ"); eqApply(activity, fin); if (fin) show(activity) } }
    row.addView(gFad, LinearLayout.LayoutParams(activity.u.dp(30), activity.u.dp(if (prof) 66 else 74)))
    val kvCol = activity.u.col(0, 4)
    // In hp mode there is no delay row.
    if (!activity.p.hp()) kvCol.addView(dashPageKv(activity, "Задержка", activity.ms2(vals[i]) + " " + L.t("мс")) {
        activity.chTab = "main"; app.velrerel.chanSheet(activity, i) })
    kvCol.addView(gkv)
    // The HPF row is shown only in prof mode, when the strip is not compact and the screen is not
    // low.
    if (prof && !compact && !lowScreen(activity)) {
        val hpTxt = if (cB.hp > 0) "${cB.hp.roundToInt()} " + L.t("Гц") else "—"
        kvCol.addView(dashPageKv(activity, "ФВЧ", hpTxt) { activity.chTab = "flt"; app.velrerel.chanSheet(activity, i) })
    }
    row.addView(kvCol, activity.u.lp(0, -2, 1f))
    col.addView(row)
    if (!prof) {
        val mini = CurveView(activity).apply {
            setSpectrum(false)
            // This reads the first 10 bands, so cB.eq must hold at least 10 entries.
            val a = DoubleArray(10) { cB.eq[it].toDouble() }
            setValues(a); setOnClickListener { activity.dashCh = i; show(activity) }
        }
        col.addView(mini, activity.u.lp(ViewGroup.LayoutParams.MATCH_PARENT, activity.u.dp(26)))
    }
    val tail = activity.u.row(4)
    fun stripBtAdd(v: TextView) {
        if (compact) {
            v.setPadding(activity.u.dp(3), v.paddingTop, activity.u.dp(3), v.paddingBottom)
            v.maxLines = 1
            // Compact buttons are squeezed to one line and equal widths.
            tail.addView(activity.fit1(v), activity.u.lp(0, -2, 1f))
            return
        }
        tail.addView(v)
    }
    // This toggles which channel the dashboard EQ targets, with -1 meaning none.
    stripBtAdd(dashPageTg(activity, "EQ", activity.dashCh == i) { activity.dashCh = if (activity.dashCh == i) -1 else i; show(activity) })
    stripBtAdd(dashPageTg(activity, "Комп", cB.cOn) { activity.chTab = "comp"; app.velrerel.chanSheet(activity, i) })
    stripBtAdd(dashPageTg(activity, "Лим", cB.lOn) { activity.chTab = "lim"; app.velrerel.chanSheet(activity, i) })
    col.addView(tail)
    return col
}

private fun dashPageScene(activity: MainActivity, fine: Boolean, dCar: CarView, pick: () -> Pair<Boolean, Boolean>, prof: Boolean, rowHpx: Int): View {
    val col = activity.u.col(0, 6)
    col.background = activity.u.bgr(C.card, 12)
    col.setPadding(activity.u.dp(12), activity.u.dp(10), activity.u.dp(12), activity.u.dp(10))
    val title = capLabel(activity, if (activity.dashCh >= 0) L.t("Сцена") + " · " + L.t(activity.chShort[activity.dashCh]) else if (fine) L.t("Сцена") else L.t("Сцена · нажми динамик — его эквалайзер"))
    title.maxLines = 2
    col.addView(title)
    col.addView(dashPageSalonTitle(activity, pick))
    // A positive rowHpx fixes the car view height. Otherwise the view takes the remaining space by
    // weight.
    col.addView(dCar, if (rowHpx > 0) activity.u.lp(-1, rowHpx) else activity.u.lp(-1, 0, 1f))
    col.addView(if (activity.p.hp()) dashPageHpSeatRow(activity) else dashPageSeatRow(pick, activity))
    col.addView(dashPagePhaseRowOrNot(activity, prof))
    return col
}

private fun dashPageChRow(fine: Boolean, activity: MainActivity, vals: DoubleArray, bars: java.util.ArrayList<(DoubleArray, Double) -> Unit>, d: Double, i: Int): View {
    val locked = !fine && i >= 2
    val cc = if (locked) C.mut else C.corner[i]
    val row = activity.u.row(10, false)
    row.background = Skin.Line(C.card, activity.u.dp(14), activity.u.d, false)
    row.setPadding(activity.u.dp(10), activity.u.dp(4), activity.u.dp(12), activity.u.dp(4))
    row.minimumHeight = activity.u.touch
    row.alpha = if (locked) 0.5f else 1f
    row.setOnClickListener { activity.chTab = "main"; app.velrerel.chanSheet(activity, i) }

    val dot = View(activity).apply { background = activity.u.bgr(cc, 4, cc, 0) }
    row.addView(dot, LinearLayout.LayoutParams(activity.u.dp(6), activity.u.dp(26)))

    // In hp mode the level maps -24..+6 dB onto 0..1. For example, -9 dB gives (−9+24)/30 = 0.5.
    // Otherwise the bar shows the delay as a fraction of d.
    val bar = SegBar(activity).apply { color = cc; frac = (if (activity.p.hp()) (activity.chCorner(i).db + 24) / 30 else vals[i] / d).toFloat() }
    val col = activity.u.col(0, 3)
    col.addView(capLabel(activity, activity.chMid[i]).apply { setTextColor(cc) })
    col.addView(bar, activity.u.lp(-1, activity.u.dp(9)))
    row.addView(col, activity.u.lp(0, -2, 1f))

    val num = activity.u.text(if (activity.p.hp()) "%+.1f".format(activity.chCorner(i).db).replace('.', ',') else activity.ms2(vals[i]), 19, C.text, true)
    row.addView(num)
    row.addView(capLabel(activity, if (activity.p.hp()) "дБ" else "мс"))
    // Обновление задержки и полосы при пересчёте значений каналов.
    if (!activity.p.hp()) bars.add { a, dd -> num.text = activity.ms2(a[i]); bar.frac = (a[i] / dd).toFloat(); bar.invalidate() }
    return row
}
