/*
 * Draws a live graph of how many decibels of level reduction apply at each frequency, on a
 * logarithmic axis. cut turns the current Engine.p settings and Procs readings into a reduction
 * for one frequency, chosen by kind. draw samples that at 120 bins and smooths each bin against
 * the previous frame. It then fills and outlines the curve hanging down from the 0 dB line and
 * labels its deepest point. shown and lastT carry state between calls, so draw is meant to run
 * once per frame.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

class SqueezeStrip(private val kind: String) {

    /**
     * Kinds starting with "bass" get a 20–320 Hz axis, and all others span 20 Hz to 20 kHz.
     */
    private val bassK = kind.startsWith("bass")
    private val freqLo = 20.0
    private val freqHi = if (bassK) 320.0 else 20000.0

    private val binCount = 120
    private val rta = RtaLayer(binCount, bassK)
    /**
     * This is the per-bin reduction actually drawn, kept across frames; lastT is the previous
     * frame's nanoTime and stays 0 until the first draw.
     */
    private val shown = DoubleArray(binCount)
    private var lastT = 0L

    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val pVal = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT; typeface = Typeface.DEFAULT_BOLD }
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Bins are spaced geometrically: bin 0 is 20 Hz and bin 119 is freqHi, so on the full range
     * the middle (59.5) would be 20·1000^0.5 ≈ 632 Hz.
     */
    private fun frequencyAt(bin: Int): Double =
        freqLo * (freqHi / freqLo).pow(bin / (binCount - 1.0))

    // Fourth-order low-pass weight: 1 well below the corner, falling off above it.
    private fun below(freq: Double, cornerHz: Double): Double =
        1.0 / (1.0 + (freq / cornerHz).pow(4))

    /**
     * Returns the reduction in dB at f. Through below, a frequency at the corner weighs 0.5 and
     * twice the corner weighs 1/17.
     */
    fun cut(f: Double): Double {
        val prm = Engine.p
        return when (kind) {
            "bassc" -> if (prm.bass.on && prm.bass.cOn) max(0.0, Procs.bassRed) * below(f, prm.bass.fc) else 0.0
            "bassl" -> if (prm.bass.on && prm.bass.limOn) max(0.0, Procs.bassCut) * below(f, prm.bass.fc) else 0.0
            "comp" -> when {
                !prm.comp.on -> 0.0
                // Multiband: band 0 is weighted below 160 Hz and band 2 above 2500 Hz, while band
                // 1 takes the product of the two complementary weights in between.
                prm.comp.mb -> Procs.compBand[0] * below(f, 160.0) +
                        Procs.compBand[2] * (1 - below(f, 2500.0)) +
                        Procs.compBand[1] * (1 - below(f, 160.0)) * below(f, 2500.0)
                // With the bass compressor active, the broadband reduction is faded out below the
                // bass corner, so it shows only above it.
                prm.bass.on && prm.bass.cOn -> max(0.0, Procs.compRed) * (1 - below(f, prm.bass.fc))
                else -> max(0.0, Procs.compRed)
            }
            "lim" -> if (!prm.lim.on) 0.0
                else Procs.limNow + max(0.0, Procs.guardDb) + Procs.bLimNow * below(f, 140.0)
            else -> if (prm.bass.on)
                (max(0.0, Procs.bassRed) + max(0.0, Procs.bassCut)) * below(f, prm.bass.fc) else 0.0
        }
    }

    fun draw(c: Canvas, l: Float, t: Float, r: Float, b: Float, d: Float) {
        val nowNs = System.nanoTime()
        // The first frame assumes 40 ms, and the 0.2 s clamp means a stall lets any bin fall at
        // most 3 dB in one frame.
        val dt = if (lastT == 0L) 0.04 else ((nowNs - lastT) / 1e9).coerceIn(0.0, 0.2)
        lastT = nowNs

        // 16·d below the plot is kept for frequency labels; the 0 dB line sits 12% down the plot,
        // and 12 dB reaches axisY.
        val axisY = b - 16 * d
        val busY = t + (axisY - t) * 0.12f

        pFill.color = if (Skin.glass) 0x33000000 else C.bg2
        c.drawRoundRect(l, t, r, axisY, 8 * d, 8 * d, pFill)

        pLine.strokeWidth = d
        for (gridDb in doubleArrayOf(0.0, 6.0, 12.0)) {
            pLine.color = if (gridDb == 0.0) C.acc2 else C.line
            c.drawLine(l, yPos(busY, axisY, gridDb), r, yPos(busY, axisY, gridDb), pLine)
        }
        pTxt.color = C.mut
        pTxt.textSize = 9.5f * d
        for (freq in if (bassK) doubleArrayOf(30.0, 50.0, 80.0, 120.0, 200.0)
            else doubleArrayOf(50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0)) {
            pLine.color = C.line
            c.drawLine(xPos(l, r, freq), t, xPos(l, r, freq), axisY, pLine)
            c.drawText(fmtF(freq), xPos(l, r, freq), b - 3 * d, pTxt)
        }

        rta.draw(c, { i -> frequencyAt(i) }, { i -> binPos(l, r, i) },
            t, axisY, C.acc, d)

        // Rises instantly, falls back at 15 dB per second.
        var topDb = 0.0; var topHz = freqLo; val live = liveSound()
        for (i in 0 until binCount) {
            val f = frequencyAt(i)
            val target = if (live) cut(f) else 0.0
            // Example: shown 10 dB, target 0 and dt 0.04 s give 10 − 0.6 = 9.4 dB, while a higher
            // target replaces the value at once.
            shown[i] = if (target >= shown[i]) target else max(target, shown[i] - 15.0 * dt)
            if (shown[i] > topDb) { topDb = shown[i]; topHz = f }
        }

        pTxt.textAlign = Paint.Align.LEFT
        // Under 0.05 dB only a message is drawn. Alignment goes back to CENTER before returning
        // because pTxt is shared with the axis labels.
        if (topDb < 0.05) {
            c.drawText(L.t(if (live) "сейчас ничего не поджимается" else "нет звука"), l + 6 * d, busY - 3 * d, pTxt)
            pTxt.textAlign = Paint.Align.CENTER
            return
        }
        pTxt.textAlign = Paint.Align.CENTER

        val hull = Path(); hull.moveTo(l, busY)
        for (i in 0 until binCount)
            hull.lineTo(l + (r - l) * i / (binCount - 1f), yPos(busY, axisY, shown[i]))
        hull.lineTo(r, busY); hull.close()
        val line = if (topDb > 6.0) C.red else C.yel
        // Keeps the line color's RGB and swaps its alpha byte for 0x55, so the fill is
        // translucent.
        pFill.color = (line and 0x00FFFFFF) or 0x55000000
        c.drawPath(hull, pFill)

        val trace = Path()
        for (i in 0 until binCount) {
            val px = l + (r - l) * i / (binCount - 1f)
            if (i == 0) trace.moveTo(px, yPos(busY, axisY, shown[i]))
            else trace.lineTo(px, yPos(busY, axisY, shown[i]))
        }
        pEdge.color = line; pEdge.strokeWidth = 2 * d
        c.drawPath(trace, pEdge)

        pVal.color = line; pVal.textSize = 11f * d
        val label = String.format("−%.1f ", topDb).replace('.', ',') + L.t("дБ")
        // The label starts 4·d right of the peak frequency but is pulled left so that its measured
        // width ends 2·d before r.
        val labelX = (xPos(l, r, topHz) + 4 * d).coerceAtMost(r - pVal.measureText(label) - 2 * d)
        c.drawText(label, labelX, (yPos(busY, axisY, topDb) + 13 * d).coerceAtMost(axisY - 2 * d), pVal)
    }

    private fun xPos(l: Float, r: Float, f: Double): Float =
        (l + (r - l) * ln(f / freqLo) / ln(freqHi / freqLo)).toFloat()

    private fun yPos(busY: Float, axisY: Float, db: Double): Float =
        (busY + (axisY - busY) * (db.coerceIn(0.0, 12.0) / 12.0)).toFloat()

    private fun binPos(l: Float, r: Float, i: Int): Float =
        l + (r - l) * i / (binCount - 1f)
}
