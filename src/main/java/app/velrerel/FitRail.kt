package app.velrerel

import android.content.Context
import android.widget.LinearLayout

/**
 * A content column that refuses to overshoot its container. When measured
 * vertically with an unspecified height that still carries a size, measure
 * the children against that height; if their summed heights fit it and every
 * rail item fits, keep that measure. Otherwise measure unconstrained so the
 * scroller absorbs the overflow.
 */
class FitRail(ctx: Context) : LinearLayout(ctx) {
    var fit = true

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val h = MeasureSpec.getSize(hSpec)
        // Only a vertical rail, measured UNSPECIFIED with a size hint, gets the fitting pass.
        if (!fit || orientation != VERTICAL || MeasureSpec.getMode(hSpec) != MeasureSpec.UNSPECIFIED || h <= 0) {
            super.onMeasure(wSpec, hSpec); return
        }
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        var natural = paddingTop + paddingBottom
        var allFit = true
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val lp = c.layoutParams
            val ml = lp as? MarginLayoutParams
            // Sums heights and vertical margins of visible children from the exact-height pass.
            natural += c.measuredHeight + (ml?.topMargin ?: 0) + (ml?.bottomMargin ?: 0)
            if ((c as? RailItem)?.fits == false) allFit = false
        }
        // The + 1 allows one pixel of rounding. Returning keeps the exact-height measure.
        if (allFit && natural <= h + 1) return
        super.onMeasure(wSpec, hSpec)   // doesn't fit → let the scroller absorb it
    }
}
