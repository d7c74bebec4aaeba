package app.velrerel

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Headphone mode keeps its own set of corners.
 */
fun MainActivity.chCorner(i: Int): Corner = if (p.hp()) p.hpCorners[i] else p.corners[i]

/** Two decimals with a comma as the decimal separator. */
fun MainActivity.ms2(v: Double): String = String.format("%.2f", v).replace('.', ',')

/** A one-line summary of the current sound mode. */
fun MainActivity.modeName(): String {
    // Order matters: direct control wins over headphones, and headphones win over the chip and DSP
    // modes.
    return when {
        p.direct && p.huDelay -> "Прямое · чип"
        p.direct -> "Прямое управление"
        p.hp() -> "Наушники"
        p.huDelay && Ak7604.active(this) -> "4 канала · чип"
        p.huDelay -> "4 канала · DSP магнитолы"
        p.outCh == 4 -> "4 выхода Android"
        else -> when {
            p.matrix4 && p.matrixKind != "classic" && p.matrixPos == "fixed" -> "2 канала · матрица"
            p.matrix4 -> "2 канала · матрица (декодер)"
            else -> "2 канала"
        }
    }
}

/** A bordered card with padding. */
fun MainActivity.glassCard(pad: Int = 14): LinearLayout =
    u.col(0, 6).apply {
        background = u.plate(C.card, 22, C.line)
        // Vertical padding is 2 less than horizontal, so pad 14 gives 14 dp at the sides and 12 dp
        // at the top and bottom.
        setPadding(u.dp(pad), u.dp(pad - 2), u.dp(pad), u.dp(pad - 2))
    }

/** One line that shrinks instead of wrapping or clipping. */
fun MainActivity.fit1(v: TextView): TextView = v.apply {
    maxLines = 1
    ellipsize = null
    // The text may shrink to 60% of its current size, but never below 6 px. For example, 20 px
    // allows 12 to 20 px in 1 px steps.
    val hi = textSize.toInt().coerceAtLeast(8)
    setAutoSizeTextTypeUniformWithConfiguration(max(6, (hi * 0.6f).toInt()), hi, 1,
        android.util.TypedValue.COMPLEX_UNIT_PX)
}

/** A compact, one-line display label; uppercase unless the glass skin is on. */
fun MainActivity.capLabel(t: String, color: Int = C.mut, size: Number = 11) =
    u.text(t, size, color, true).apply {
        if (!Skin.glass) { isAllCaps = true; letterSpacing = 0.12f }
        maxLines = 1
    }

fun MainActivity.segBtn(t: String, on: Boolean, f: () -> Unit) =
    u.chip(t, on) { f() }

/** The orange legend shown under a curve that carries bass: explains the lines for the
 *  current bass.eqMode. Tapping it opens the bass page. null if bass is off. */
fun MainActivity.bassLegend(): View? {
    if (!p.bass.on) return null
    val text = when (p.bass.eqMode) {
        "max" ->
            L.t("Оранжевым — «Бас»: штрих — подъём эквалайзера, отданный «Басу» (не складывается), пунктир — итог с басом.")
        "cap" ->
            L.t("Оранжевым — «Бас»: пунктир — итог с басом, штрих — сколько «Баса» урезал общий предел.")
        else ->
            L.t("Оранжевым пунктиром — итог с «Басом» (поверх эквалайзера).")
    }
    return u.text(text, 11.5, 0xFFFF9A3D.toInt()).apply {
        setOnClickListener { navGo("sound:bass") }
    }
}

