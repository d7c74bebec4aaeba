/*
 * Draws a vertical rounded level bar: the dB level is read from LiveLv when ch is 0..3, otherwise
 * taken from the level field, then mapped to 0..1 and eased through SmoothLv before drawing. A dim
 * track is drawn first, then a gradient fill rising from the bottom. While step returns true for a
 * live channel, the view requests another frame.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

// Вертикальный столбик уровня: сглаженный градиент от color; при ch 0..3 уровень читается из LiveLv.
class VuBar(ctx: Context) : View(ctx) {
    var level = -120.0; var ch = -1; var color = C.acc
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val smoother = SmoothLv(1, 0.04, 0.30)
    private val targets = FloatArray(1)
    private val levels4 = DoubleArray(4)

    override fun onDraw(c: Canvas) {
        // Шкала: -48 дБ → пусто, 0 дБ → полный столбик.
        val lv = if (ch in 0..3) { if (LiveLv.read(null, levels4)) levels4[ch] else -120.0 } else level
        // For example, -24 dB gives (-24 + 48) / 48 = 0.5, a half-height bar; NaN empties it.
        targets[0] = if (lv.isNaN()) 0f else ((lv + 48) / 48.0).coerceIn(0.0, 1.0).toFloat()
        val animating = smoother.step(targets)
        val rv = smoother.v[0]
        val w = width.toFloat(); val h = height.toFloat()
        paint.shader = null
        paint.color = Skin.mix(C.bg, 0.8f)
        c.drawRoundRect(0f, 0f, w, h, w / 2f, w / 2f, paint)
        if (rv > 0.01f) {
            paint.shader = LinearGradient(0f, h, 0f, 0f, color, Skin.mix(color, 1.5f), Shader.TileMode.CLAMP)
            c.drawRoundRect(0f, h * (1f - rv), w, h, w / 2f, w / 2f, paint)
            paint.shader = null
        }
        if (ch in 0..3 && animating) postInvalidateOnAnimation()
    }
}
