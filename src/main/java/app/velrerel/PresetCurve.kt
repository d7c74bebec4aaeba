/*
 * Draws a small frequency-response chart for up to two presets. resp sums the dB magnitude of each
 * enabled filter stage at one frequency, curve samples that sum along a logarithmic sweep, and
 * onDraw paints the background, grid, both curves and the axis labels. One Paint is reused and
 * restyled before each drawing step. vol feeds the volume-dependent loudness and bb gains, so a, b
 * and vol should be set before the view draws.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.ln

/** Mini frequency-response curve for a preset (a = muted thin line, b = accent thick line). */
class PresetCurve(ctx: Context) : View(ctx) {
    var a: Params? = null
    var b: Params? = null
    var vol: Double = -20.0
    /**
     * Every pixel offset in this view is multiplied by this, so the layout scales with screen
     * density and Ui.k together.
     */
    private val density = resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The plot-area edges are getters, so they follow the current width and height after any
     * resize.
     */
    private val l get() = 30 * density
    private val r get() = width - 8 * density
    private val t get() = 8 * density
    private val bt get() = height - 20 * density

    companion object {
        /** Summed response in dB of tone, bass, smart loudness and bb stages at frequency f for volume v. */
        fun resp(q: Params, f: Double, v: Double): Double {
            var db = 0.0
            // Tone bands map by index: 0 is a low shelf, 3 a high shelf, and 1–2 are peaking
            // filters with Q 0.6. Gains under 0.01 dB are skipped. Every stage is evaluated at a
            // 48 kHz sample rate.
            if (q.toneOn) for (i in 0..3) {
                val g = q.tone[i]
                if (Math.abs(g) < 0.01) continue
                val b = Biquad()
                when (i) { 0 -> b.lowShelf(48000.0, Tone4.FREQ[0], g); 3 -> b.highShelf(48000.0, Tone4.FREQ[3], g)
                    else -> b.peaking(48000.0, Tone4.FREQ[i], 0.6, g) }
                db += b.magDb(48000.0, f)
            }
            if (q.bass.on) db += q.bass.addAt(f)
            // Loudness bass gain is split over two shelves, for example lb = 10 gives 8.6 dB at 90
            // Hz plus 3.6 dB at 200 Hz. This stage is skipped while ldChipNow is true.
            if (q.smartLoud && !q.ldChipNow()) {
                val lb = q.loudBassDb(v); val lt = q.loudTrebDb(v)
                val a = Biquad(); a.lowShelf(48000.0, 90.0, lb * 0.86)
                val a2 = Biquad(); a2.lowShelf(48000.0, 200.0, lb * 0.36)
                val a3 = Biquad(); a3.highShelf(48000.0, 10000.0, lt)
                db += a.magDb(48000.0, f) + a2.magDb(48000.0, f) + a3.magDb(48000.0, f)
            }
            // bb: fixed gain when chip fx is active, otherwise volume-dependent gain
            if (q.bbOn) {
                val g = if (q.chipFxNow()) q.bbDb.coerceIn(0.0, 8.0) else q.bbNowDb(v)
                if (g > 0.01) {
                    val b = Biquad(); b.peaking(48000.0, q.bbHz, if (q.chipFxNow()) 0.707 else q.bbQ(), g)
                    db += b.magDb(48000.0, f)
                }
            }
            return db
        }
    }

    /**
     * The axis is logarithmic over 20 Hz to 20 kHz, since ln(20000/20) = ln(1000). For example, 2
     * kHz lands two thirds of the way from l to r.
     */
    private fun freqToX(f: Double) = (l + (r - l) * ln(f / 20.0) / ln(1000.0)).toFloat()
    private fun dbToY(d: Double): Float {
        // The axis spans 27 dB: +15 maps to t and −12 to bt, so 0 dB sits 15/27 ≈ 56% of the way
        // down. Out-of-range values pin to the edges.
        val c = d.coerceIn(-12.0, 15.0)
        return (t + (bt - t) * (15 - c) / 27.0).toFloat()
    }

    private fun curve(c: Canvas, q: Params, col: Int, w: Float) {
        val p = Path(); var first = true
        var f = 20.0
        // The ×1.06 step gives about 119 samples. The last one falls just under 20 kHz, so the
        // path can end slightly short of r.
        while (f <= 20000.0) {
            val y = dbToY(resp(q, f, vol))
            val x = freqToX(f)
            if (first) { p.moveTo(x, y); first = false } else p.lineTo(x, y)
            f *= 1.06
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = w; paint.color = col
        c.drawPath(p, paint)
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL; paint.color = if (Skin.glass) 0x33000000 else C.bg2
        canvas.drawRoundRect(l, t, r, bt, 10 * density, 10 * density, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1 * density; paint.color = C.line
        for (db in intArrayOf(-6, 0, 6, 12)) canvas.drawLine(l, dbToY(db.toDouble()), r, dbToY(db.toDouble()), paint)
        for (f in intArrayOf(50, 100, 1000, 10000)) canvas.drawLine(freqToX(f.toDouble()), t, freqToX(f.toDouble()), bt, paint)
        // a is drawn first so the thicker accent curve of b lies on top of it.
        a?.let { curve(canvas, it, C.mut, 2 * density) }
        b?.let { curve(canvas, it, C.acc, 3.2f * density) }
        // labels
        paint.style = Paint.Style.FILL; paint.textSize = 10.5f * density; paint.color = C.mut
        for ((f, name) in listOf(50 to "50", 100 to "100", 1000 to "1k", 10000 to "10k"))
            // Each label is shifted 8 density units left so it sits roughly centred under its grid
            // line.
            canvas.drawText(name, freqToX(f.toDouble()) - 8 * density, height - 5 * density, paint)
        for (db in intArrayOf(-6, 0, 6, 12))
            canvas.drawText((if (db > 0) "+" else "") + db, 3 * density, dbToY(db.toDouble()) + 4 * density, paint)
    }
}