/** The equalizer panel on the dashboard: channel tabs, the general or per-channel curve and channel presets. */
fun MainActivity.eqPanel(master: View, fill: Boolean): LinearLayout {
    // With four separate channels every corner gets a tab; otherwise only the two sides.
    val fourCh = p.hp() || p.matrix4 || p.outCh == 4 || p.huDly
    // Two-channel layouts show only two tabs, so a remembered corner 2 or 3 folds onto the
    // matching side, 0 or 1, keeping the highlighted tab and chCorner in range.
    if (!fourCh && dashCh >= 2) dashCh -= 2
    return u.col(0, 6).apply {
        val tabs = u.flow(6)
        tabs.addView(
            u.btn("🎚 Весь эквалайзер", true) { openSheet(L.t("Эквалайзер")) { withListen(eqBody("eqS")) } })
        tabs.addView(u.chip("Общий", dashCh < 0) { dashCh = -1; show() })
        for (i in 0..3) {
            if (!fourCh && i >= 2) continue
            val lbl = if (!fourCh) arrayOf("Левая сторона", "Правая сторона")[i] else chShort[i]
            tabs.addView(u.chip(lbl, dashCh == i) { dashCh = i; show() })
        }
        tabs.addView(u.btn("⟲ Ровно") {
            if (dashCh < 0) { // general curve: flat, or the inverse of the site DSP curve when it is used
                val fr = Params.freqsN(p.nBands)
                // With the site DSP curve in use, "flat" means its inverse at each band frequency,
                // so the two cancel. Bands past the frequency list, and all bands without useDsp,
                // get 0.
                for (k in p.userN.indices) p.userN[k] = if (k < fr.size && p.useDsp) -Params.interpLog(ISO31, p.siteDsp, fr[k]) else 0.0
            } else {
                // A channel reset also clears bb and soft, not just the ten bands.
                val c = chCorner(dashCh); c.eq.fill(0.0); c.bb = 0.0; c.soft = 0.0
            }
            Engine.changed()
            Tip.show(this@eqPanel, L.t(if (dashCh < 0) "Общий эквалайзер — ровно" else "Эквалайзер канала — ровно"))
            show()
        })
        if (dashCh < 0 && !p.hp()) tabs.addView(
            u.chip("🚀 Буст к EQ", p.usePv) {
                p.usePv = !p.usePv; Engine.changed()
                val msg = if (p.usePv)
                    L.t("Буст к EQ включён: в среднем") + " +" +
                        String.format("%.1f", p.boostMean()).replace('.', ',') + " " + L.t("дБ") + " — " +
                        L.t(if (p.masterP.isEmpty()) "под твой эквалайзер" else "под пресет и твой эквалайзер")
                else
                    L.t("Буст к EQ выключен")
                Tip.show(this@eqPanel, msg); show()
            },
        )
        addView(tabs)
        if (dashCh < 0) {
            // With fill, zero height plus weight 1 takes the remaining space. Otherwise the height
            // is fixed at 120 dp.
            addView(master, if (fill) u.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) else u.lp(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(120)))
            bassLegend()?.let { addView(it) }
        } else {
            val corner = chCorner(dashCh)
            val pr = TouchEq(this@eqPanel, OCT10).apply {
                // The view edits a copy. Changes reach the corner only through onChange below.
                values = corner.eq.copyOf(); color = C.corner[dashCh]
                bass = if (p.bass.on && p.bass.eqMode == "max") Array(10) { k -> p.bassVis(OCT10[k], corner.eq[k],
                    true) } else null
                // The bass overlay depends on corner.eq, so it is rebuilt after every drag step.
                onChange = { i, v, last -> corner.eq[i] = v
                    bass = if (p.bass.on && p.bass.eqMode == "max") Array(10) { k -> p.bassVis(OCT10[k], corner.eq[k],
                        true) } else null
                    eqApply(last) }
            }
            addView(pr, if (fill) u.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) else u.lp(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(190)))
            if (p.bass.on && p.bass.eqMode == "max") bassLegend()?.let { addView(it) }
            val sel = ChPresets.selected(corner)
            val row = u.row(6)
            for (pre in ChPresets.all.filter { HpLabels.shown("chpr", it.id) }) row.addView(u.chip(
                pre.title,
                if (pre.id == "flat") sel.isEmpty() && ChPresets.match(corner) == "flat" else pre.id in sel,
            ) {
                ChPresets.toggle(corner, pre.id); p.pairFlt(dashCh); Engine.changed(); show()
            })
            addView(HorizontalScrollView(this@eqPanel).apply { isHorizontalScrollBarEnabled = false; addView(row) })
        }
    }
}
