/*
 * Draws bottom-navigation icons as a Drawable on a fixed 24-unit grid. draw centres and scales the
 * canvas so the grid fills the shorter side of the bounds. It then either hands the canvas to
 * Fx.navIcon or draws a simple line icon chosen by kind. The paint and path are reused on every
 * draw, so each branch starts a fresh path and drawDot puts the stroke style back after filling.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Иконки нижней навигации: с включённым Fx их рисует Fx.navIcon;
// без эффектов — простая линейная иконка. kind: eq q4 dyn bass web space scene
// play site info more, остальное — шестерёнка; sel — активная вкладка.
class NavIcon(private val kind: String, var color: Int, private val size: Float, var sel: Boolean = false) : Drawable() {
    /**
     * Round caps and joins keep line ends and corners smooth at any scale.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val path = Path()

    /**
     * Intrinsic size is 22 units times size, so size 2 gives 44 px.
     */
    override fun getIntrinsicWidth() = (22 * size).toInt()
    override fun getIntrinsicHeight() = (22 * size).toInt()
    /**
     * Alpha and colour filters are ignored; colour changes go through the public color field,
     * which the next draw reads.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun draw(c: Canvas) {
        // s maps the 24-unit grid onto the shorter side, so bounds of 48x72 give s = 2.
        val b = bounds; val s = minOf(b.width(), b.height()) / 24f
        // Translating before scaling centres the grid, so non-square bounds leave equal margins
        // along the longer axis.
        c.save(); c.translate(b.exactCenterX() - 12 * s, b.exactCenterY() - 12 * s); c.scale(s, s)
        // Fx gets the already scaled canvas plus s, and restore runs before the early return so
        // every save is matched.
        if (Fx.on) { Fx.navIcon(c, kind, color, sel, s); c.restore(); return }
        // Stroke width is in grid units, so it grows with s; the style is reset because the "play"
        // branch leaves FILL set.
        paint.color = color; paint.strokeWidth = 2f; paint.style = Paint.Style.STROKE
        when (kind) {
            "eq" -> {
                for (x in floatArrayOf(5f, 12f, 19f)) c.drawLine(x, 4f, x, 20f, paint)
                drawDot(c, 5f, 14f, 2.4f); drawDot(c, 12f, 8f, 2.4f); drawDot(c, 19f, 15f, 2.4f)
            }
            "q4" -> for ((x, y) in listOf(3f to 3f, 14f to 3f, 3f to 14f, 14f to 14f)) {
                c.drawRoundRect(x, y, x + 7f, y + 7f, 2f, 2f, paint)
            }
            "dyn" -> {
                // rewind clears the shared path before a new outline is built.
                path.rewind(); path.moveTo(3f, 17f); path.lineTo(8f, 8f); path.lineTo(12f, 14f)
                path.lineTo(15f, 10f); path.lineTo(21f, 17f); c.drawPath(path, paint)
            }
            "bass" -> {
                c.drawCircle(12f, 12f, 9f, paint); c.drawCircle(12f, 12f, 5f, paint)
                drawDot(c, 12f, 12f, 2f)
            }
            "web" -> {
                c.drawCircle(12f, 12f, 9f, paint)
                path.rewind(); path.moveTo(15.5f, 8.5f); path.lineTo(13.4f, 13.4f)
                path.lineTo(8.5f, 15.5f); path.lineTo(10.6f, 10.6f); path.close()
                c.drawPath(path, paint)
            }
            "space" -> {
                drawDot(c, 5f, 12f, 2.2f)
                // The three arcs share the centre (7, 12) with radii 6, 10 and 14, each spanning
                // 90 degrees to the right.
                c.drawArc(RectF(1f, 6f, 13f, 18f), -45f, 90f, false, paint)
                c.drawArc(RectF(-3f, 2f, 17f, 22f), -45f, 90f, false, paint)
                c.drawArc(RectF(-7f, -2f, 21f, 26f), -45f, 90f, false, paint)
            }
            "scene" -> {
                c.drawCircle(12f, 12f, 3f, paint)
                c.drawArc(RectF(4f, 4f, 20f, 20f), 180f, 90f, false, paint)
                c.drawArc(RectF(4f, 4f, 20f, 20f), 0f, 90f, false, paint)
                c.drawArc(RectF(1.5f, 1.5f, 22.5f, 22.5f), 100f, 60f, false, paint)
                c.drawArc(RectF(1.5f, 1.5f, 22.5f, 22.5f), 280f, 60f, false, paint)
            }
            "play" -> {
                path.rewind(); path.moveTo(7f, 4f); path.lineTo(20f, 12f); path.lineTo(7f, 20f); path.close()
                // Only this branch fills a path outline, and it leaves the style as FILL until the
                // next draw resets it.
                paint.style = Paint.Style.FILL; c.drawPath(path, paint)
            }
            "site" -> {
                c.drawCircle(12f, 12f, 9f, paint)
                c.drawLine(3f, 12f, 21f, 12f, paint)
                c.drawOval(8f, 3f, 16f, 21f, paint)
            }
            "info" -> {
                c.drawCircle(12f, 12f, 9f, paint)
                c.drawLine(12f, 11f, 12f, 16.5f, paint); drawDot(c, 12f, 7.6f, 1.3f)
            }
            "more" -> { drawDot(c, 5f, 12f, 2f); drawDot(c, 12f, 12f, 2f); drawDot(c, 19f, 12f, 2f) }
            else -> {   // шестерёнка
                c.drawCircle(12f, 12f, 3f, paint)
                // Eight spokes at 45-degree steps run from radius 7 to 10; i = 2 gives a vertical
                // spoke from y 19 to 22.
                for (i in 0..7) {
                    val a = Math.PI * i / 4
                    c.drawLine((12 + 7 * Math.cos(a)).toFloat(), (12 + 7 * Math.sin(a)).toFloat(),
                        (12 + 10 * Math.cos(a)).toFloat(), (12 + 10 * Math.sin(a)).toFloat(), paint)
                }
            }
        }
        c.restore()
    }

    private fun drawDot(c: Canvas, cx: Float, cy: Float, r: Float) {
        // Switching back to STROKE lets the caller keep drawing outlines after a dot.
        paint.style = Paint.Style.FILL; c.drawCircle(cx, cy, r, paint); paint.style = Paint.Style.STROKE
    }
}
