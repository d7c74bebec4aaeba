/*
 * Builds the main sound dashboard as Android views on MainActivity, and supplies the small helpers
 * it uses: mode text, cards, one-line labels, the equalizer panel, channel tiles, strips, rows and
 * dials, seat and phase controls, and the collapsible header shade. dashPage assembles everything
 * into one column and fills two hooks. `live` redraws levels and compressor text from Procs.
 * `delayHooks` gets a callback that recomputes the shown delays and pushes them into every updater
 * collected in `bins`. Most controls change `p`, call Engine.changed, and rebuild the screen with
 * show(). So a control's view keeps no state of its own. The state is read again from `p` on each
 * rebuild. The last step moves the first two root children into a Shade, so it must run after the
 * root is fully built.
 */
package app.velrerel

import android.graphics.RectF
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Channel settings come from hpCorners in headphone mode and from corners otherwise, both indexed
 * 0..3. Every per-channel reader and writer here goes through this, so an edit always lands in the
 * set that is currently active.
 */
fun MainActivity.chCorner(i: Int): Corner = if (p.hp()) p.hpCorners[i] else p.corners[i]

/** Two decimals with a comma as the decimal separator. */
fun MainActivity.ms2(v: Double): String = String.format("%.2f", v).replace('.', ',')

/** A one-line summary of the current sound mode. */
fun MainActivity.modeName(): String {
    // The branches are checked in order, so earlier flags win. With both direct and huDelay set,
    // the result is the direct-with-chip label, even when headphone mode is also on. The matrix
    // labels are reached only when none of direct, hp, huDelay or outCh == 4 apply.
    return when {
        p.direct && p.huDelay -> "Прямое · чип"
        p.direct -> "Прямое управление"
        p.hp() -> "Наушники"
        p.huDelay && Ak7604.active(this) -> "4 канала · чип"
        p.huDelay -> "4 канала · DSP магнитолы"
        p.outCh == 4 -> "4 выхода Android"
        else -> when {
            // The "fixed matrix" label needs all three: matrix4 on, a matrixKind other than
            // "classic", and matrixPos "fixed". Any other matrix4 state falls to the decoder
            // label.
            p.matrix4 && p.matrixKind != "classic" && p.matrixPos == "fixed" -> "2 канала · матрица"
            p.matrix4 -> "2 канала · матрица (декодер)"
            else -> "2 канала"
        }
    }
}

/** A bordered card with padding. */
fun MainActivity.glassCard(pad: Int = 14): LinearLayout =
    u.col(0, 6).apply {
        // The rounded plate uses the card color and line color, with a 22 corner value. The
        // vertical padding is 2 less than the horizontal, so pad = 14 gives 14/12.
        background = u.plate(C.card, 22, C.line)
        setPadding(u.dp(pad), u.dp(pad - 2), u.dp(pad), u.dp(pad - 2))
    }

/** One line that shrinks instead of wrapping or clipping. */
fun MainActivity.fit1(v: TextView): TextView = v.apply {
    // Autosizing replaces wrapping and ellipsis. maxLines = 1 with ellipsize = null makes the text
    // shrink to fit instead of being cut.
    maxLines = 1
    ellipsize = null
    // The current text size in pixels becomes the upper bound, at least 8. The lower bound is 60%
    // of it, but not below 6. For example, 20 px autosizes between 12 and 20 in 1 px steps, and 5
    // px becomes the range 6..8.
    val hi = textSize.toInt().coerceAtLeast(8)
    setAutoSizeTextTypeUniformWithConfiguration(max(6, (hi * 0.6f).toInt()), hi, 1,
        android.util.TypedValue.COMPLEX_UNIT_PX)
}

/** A compact, one-line display label; uppercase unless the glass skin is on. */
fun MainActivity.capLabel(t: String, color: Int = C.mut, size: Number = 11) =
    u.text(t, size, color, true).apply {
        // Caps and wide letter spacing apply only outside the glass skin, so the same label reads
        // differently per skin.
        if (!Skin.glass) { isAllCaps = true; letterSpacing = 0.12f }
        maxLines = 1
    }

/**
 * A thin alias over u.chip, used by the seat, phase and EQ-source rows so they all share one
 * toggle look.
 */
fun MainActivity.segBtn(t: String, on: Boolean, f: () -> Unit) =
    u.chip(t, on) { f() }

/** The orange legend shown under a curve that carries bass: explains the lines for the
 *  current bass.eqMode. Tapping it opens the bass page. null if bass is off. */
fun MainActivity.bassLegend(): View? {
    // Returns null when bass is off, so callers can write `bassLegend()?.let { addView(it) }`
    // without an extra check.
    if (!p.bass.on) return null
    val text = when (p.bass.eqMode) {
        "max" ->
            L.t("Оранжевым — «Бас»: штрих — подъём эквалайзера, отданный «Басу» (не складывается), пунктир — итог с басом.")
        "cap" ->
            L.t("Оранжевым — «Бас»: пунктир — итог с басом, штрих — сколько «Баса» урезал общий предел.")
        else ->
            L.t("Оранжевым пунктиром — итог с «Басом» (поверх эквалайзера).")
    }
    // The text color is a fixed orange, not from C, to match the orange bass lines drawn on the
    // curves. Tapping the legend opens the "sound:bass" page.
    return u.text(text, 11.5, 0xFFFF9A3D.toInt()).apply {
        setOnClickListener { navGo("sound:bass") }
    }
}

