/*
 * Keeps the last 26 pushed values and draws them as rounded bars, with the newest on the right.
 * push shifts the history left, stores the clamped value and triggers a redraw. onDraw maps each
 * value to a bar height and an opacity.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Мини-гистограмма: история значений, новые справа. */
class BarsView(ctx: Context) : View(ctx) {
    /**
     * All slots start at zero and are drawn as minimum-height bars.
     */
    private val hist = FloatArray(26)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(wSpec: Int, hSpec: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, wSpec), flexH(hSpec, (20f * resources.displayMetrics.density * Ui.k).toInt()))

    fun push(v: Float) {
        System.arraycopy(hist, 1, hist, 0, hist.size - 1)
        hist[hist.size - 1] = v.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val bw = w / hist.size
        for (i in hist.indices) {
            // This maps 0..1 onto 0.08..1, so zero still shows a stub: 0 gives 0.08 and 0.5 gives
            // 0.54.
            val v = hist[i] * 0.92f + 0.08f
            val hh = v * h
            // The RGB comes from C.acc and the alpha is 90 + 165v, so 0.08 gives 103 and 1 gives
            // 255.
            p.color = (C.acc and 0x00FFFFFF) or ((90 + 165 * v).toInt() shl 24)
            // An 18% inset on each side leaves gaps between bars.
            val l = i * bw + bw * 0.18f; val rr = (i + 1) * bw - bw * 0.18f
            val r = bw * 0.2f
            c.drawRoundRect(l, h - hh, rr, h, r, r, p)
        }
    }
}
