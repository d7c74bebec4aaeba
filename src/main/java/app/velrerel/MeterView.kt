/*
 * Draws a four-column segmented level meter, eleven segments per column, from dB values. When
 * levels is the shared Procs.chLev array, fresh values are read from LiveLv on each draw instead.
 * Each dB value is mapped to a 0..1 fill, eased through SmoothLv, and the view keeps redrawing
 * while live values are still settling.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class MeterView(ctx: Context) : View(ctx) {
    private val dp = resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Defaults to -120 dB, which draws empty columns.
     */
    var levels = DoubleArray(4) { -120.0 }
    private val chLevels = DoubleArray(4)
    private val targets = FloatArray(4)
    private val smoother = SmoothLv(4, 0.04, 0.3)

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, w), flexH(h, (40 * dp).toInt()))

    override fun onDraw(c: Canvas) {
        // для общего Procs.chLev берутся живые уровни из LiveLv; нет свежих — всё на -120 dB
        val live = levels === Procs.chLev
        // If LiveLv.read reports nothing fresh, lv is null and every column falls to -120 dB.
        val lv = if (live) chLevels.takeIf { LiveLv.read(null, it) } else levels
        for (i in 0..3) {
            val db = lv?.getOrNull(i) ?: -120.0
            // Maps -48..0 dB to 0..1; -12 dB gives 36/48 = 0.75, anything below -48 gives 0, NaN
            // gives 0.
            targets[i] = if (db.isNaN()) 0f else ((db + 48) / 48).coerceIn(0.0, 1.0).toFloat()
        }
        val more = smoother.step(targets)
        val cols = 4
        val segs = 11
        val colW = width / cols.toFloat()
        val segH = height / segs.toFloat()
        for (col in 0 until cols) {
            // Example: 0.75 × 11 = 8.25, so segments 0–7 are fully lit and segment 8 is blended at
            // 0.25.
            val scaled = smoother.v[col] * segs
            val lit = scaled.toInt() // сегмент с индексом lit горит частично
            for (seg in 0 until segs) {
                var color = Skin.mix(C.card, 1.10f)
                if (seg < lit) color = C.corner[col] else if (seg == lit) {
                    val frac = scaled - lit
                    if (frac > 0.02f) color = blend(color, C.corner[col], frac)
                }
                paint.color = color
                val inset = colW * 0.14f
                val gap = segH * 0.20f
                // Segment 0 sits at the bottom; y is measured up from height.
                c.drawRoundRect(col * colW + inset, height - (seg + 1) * segH + gap,
                    (col + 1) * colW - inset, height - seg * segH - gap, 1.5f * dp, 1.5f * dp, paint)
            }
        }
        // перерисовка, пока живые уровни ещё не устоялись
        if (live && more) postInvalidateOnAnimation()
    }

    // per-channel lerp from a to b by t, opaque result
    private fun blend(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        fun lerp(shift: Int) = ((a shr shift and 0xFF) * (1f - f) + (b shr shift and 0xFF) * f).toInt()
        // Alpha is forced to 0xFF; t = 0.5 between 0x000000 and 0xFFFFFF gives 0x7F per channel.
        return (0xFF shl 24) or (lerp(16) shl 16) or (lerp(8) shl 8) or lerp(0)
    }
}
