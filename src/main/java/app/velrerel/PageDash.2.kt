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
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

private fun refreshDashPage(tvComp: TT, a: MainActivity, dsp: MeterView, car: CarView, limInd: LinearLayout) {
    tvComp.text = if (!a.p.comp.on) a.compNow(false)
                  else if (a.quiet()) L.t("тишина") else a.compNow(false)
    dsp.setLevels(Procs.chLev); dsp.invalidate()
    car.setLevels(Procs.chLev); car.invalidate()
    // The replace gives a comma whatever the locale, so a 2.5 dB cut reads "−2,5 ".
    if (Skin.carbon) limInd.findViewWithTag<TextView>("limT")?.text =
        if (a.p.lim.on) String.format("\u2212%.1f ", Procs.limCut).replace('.', ',') + L.t("дБ")
        else L.t("выкл")
}

private fun refreshBars(tvComp: TT, panel: BarsView, a: MainActivity, car: CarView) {
    tvComp.text = if (!a.p.comp.on) L.t("нажми, чтобы включить и выбрать пресет")
        else if (a.quiet()) L.t("нет звука — нечего сжимать") else L.t("сейчас сжимает") + " " + a.compNow(false)
    // compRed is clamped at zero, then 12 maps to 1.0: a 6 dB reduction pushes 0.5, and negative
    // readings push 0.
    panel.push((max(Procs.compRed, 0.0) / 12.0).toFloat())
    car.setLevels(Procs.chLev); car.invalidate()
}

private fun relIn(stack: View, v: View): RectF {
    var x = 0f; var y = 0f; var cur: View? = v
    // Only left and top are summed, so scroll offsets and translations of the views in between are
    // not counted.
    while (cur != null && cur != stack) {
        x += cur.left; y += cur.top
        cur = cur.parent as? View
    }
    return RectF(x, y, x + v.width, y + v.height)
}

private fun dashBtnRect(stack: View, titleRow: View): RectF? {
    val vg = titleRow as? ViewGroup ?: return null
    // Children are scanned from last to first, so the last visible, clickable child with a
    // background is taken as the button.
    val btn = (vg.childCount - 1 downTo 0).map { vg.getChildAt(it) }
        .firstOrNull { it.visibility == View.VISIBLE && it.background != null && it.isClickable }
    return btn?.let { relIn(stack, it) }
}

private fun dashPageTile(a: MainActivity, bars: Boolean, heights: DoubleArray, SP: Int, barBins: ArrayList<(DoubleArray, Double) -> Unit>, i: Int): LinearLayout {
    return a.u.col(0, 0).apply {
        background = if (Dsp.on) Dsp.Tile(C.corner[i], a.u.d)
                     else a.u.plate(C.card2, 18, C.line)
        setPadding(a.u.dp(if (a.lowScreen()) 9 else 13), a.u.dp(9), a.u.dp(if (a.lowScreen()) 9 else 13), a.u.dp(9))
        // Unless in bars mode, only the first two tiles are fully opaque.
        alpha = if (bars || i < 2) 1f else 0.45f
        val sub = L.t(if (a.p.hp()) "дБ" else "мс")
        val title = L.t(a.chShort[i])
        addView(a.fit1(a.u.text(SpannableString("$title · $sub").apply {
            setSpan(ForegroundColorSpan(C.mut), title.length, length, 0)
        }, 12, C.corner[i], true)), a.u.lp(MATCH_PARENT, WRAP_CONTENT))
        val tv = a.u.text(if (a.p.hp()) String.format("%+.1f", a.chCorner(i).db).replace('.', ',') else a.ms2(heights[i]), if (Dsp.on) SP + 3 else SP, C.text, !Dsp.on)
        tv.maxLines = 1
        if (Dsp.on) tv.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        // In ms mode the tile registers an updater so its value follows each new set of bins. In
        // hp mode the dB value stays fixed.
        if (!a.p.hp()) barBins.add { h, _ -> tv.text = a.ms2(h[i]) }
        addView(tv)
        setOnClickListener { a.chTab = "main"; a.chanSheet(i) }   // tile opens the channel sheet
    }
}

/** Moves the first [n] children of [root] into a collapsible header shown by a [Shade];
 *  returns the shade, its grip view and the header column. */
