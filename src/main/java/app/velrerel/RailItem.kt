package app.velrerel

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Rail cell that scales to fit the nav rail: the label is measured first and
 * the icon shrinks, down to the compact size, to leave room for it.
 */
class RailItem(ctx: Context, private val minIcon: Int) : LinearLayout(ctx) {
    var icon: View? = null
    var label: TextView? = null
    private var base = 0
    /** False when even the compact icon leaves no room for the label. */
    var fits = true
        private set

    /**
     * The icon's size is decided before super.onMeasure so the children are measured with the new
     * size. fits is reset on every pass.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val icon = this.icon
        val label = this.label
        fits = true
        if (icon != null && label != null && orientation == VERTICAL) {
            val lp = icon.layoutParams
            // base is read only once, from the first layout height. Later passes shrink lp.height,
            // so reading it again would ratchet the icon smaller.
            if (base == 0) base = lp.height
            var target = base
            // Without an exact height there is nothing to fit, so the icon goes back to base.
            if (MeasureSpec.getMode(hSpec) == MeasureSpec.EXACTLY) {
                // the label's height depends on the rail width, so measure it
                // here to learn how much height is left for the icon
                label.measure(
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(wSpec), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                val room = MeasureSpec.getSize(hSpec) - paddingTop - paddingBottom -
                    label.measuredHeight
                // minOf keeps the floor no higher than base, which also keeps coerceIn's range
                // valid. Example: height 100, padding 8+8, label 30 gives room 54; with base 48
                // and minIcon 32 the target is 48, while room 20 gives 32 and fits false.
                fits = room >= minOf(minIcon, base)
                target = room.coerceIn(minOf(minIcon, base), base)
            }
            if (lp.height != target) {
                lp.width = target
                lp.height = target
            }
        }
        super.onMeasure(wSpec, hSpec)
    }
}
