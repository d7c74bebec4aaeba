/*
 * A square ring gauge. The size is chosen in onMeasure. onDraw scales the stroke and all text from
 * the shorter side, and draws a grey background arc with a glowing value arc on top. Label, value
 * and unit are stacked in the centre.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

// кольцевой индикатор: дуга 270° с заполнением по frac, подпись, значение и единица в центре
class DialView(ctx: Context) : View(ctx) {
    var frac = 0f
    private val k = resources.displayMetrics.density * Ui.k
    var color = C.acc
    var label = ""; var value = ""; var unit = ""
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rc = RectF()
    override fun onMeasure(w: Int, h: Int) {
        val fixed = MeasureSpec.getMode(h) == MeasureSpec.EXACTLY
        // An exact height asks for the larger 170·k face, otherwise 84·k. The result is then
        // limited by the available width and height.
        val side = (if (fixed) 170 else 84) * k
        val iw = MeasureSpec.getSize(w).let { if (it > 0) it else 9999 }
        // A zero or unspecified size counts as unbounded (9999), so only the other limits apply.
        val ih = MeasureSpec.getSize(h).let { if (it > 0 && MeasureSpec.getMode(h) != MeasureSpec.UNSPECIFIED) it else 9999 }
        val s = minOf(iw, ih, side.toInt())
        setMeasuredDimension(s, s)
    }
    override fun onDraw(c: Canvas) {
        val s = minOf(width, height).toFloat()
        val cx = width / 2f; val cy = height / 2f
        // The inset of 9·k keeps the round caps and the glow inside the view.
        val r = s / 2 - 9 * k
        rc.set(cx - r, cy - r, cx + r, cy + r)
        // Canvas angles run clockwise from three o'clock, so 135° to 405° leaves the open gap
        // centred at the bottom.
        val start = 135f; val sweep = 270f
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = .05f * s
        p.color = Skin.mix(C.card, 1f + 0.10f)
        c.drawArc(rc, start, sweep, false, p)              // фоновая дуга
        p.color = color
        p.setShadowLayer(7 * k, 0f, 0f, color)             // свечение
        // At least 3° is always drawn, so a round dot is visible even when frac is 0.
        c.drawArc(rc, start, maxOf(3f, frac.coerceIn(0f, 1f) * sweep), false, p)
        p.clearShadowLayer()
        // ярлык над цифрой · цифра крупно · единица под ней
        p.style = Paint.Style.FILL; p.textAlign = Paint.Align.CENTER
        p.color = color; p.textSize = .085f * s; p.letterSpacing = .14f; p.typeface = Typeface.DEFAULT_BOLD
        c.drawText(label.uppercase(), cx, cy - .14f * s, p)
        p.color = C.text; p.textSize = .21f * s; p.letterSpacing = -.02f
        c.drawText(value, cx, cy + .075f * s, p)
        p.color = C.mut; p.textSize = .075f * s; p.letterSpacing = .14f; p.typeface = Typeface.DEFAULT
        c.drawText(unit.uppercase(), cx, cy + .20f * s, p)
        p.letterSpacing = 0f
    }
}
