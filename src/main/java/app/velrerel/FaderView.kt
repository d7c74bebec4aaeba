/*
 * Draws a vertical fader and turns drags on its handle into values. yOf maps a value to a y
 * coordinate, and onTouchEvent inverts that mapping, so drawing and dragging share the same padded
 * rail. A drag must begin with ACTION_DOWN on the handle, which sets active and the grab offset.
 * Later MOVE, UP and CANCEL events use those to snap the value to half steps, redraw and pass it
 * to onChange with the commit flag.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/** One vertical fader: a thin rail with a marker at 0.
 *  Dragging the handle reports the value; the flag is true on release or cancel. */
class FaderView(ctx: Context) : View(ctx) {
    var onChange: ((Double, Boolean) -> Unit)? = null
    private val scale = resources.displayMetrics.density * Ui.k
    var min = -24.0
    var max = 6.0
    var value = 0.0
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var offY = 0f
    private var active = false

    /**
     * Maps a value to y with max at the top and 8*scale of padding at each end; with min -24, max
     * 6 and value 0 the fraction is 0.8, so y = 8*scale + 0.2*usable.
     */
    private fun yOf(v: Double): Float {
        val usable = height - 16 * scale
        return (8 * scale + usable * (1 - (v - min) / (max - min))).toFloat()
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        p.style = Paint.Style.FILL
        p.color = Skin.mix(C.card, 1.14f)               // rail
        c.drawRoundRect(cx - scale, 6 * scale, cx + scale, height - 6 * scale, scale, scale, p)
        p.color = C.mut                                  // 0 marker
        c.drawRect(cx - 5 * scale, yOf(0.0) - 0.5f * scale, cx + 5 * scale, yOf(0.0) + 0.5f * scale, p)
        val hy = yOf(value)
        // ручка-капсула 20×14 с тенью
        p.color = 0xFFE8EAEE.toInt()
        p.setShadowLayer(4 * scale, 0f, 2 * scale, 0xAA000000.toInt())
        c.drawRoundRect(cx - 10 * scale, hy - 7 * scale, cx + 10 * scale, hy + 7 * scale,
            3.5f * scale, 3.5f * scale, p)
        p.clearShadowLayer()
        p.color = 0xFF30333A.toInt()                     // насечка на ручке
        c.drawRect(cx - 7 * scale, hy - 0.75f * scale, cx + 7 * scale, hy + 0.75f * scale, p)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (kotlin.math.abs(e.y - yOf(value)) > 30 * scale) return false
                active = true
                // Keeps the gap between the finger and the handle centre, so the handle does not
                // jump under the finger on the first move.
                offY = yOf(value) - e.y
                // Забираем жест у родителя только при хвате за ручку.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> if (!active) return true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!active) return true
                active = false
            }
        }
        val commit = e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL
        val usable = height - 16 * scale
        val frac = ((e.y + offY - 8 * scale) / usable).toDouble()
        val raw = max - frac * (max - min)
        // Clamping before rounding keeps the result in range; a raw 2.3 doubles to 4.6, rounds to
        // 5 and halves to 2.5.
        val v = (Math.round(raw.coerceIn(min, max) * 2) / 2.0)  // 0.5 steps
        value = v
        invalidate()
        onChange?.invoke(v, commit)
        return true
    }
}
