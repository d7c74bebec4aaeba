/*
 * Draws a small read-only preview of an EQ curve. onDraw scales the values to fit the view, draws
 * a centre zero line, and traces the values as a stroked line over a translucent fill that reaches
 * back to the centre. When shape is true the preamp is subtracted from every point; otherwise the
 * curve stays raw and the preamp is drawn as a dashed horizontal line.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View

// Malý náhled EQ křivky; při shape=false se křivka nekreslí posunutá o preamp, ale preamp je čárkovaná čára.
class EqMini(ctx: Context, private val curve: DoubleArray?,
             private val col: Int = C.acc, private val shape: Boolean = true,private val pre: Double = 0.0): View(ctx) {
    private val d=resources.displayMetrics.density
    private val p=Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE;strokeWidth=1.7f*d;color=col;strokeJoin=Paint.Join.ROUND}
    /**
     * Keeps the RGB of col but forces alpha to 0x30, so the area under the curve stays
     * see-through.
     */
    private val f=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=(col and 0xFFFFFF) or 0x30000000}
    private val ax=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=C.line;strokeWidth=d}
    private val dash=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=(C.mut and 0xFFFFFF) or 0xAA000000.toInt();strokeWidth=1f*d;pathEffect=DashPathEffect(floatArrayOf(4*d,3*d),0f)}

    companion object {
        /**
         * Zero maps to h/2 and ±mx maps to the padded edges, e.g. h=100, pad=4, mx=10, v=5 gives
         * 50 − 0.5·46 = 27.
         */
        private fun yAt(h: Float, mx: Double, pad: Float, v: Double): Float =
            ((h / 2) - (v / mx) * (h / 2 - pad)).toFloat()
    }

    override fun onDraw(cv: Canvas) {
        val W = width.toFloat()
        val H = height.toFloat()
        val pad = 2f * d

        if (curve == null || curve.isEmpty()) {
            // Bez křivky jen čárkovaná nulová čára.
            cv.drawLine(pad, H / 2, W - pad, H / 2, dash)
            return
        }

        // Vlastní měřítko podle největší odchylky křivky (nejméně ±6 dB).
        val vals = curve.map { it - (if (shape) pre else 0.0) }.toDoubleArray()
        // A largest deviation of 3 dB gives a span of 6·1.1 = 6.6, while 10 dB gives 11, so peaks
        // never touch the edge.
        val mx = (vals.maxOf { Math.abs(it) }).coerceAtLeast(6.0) * 1.1

        // Nultá čára = střed.
        cv.drawLine(pad, H / 2, W - pad, H / 2, ax)
        if (!shape && pre != 0.0) {
            val py = yAt(H, mx, pad, pre)
            cv.drawLine(pad, py, W - pad, py, dash)
        }

        // Spreads the indexes evenly, with the first point at pad and the last at W − pad.
        fun x(i: Int) = pad + (W - 2 * pad) * i / (curve.size - 1f)

        val path = Path()
        val fill = Path()
        for (i in curve.indices) {
            if (i == 0) {
                path.moveTo(x(i), yAt(H, mx, pad, vals[i]))
                // The fill starts on the zero line and closes back to it, so it shades the area
                // between the curve and the centre.
                fill.moveTo(x(i), H / 2)
            } else {
                path.lineTo(x(i), yAt(H, mx, pad, vals[i]))
            }
            fill.lineTo(x(i), yAt(H, mx, pad, vals[i]))
        }
        fill.lineTo(x(curve.size - 1), H / 2)
        fill.close()

        // Výplň pod křivkou.
        cv.drawPath(fill, f)
        cv.drawPath(path, p)
    }
}
