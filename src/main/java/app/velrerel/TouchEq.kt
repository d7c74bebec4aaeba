/*
 * Draws an interactive equalizer curve with one draggable point per entry in freqs, keeping each
 * band's dB value in values, clamped to ±range and snapped to 0.5 dB. Every x comes from bandX and
 * every y from valueY, so drawing and hit-testing share one mapping. The live spectrum layer is
 * attached only while the view is in a window and RtaTheme.on was set at attach time. A touch runs
 * onTouchEvent → touch → set. set writes values, invalidates and reports through onChange, whose
 * fin flag is true only on release, cancel or a double-tap reset.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/** Сенсорный эквалайзер: кривая по полосам, точки перетаскиваются пальцем, двойной тап — сброс в ноль. */
class TouchEq(ctx: Context, val freqs: DoubleArray) : View(ctx) {
    /**
     * Scaled by Ui.k as well, so every dp-like size here follows the global UI scale.
     */
    private val density = resources.displayMetrics.density * Ui.k
    /**
     * values must keep the same length as freqs, because onDraw and touch index both arrays with
     * the same band number.
     */
    var values = DoubleArray(freqs.size); var range = 12.0
    var color = C.acc
    /**
     * Called with the band index, the new dB value and fin.
     */
    var onChange: ((Int, Double, Boolean) -> Unit)? = null   // индекс, дБ, fin
    /**
     * Drawn only when its size equals the band count.
     */
    var bass: Array<BassVis?>? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // пути переиспользуются между кадрами
    private val path = android.graphics.Path()
    private val fill = android.graphics.Path()
    /** Динамический спектр за кривой EQ. */
    private val rta = RtaLayer(80)
    /**
     * Records that Rta.attach was called here, so detach is paired with a real attach.
     */
    private var rtaOn = false
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The refresh tick runs only while the spectrum layer is on.
        if (RtaTheme.on) { Rta.attach(); rtaOn = true; tick.start() }
    }
    /**
     * The tick is stopped on every detach, whether or not it was started.
     */
    override fun onDetachedFromWindow() { if (rtaOn) { Rta.detach(); rtaOn = false }; tick.stop(); super.onDetachedFromWindow() }

    /** Частота i-й из 80 точек спектра: логарифмически между первой и последней полосой. */
    private fun rtaFreq(i: Int): Double {
        val lo = freqs.first(); val hi = freqs.last()
        // Spreads the 80 spectrum points evenly on a log scale. For bands 32..16000, i=40 gives
        // 32·500^(40/79), about 744 Hz.
        return lo * Math.pow(hi / lo, i / 79.0)
    }
    /**
     * Started on attach when the spectrum is shown, and stopped on detach.
     */
    private val tick = LiveTick(this, 60)

    private fun top() = 26 * density
    private fun bot() = height - 26 * density
    /**
     * Places the first band 18 units from the left, the last 18 from the right, and the rest
     * evenly between. The divisor freqs.size - 1 assumes at least two bands.
     */
    private fun bandX(i: Int) = 18 * density + (width - 36 * density) * i / (freqs.size - 1f)
    /**
     * +range maps to top(), −range to bot() and 0 to the middle. With range 12, v = 6 lands a
     * quarter of the way down.
     */
    private fun valueY(v: Double) = (top() + (bot() - top()) * (0.5 - v / (2 * range))).toFloat()
    /**
     * Index of the grabbed band, or -1 when none is grabbed.
     */
    private var drag = -1
    private var offX = 0f
    /**
     * Vertical distance from the finger to the grabbed point, set on ACTION_DOWN. offX stays 0.
     */
    private var offY = 0f
    private var lastTap = 0L
    /**
     * lastTap and lastBand together detect a double tap on the same band.
     */
    private var lastBand = -1

    /** Подпись частоты: до 1000 — целое, от 1000 — в «k» (кратное тысяче — без дробной части). */
    private fun formatLabel(f: Double): String =
        if (f >= 1000 && f % 1000 == 0.0) "${(f / 1000).toInt()}k"
        else if (f >= 1000) String.format("%.1fk", f / 1000)
        else f.roundToInt().toString()

    /**
     * Width follows the parent's spec. Height comes from flexH, given 150 density-scaled units.
     */
    override fun onMeasure(w: Int, h: Int) {
        // высота — через flexH
        setMeasuredDimension(View.getDefaultSize(suggestedMinimumWidth, w), flexH(h, (150 * density).toInt()))
    }

    /**
     * Layers are painted in order: grid, scale, spectrum, fill, curve, bass bars, points, tooltip.
     * Each later layer covers the earlier ones.
     */
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val n = freqs.size
        paint.style = Paint.Style.STROKE; paint.strokeWidth = density; paint.shader = null
        // These grid marks are fixed dB values, so they sit exactly at the top and bottom edges
        // only when range is 12.
        for (v in listOf(-12.0, -6.0, 0.0, 6.0, 12.0)) {
            paint.color = if (v == 0.0) Skin.mix(C.line, 1.4f) else (C.line and 0x00FFFFFF) or 0x40000000
            c.drawLine(10 * density, valueY(v), w - 10 * density, valueY(v), paint)
        }
        // шкала дБ по краю
        paint.textSize = 9.5f * density; paint.style = Paint.Style.FILL
        paint.color = C.mut; paint.textAlign = Paint.Align.LEFT
        c.drawText("+12", 2 * density, valueY(12.0) - 3 * density, paint)
        c.drawText("−12", 2 * density, valueY(-12.0) - 3 * density, paint)

        // живой спектр под кривой и заливкой
        if (rtaOn && n > 1) {
            // Spectrum x positions span the same width as the bands, from index 0 to index 79.
            rta.draw(c, { i -> rtaFreq(i) }, { i -> bandX(0) + (bandX(n - 1) - bandX(0)) * i / 79f },
                top(), bot(), if (Dsp.on) Dsp.glow else color, density)
        }

        // кривая
        path.rewind(); path.moveTo(bandX(0), valueY(values[0]))
        // Both control points share the midpoint x and take the y of their own endpoint. Each
        // segment therefore stays between the two band values and never overshoots them.
        for (i in 1 until n) { val hx = (bandX(i - 1) + bandX(i)) / 2f
            path.cubicTo(hx, valueY(values[i - 1]), hx, valueY(values[i]), bandX(i), valueY(values[i])) }
        // Closes the curve down to the 0 dB line, so the shaded area lies between the curve and
        // zero.
        fill.set(path); fill.lineTo(bandX(n - 1), valueY(0.0)); fill.lineTo(bandX(0), valueY(0.0)); fill.close()
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(0f, top(), 0f, bot(), (color and 0x00FFFFFF) or 0x66000000, (color and 0x00FFFFFF) or 0x10000000, Shader.TileMode.CLAMP)
        c.drawPath(fill, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * density; paint.strokeCap = Paint.Cap.ROUND
        paint.color = color; paint.setShadowLayer(6f * density, 0f, 0f, color)
        // The paint is shared, so the glow is cleared before the later layers are drawn.
        c.drawPath(path, paint); paint.clearShadowLayer()

        // визуализация баса по полосам
        bass?.let { b -> if (b.size == n) drawBassVis(c, b, FloatArray(n) { bandX(it) }, { d -> valueY(d) }, density) }

        for (i in 0 until n) {
            val active = i == drag
            paint.style = Paint.Style.FILL
            paint.color = if (active) 0xFFFFFFFF.toInt() else color
            // The grabbed point is drawn larger and in white.
            val rr = if (active) 9f else 6f; val cx = bandX(i); val cy = valueY(values[i])
            c.drawCircle(cx, cy, rr * density, paint)
            paint.color = 0xCC000000.toInt(); c.drawCircle(cx, cy, 2.2f * density, paint)
            paint.color = if (active) C.text else C.mut; paint.textSize = 10f * density
            paint.textAlign = Paint.Align.CENTER; c.drawText(formatLabel(freqs[i]), cx, height - 8 * density, paint)
        }
        // тултип значения активной полосы
        if (drag >= 0) {
            val v = values[drag]
            val txt = (if (v > 0) "+" else "") +
                String.format("%.1f", v).replace('.', ',') + " дБ"
            paint.textSize = 12.5f * density; paint.typeface = Typeface.DEFAULT_BOLD
            val tw = paint.measureText(txt) + 16 * density
            // The tooltip box is centred on the band, bounded by half its width from each edge,
            // and kept at least 14 units below the top.
            val tx = fitIn(bandX(drag), tw / 2 + 2, w - tw / 2 - 2); val ty = (valueY(v) - 22 * density).coerceAtLeast(14 * density)
            paint.color = 0xEE0B0E1A.toInt()
            c.drawRoundRect(tx - tw / 2, ty - 13 * density, tx + tw / 2, ty + 6 * density, 8 * density, 8 * density, paint)
            paint.color = 0xFFFFFFFF.toInt()
            c.drawText(txt, tx, ty, paint)
            // Restores the shared paint's typeface for the next frame.
            paint.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Returns the band whose x is nearest; on a tie minBy keeps the lower index. An empty freqs
     * throws.
     */
    private fun band(x: Float) = (0 until freqs.size).minBy { kotlin.math.abs(x - bandX(it)) }

    /**
     * While a point is grabbed, later events are shifted by the grab offset. The finally block
     * shifts them back, so the event leaves unchanged.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // пока полоса захвачена, последующие события сдвигаются на смещение захвата
        if (e.actionMasked != MotionEvent.ACTION_DOWN && drag >= 0) {
            e.offsetLocation(offX, offY)
            return try { touch(e) } finally { e.offsetLocation(-offX, -offY) }
        }
        return touch(e)
    }

    private fun touch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hit = band(e.x)
                // A press counts only within 30 units of the nearest point on both axes. Otherwise
                // it returns false, and the parent gets the gesture.
                val yOk = kotlin.math.abs(e.y - valueY(values[hit])) <= 30 * density
                val xOk = kotlin.math.abs(e.x - bandX(hit)) <= 30 * density
                if (!yOk || !xOk) { drag = -1; return false }
                // родитель больше не перехватывает жест
                parent?.requestDisallowInterceptTouchEvent(true)
                // offY keeps the point where it is at the press instead of snapping it to the
                // finger.
                drag = hit; offX = 0f; offY = valueY(values[drag]) - e.y
                val now = System.currentTimeMillis()
                // двойной тап по той же полосе = сброс в ноль
                if (drag == lastBand && now - lastTap < 300) {
                    values[drag] = 0.0
                    onChange?.invoke(drag, 0.0, true); drag = -1; invalidate(); return true
                }
                lastTap = now; lastBand = drag
                set(e.y + offY, false)
            }
            // e.y already includes offY here, added by onTouchEvent.
            MotionEvent.ACTION_MOVE -> if (drag >= 0) set(e.y, false)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // fin — для полосы, которую отпустили
                val was = drag; drag = -1; invalidate()
                if (was >= 0) set(e.y, true, was)
            }
        }
        // Every other action is consumed, even when nothing is grabbed.
        return true
    }

    /**
     * Maps y back to dB with valueY's inverse, clamps to ±range and rounds to 0.5 dB. With range
     * 12, top 26 and bot 126, y = 52 gives 0.24·24 = 5.76, which rounds to 6.0.
     */
    private fun set(y: Float, fin: Boolean, k: Int = drag) {
        if (k < 0) return
        // шаг 0.5 дБ
        val v = Math.round(((0.5 - (y - top()) / (bot() - top())) * 2 * range).coerceIn(-range, range) * 2) / 2.0
        // An unchanged value is not reported while dragging, but a release always reports once
        // with fin true.
        if (v != values[k] || fin) { values[k] = v; invalidate(); onChange?.invoke(k, v, fin) }
    }
}
