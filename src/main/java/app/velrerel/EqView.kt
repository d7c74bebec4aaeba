/*
 * Interactive graphic equalizer where each band in freqs is a bar from the zero line to its dB
 * value in values, with a handle, a value label, its frequency and its band number. A 96-point RTA
 * layer is drawn behind the bars. On top come the dsp curve (dashed), the car curve (solid
 * yellow), the pv curve (dashed, only when nonzero) and optional bass visuals. A touch picks a
 * band by x and drags only when it starts near that band's handle. Live and final edits go to
 * onChange and short taps to onTap. Every curve array must have bandCount entries.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt

class EqView(ctx: Context, val freqs: DoubleArray = ISO31) : View(ctx) {
    private val bandCount = freqs.size
    var values = DoubleArray(bandCount) { 0.0 }    // dB per band
    var dsp: DoubleArray = DoubleArray(bandCount) { 0.0 }
    var pv: DoubleArray = DoubleArray(bandCount) { 0.0 }
    var bass: Array<BassVis?>? = null
    /**
     * Dragging a band shifts car at that index by the same delta as values, so this curve follows
     * manual edits.
     */
    var car = DoubleArray(bandCount) { 0.0 }
    /**
     * Symmetric dB span of the graph; drawing clamps to ±range and dragging limits values to it.
     */
    var range = 12.0
    var onChange: ((Int, Double, Boolean) -> Unit)? = null  // index, db, final
    // Krátký tap bez tažení; dostane index pásma.
    var onTap: ((Int) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private val d = resources.displayMetrics.density * Ui.k
    private val pTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.mut; textSize = 9.5f * d; textAlign = Paint.Align.CENTER }
    private val pVal = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.text; textSize = 10f * d; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val pBar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.line; strokeWidth = 1f * d }
    private val pCurve = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.2f * d; color = 0xFFFFFFFF.toInt() }
    private val pDash = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.3f * d; pathEffect = DashPathEffect(floatArrayOf(5 * d, 4 * d), 0f) }
    /**
     * Index of the band under the current touch, or −1 when there is none; that band's handle is
     * drawn larger.
     */
    private var drag = -1
    private var held = false  // touch started right on a handle (not empty graph)
    private val rtaLayer = RtaLayer(96)
    private val top get() = 18 * d
    private val bottomY get() = height - 34 * d
    /**
     * +range maps to top, −range to bottomY and 0 to the middle, e.g. top 18, bottomY 218, range
     * 12, v=6 gives 18 + 200·0.25 = 68.
     */
    private fun valueToY(v: Double) = (top + (bottomY - top) * (0.5 - v / (2 * range))).toFloat()
    private fun bandW() = (width - 8 * d) / bandCount
    private fun bandX(i: Int) = 4 * d + bandW() * (i + 0.5f)

    // Frekvence pro RTA index 0…95: geometrická interpolace mezi frekvencemi pásem.
    private fun rtaF(i: Int): Double {
        // Stretches 0…95 over the band indexes; with 31 bands, i=48 gives t≈15.16, i.e. 16% of the
        // log distance from freqs[15] toward freqs[16].
        val t = i / 95.0 * (bandCount - 1)
        val lo = t.toInt().coerceIn(0, bandCount - 1)
        // At the last RTA index lo equals hi, so the exact top band frequency is returned.
        val hi = minOf(bandCount - 1, lo + 1)
        return freqs[lo] * (freqs[hi] / freqs[lo]).pow(t - lo)
    }

    private val tick = LiveTick(this, 50L)

    /**
     * Rta.attach and tick.start are balanced by the matching calls in onDetachedFromWindow.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); Rta.attach(); tick.start() }

    override fun onDetachedFromWindow() { Rta.detach(); tick.stop(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val sc = { v: Double -> valueToY(v.coerceIn(-range, range)) }
        // Mřížka
        var gg = -((range / 5).toInt()) * 5.0
        while (gg <= range + 1e-9) {
            val y = valueToY(gg); pLine.color = if (abs(gg) < 1e-9) C.acc2 else C.line
            c.drawLine(4 * d, y, width - 4 * d, y, pLine); gg += 5.0
        }
        // === RTA na pozadí ===
        val rtaLeft = { i: Int -> bandX(0) + (bandX(bandCount - 1) - bandX(0)) * i / 95f }
        val rtaIdx = { i: Int -> rtaF(i) }
        rtaLayer.draw(c, rtaIdx, rtaLeft, top, bottomY, C.acc, d)
        // === bands ===
        val bw = bandW() * 0.62f
        for (i in 0 until bandCount) {
            val v = values[i]; val cx = bandX(i); val y = sc(v)
            pBar.color = if (v > 4.5) C.yel else if (v >= 0) C.acc else C.cyan
            // The bar runs between the value and the zero line for either sign; the extra 0.5
            // leaves a 0 dB band as a thin sliver.
            c.drawRoundRect(cx - bw / 2, minOf(y, valueToY(0.0)), cx + bw / 2, maxOf(y, valueToY(0.0)) + 0.5f, 3 * d, 3 * d, pBar)
            pBar.color = 0xFFFFFFFF.toInt(); c.drawCircle(cx, y, if (drag == i) 7 * d else 4.5f * d, pBar)
            pVal.color = if (drag == i) C.yel else C.text
            // Shows one decimal below 10 dB and whole numbers above, with ".0" removed, e.g. 3.0 →
            // "3", −2.5 → "−2.5", 12.4 → "12".
            c.drawText((if (Math.abs(v) < 10) String.format(Locale.US, "%.1f", v) else String.format(Locale.US, "%.0f", v)).replace(".0", ""), cx, top - 5 * d, pVal)
            c.drawText(fmtF(freqs[i]), cx, height - 19 * d, pTxt)
            c.drawText((i + 1).toString(), cx, height - 6 * d, pTxt)
        }
        // Křivka dsp (čárkovaná)
        val carrierPath = Path()
        for (i in 0 until bandCount) {
            val y = sc(dsp[i])
            if (i == 0) carrierPath.moveTo(bandX(i), y) else carrierPath.lineTo(bandX(i), y)
        }
        pDash.color = C.acc
        c.drawPath(carrierPath, pDash)
        // === Křivka pv ===
        val peakPath = Path()
        for (i in 0 until bandCount) {
            val y = sc(pv[i])
            if (i == 0) peakPath.moveTo(bandX(i), y) else peakPath.lineTo(bandX(i), y)
        }
        // === Křivka car — plná žlutá čára ===
        val targetPath = Path()
        for (i in 0 until bandCount) {
            val y = sc(car[i])
            if (i == 0) targetPath.moveTo(bandX(i), y) else targetPath.lineTo(bandX(i), y)
        }
        pCurve.color = C.yel
        pCurve.strokeWidth = 2f * d
        c.drawPath(targetPath, pCurve)
        pCurve.color = 0xFFFFFFFF.toInt()
        pCurve.strokeWidth = 2.2f * d
        // Křivka pv se kreslí jen, když je některá hodnota nenulová.
        if (pv.any { Math.abs(it) > 0.01 }) {
            pDash.color = C.cyan
            c.drawPath(peakPath, pDash)
        }
        // === Vizualizace basů nad pásmy ===
        bass?.takeIf { it.size == bandCount }?.let { bassArr ->
            val bx = FloatArray(bandCount) { bandX(it) }
            drawBassVis(c, bassArr, bx, { v -> sc(v.toDouble()) }, d)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The band is chosen from x alone; clamping makes touches in the side margins pick
                // the edge bands.
                drag = ((e.x - 4 * d) / bandW()).toInt().coerceIn(0, bandCount - 1)
                downX = e.x; downY = e.y; moved = false
                // Only a press within 30·d of the handle can drag; it stops the parent from
                // intercepting, so scrolling containers cannot steal the gesture.
                held = abs(e.y - valueToY(values[drag])) <= 30f * d  // near the handle
                if (held) parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (drag >= 0 && held) {
                // A 4·d slop must be exceeded before the value changes, so finger jitter during a
                // tap leaves the band untouched.
                if (!moved && hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() > 4 * d) moved = true
                if (!moved) return true
                // Inverse of valueToY, then clamped and rounded to 0.1 dB, e.g. 3.46 → 3.5;
                // onChange fires only when the rounded value differs.
                var db = (0.5 - (e.y - top) / (bottomY - top)) * 2 * range
                db = db.coerceIn(-range, range)
                db = (db * 10).roundToInt() / 10.0
                if (db != values[drag]) {
                    car[drag] += db - values[drag]
                    values[drag] = db
                    onChange?.invoke(drag, db, false)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // State is cleared first, so the redraw shows no highlighted handle.
                val idx = drag; val wasHeld = held; drag = -1; held = false; invalidate()
                if (idx >= 0) {
                    // A tap needs no drag and an UP within 10·d of the press, and CANCEL never
                    // counts; a final onChange follows only a real drag of a held handle.
                    if (!moved && e.actionMasked == MotionEvent.ACTION_UP &&
                        hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() < 10 * d) {
                        onTap?.invoke(idx)
                    } else if (wasHeld && moved) {
                        onChange?.invoke(idx, values[idx], true)
                    }
                }
            }
        }
        // Consuming every event keeps the whole gesture coming to this view.
        return true
    }
}
