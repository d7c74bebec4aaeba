/*
 * Draws a live dynamic-EQ panel: a dB/frequency grid, the RTA layer, the summed response of the
 * active preset's bands, and a marker for each band. Gains come from Procs.dynEq, indexed in step
 * with the preset's band order, and the view reads them again on every redraw. Attaching the view
 * calls Rta.attach and starts the tick, and detaching calls Rta.detach and stops the tick.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow

// DynEq view: -12..+12 dB grid, the live response curve of the active preset's bands,
// band markers at their current gain, and the RTA behind it.
class DynEqView(ctx: Context) : View(ctx) {
    private val scale = ctx.resources.displayMetrics.density * Ui.k
    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1f * scale }
    private val pTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.mut; textSize = 9.5f * scale; textAlign = Paint.Align.CENTER }
    private val rta = RtaLayer(120)
    private val pCurve = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.2f * scale }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = LiveTick(this)
    override fun onAttachedToWindow() { super.onAttachedToWindow(); Rta.attach(); tick.start() }
    override fun onDetachedFromWindow() { Rta.detach(); tick.stop(); super.onDetachedFromWindow() }
    /**
     * Width follows the parent's spec, but height is fixed at 150·scale whatever the spec says.
     */
    override fun onMeasure(w: Int, h: Int) { setMeasuredDimension(MeasureSpec.getSize(w), (150 * scale).toInt()) }

    private val l get() = 6 * scale
    private val r get() = width - 6 * scale
    private val t get() = 8 * scale
    private val bt get() = height - 18 * scale
    /**
     * Log axis over three decades: 20 Hz maps to l and 20 kHz to r, so 20·√1000 ≈ 632 Hz lands at
     * the midpoint.
     */
    private fun freqToX(f: Double) = (l + (r - l) * ln(f / 20.0) / ln(1000.0)).toFloat()
    /**
     * Gains outside ±12 dB are clamped, so +12 maps to t, −12 to bt and 0 to the middle.
     */
    private fun dbToY(db: Double) = (t + (bt - t) * (0.5 - db.coerceIn(-12.0, 12.0) / 24)).toFloat()

    override fun onDraw(c: Canvas) {
        for (db in listOf(-12.0, -6.0, 0.0, 6.0, 12.0)) {
            pLine.color = if (db == 0.0) C.acc2 else C.line
            c.drawLine(l, dbToY(db), r, dbToY(db), pLine)
        }
        for (f in listOf(50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0)) {
            pLine.color = C.line
            c.drawLine(freqToX(f), t, freqToX(f), bt, pLine)
            c.drawText(fmtF(f), freqToX(f), height - 5 * scale, pTxt)
        }
        // RTA bins 0..119 use the same 20 Hz–20 kHz log span as freqToX, so the spectrum lines up
        // with the grid.
        rta.draw(c, { 20.0 * 1000.0.pow(it / 119.0) }, { l + (r - l) * it / 119f }, t, bt, C.acc, scale)
        // live curve: summed response of the preset's bands at their current gains
        val preset = DynEqPresets.resolve(Engine.p.dynEqP)
        if (preset != null) {
            // Only the first eight bands are drawn, and index gi ties each band to
            // Procs.dynEq[gi].
            val u = preset.bands.take(8)
            val N = 160
            val path = Path()
            for (k in 0 until N) {
                // There are 160 log-spaced samples, from 20 Hz at k=0 to 20 kHz at k=159.
                val f = 20.0 * 1000.0.pow(k / (N - 1.0))
                var db = 0.0; var gi = 0
                for (b in u) {
                    val g = Math.pow(10.0, Procs.dynEq[gi++] / 20.0)
                    // Analog bell H = 1 + (g−1)·jq/(d+jq). At f = b.f, d=0 gives |H| = g, so the
                    // band shows its full gain at its centre.
                    val x = f / b.f; val d = 1 - x * x
                    val q = x / b.q; val q2 = q * q; val n = d * d + q2
                    val re = 1 + (d * 0.0 + q2) / n * (g - 1)
                    val im = (g - 1) * ((d * q - q * 0.0) / n)
                    // Summing dB multiplies the band magnitudes, and 1e-12 keeps log10 away from
                    // zero.
                    db += 10 * log10(re * re + im * im + 1e-12)
                }
                val x = freqToX(f); val y = dbToY(db)
                if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            pCurve.color = C.yel; c.drawPath(path, pCurve)
            // band markers at their current gain
            for ((gi, b) in u.withIndex()) {
                val db = Procs.dynEq[gi]
                // Bands with negative range are drawn cyan, all others acc.
                pDot.color = if (b.range < 0.0) C.cyan else C.acc
                c.drawCircle(freqToX(b.f), dbToY(db), 5f * scale, pDot)
                pDot.color = android.graphics.Color.WHITE
                c.drawCircle(freqToX(b.f), dbToY(db), 2f * scale, pDot)
            }
        }
    }
}