/** The equalizer panel on the dashboard: channel tabs, the general or per-channel curve and channel presets. */
fun MainActivity.eqPanel(master: View, fill: Boolean): LinearLayout {
    // With four separate channels every corner gets a tab; otherwise only the two sides.
    val fourCh = p.hp() || p.matrix4 || p.outCh == 4 || p.huDly
    // dashCh is -1 for the general curve and 0..3 for a corner. When only two sides are shown, a
    // saved rear selection (2 or 3) is folded onto its side (0 or 1), so a tab is always lit.
    if (!fourCh && dashCh >= 2) dashCh -= 2
    return u.col(0, 6).apply {
        // The first button opens the full equalizer sheet. The chips switch dashCh and rebuild.
        // The order is: full EQ, general, channel tabs, flatten, then boost.
        val tabs = u.flow(6)
        tabs.addView(
            u.btn("🎚 Весь эквалайзер", true) { openSheet(L.t("Эквалайзер")) { withListen(eqBody("eqS")) } })
        tabs.addView(u.chip("Общий", dashCh < 0) { dashCh = -1; show() })
        for (i in 0..3) {
            if (!fourCh && i >= 2) continue
            // In two-side mode, tabs 0 and 1 are relabelled left/right side. In four-channel mode,
            // the chShort names are used.
            val lbl = if (!fourCh) arrayOf("Левая сторона", "Правая сторона")[i] else chShort[i]
            tabs.addView(u.chip(lbl, dashCh == i) { dashCh = i; show() })
        }
        // Flatten acts on whichever tab is selected. The general curve is reset and the boost chip
        // is left alone. A channel gets its 10 bands, bb and soft zeroed.
        tabs.addView(u.btn("⟲ Ровно") {
            if (dashCh < 0) { // general curve: flat, or the inverse of the site DSP curve when it is used
                val fr = Params.freqsN(p.nBands)
                // When useDsp is set, each user band gets minus the site DSP curve, interpolated
                // on a log scale from the ISO31 frequencies at that band's frequency. That cancels
                // the site curve instead of zeroing. The k < fr.size check sets any extra userN
                // entries to 0.
                for (k in p.userN.indices) p.userN[k] = if (k < fr.size && p.useDsp) -Params.interpLog(ISO31, p.siteDsp, fr[k]) else 0.0
            } else {
                val c = chCorner(dashCh); c.eq.fill(0.0); c.bb = 0.0; c.soft = 0.0
            }
            // Engine.changed runs before the toast and the rebuild, so the sound follows the new
            // curve even while the screen redraws.
            Engine.changed()
            Tip.show(this@eqPanel, L.t(if (dashCh < 0) "Общий эквалайзер — ровно" else "Эквалайзер канала — ровно"))
            show()
        })
        // The boost chip exists only on the general tab and outside headphone mode.
        if (dashCh < 0 && !p.hp()) tabs.addView(
            u.chip("🚀 Буст к EQ", p.usePv) {
                p.usePv = !p.usePv; Engine.changed()
                // The message includes p.boostMean() with one decimal and a comma. For example,
                // 2.35 prints as "+2,4". The wording depends on whether a master preset is set
                // (masterP non-empty).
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
            // With fill the curve takes the remaining height by weight 1. Otherwise it gets a
            // fixed 120 dp, and the channel curve below gets 190 dp.
            addView(master, if (fill) u.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) else u.lp(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(120)))
            bassLegend()?.let { addView(it) }
        } else {
            val corner = chCorner(dashCh)
            // The touch editor gets a copy of the corner's 10 octave values. Edits go back through
            // onChange, which writes corner.eq[i], recomputes the bass overlay from the new
            // values, and calls eqApply(last).
            val pr = TouchEq(this@eqPanel, OCT10).apply {
                values = corner.eq.copyOf(); color = C.corner[dashCh]
                // The bass overlay, one p.bassVis value per OCT10 band, is built only in "max"
                // mode. In the other modes bass is set to null and nothing extra is drawn.
                bass = if (p.bass.on && p.bass.eqMode == "max") Array(10) { k -> p.bassVis(OCT10[k], corner.eq[k],
                    true) } else null
                onChange = { i, v, last -> corner.eq[i] = v
                    bass = if (p.bass.on && p.bass.eqMode == "max") Array(10) { k -> p.bassVis(OCT10[k], corner.eq[k],
                        true) } else null
                    eqApply(last) }
            }
            addView(pr, if (fill) u.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) else u.lp(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(190)))
            if (p.bass.on && p.bass.eqMode == "max") bassLegend()?.let { addView(it) }
            val sel = ChPresets.selected(corner)
            val row = u.row(6)
            // Only presets that HpLabels.shown allows for "chpr" become chips. "flat" is lit when
            // nothing is selected and ChPresets.match reports the corner as flat. Every other chip
            // is lit when its id is in the selection.
            for (pre in ChPresets.all.filter { HpLabels.shown("chpr", it.id) }) row.addView(u.chip(
                pre.title,
                if (pre.id == "flat") sel.isEmpty() && ChPresets.match(corner) == "flat" else pre.id in sel,
            ) {
                // After a toggle, pairFlt(dashCh) runs before Engine.changed, so the engine sees
                // the paired filter state from the same change.
                ChPresets.toggle(corner, pre.id); p.pairFlt(dashCh); Engine.changed(); show()
            })
            addView(HorizontalScrollView(this@eqPanel).apply { isHorizontalScrollBarEnabled = false; addView(row) })
        }
    }
}

/**
 * The `live` tick for the pro layout. It sets the compressor line, feeds Procs.chLev to the meter
 * and the car view, and in the carbon skin writes the limiter cut into the view tagged "limT" that
 * dashPage added.
 */
private fun refreshDashPage(tvComp: TT, a: MainActivity, dsp: MeterView, car: CarView, limInd: LinearLayout) {
    // With the compressor off, or on and not quiet, the text is compNow(false). The silence label
    // is shown only when the compressor is on and quiet() holds.
    tvComp.text = if (!a.p.comp.on) a.compNow(false)
                  else if (a.quiet()) L.t("тишина") else a.compNow(false)
    dsp.levels = Procs.chLev; dsp.invalidate()
    car.levels = Procs.chLev; car.invalidate()
    if (Skin.carbon) limInd.findViewWithTag<TextView>("limT")?.text =
        if (a.p.lim.on) String.format("\u2212%.1f ", Procs.limCut).replace('.', ',') + L.t("дБ")
        else L.t("выкл")
}

/**
 * The `live` tick for the non-pro layout. It sets the compressor hint text and pushes a new
 * gain-reduction sample into the BarsView.
 */
private fun refreshBars(tvComp: TT, panel: BarsView, a: MainActivity, car: CarView) {
    tvComp.text = if (!a.p.comp.on) L.t("нажми, чтобы включить и выбрать пресет")
        else if (a.quiet()) L.t("нет звука — нечего сжимать") else L.t("сейчас сжимает") + " " + a.compNow(false)
    // Gain reduction is scaled so 12 dB maps to 1.0. For example, 6 dB pushes 0.5. Negative values
    // are clamped to 0, and values above 12 dB are not capped, so 18 dB pushes 1.5.
    panel.push((max(Procs.compRed, 0.0) / 12.0).toFloat())
    car.levels = Procs.chLev; car.invalidate()
}

