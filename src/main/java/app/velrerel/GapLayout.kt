/*
 * Adds gap as a top margin (vertical) or left margin (horizontal) to every child except the first
 * one added.
 */
package app.velrerel

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

// LinearLayout, добавляющий отступ gap перед каждым ребёнком, кроме первого.
class GapLayout(ctx: Context, private val gap: Int) : LinearLayout(ctx) {
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // Params of another type are converted, so a LinearLayout margin exists.
        val lp = (params as? LayoutParams) ?: generateLayoutParams(params)
        // childCount is checked when the view is added, not by index, so the first view added
        // keeps a zero margin.
        if (childCount > 0) if (orientation == VERTICAL) lp.topMargin += gap else lp.leftMargin += gap
        super.addView(child, index, lp)
    }
}
