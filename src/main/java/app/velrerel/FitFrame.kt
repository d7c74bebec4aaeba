package app.velrerel

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Measures its child at the width it is given and, when the child's true
 * (wrapped) height exceeds the available height, scales the whole child down
 * uniformly by width so the layout fits — text shrinks with everything, one
 * mechanism, no per-view sizing. The target is passed in as a function
 * because the available height isn't known until after this view is measured.
 */
class FitFrame(ctx: Context, private val availH: () -> Int, private val minScale: Float = 0.8f) : ViewGroup(ctx) {
    var scale = 1f
        private set

    override fun onMeasure(ws: Int, hs: Int) {
        val child = getChildAt(0)
        val w = MeasureSpec.getSize(ws)
        // UNSPECIFIED, as inside a scroller, carries no usable height, so the supplier provides
        // it.
        val target = if (MeasureSpec.getMode(hs) == MeasureSpec.UNSPECIFIED) availH() else MeasureSpec.getSize(hs)
        if (child == null || w <= 0) { setMeasuredDimension(w, 0); return }
        val natural = if (target > 0) naturalHeight(child, w) else 0
        var s = 1f
        if (target > 0 && natural > target) {
            // First estimate, for example target 800 and natural 1000 give 0.8.
            s = target.toFloat() / natural
            repeat(3) {   // settle the uniform scale (reflow at the scaled width)
                // Reflowing at the wider width w / s usually shortens the content, so s is
                // refined. The floor of 1 avoids division by zero.
                val nh = naturalHeight(child, (w / s).toInt()).coerceAtLeast(1)
                s = (target.toFloat() / nh).coerceIn(0.05f, 1f)
            }
            // Below minScale don't shrink controls and captions past
            // readability; report the natural height instead.
            if (s < minScale) s = 0f
        }
        // With no target, or a scale below minScale, the child keeps its natural height unscaled.
        if (target <= 0 || s == 0f) { scale = 1f; setMeasuredDimension(w, naturalHeight(child, w)); return }
        scale = s
        // Measured at 1/s of the box so scaling by s fills it exactly: w 600 at s 0.8 gives 750.
        child.measure(MeasureSpec.makeMeasureSpec((w / s).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((target / s).toInt(), MeasureSpec.EXACTLY))
        setMeasuredDimension(w, target)
    }

    private fun naturalHeight(v: View, w: Int): Int {
        v.measure(MeasureSpec.makeMeasureSpec(w.coerceAtLeast(1), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        return v.measuredHeight
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0) ?: return
        // Layout stays at the unscaled size; scaleX/Y only shrinks the drawing.
        child.layout(0, 0, child.measuredWidth, child.measuredHeight)   // unscaled buffer
        // Pivot at the origin so scaling keeps the child top-left anchored.
        child.pivotX = 0f; child.pivotY = 0f
        child.scaleX = scale; child.scaleY = scale
    }
}
