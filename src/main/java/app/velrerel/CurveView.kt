package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.max

/** Компактный график 31-полосной кривой эквалайзера. */
class CurveView(ctx: Context) : View(ctx) {
    /**
     * All sizes are density pixels times Ui.k.
     */
    private val scale = resources.displayMetrics.density * Ui.k
    var values = DoubleArray(31) { 0.0 }
    /**
     * Gain in dB that maps to the top or bottom edge; values beyond ±range are clamped there.
     */
    var range = 12.0
    /** Показывать живой спектр (РТА) под кривой, если он включён в RtaTheme. */
    var spectrum = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val fill = Path()
    /**
     * 90 bands, matching the b / 89 mappings in the draw calls.
     */
    private val rta = RtaLayer(90)
    private val tick = LiveTick(this, 60)
    // подписаны ли на поток РТА (attach/detach)
    private var rtaOn = false
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // поток РТА нужен только в стиле Dsp или когда включён спектр
        if (!Dsp.on && !(spectrum && RtaTheme.on)) return
        Rta.attach(); rtaOn = true; tick.start()
    }
    override fun onDetachedFromWindow() {
        // Detach only if attach was called, keeping Rta's attach and detach calls paired.
        if (rtaOn) { Rta.detach(); rtaOn = false }
        tick.stop(); super.onDetachedFromWindow()
    }
    /** Индикаторы баса по полосам; рисуются, только если их столько же, сколько точек кривой. */
    var bass: Array<BassVis?>? = null

    override fun onMeasure(w: Int, h: Int) {
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, w),
            flexH(h, (56 * scale).toInt())
        )
    }
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val n = values.size
        // n - 1 equal gaps: with 31 points, point i is at w * i / 30.
        fun x(i: Int) = w * i / (n - 1)
        // Leaves a 5 * scale margin at each edge: with h = 100, scale = 1 and range = 12, +6 dB
        // maps to 50 - 0.5 * 45 = 27.5.
        fun y(db: Double): Float { val mid = h / 2; return (mid - (db / range).coerceIn(-1.0, 1.0) * (mid - 5 * scale)).toFloat() }

        // стиль Dsp рисуется отдельно
        if (Dsp.on) { drawDsp(c, w, h, n, ::x, ::y); return }

        // кокпит: слабая сетка позади контура и линия 0 дБ
        if (Skin.cockpit) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = scale; paint.color = Skin.mix(C.card, 1.06f)
            for (i in 0..10) c.drawLine(w * i / 10, 0f, w * i / 10, h, paint)
            paint.color = Skin.mix(C.line, 1.15f); c.drawLine(0f, h / 2, w, h / 2, paint) // 0 дБ
        }
        // РТА: 90 полос логарифмически от 20 Гц до 20 кГц на всю ширину графика
        if (rtaOn) rta.draw(c, { b -> 20.0 * Math.pow(1000.0, b / 89.0) }, { b -> w * b / 89f }, 0f, h,
            RtaTheme.color(), scale)
        // сглаженная кривая через все точки: кубики между соседними точками
        path.rewind(); path.moveTo(x(0), y(values[0]))
        // Both control points sit at the midpoint x with the end y values, so the curve is flat at
        // each point and never overshoots between neighbours.
        for (i in 1 until n) { val cx = (x(i - 1) + x(i)) / 2; path.cubicTo(cx, y(values[i - 1]), cx, y(values[i]), x(i), y(values[i])) }
        // A true result ends drawing here; only the bass indicators are added on top.
        if (Fx.on && Fx.eq(c, path, FloatArray(n) { x(it) }, FloatArray(n) { y(values[it]) }, w, h, scale)) {
            bass?.takeIf { it.size == n }?.let { b ->
                drawBassVis(c, b, FloatArray(n) { x(it) }, { y(it.toDouble()) }, scale)
            }
            return                      // кривую уже нарисовал эффект
        }
        // кокпит: без заливки, только контур
        if (!Skin.cockpit) {
            fill.set(path); fill.lineTo(w, h); fill.lineTo(0f, h); fill.close()
            // The opaque black color leaves the gradient's own alpha in charge: 0x70 accent at the
            // top, fully transparent at the bottom.
            paint.style = Paint.Style.FILL; paint.color = 0xFF000000.toInt(); paint.shader = LinearGradient(0f, 0f, 0f, h, (C.acc and 0xFFFFFF) or 0x70000000, C.acc and 0xFFFFFF, Shader.TileMode.CLAMP)
            c.drawPath(fill, paint)
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = if (Skin.cockpit) 2.4f * scale else 3f * scale; paint.strokeCap = Paint.Cap.ROUND
        paint.shader = if (Skin.cockpit) null else LinearGradient(0f, 0f, w, 0f, C.acc, C.acc2, Shader.TileMode.CLAMP)
        paint.color = C.acc
        if (Skin.cockpit) paint.setShadowLayer(5 * scale, 0f, 0f, C.acc)   // подсветка контура
        // The paint is shared, so the shadow and shader are cleared before later draws.
        c.drawPath(path, paint); paint.clearShadowLayer(); paint.shader = null
        bass?.takeIf { it.size == n }?.let { b ->
            drawBassVis(c, b, FloatArray(n) { x(it) }, { y(it.toDouble()) }, scale)
        }
    }

    /** Кривая в стиле Dsp: сетка, РТА фоном, контур с заливкой вертикальным градиентом
     *  и маркеры каждой 6-й полосы. Цвет — Dsp.glow. */
    private fun drawDsp(c: Canvas, w: Float, h: Float, n: Int,
                        x: (Int) -> Float, y: (Double) -> Float) {
        // сетка: 11 вертикальных линий и две горизонтали на ±range/2
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, 0.7f * scale); paint.color = 0x1C9FB6C8
        for (i in 0..10) c.drawLine(w * i / 10, 0f, w * i / 10, h, paint)
        for (db in listOf(-range / 2, range / 2)) c.drawLine(0f, y(db), w, y(db), paint)
        // ось нуля
        paint.color = 0x449FB6C8; c.drawLine(0f, y(0.0), w, y(0.0), paint)

        // РТА фоном, цветом glow
        rta.draw(c, { b -> 20.0 * Math.pow(1000.0, b / 89.0) }, { b -> w * b / 89f }, 0f, h,
            Dsp.glow, scale)

        // контур с заливкой вертикальным градиентом
        path.rewind(); path.moveTo(x(0), y(values[0]))
        for (i in 1 until n) { val cx = (x(i - 1) + x(i)) / 2
            path.cubicTo(cx, y(values[i - 1]), cx, y(values[i]), x(i), y(values[i])) }
        fill.set(path); fill.lineTo(w, h); fill.lineTo(0f, h); fill.close()
        paint.style = Paint.Style.FILL
        paint.color = 0xFF000000.toInt()
        paint.shader = LinearGradient(0f, 0f, 0f, h,
            ((Dsp.glow and 0xFFFFFF) or 0x3A000000), (Dsp.glow and 0xFFFFFF), Shader.TileMode.CLAMP)
        c.drawPath(fill, paint); paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.4f * scale; paint.strokeCap = Paint.Cap.ROUND
        paint.color = Dsp.glow
        paint.setShadowLayer(6 * scale, 0f, 0f, (Dsp.glow and 0xFFFFFF) or 0xB0000000.toInt())
        c.drawPath(path, paint); paint.clearShadowLayer()

        // маркеры каждой 6-й полосы, начиная с 3-й: полупрозрачный ореол цвета glow и светлая точка
        paint.style = Paint.Style.FILL
        // With 31 points this marks bands 3, 9, 15, 21 and 27.
        for (i in 3 until n step 6) {
            paint.color = (Dsp.glow and 0xFFFFFF) or 0x55000000
            c.drawCircle(x(i), y(values[i].toDouble()), 5.5f * scale, paint)
            paint.color = 0xFFE6F2FF.toInt()
            c.drawCircle(x(i), y(values[i].toDouble()), 2.6f * scale, paint)
        }

        // индикаторы баса поверх кривой
        bass?.takeIf { it.size == n }?.let { b ->
            drawBassVis(c, b, FloatArray(n) { x(it) }, { y(it.toDouble()) }, scale)
        }
    }
}