/**
 * Adds the left and top of each view from v up to, but not including, stack, giving v's rectangle
 * in stack coordinates. Scroll offsets of the parents in between are not included. If stack is not
 * an ancestor, the walk stops when the parent is no longer a View.
 */
private fun relIn(stack: View, v: View): RectF {
    var x = 0f; var y = 0f; var cur: View? = v
    while (cur != null && cur != stack) {
        x += cur.left; y += cur.top
        cur = cur.parent as? View
    }
    return RectF(x, y, x + v.width, y + v.height)
}

private fun dashBtnRect(stack: View, titleRow: View): RectF? {
    val vg = titleRow as? ViewGroup ?: return null
    // Scans from the last child backwards and takes the first that is visible, has a background
    // and is clickable. That is the rightmost such button; in the dash header, the preset button.
    // Returns null if titleRow is not a ViewGroup or no child qualifies.
    val btn = (vg.childCount - 1 downTo 0).map { vg.getChildAt(it) }
        .firstOrNull { it.visibility == View.VISIBLE && it.background != null && it.isClickable }
    return btn?.let { relIn(stack, it) }
}

/**
 * One compact channel tile: a colored title with a muted unit suffix, and a large value (dB in
 * headphone mode, otherwise delay in ms). In delay mode it registers a barBins updater that
 * rewrites the number when delays change.
 */
private fun dashPageTile(a: MainActivity, bars: Boolean, heights: DoubleArray, SP: Int, barBins: ArrayList<(DoubleArray, Double) -> Unit>, i: Int): LinearLayout {
    return a.u.col(0, 0).apply {
        // With Dsp.on the tile uses a Dsp.Tile background in the channel color, a light typeface
        // and a value 3 larger. Otherwise it uses a plain plate.
        background = if (Dsp.on) Dsp.Tile(C.corner[i], a.u.d)
                     else a.u.plate(C.card2, 18, C.line)
        setPadding(a.u.dp(if (a.lowScreen()) 9 else 13), a.u.dp(9), a.u.dp(if (a.lowScreen()) 9 else 13), a.u.dp(9))
        // Rear tiles (i ≥ 2) are drawn at 45% opacity when `bars` is false. dashPage passes `fine`
        // here, so rear channels look inactive outside four-channel modes.
        alpha = if (bars || i < 2) 1f else 0.45f
        val sub = L.t(if (a.p.hp()) "дБ" else "мс")
        val title = L.t(a.chShort[i])
        addView(a.fit1(a.u.text(SpannableString("$title · $sub").apply {
            // The span starts at title.length, so only " · unit" is muted and the channel name
            // keeps the channel color.
            setSpan(ForegroundColorSpan(C.mut), title.length, length, 0)
        }, 12, C.corner[i], true)), a.u.lp(MATCH_PARENT, WRAP_CONTENT))
        val tv = a.u.text(if (a.p.hp()) String.format("%+.1f", a.chCorner(i).db).replace('.', ',') else a.ms2(heights[i]), if (Dsp.on) SP + 3 else SP, C.text, !Dsp.on)
        tv.maxLines = 1
        if (Dsp.on) tv.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        if (!a.p.hp()) barBins.add { h, _ -> tv.text = a.ms2(h[i]) }
        addView(tv)
        setOnClickListener { a.chTab = "main"; a.chanSheet(i) }   // tile opens the channel sheet
    }
}

/** Moves the first [n] children of [root] into a collapsible header shown by a [Shade];
 *  returns the shade, its grip view and the header column. */
