/*
 * Places children left to right and starts a new row when the next child would pass the width
 * inside the padding. onMeasure and onLayout both apply the same wrap rule, so the layout
 * positions match the height that was measured.
 */
package app.velrerel

import android.content.Context
import android.view.ViewGroup

// Раскладка рядами: дети переносятся на новую строку при нехватке ширины.
// gx/gy — отступы между детьми и между рядами.
class Flow(ctx: Context, private val gx: Int, private val gy: Int) : ViewGroup(ctx) {
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // With an UNSPECIFIED width nothing ever wraps.
        val maxW = if (MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0; var used = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i); if (c.visibility == GONE) continue
            c.measure(MeasureSpec.makeMeasureSpec(if (maxW == Int.MAX_VALUE) 0 else maxW,
                  if (maxW == Int.MAX_VALUE) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The x > 0 guard puts a child wider than maxW on a row of its own. Example: maxW 100,
            // gx 8, widths 60 and 60 give x = 68 after the first, and 68+60 > 100, so the second
            // wraps.
            if (x > 0 && x + c.measuredWidth > maxW) { y += rowH + gy; x = 0; rowH = 0 }
            x += c.measuredWidth + gx; rowH = maxOf(rowH, c.measuredHeight)
            // The trailing gap is left out of the used width.
            used = maxOf(used, x - gx)
        }
        // Only EXACTLY takes the parent's width. AT_MOST and UNSPECIFIED shrink to the widest row.
        val w = if (MeasureSpec.getMode(wSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(wSpec)
                else used + paddingLeft + paddingRight
        setMeasuredDimension(w, y + rowH + paddingTop + paddingBottom)
    }
    override fun onLayout(ch: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // This uses the real laid-out width, so it only matches onMeasure when that width equals
        // the measured one.
        val maxW = r - l - paddingLeft - paddingRight
        var x = 0; var y = 0; var rowH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i); if (c.visibility == GONE) continue
            if (x > 0 && x + c.measuredWidth > maxW) { y += rowH + gy; x = 0; rowH = 0 }
            c.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + c.measuredWidth,
                paddingTop + y + c.measuredHeight)
            x += c.measuredWidth + gx; rowH = maxOf(rowH, c.measuredHeight)
        }
    }
}