fun MainActivity.dashHead(root: LinearLayout, n: Int): Triple<app.velrerel.Shade, View, LinearLayout> {
    val logoRow = u.col(0, 8).apply { setPadding(root.paddingLeft, u.dp(12), root.paddingRight, u.dp(14)) }
    // Children are taken from index 0 each time, so the header keeps their order. Moving stops
    // while root has one child left, so root is never emptied even when n exceeds its child count.
    val under = ArrayList<View>(); repeat(n) { if (root.childCount > 1) { val v = root.getChildAt(0); root.removeViewAt(0); logoRow.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); under += v } }
    root.setPadding(root.paddingLeft, min(root.paddingTop, u.dp(4)), root.paddingRight, root.paddingBottom)    // top padding capped at 4dp
    val cr = u.dp(22).toFloat()
    // header column and logo share one stack
    val stack = android.widget.FrameLayout(this)
    val shadeMax = if (resources.configuration.screenWidthDp > resources.configuration.screenHeightDp) 110f else 150f
    val landscape = resources.configuration.screenWidthDp > resources.configuration.screenHeightDp
    val modeV = under.getOrNull(1)               // second moved child
    if (landscape && modeV != null) {
        // landscape: the second child gets its own horizontal row next to an empty spacer, the logo is drawn over the stack
        val ii = logoRow.indexOfChild(modeV); logoRow.removeView(modeV)
        val lr = LinearLayout(this); lr.orientation = LinearLayout.HORIZONTAL
        lr.addView(modeV, LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.54f))
        lr.addView(android.view.View(this), LinearLayout.LayoutParams(0, 1, 0.46f))
        logoRow.addView(lr, ii, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val logo = ShadeLogo(this, u.d, false)
        stack.addView(logo, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Both are passed as lambdas, so the rectangles are measured when the logo draws, after
        // layout, instead of once here.
        logo.setArea { dashLogoArea(stack, under.first(), modeV, lr) }
        logo.setBtn { dashBtnRect(stack, under.first()) }
        logoRow.addOnLayoutChangeListener { _,_,_,_,_,_,_,_,_ -> logo.invalidate() }   // redraw the logo whenever the header is laid out again
    } else {
        val logo = ShadeLogo(this, u.d, true).apply { hMax = shadeMax; setPadding(0, u.dp(4), 0, 0) }
        logoRow.addView(logo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    stack.addView(logoRow, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    val stub = android.widget.ScrollView(this).apply { isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; background = ShadeFace(resources, u.d, cr); clipToOutline = true; addView(stack, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
    val tease = u.dp(18)
    // grip strip at the bottom: a thin dimmed pill, the whole strip toggles the shade
    val grip = android.view.View(this).apply { background = u.bgr((C.mut and 0x00FFFFFF) or (0x99 shl 24), 99, 0, 0) }
    val zone = android.widget.FrameLayout(this).apply { isClickable = true; contentDescription = L.t("Показать или спрятать кнопки сверху"); addView(grip, android.widget.FrameLayout.LayoutParams(u.dp(40), u.dp(4), Gravity.CENTER)) }
    val shade = app.velrerel.Shade(this, u.d, tease, android.widget.FrameLayout(this).apply { clipChildren = false
        // The bottom margin equal to tease keeps the grip strip below the content uncovered.
        addView(stub, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = tease })
        addView(zone, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, tease, Gravity.BOTTOM)) }, stub)
    zone.setOnClickListener { shade.settle(!shade.open) }    // tapping the strip toggles open/closed
    // The saved state is applied before onState is attached, so restoring it cannot write back
    // into dashHeadOpen through this callback.
    shade.openNow = dashHeadOpen
    shade.onState = { dashHeadOpen = it }   // remember the open state for the next build
    dashShade = shade
    return Triple(shade, grip, logoRow)
}

/** Logo area in [stack] coordinates: from past the content of [modes] to the stack's right edge,
 *  from the top of [titleRow] to the bottom of [mrow]; null before the stack is laid out. */
private fun MainActivity.dashLogoArea(stack: View, titleRow: View, modes: View, mrow: View): RectF? {
    // Returns null until the stack has a width, so callers must handle a pre-layout null.
    if (stack.width <= 0) return null
    val top = relIn(stack, titleRow).top
    val bot = relIn(stack, mrow).bottom
    val flowRight = dashLogoAreaRight(stack, modes) + u.dp(24)
    return RectF(flowRight, top, stack.width - u.dp(16).toFloat(), bot)
}

/** Rightmost visible content edge of [v] in [stack] coordinates; 0 when [v] is not visible. */
private fun dashLogoAreaRight(stack: View, v: View): Float {
    if (v.visibility != View.VISIBLE) return 0f
    when (v) {
        is android.widget.TextView -> {
            // without a background, use where the text actually ends rather than the view's bounds
            val l = v.layout
            if (v.background == null && l != null) {
                var x = 0f
                // The widest line's right edge is used. getLineRight is relative to the text
                // layout, hence the added left padding.
                for (i in 0 until l.lineCount) x = max(x, l.getLineRight(i))
                return relIn(stack, v).left + v.totalPaddingLeft + x
            }
            return relIn(stack, v).right
        }
        is ViewGroup -> {
            // The group's own bounds are ignored and only its children count. An empty group, or
            // one with only hidden children, yields 0.
            var x = 0f
            for (i in 0 until v.childCount) x = max(x, dashLogoAreaRight(stack, v.getChildAt(i)))
            return x
        }
        else -> return relIn(stack, v).right
    }
}
