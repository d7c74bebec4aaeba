/*
 * A Drawable that paints an optional base drawable and then a row of rounded bars, one per color
 * in cols, 3·density tall just above the bottom edge. Bounds, state, padding and color filter go
 * to the base, while alpha reaches both the base and the bars.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class StripeOver(private val base: Drawable?, private val cols: IntArray, private val dens: Float) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(c: Canvas) {
        base?.draw(c)
        val r = bounds
        val h = 3f * dens
        val pad = maxOf(8f * dens, r.width() * 0.14f)
        val gap = 2f * dens
        // Example: 200 px wide at dens 2 gives pad max(16, 28) = 28 and gap 4, so with three
        // colors w = (200 − 56 − 8)/3 ≈ 45.3 px.
        val w = (r.width() - pad * 2 - gap * 2) / cols.size
        val y = r.bottom - h - 3f * dens
        for ((i, col) in cols.withIndex()) {
            paint.color = col
            val x = r.left + pad + i * (w + gap)
            c.drawRoundRect(RectF(x, y, x + w, y + h), h / 2, h / 2, paint)
        }
    }

    override fun onBoundsChange(b: Rect) { base?.bounds = b }

    override fun isStateful() = base?.isStateful ?: false

    override fun onStateChange(state: IntArray): Boolean = base?.setState(state) ?: false

    override fun setAlpha(a: Int) { base?.alpha = a; paint.alpha = a }

    override fun setColorFilter(cf: ColorFilter?) { base?.colorFilter = cf }

    override fun getPadding(padding: Rect): Boolean = base?.getPadding(padding) ?: false

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