fun MainActivity.dashHead(root: LinearLayout, n: Int): Triple<app.velrerel.Shade, View, LinearLayout> {
    // logoRow becomes the header column. Its side padding copies the root's, so moved rows stay
    // aligned with the rest of the page.
    val logoRow = u.col(0, 8).apply { setPadding(root.paddingLeft, u.dp(12), root.paddingRight, u.dp(14)) }
    // Moves up to n leading children, each time taking child 0. It stops once the root has one
    // child left, so the root is never emptied. `under` keeps the moved views in order for the
    // logo geometry below.
    val under = ArrayList<View>(); repeat(n) { if (root.childCount > 1) { val v = root.getChildAt(0); root.removeViewAt(0); logoRow.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); under += v } }
    // The root's top padding is cut to at most 4 dp because its top rows now live in the shade.
    root.setPadding(root.paddingLeft, min(root.paddingTop, u.dp(4)), root.paddingRight, root.paddingBottom)    // top padding capped at 4dp
    val cr = u.dp(22).toFloat()
    // header column and logo share one stack
    val stack = android.widget.FrameLayout(this)
    // shadeMax is 110 in landscape and 150 otherwise. It is used only by the portrait logo branch
    // below.
    val shadeMax = if (resources.configuration.screenWidthDp > resources.configuration.screenHeightDp) 110f else 150f
    val landscape = resources.configuration.screenWidthDp > resources.configuration.screenHeightDp
    val modeV = under.getOrNull(1)               // second moved child
    // Landscape needs at least two moved children. The second is wrapped in a horizontal row at
    // 54% width next to an empty 46% spacer, so the logo can sit in the freed right part.
    if (landscape && modeV != null) {
        // landscape: the second child gets its own horizontal row next to an empty spacer, the logo is drawn over the stack
        val ii = logoRow.indexOfChild(modeV); logoRow.removeView(modeV)
        val lr = LinearLayout(this); lr.orientation = LinearLayout.HORIZONTAL
        lr.addView(modeV, LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.54f))
        lr.addView(android.view.View(this), LinearLayout.LayoutParams(0, 1, 0.46f))
        logoRow.addView(lr, ii, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // In landscape the logo fills the whole stack as an overlay. Its drawing area and button
        // rectangle are lambdas measured in stack coordinates at draw time, since the sizes are
        // only known after layout.
        val logo = ShadeLogo(this, u.d, false)
        stack.addView(logo, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        logo.area = { dashLogoArea(stack, under.first(), modeV, lr) }
        logo.btn = { dashBtnRect(stack, under.first()) }
        // Any relayout of the header moves the rows that area and btn measure, so the overlay is
        // invalidated to redraw at the new positions.
        logoRow.addOnLayoutChangeListener { _,_,_,_,_,_,_,_,_ -> logo.invalidate() }   // redraw the logo whenever the header is laid out again
    } else {
        // In portrait the logo is just another row in the header column, capped at shadeMax and
        // with 4 dp top padding.
        val logo = ShadeLogo(this, u.d, true).apply { hMax = shadeMax; setPadding(0, u.dp(4), 0, 0) }
        logoRow.addView(logo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    stack.addView(logoRow, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    // The header scrolls inside a ScrollView with no scrollbar or overscroll effect. Its ShadeFace
    // background has corner radius cr, and clipToOutline clips content to that rounded shape.
    val stub = android.widget.ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; background = ShadeFace(resources, u.d, cr); clipToOutline = true; addView(stack, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
    val tease = u.dp(18)
    // grip strip at the bottom: a thin dimmed pill, the whole strip toggles the shade
    val grip = android.view.View(this).apply { background = u.bgr((C.mut and 0x00FFFFFF) or (0x99 shl 24), 99, 0, 0) }
    // The whole 18 dp strip is the touch target; the 40×4 dp pill is only its centered mark.
    val zone = android.widget.FrameLayout(this).apply { isClickable = true; contentDescription = L.t("Показать или спрятать кнопки сверху"); addView(grip, android.widget.FrameLayout.LayoutParams(u.dp(40), u.dp(4), Gravity.CENTER)) }
    val shade = app.velrerel.Shade(this, u.d, tease, android.widget.FrameLayout(this).apply { clipChildren = false
        // The bottom margin equal to tease keeps the header content above the strip. The strip is
        // pinned to the bottom, so it stays visible when the shade is closed.
        addView(stub, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = tease })
        addView(zone, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, tease, Gravity.BOTTOM)) }, stub)
    zone.setOnClickListener { shade.settle(!shade.open) }    // tapping the strip toggles open/closed
    // The open state is restored from dashHeadOpen and saved back on every change, so rebuilding
    // the page with show() keeps the shade as the user left it.
    shade.setOpenNow(dashHeadOpen)
    shade.onState = { dashHeadOpen = it }   // remember the open state for the next build
    dashShade = shade
    return Triple(shade, grip, logoRow)
}

/** Logo area in [stack] coordinates: from past the content of [modes] to the stack's right edge,
 *  from the top of [titleRow] to the bottom of [mrow]; null before the stack is laid out. */
private fun MainActivity.dashLogoArea(stack: View, titleRow: View, modes: View, mrow: View): RectF? {
    // A width of 0 means the stack has not been laid out yet. Returning null then tells the logo
    // there is nowhere to draw.
    if (stack.width <= 0) return null
    val top = relIn(stack, titleRow).top
    val bot = relIn(stack, mrow).bottom
    // The left edge is 24 dp past the rightmost visible content of the modes view. The right edge
    // is 16 dp inside the stack. If modes is hidden, the area starts at 24 dp.
    val flowRight = dashLogoAreaRight(stack, modes) + u.dp(24)
    return RectF(flowRight, top, stack.width - u.dp(16).toFloat(), bot)
}

/** Rightmost visible content edge of [v] in [stack] coordinates; 0 when [v] is not visible. */
private fun dashLogoAreaRight(stack: View, v: View): Float {
    // Hidden views count as 0, so they never push the logo area right. A ViewGroup whose children
    // are all hidden also yields 0.
    if (v.visibility != View.VISIBLE) return 0f
    when (v) {
        is android.widget.TextView -> {
            // without a background, use where the text actually ends rather than the view's bounds
            val l = v.layout
            // For a plain text view with a layout, the widest line end plus the total left padding
            // gives where the glyphs stop. A short label in a wide view then frees the space after
            // its text. A view with a background, or with no layout yet, uses its full right edge.
            if (v.background == null && l != null) {
                var x = 0f
                for (i in 0 until l.lineCount) x = max(x, l.getLineRight(i))
                return relIn(stack, v).left + v.totalPaddingLeft + x
            }
            return relIn(stack, v).right
        }
        is ViewGroup -> {
            var x = 0f
            // Recurses into every child and keeps the largest right edge, so nested chip rows
            // report their rightmost visible chip.
            for (i in 0 until v.childCount) x = max(x, dashLogoAreaRight(stack, v.getChildAt(i)))
            return x
        }
        else -> return relIn(stack, v).right
    }
}

/**
 * Seat presets for the delay model. `function` returns (listener at the driver seat, listener
 * centered), and those flags decide which chip is lit.
 */
private fun MainActivity.seatRow(function: () -> Pair<Boolean, Boolean>): View {
    val pair = function()
    val driverSeat = pair.first
    val centerSeat = pair.second
    val flow = u.flow(6)
    flow.addView(segBtn("Водитель", driverSeat) {
        (1..3).forEach {
            p.head[it - 1] = p.siteHead.get(it - 1)
        }
        p.delaySrc = "head"
        p.headDelays()
        Engine.changed()
        show(this)
    })
    flow.addView(segBtn("Центр", centerSeat) {
        // The center preset changes only head[0] and keeps the other coordinates.
        p.head[0] = 0.0
        p.delaySrc = "head"
        p.headDelays()
        Engine.changed()
        show(this)
    })
    // "Своё место" is lit when delays come from the head position and neither preset matches.
    // Tapping it only shows a hint, because a custom seat is set by dragging on the car view.
    flow.addView(segBtn("Своё место", p.delaySrc == "head" && !driverSeat && !centerSeat) {
        Tip.show(this, L.t("Потяни пальцем кружок слушателя или любой динамик на схеме — задержки пересчитаются сами. «Цифры с сайта» вернут и слушателя, и динамики как на сайте."), true)
    })
    // The site chip is lit only while delays come from the site and no speaker has been moved.
    flow.addView(segBtn("Цифры с сайта", p.delaySrc == "site" && !p.spkMoved) {
        siteDelaysNow()
        show(this)
    })
    return flow
}

private fun MainActivity.hpSeatRow(): View {
    val flow = u.flow(6)
    // The reset chip is lit when the headphone layout is unmoved and the rotation is within ±0.5°.
    // It resets the positions and zeroes the rotation.
    flow.addView(segBtn("↺ На место", !p.hpMoved() && abs(p.hpRot) < 0.5) {
        p.hpReset()
        p.hpRot = 0.0
        Engine.changed()
        show(this)
    })
    flow.addView(segBtn("⟲ 15°", false) { hpSeatRowTurn(15.0) })
    flow.addView(segBtn("⟳ 15°", false) { hpSeatRowTurn(-15.0) })
    // The label shows the rounded rotation with its direction. For example, hpRot 30 shows "⟲ 30°"
    // and -45 shows "⟳ 45°". Within ±0.5° it shows the straight label, and the chip is lit.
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
    // Snaps tiny leftovers to exactly 0, so the "straight" chip test (|hpRot| < 0.5) matches after
    // turning back.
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
        // With all false, only channels 0 and 1 get chips, labelled with the short left/right
        // names. Otherwise every channel uses its chShort name.
        if (all || it < 2) {
            val cc = chCorner(it)
            val short: Array<String> = arrayOf("Лев.", "Прав.")
            val label: String = if (!all) short.get(it) else chShort.get(it)
            flow.addView(segBtn(L.t(label), cc.inv) {
                // The chip flips the corner's polarity flag in the active corner set. The toast
                // names the channel by its full chFull name and gives the new phase.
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
    // The range is -24..24 dB in 0.5 steps. The label reads "как есть" within ±0.05 of zero; other
    // values use a signed one-decimal format in the default locale. Each move sets outGainDb and
    // calls eqApply with the slider's final flag.
    return u.slider("Громкость DSP", -24.0, 24.0, 0.5, p.outGainDb, { if (abs(it) < 0.05) L.t("как есть") else String.format("%+.1f " + L.t("дБ"), it) }) { v, f ->
        p.outGainDb = v
        eqApply(f)
    }
}

/**
 * A round dial per channel. In headphone mode it shows dB; otherwise it shows delay with frac =
 * delay / max. In delay mode it adds to lblRef an updater that rewrites the value and fraction
 * from fresh delays.
 */
private fun MainActivity.dial(ourEq: Boolean, dly: DoubleArray, max: Double, dialRef: ArrayList<DialView>, lblRef: ArrayList<Function2<DoubleArray, Double, Unit>>, i: Int): DialView {
    val d = DialView(this)
    // Rear dials are muted gray when ourEq is false. dashPage passes `fine`, so this matches the
    // dimmed rear tiles and rows.
    d.color = if (!ourEq && i >= 2) C.mut else C.corner.get(i)
    d.label = L.t(chMid.get(i))
    d.value = if (p.hp()) String.format("%+.1f", chCorner(i).db).replace('.', ',') else ms2(dly.get(i))
    d.unit = L.t(if (p.hp()) "дБ" else "мс")
    val v0: Double
    val mx: Double
    if (p.hp()) {
        // Headphone gain maps -24..+6 dB onto 0..1: frac = (db + 24) / 30. For example, -9 dB
        // gives 0.5 and +6 dB gives 1.0.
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
    // The updater receives the new delay array and its max, so the dial keeps the same scale as
    // the other channels after a delay change.
    if (!p.hp()) lblRef.add { dd, mx ->
        d.value = ms2(dd.get(i))
        d.frac = (dd.get(i) / mx).toFloat()
        d.invalidate()
    }
    return d
}

private fun MainActivity.salonTitle(seat: () -> Pair<Boolean, Boolean>): TextView {
    // The subtitle checks the delay source in order: site, manual, then the seat flags from
    // seat(), which may be called twice. The head-unit DSP prefix is added only when huDelay is
    // set.
    return u.text(if (p.hp()) "Наушники · 4 виртуальных канала" else (if (p.huDelay) L.t("Задержки → DSP магнитолы") + " · " else "") + "Салон · " + L.t(if (p.delaySrc == "site") "задержки с сайта" else if (p.delaySrc == "manual") "задержки выставлены вручную" else if (seat().first) "слушатель на месте водителя" else if (seat().second) "слушатель по центру" else "своё место слушателя"), 12.5, C.mut, true)
}

private fun MainActivity.eqSrcBtns(wide: Boolean = false): View {
    val g: ViewGroup = if (wide) u.row(6) else u.flow(6)
    // The chip EQ counts as active only when both p.eqChip and chipOk() hold. That keeps the
    // Android and linear-phase chips from lighting together with it.
    val chipOn = p.eqChip && chipOk()
    if (chipOk()) g.addView(eqChipBtn())
    // The same "Android EQ" choice is labelled "Движок" while ShizukuBridge.looping is true.
    // Picking it clears both linear phase and chip.
    g.addView(segBtn(if (ShizukuBridge.looping) "Движок" else "Android", !p.eqLin && !chipOn) {
        p.eqLin = false
        p.eqChip = false
        Engine.changed()
        show(this)
    })
    // The linear-phase chip appears in direct mode or when Caps says the app engine runs or can
    // run. In direct mode it is dimmed to 45% and only explains why it is unavailable.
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
        if (p.direct) bb.setAlpha(0.45f)
        g.addView(bb)
    }
    // Dynamic EQ toggles on its own and does not touch eqLin or eqChip, so it can be on with any
    // EQ source.
    g.addView(segBtn("Динамический", p.eqDyn) {
        p.eqDyn = !p.eqDyn
        Engine.changed()
        Tip.show(this, L.t(if (p.eqDyn) "Динамический EQ включён — поверх кривой (настройки — в «Эквалайзере»)" else "Динамический EQ выключен — кривая осталась"))
        show(this)
    })
    return g
}

private fun MainActivity.eqSrcHint(): TextView {
    // The headphone hint drops the sentence about linear phase and the head unit's EQ.
    return u.text(L.t(if (p.hp()) "Кто делает EQ. При смене на миг может щёлкнуть или чуть измениться громкость." else "Кто делает EQ. При смене на миг может щёлкнуть или чуть измениться громкость. Линейная фаза: EQ делает движок, а EQ магнитолы стоит ровно."), 11.5, C.mut)
}

private fun MainActivity.eqSrcBlock(): View {
    val b = u.col(0, 4)
    b.addView(eqSrcBtns())
    b.addView(eqSrcHint())
    return b
}

/**
 * Two non-breaking spaces keep the "›" on the same line as the preset name.
 */
private fun dashPagePresetBtn(activity: MainActivity): View = activity.u.btn(L.t("Пресет:") + " " + activity.masterName() + "\u00A0\u00A0" + "›") { activity.go("presets") }

private fun dashPageLimLine(activity: MainActivity, s: String): View {
    val tv = activity.u.text(L.t("Лимитер:") + " " + s, 12, C.mut)
    tv.setPadding(0, activity.u.dp(5), 0, activity.u.dp(5))
    // Tapping the limiter line opens the limiter tab in a sheet, not a page.
    tv.setOnClickListener { activity.openSheet(L.t("Лимитер")) { activity.limTab() } }
    return tv
}

/**
 * Headphone mode gets the rotation row and otherwise the seat-preset row. The phase row follows,
 * or its hidden placeholder.
 */
private fun dashPageSeatBlock(activity: MainActivity, pick: () -> Pair<Boolean, Boolean>, fine: Boolean): View {
    val col = activity.u.col(0, 4)
    col.addView(if (activity.p.hp()) activity.hpSeatRow() else activity.seatRow(pick))
    col.addView(activity.phaseRowOrNot(fine))
    return col
}


// Маленькая кнопка-тумблер строки канала. activeAcc = true — акцентная заливка (тумблер вкл).
private fun dashPageTg(activity: MainActivity, label: String, activeAcc: Boolean, onClick: () -> Unit): TT =
    TT(activity).apply {
        // Ui.k scales the 12 sp base, so these toggles grow with the app's global text factor.
        text = label; textSize = Ui.k * 12f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setPadding(activity.u.dp(9), activity.u.dp(5), activity.u.dp(9), activity.u.dp(5))
        minWidth = activity.u.dp(34); minHeight = activity.u.dp(32)
        // Active toggles use the accent fill, with a text color from Skin.onColor for contrast.
        // Inactive ones use card2 with muted text.
        setTextColor(if (activeAcc) Skin.onColor(C.acc) else C.mut)
        background = activity.u.bgr(if (activeAcc) C.acc else C.card2, 6, C.line, 0)
        setOnClickListener { onClick() }
    }


private fun dashPageKv(activity: MainActivity, key: String, value: String, onClick: () -> Unit): KvRow =
    KvRow(activity, activity.u.dp(6)).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = activity.u.bgr(C.bg, 7, C.line, 0)
        setPadding(activity.u.dp(8), activity.u.dp(5), activity.u.dp(8), activity.u.dp(5))
        // The key takes the free width and the value comes second. dashPageStrip relies on the
        // value being child 1 to update the level text in place.
        addView(activity.u.text(key, 11, C.mut), activity.u.lp(0, -2, 1f))
        addView(activity.u.text(value, 13.5, C.text, true).apply { maxLines = 1 })
        setOnClickListener { onClick() }
    }


// Полоса одного канала: заголовок с S/M/Ø, индикатор уровня, фейдер, параметры и кнопки EQ/Комп/Лим.
// compact=true — кнопки растягиваются по ширине и ужимаются под неё.
private fun dashPageStrip(activity: MainActivity, fine: Boolean, bars: java.util.ArrayList<VuBar>, prof: Boolean,
                    vals: DoubleArray, i: Int, compact: Boolean = false): View {
    // Channel strip for the pro layout. Rear strips are locked, drawn at 45% opacity, when the
    // mode is not four-channel; their buttons still work.
    val cB = activity.chCorner(i)
    val locked = !fine && i >= 2
    val col = activity.u.col(0, 6)
    col.background = activity.u.bgr(C.card, 12)
    val pd = activity.u.dp(if (compact) 8 else 10)
    col.setPadding(pd, pd, pd, pd)
    col.alpha = if (locked) 0.45f else 1f
    val head = activity.u.row(4)
    // In compact mode each header toggle gets weight 1 so they share the width, and the channel
    // name moves to its own line above.
    fun stripHdAdd(v: View) = if (compact) head.addView(v, activity.u.lp(0, -2, 1f)) else head.addView(v)
    if (compact) col.addView(activity.u.text(activity.chShort[i], 15, C.corner[i], true))
    else head.addView(activity.u.text(activity.chShort[i], 15, C.corner[i], true), activity.u.lp(0, -2, 1f))
    // Solo picks this channel, or clears it to -1 if it was already soloed, so at most one channel
    // is soloed. Engine.changed is called with false here, unlike the mute and phase toggles.
    stripHdAdd(dashPageTg(activity, "S", activity.p.solo == i) { activity.p.solo = if (activity.p.solo == i) -1 else i; Engine.changed(false); show(activity) })
    stripHdAdd(dashPageTg(activity, "M", cB.mute) { cB.mute = !cB.mute; Engine.changed(); show(activity) })
    stripHdAdd(dashPageTg(activity, "Ø", cB.inv) { cB.inv = !cB.inv; Engine.changed(); show(activity) })
    col.addView(head)

    val row = activity.u.row(8, false)
    val vu = VuBar(activity).apply { color = C.corner[i]; ch = i }; bars.add(vu)
    row.addView(vu, LinearLayout.LayoutParams(activity.u.dp(9), activity.u.dp(if (prof) 66 else 74)))
    // The level uses String.format through Kotlin's format with the default locale, then a
    // dot-to-comma swap, matching the dB text in the other views.
    val fd = "%+.1f".format(cB.db)
    val gkv = dashPageKv(activity, "Уровень", fd.replace('.', ',') + " " + L.t("дБ")) {
        activity.chTab = "main"; activity.chanSheet(i)
    }
    // The fader shows the level clamped to -24..+6 dB without changing cB.db. Dragging writes
    // cB.db, updates the level row's value text (child 1) and calls eqApply. The screen is rebuilt
    // only on the final event.
    val gFad = FaderView(activity).apply { value = cB.db.coerceIn(-24.0, 6.0)
        onChange = { v, fin -> cB.db = v; (gkv.getChildAt(1) as TextView).text = "%+.1f".format(v).replace('.', ',') + " " + L.t("дБ"); activity.eqApply(fin); if (fin) show(activity) } }
    row.addView(gFad, LinearLayout.LayoutParams(activity.u.dp(30), activity.u.dp(if (prof) 66 else 74)))
    val kvCol = activity.u.col(0, 4)
    if (!activity.p.hp()) kvCol.addView(dashPageKv(activity, "Задержка", activity.ms2(vals[i]) + " " + L.t("мс")) {
        activity.chTab = "main"; activity.chanSheet(i) })
    kvCol.addView(gkv)
    // The high-pass row is added only in the pro layout, outside compact mode and not on low
    // screens. A cut-off of 0 or less shows "—".
    if (prof && !compact && !activity.lowScreen()) {
        val hpTxt = if (cB.hp > 0) "${cB.hp.roundToInt()} " + L.t("Гц") else "—"
        kvCol.addView(dashPageKv(activity, "ФВЧ", hpTxt) { activity.chTab = "flt"; activity.chanSheet(i) })
    }
    row.addView(kvCol, activity.u.lp(0, -2, 1f))
    col.addView(row)
    // Without the pro layout, a 26 dp mini curve of the channel's 10 bands is added. Tapping it
    // selects this channel in the equalizer panel.
    if (!prof) {
        val mini = CurveView(activity).apply {
            spectrum = false
            val a = DoubleArray(10) { cB.eq[it].toDouble() }
            values = a; setOnClickListener { activity.dashCh = i; show(activity) }
        }
        col.addView(mini, activity.u.lp(ViewGroup.LayoutParams.MATCH_PARENT, activity.u.dp(26)))
    }
    val tail = activity.u.row(4)
    fun stripBtAdd(v: TextView) {
        // In compact mode the bottom buttons get narrow padding, one line, auto-shrinking text and
        // equal weights, so three fit across a narrow strip.
        if (compact) {
            v.setPadding(activity.u.dp(3), v.paddingTop, activity.u.dp(3), v.paddingBottom)
            v.maxLines = 1
            tail.addView(activity.fit1(v), activity.u.lp(0, -2, 1f))
            return
        }
        tail.addView(v)
    }
    // The EQ button toggles this channel in the dashboard equalizer panel. The compressor and
    // limiter buttons open the channel sheet on their tabs.
    stripBtAdd(dashPageTg(activity, "EQ", activity.dashCh == i) { activity.dashCh = if (activity.dashCh == i) -1 else i; show(activity) })
    stripBtAdd(dashPageTg(activity, "Комп", cB.cOn) { activity.chTab = "comp"; activity.chanSheet(i) })
    stripBtAdd(dashPageTg(activity, "Лим", cB.lOn) { activity.chTab = "lim"; activity.chanSheet(i) })
    col.addView(tail)
    return col
}

private fun dashPageScene(activity: MainActivity, fine: Boolean, dCar: CarView, pick: () -> Pair<Boolean, Boolean>, prof: Boolean, rowHpx: Int): View {
    val col = activity.u.col(0, 6)
    col.background = activity.u.bgr(C.card, 12)
    col.setPadding(activity.u.dp(12), activity.u.dp(10), activity.u.dp(12), activity.u.dp(10))
    // The title names the selected channel when one is chosen. In two-side mode it also hints that
    // tapping a speaker opens its equalizer.
    val title = activity.capLabel(if (activity.dashCh >= 0) L.t("Сцена") + " · " + L.t(activity.chShort[activity.dashCh]) else if (fine) L.t("Сцена") else L.t("Сцена · нажми динамик — его эквалайзер"))
    title.maxLines = 2
    col.addView(title)
    col.addView(activity.salonTitle(pick))
    // A positive rowHpx gives the car view a fixed height; otherwise it takes the remaining space
    // by weight.
    col.addView(dCar, if (rowHpx > 0) activity.u.lp(-1, rowHpx) else activity.u.lp(-1, 0, 1f))
    col.addView(if (activity.p.hp()) activity.hpSeatRow() else activity.seatRow(pick))
    col.addView(activity.phaseRowOrNot(prof))
    return col
}

private fun dashPageChRow(fine: Boolean, activity: MainActivity, vals: DoubleArray, bars: java.util.ArrayList<(DoubleArray, Double) -> Unit>, d: Double, i: Int): View {
    val locked = !fine && i >= 2
    // Locked rear rows use the muted color for the dot, label and bar, and the whole row is drawn
    // at 50% opacity.
    val cc = if (locked) C.mut else C.corner[i]
    val row = activity.u.row(10, false)
    row.background = Skin.Line(C.card, activity.u.dp(14).toFloat(), activity.u.d, false)
    row.setPadding(activity.u.dp(10), activity.u.dp(4), activity.u.dp(12), activity.u.dp(4))
    row.minimumHeight = activity.u.touch
    row.alpha = if (locked) 0.5f else 1f
    row.setOnClickListener { activity.chTab = "main"; activity.chanSheet(i) }

    val dot = View(activity).apply { background = activity.u.bgr(cc, 4, cc, 0) }
    row.addView(dot, LinearLayout.LayoutParams(activity.u.dp(6), activity.u.dp(26)))

    // The bar fraction is (db + 24) / 30 in headphone mode, or the delay divided by d. d is the
    // largest of the four delays and at least 1, so the longest delay fills the bar.
    val bar = SegBar(activity).apply { color = cc; frac = (if (activity.p.hp()) (activity.chCorner(i).db + 24) / 30 else vals[i] / d).toFloat() }
    val col = activity.u.col(0, 3)
    col.addView(activity.capLabel(activity.chMid[i]).apply { setTextColor(cc) })
    col.addView(bar, activity.u.lp(-1, activity.u.dp(9)))
    row.addView(col, activity.u.lp(0, -2, 1f))

    val num = activity.u.text(if (activity.p.hp()) "%+.1f".format(activity.chCorner(i).db).replace('.', ',') else activity.ms2(vals[i]), 19, C.text, true)
    row.addView(num)
    row.addView(activity.capLabel(if (activity.p.hp()) "дБ" else "мс"))
    // Обновление задержки и полосы при пересчёте значений каналов.
    if (!activity.p.hp()) bars.add { a, dd -> num.text = activity.ms2(a[i]); bar.frac = (a[i] / dd).toFloat(); bar.invalidate() }
    return row
}

/**
 * Главный экран «Сцена»: шапка в шторке (пресет, «Слушаю»), значения каналов (плитки, полосы,
 * строки или циферблаты — по виду и экрану), схема салона со слушателем, эквалайзер, источник EQ,
 * громкость, компрессор и лимитер. live обновляет уровни, delayHooks — цифры задержек.
 */
fun MainActivity.dashPage(): View {
    // prof (PathCol.ext) selects the strip layout and the meter. fine marks four-channel modes
    // where rear channels are real. compact follows lowScreen().
    val prof = PathCol.ext
    val fine = p.hp() || p.matrix4 || p.outCh == 4 || p.huDly
    val compact = lowScreen()
    val root = u.col(14, 10)
    val head = u.row(8).apply {
        addView(capLabel(L.t("Сцена") + " · " + L.t(modeName()), C.text, 13), u.lp(0, -2, 1f))
        addView(dashPagePresetBtn(this@dashPage))
    }
    root.addView(head)
    // The second root child is the row of fill pills and listen chips. Together with the head row,
    // it is what dashHead moves into the shade.
    root.addView(u.flow(6).apply { fillPills(this); listenChips().forEach { addView(it) } })
    remoteBanner()?.let { root.addView(it) }
    val vals = shownDelays()
    // The scale is the largest of the first four delays and never below 1, so the bars and dials
    // never divide by zero. For example, delays 0.8, 1.6, 3.2, 2.0 give 3.2, and all zeros give
    // 1.0.
    val mx = maxOf(vals.take(4).maxOrNull() ?: 0.0, 1.0)
    val bins = ArrayList<(DoubleArray, Double) -> Unit>()
    // "Driver" means delays come from the head position and all three head coordinates are within
    // 0.02 of the site head.
    val driver = p.delaySrc == "head" && (0..2).all { abs(p.head[it] - p.siteHead[it]) < 0.02 }
    // Centered means head[0] is within 0.02 of 0 and not driver. driver is computed once per
    // build, which is enough because every seat change rebuilds the page.
    val pick = { Pair(driver, p.delaySrc == "head" && abs(p.head[0]) < 0.02 && !driver) }
    val vus = ArrayList<VuBar>()
    // The branches are checked in order: pro strips, then compact rows, then dials when Dsp.on,
    // then plain tiles. Only the first matching layout is built.
    when {
        prof -> root.addView(u.row(8, false).apply {
            for (i in 0..3) addView(dashPageStrip(this@dashPage, fine, vus, prof, vals, i, compact || !isWide()), u.lp(0, -2, 1f)) })
        compact -> for (i in 0..3) root.addView(dashPageChRow(fine, this, vals, bins, mx, i))
        Dsp.on -> root.addView(u.row(8).apply { val dials = ArrayList<DialView>()
            for (i in 0..3) addView(dial(fine, vals, mx, dials, bins, i), u.lp(0, u.dp(96), 1f)) })
        else -> root.addView(u.row(8).apply {
            for (i in 0..3) addView(dashPageTile(this@dashPage, fine, vals, 22, bins, i), u.lp(0, -2, 1f)) })
    }
    val car = CarView(this).apply {
        selfAnim = true
        // carW outside 1.2..2.6 falls back to 1.8. zMax is at least 2.8 and at least 0.6 beyond
        // either rear speaker's z, so the rear speakers stay inside the drawing.
        carW = if (p.carW in 1.2..2.6) p.carW else 1.8
        zMax = maxOf(2.8, p.spk[2][2] + 0.6, p.spk[3][2] + 0.6)
        // The car view stores each speaker as (x, z), taken from p.spk indices 0 and 2. Rear
        // speakers are shown muted when the mode is not four-channel, even if their channel is not
        // muted.
        for (i in 0..3) { spk[i][0] = p.spk[i][0]; spk[i][1] = p.spk[i][2]; mute[i] = chCorner(i).mute || (!fine && i >= 2) }
        hx = p.head[0]; hz = p.head[2]; sel = dashCh
        canDrag = !p.hp()
        // In two-side mode, a tap on a rear speaker opens its side's channel. For example, speaker
        // 3 gives 3 % 2 = 1.
        onSpeaker = { i -> chTab = "main"; chanSheet(if (fine) i else i % 2) }
        // Dragging the listener writes x and z, switches the source to "head" and recomputes
        // delays. A live event calls show(); the other event calls updateTiles().
        onHead = { x, z, live -> p.head[0] = x; p.head[2] = z; p.delaySrc = "head"
            p.headDelays(); Engine.changed(live); if (live) show() else updateTiles() }
    }
    root.addView(dashPageScene(this, fine, car, pick, prof, u.dp(if (compact) 170 else 230)))
    val master = CurveView(this).apply {
        val fr = Params.freqsN(p.nBands)
        // Resamples the user curve from its nBands frequencies onto the 31 ISO bands with log
        // interpolation, so the master view always shows 31 points.
        values = DoubleArray(31) { Params.interpLog(fr, p.userN, ISO31[it]) }
        setOnClickListener { openSheet(L.t("Эквалайзер")) { withListen(eqBody("eqS")) } }
    }
    root.addView(glassCard().apply { addView(eqPanel(master, false)); addView(eqSrcBlock()) })
    root.addView(glassCard().apply { addView(volSlider()) })
    val tvComp = u.text("", 12.5, C.mut).apply { setOnClickListener { openSheet(L.t("Компрессор")) { compTab() } } }
    val limInd = u.col(0, 2)
    limInd.addView(dashPageLimLine(this, if (p.lim.on) L.t("вкл") else L.t("выкл")))
    // The carbon-only limiter readout is found later by its "limT" tag from refreshDashPage.
    if (Skin.carbon) limInd.addView(u.text("", 12, C.acc, true).apply { tag = "limT" })
    val dynCard = glassCard().apply { addView(capLabel(L.t("Компрессор"))); addView(tvComp); addView(limInd) }
    if (prof) {
        val meter = MeterView(this)
        dynCard.addView(meter, u.lp(-1, u.dp(60)))
        // The pro tick also invalidates every channel VuBar, so the strip meters redraw on each
        // level update.
        live = { refreshDashPage(tvComp, this, meter, car, limInd); vus.forEach { it.invalidate() } }
    } else {
        val bars = BarsView(this)
        dynCard.addView(bars, u.lp(-1, u.dp(40)))
        live = { refreshBars(tvComp, bars, this, car) }
    }
    root.addView(dynCard)
    // Each delay change recomputes the shown delays and their scale the same way as at build time,
    // then calls every updater collected in bins.
    delayHooks.add { val v = shownDelays(); val m = maxOf(v.take(4).maxOrNull() ?: 0.0, 1.0); for (b in bins) b(v, m) }
    // Runs one tick right away so the compressor line and meters are filled before the first timer
    // update.
    live?.invoke()
    // шапка уезжает в шторку; под её «язычком» оставляем место
    val (shade, _, _) = dashHead(root, 2)
    // The top padding equals the shade's peek height, and clipToPadding is off. Content starts
    // below the closed shade but can scroll underneath it.
    val sc = u.scroll(root).apply { setPadding(0, shade.peek, 0, 0); clipToPadding = false }
    curScroll = sc
    return FrameLayout(this).apply {
        // The shade is added after the scroll view, so it draws and takes touches on top of the
        // page content.
        addView(sc, FrameLayout.LayoutParams(-1, -1))
        addView(shade, FrameLayout.LayoutParams(-1, -1))
    }
}
