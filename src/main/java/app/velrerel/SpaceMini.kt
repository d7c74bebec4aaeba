/*
 * Draws a small plot of level against time for a Space's reverb tail and delay echoes, redrawn on
 * a timer while attached. onDraw picks a visible span from the reverb and delay settings, maps
 * seconds to x and −60..0 dB to y, then draws a baseline, a marker at time zero, a filled reverb
 * decay with early-reflection ticks, and delay taps.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max

// Miniature: tiny IR
class SpaceMini(ctx: Context, private val space: Space, private val col: Int) : View(ctx) {
    private val density = ctx.resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onAttachedToWindow() { super.onAttachedToWindow(); tick.start() }
    override fun onDetachedFromWindow() { tick.stop(); super.onDetachedFromWindow() }

    // repaints the view while it is attached
    private val tick = LiveTick(this, 60L)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // visible time span in seconds, between 1 and 8
        val total = max(1.0, max(if (space.revOn) space.decay * 1.1 + space.pre / 1000.0 else 0.0, if (space.dlOn) space.dlMs / 1000.0 * 6 else 0.0)).coerceAtMost(8.0)
        // Maps 0..total seconds across the width, leaving a 2·density margin on each side.
        fun xPos(t: Double) = (t / total * (w - 4 * density)).toFloat() + 2 * density
        // Example: −30 dB gives fraction 0.5, so halfway between the baseline (3·density up) and 0
        // dB (5·density below the top); anything under −60 sits on the baseline.
        fun yPos(db: Double) = h - 3 * density - ((db + 60) / 60).coerceIn(0.0, 1.0).toFloat() * (h - 8 * density)
        // frame
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f * density; paint.color = C.line
        c.drawLine(0f, h - 3 * density, w, h - 3 * density, paint)
        paint.color = C.text; paint.strokeWidth = 2f * density
        c.drawLine(xPos(0.0), yPos(0.0) , xPos(0.0), h - 3 * density, paint)
        if (space.revOn) {
            val p0 = space.pre / 1000.0
            val pathf = Path(); paint.color = col; paint.style = Paint.Style.FILL; paint.alpha = 70
            pathf.moveTo(xPos(p0), h - 3 * density)
            // Level falls 60 dB over decay seconds after the predelay, sampled in 120 steps of the
            // visible span.
            var t = p0; while (t < total) { pathf.lineTo(xPos(t), yPos(space.mix - (t - p0) * 60 / space.decay)); t += total / 120 }
            pathf.lineTo(xPos(total), h - 3 * density); pathf.close(); c.drawPath(pathf, paint)
            paint.alpha = 255; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f * density
            if (space.er > 0.02) for (i in 0 until 8) {
                val t2 = p0 / 3 + ((space.size * 0.07 + 0.01) * (i + 0.5) / 8 + 0.004)
                // The 1e-3 floor keeps log10 finite, and each later tick is scaled down by
                // exp(−i/4.5).
                c.drawLine(xPos(t2), h - 3 * density, xPos(t2), yPos(space.mix + 20 * log10(space.er * 0.9 * exp(-i / 4.5) + 1e-3)), paint)
            }
        }
        if (space.dlOn) {
            paint.color = C.acc2; paint.strokeWidth = 2.5f * density
            var t = space.dlMs / 1000.0; var lvl = space.dlMix
            var n = 0
            // Each echo drops by 20·log10(fb) dB, so fb 0.5 loses about 6 dB per tap. Feedback of
            // 0.01 or less subtracts 99 dB, which ends the loop after one tap; n caps it at 30.
            while (t < total && lvl > -60 && n < 30) { c.drawLine(xPos(t), h - 3 * density, xPos(t), yPos(lvl), paint); lvl += if (space.fb > 0.01) 20 * log10(space.fb) else -99.0; t += space.dlMs / 1000.0; n++ }
        }
    }
}
