/*
 * Draws 20 rounded segments with 2 dp gaps. It paints the rounded share of frac in color and the
 * rest in C.line. Setting color or frac does not redraw the view by itself.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Тонкая полоса из сегментов: закрашено frac (0..1) цветом color, остальное — тускло. */
class SegBar(ctx: Context) : View(ctx) {
    var color = C.acc
    var frac = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()

    override fun onDraw(c: Canvas) {
        val n = 20
        val gap = resources.displayMetrics.density * 2
        // For example, width 300 px at density 2 gives a gap of 4 and w = (300 − 76) / 20 = 11.2.
        val w = (width - gap * (n - 1)) / n
        if (w <= 0f) return
        // For example, frac 0.42 gives 8.4, which rounds to 8 lit segments.
        val on = (frac.coerceIn(0f, 1f) * n).let { Math.round(it) }
        for (i in 0 until n) {
            paint.color = if (i < on) color else C.line
            r.set(i * (w + gap), 0f, i * (w + gap) + w, height.toFloat())
            c.drawRoundRect(r, w / 4, w / 4, paint)
        }
    }
}
