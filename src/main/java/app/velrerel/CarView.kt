/*
 * Draws a top-down car cabin with four channel speakers, optional separate speaker figures and a
 * listener head, and lets the user drag or tap them. Positions are held in metres (x across the
 * cabin, z from front to back) and turned into pixels through box() and xToPx/zToPx;
 * xFromPx/zFromPx reverse that for touch input. Each frame, onDraw reads live band levels into
 * bandLv with updBands, paints a cached bitmap of the static car, then draws speakers, level halos
 * and the head on top. A self-reposting Runnable invalidates only while there is signal. Drags are
 * reported through onHead, onSpkMove and onOneMove, taps through onSpeaker, and an assigned
 * hpInner takes over both drawing and touch.
 */
package app.velrerel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

class CarView(ctx: Context) : View(ctx) {
    /**
     * Scale applied to every dp size in this view, including touch radii, so hit areas grow with
     * Ui.k as well.
     */
    private val density = resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val path = Path()

    // габариты машины в метрах: ширина и глубина салона
    var carW = 1.80; var zMax = 3.0
    /**
     * Half the drawn body width: the cabin half width plus a 3 cm margin, e.g. 0.93 m for carW
     * 1.80.
     */
    private val dHalf get() = carW / 2 + 0.03
    private val dzFrom = -1.25
    /**
     * Bottom of the mapped depth range, 0.4 m past the cabin depth. With zMax 3.0 the vertical
     * axis spans dzTo..3.4, which is 3.7 m.
     */
    private val dzRange get() = zMax + 0.4
    /**
     * Top of the mapped depth range. Because it is negative, z = 0 falls slightly below the top
     * edge of the box.
     */
    private val dzTo = -0.3
    /**
     * Horizontal span in metres that fits across the box. For carW 1.80 it is 2*(0.93*1.18+0.18) =
     * 2.5548 m.
     */
    private val dSpan get() = 2 * (dHalf * 1.18 + 0.18)
    /**
     * Fixed to true, so every mapping below takes its first branch.
     */
    private val carDisplay = true

    // масштаб: пикселей на метр
    private fun pxPerM(b: RectF): Float =
        if (carDisplay) (b.width() / dSpan * 1.18).toFloat()
        else (b.width() * 0.5f * 0.8f / (carW / 2)).toFloat()

    /**
     * Exact inverse of xToPx in the car layout, giving (x - centerX) * dSpan / (width * 1.18)
     * metres. Callers clamp the result to the cabin.
     */
    private fun xFromPx(b: RectF, x: Float): Double =
        if (carDisplay) (x - b.centerX()) / (b.width() / 2) * dSpan / 2 / 1.18
        else ((x - b.centerX()) / (b.width()*0.5f*0.8f)).coerceIn(-1f, 1f) * (carW / 2)
    /**
     * Exact inverse of zToPx: the fraction of box height is spread linearly over dzTo..dzRange.
     */
    private fun zFromPx(b: RectF, y: Float): Double =
        if (carDisplay) dzTo + ((y - b.top) / b.height()) * (dzRange - dzTo)
        else ((y - b.top) / b.height() - 0.10f) / 0.84f * zMax

    var hpInner: HpView? = null   // если задан, рисует и обрабатывает касания вместо машины

    // метры -> пиксели
    private fun xToPx(b: RectF, x: Double): Float = if (carDisplay)
        (b.centerX() + x * 1.18 / (dSpan / 2) * (b.width() / 2)).toFloat()
    else (b.centerX() + (x / (carW / 2)).coerceIn(-1.0, 1.0) * b.width()*0.5*0.8).toFloat()
    /**
     * Linear map from dzTo..dzRange onto the box height. With zMax 3.0 and a 970 px box, z = 0
     * lands 0.3/3.7*970 ≈ 79 px below the top.
     */
    private fun zToPx(b: RectF, z: Double): Float = if (carDisplay)
        (b.top + ((z - dzTo) / (dzRange - dzTo)) * b.height()).toFloat()
    else (b.top + ((z / zMax).coerceIn(0.0, 1.0) * 0.84 + 0.10) * b.height()).toFloat()

    // статика (машина, фон) кешируется в bitmap
    private var staticBitmap: Bitmap? = null

    // ключ содержимого кеша статики
    private var stKey = ""

    /**
     * Written only by updBands, which runs from onDraw, so these values move only while frames are
     * drawn.
     */
    private val bandLv = Array(4) { FloatArray(3) }   // уровни полос [канал][полоса] в 0..1 для отрисовки
    // спадающий пик полосы, дБ
    private val bMax = Array(4) { DoubleArray(3) { -40.0 } }
    /**
     * Raw per-band levels in dB, refilled by LiveLv.read on each updBands call.
     */
    private val bNow = Array(4) { DoubleArray(3) { -120.0 } }
    /**
     * Scratch buffer for the animation timer's signal check, kept apart from the arrays the draw
     * pass uses.
     */
    private val bProbe = Array(4) { DoubleArray(3) }
    /**
     * Turns raw dB into 0..1 bar levels against a slowly falling per-band peak. Elapsed time is
     * clamped to 0..1 s and is 0 on the first call, so a long pause drops the peak by at most 1
     * dB.
     */
    private fun updBands() {
        val now = SystemClock.uptimeMillis()
        val dt = if (bandTsMs == 0L) 0.0 else ((now - bandTsMs) / 1000.0).coerceIn(0.0, 1.0)
        bandTsMs = now
        // When no fresh reading is available, every band is treated as -120 dB. Bars then fall to
        // zero and the peaks decay toward -60.
        val fresh = LiveLv.read(bNow, null)
        for (ci in 0..3) for (b in 0..2) {
            val v = if (fresh) bNow[ci][b] else -120.0
            // пик спадает на 1 дБ в секунду, но не ниже -60
            bMax[ci][b] = if (v > bMax[ci][b]) v
                          else maxOf(v, bMax[ci][b] - dt).coerceAtLeast(-60.0)
            // Example: peak -10 dB and current -22 dB give (-22 - (-34)) / 24 = 0.5. Muted
            // channels and anything below -70 dB read as 0.
            bandLv[ci][b] = when {  // диапазон [пик-24, пик] -> [0, 1]
                v < -70.0 -> 0f; ci < mute.size && mute[ci] -> 0f
                else -> (((v - (bMax[ci][b] - 24.0)) / 24.0).coerceIn(0.0, 1.0)).toFloat()
            }
        }
    }
    private var bandTsMs = 0L
    private fun bandsFresh() = System.nanoTime() - Procs.bandT < 400_000_000L

    // уровень для отрисовки фигуры динамика по его типу
    private fun spkLv(s: Params.Spk, ci: Int): Float {
        if (s.type == "sub") {
            if (ci >= 0) return bandLv[ci][0]
            return maxOf(maxOf(bandLv[0][0], bandLv[1][0]), maxOf(bandLv[2][0], bandLv[3][0]))
        }
        if (ci < 0) return 0f
        return when {
            s.type == "tw" -> bandLv[ci][2]
            s.coax -> maxOf(bandLv[ci][0], bandLv[ci][1], bandLv[ci][2]) // коакс — все полосы
            else -> maxOf(bandLv[ci][0], bandLv[ci][1])
        }
    }
    /**
     * Loudest of the three bands of channel i; used for the four built-in channel markers.
     */
    private fun chLv(i: Int): Float = maxOf(bandLv[i][0], bandLv[i][1], bandLv[i][2])

    var selfAnim = false

    // цикл анимации: при сигнале — 33 мс, в тишине — 250 мс; перерисовка только если виден
    private val visRect = android.graphics.Rect()
    /**
     * Wakes itself every 33 ms while there is signal or a bar is still falling, otherwise every
     * 250 ms. It stops reposting once the view is detached. The probe read is needed because
     * bandLv alone stays frozen while no frames are drawn, so silence could never turn into
     * animation without it.
     */
    private val anim = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow) return
            val probing = LiveLv.read(bProbe, null) && bProbe.any { r -> r.any { it > -70.0 } }
            val needAnim = probing || bandLv.any { r -> r.any { it > 0.01f } }
            // Skips invalidation when the window is hidden or no part of the view is on screen,
            // but keeps polling.
            if (needAnim && getWindowVisibility() == View.VISIBLE && getLocalVisibleRect(visRect))
                invalidate()
            postDelayed(this, if (needAnim) 33L else 250L)
        }
    }
    /**
     * Removing first prevents a second copy of the loop when the view is attached again.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(anim); postDelayed(anim, 33L) }
    override fun onDetachedFromWindow() { removeCallbacks(anim)
        // Clearing the key as well forces the static layer to be rebuilt on the next draw.
        staticBitmap?.recycle(); staticBitmap = null; stKey = ""
        super.onDetachedFromWindow() }

    var canDrag = true
    // нажатие на динамик: индекс канала
    var onSpeaker: ((Int) -> Unit)? = null
    private var spkMoving = false
    var sel = -1             // выбранный канал
    var mute = BooleanArray(4)
    var levels = DoubleArray(4) { -120.0 }

    /**
     * Position of each of the four channels in metres, updated in place while a channel is
     * dragged.
     */
    val spk = Array(4) { DoubleArray(2) }   // [x,z]
    /**
     * Listener head position in metres. Which side of 0.05 hx falls on also changes the cached
     * static car.
     */
    var hx = -0.37
    var hz = 1.18
    var all: List<Params.Spk> = emptyList()       // отдельные фигуры динамиков
    private var spkDrag = -1
    private var oneDrag = -1          // индекс перетаскиваемой фигуры в all

    /**
     * Height goes through flexH with 150 dp as the preferred value.
     */
    override fun onMeasure(wS: Int, hS: Int) {
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, wS),
            flexH(hS, (150 * density).toInt()))
    }

    /**
     * Returns the shared rect field, sized to the car's aspect dSpan/(dzRange-dzTo) and capped at
     * 92% of width and 97% of height. Example: 1000×1000 px with ratio 0.6905 gives a 669.8×970
     * box. Callers copy it before keeping it.
     */
    private fun box(): RectF {
        val w = width.toFloat(); val h = height.toFloat()
        if (carDisplay) {
            val r = (dSpan / (dzRange - dzTo)).toFloat()
            val bw = minOf(w * 0.92f, h * 0.97f * r); val bh = bw / r
            rect.set((w-bw)/2, (h-bh)/2, (w+bw)/2, (h+bh)/2); return rect
        }
        val s = minOf(w * 0.88f, h * 0.62f)
        val sh = minOf(h * 0.96f, s / 0.56f)
        rect.set((w - s) / 2, (h - sh) / 2, (w + s) / 2, (h + sh) / 2); return rect
    }


    /**
     * Every input that changes the static picture goes into this key. Only the side of hx and the
     * zMax >= 2.4 threshold count, so head drags never trigger a rebuild.
     */
    private fun staticKey(w: Int, h: Int) =
        "$w×$h|${Skin.key}|${Dsp.on}|${Fx.on}|${Fx.k}|${C.acc}|${C.mut}|${C.card}|${C.line}|${C.text}|${hx<=0.05}|${zMax>=2.4}|$carW|$zMax|$density"

    // статическая сцена без динамиков и слушателя
    private fun drawStatic(sc: Canvas, b: RectF, w: Float, h: Float) {
        // In DSP style, the frame and car use the default car theme and skip the accent glow.
        if (Dsp.on) {
            Dsp.frame(sc, w, h, density, paint)
            Dsp.carTheme(null)
            // Clipping at the box top keeps the car body, which starts at dzFrom above the cabin,
            // from drawing over the frame above the box.
            sc.save(); sc.clipRect(0f, b.top, w, h)
            Dsp.car(sc, { x -> xToPx(b, x) }, { z -> zToPx(b, z) }, dHalf,
                dzFrom, dzRange - 0.02, 1.18, 0.37,
                hx <= 0.05, zMax >= 2.4, density, paint)
            sc.restore()
            return
        }
        val mid = b.centerX()
        if (Fx.on) Fx.sceneFrame(sc, b, w, h, density)
        if (!Fx.on || Fx.k == "dark") {
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        // Accent glow fading from alpha 0x8c to 0, drawn as a circle squashed to 42% height to
        // form an ellipse over the front of the car. It is drawn when effects are off or the
        // effect kind is "dark".
        paint.shader = RadialGradient(mid, b.top + b.height() * 0.15f, rgR(b.width() * 0.5f),
            (C.acc and 0xffffff) or 0x8c000000.toInt(), C.acc and 0xffffff, Shader.TileMode.CLAMP)
        sc.save(); sc.scale(1f, 0.42f, mid, b.top + b.height() * 0.15f)
        sc.drawCircle(mid, b.top + b.height() * 0.15f, b.width() * 0.5f, paint); sc.restore()
        paint.shader = null
        }
        // The theme is set just for this car draw, and the finally block resets it even if drawing
        // throws.
        Dsp.carTheme(Skin.mix(C.mut, 1.1f), C.acc, C.card)
        try {
        sc.save(); sc.clipRect(0f, b.top, w, h)
        Dsp.car(sc, { x -> xToPx(b, x) }, { z -> zToPx(b, z) }, dHalf,
            dzFrom, dzRange - 0.02, 1.18, 0.37,
            hx <= 0.05, zMax >= 2.4, density, paint)
        sc.restore()
        } finally { Dsp.carTheme(null) }
    }

    /**
     * Redraws the static scene into a full-size bitmap only when staticKey changes, then blits it
     * on every frame.
     */
    private fun staticLayer(sc: Canvas, b: RectF) {
        val w = width; val h = height
        // A bitmap cannot be created with these sizes, so nothing static is drawn until the view
        // has real dimensions.
        if (w <= 1 || h <= 1) return
        val key = staticKey(w, h)
        if (key != stKey || staticBitmap == null) {
            staticBitmap?.recycle(); staticBitmap = null
            // If allocation fails, including out of memory, the old bitmap is already recycled and
            // the key left stale, so the next frame tries again.
            val bmp = try { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }
                      catch (_: Throwable) { null }
            // без bitmap рисуем статику прямо на холст
            if (bmp == null) { drawStatic(sc, b, w.toFloat(), h.toFloat()); return }
            drawStatic(Canvas(bmp), RectF(b), w.toFloat(), h.toFloat())
            staticBitmap = bmp; stKey = key
        }
        sc.drawBitmap(staticBitmap!!, 0f, 0f, null)
    }

    /**
     * Draw order matters: static layer, wires, dashed routes, halos and speakers, then the head
     * last so it stays on top.
     */
    override fun onDraw(c: Canvas) {
        // Counts every frame drawn, including frames delegated to hpInner.
        Companion.fpsTick()
        // The inner view is laid out to this view's size and drawn in its place. While any
        // headphone level is above -100 dB, it schedules its own redraw every 60 ms, because the
        // band timer does not cover this path.
        hpInner?.let {
            if (it.width != width || it.height != height) it.layout(0, 0, width, height)
            it.sel = sel.coerceAtLeast(-1)
            it.draw(c)
            if (Procs.hpLev.any { it > -100.0 }) postInvalidateDelayed(60L)
            return
        }
        updBands()
        if (Dsp.on) { drawDsp(c); return }
        // A copy, so later box() calls cannot change the rectangle this frame uses.
        val b = box(); val bs = android.graphics.RectF(b)
        staticLayer(c, bs)
        val cxPx = xToPx(bs, hx); val czPx = zToPx(bs, hz)
        if (all.isNotEmpty()) {
            for (chain in SpkDraw.chains(all))
                SpkDraw.wire(c, paint, chain.map{xToPx(bs,it.x) to zToPx(bs,it.z)},
                    SpkDraw.color(chain[0].ch), density)
            // пунктир от канала к слушателю, если у канала есть фигура
            for (ci in 0 until 4) {
                // Dashed lines are drawn only for channels that own at least one figure, and they
                // start at the channel position, not at a figure.
                all.firstOrNull { SpkDraw.chIdx(it.ch) == ci } ?: continue
                val sx = xToPx(bs, spk[ci][0]); val sz = zToPx(bs, spk[ci][1])
                val col = if (mute[ci]) C.mut else C.corner[ci]
                paint.style = Paint.Style.STROKE; paint.color = (col and 0xffffff) or 0x55000000
                paint.pathEffect = android.graphics.DashPathEffect(floatArrayOf(3f * density, 4f * density), 0f)
                paint.strokeWidth = density
                c.drawLine(sx, sz, cxPx, czPx, paint); paint.pathEffect = null
            }
            val pm = pxPerM(bs)
            all.forEachIndexed { idx, s ->
                val ci = SpkDraw.chIdx(s.ch)
                val lv = spkLv(s, ci)
                val sx = xToPx(bs, s.x); val sz = zToPx(bs, s.z)
                if (lv > 0.05f) { // ореол по уровню
                    paint.style = Paint.Style.FILL
                    // Halo alpha scales with level up to 48/255 and radius grows from 10 to 20 dp.
                    paint.color = (SpkDraw.color(s.ch) and 0xffffff) or ((lv * 48).toInt() shl 24)
                    c.drawCircle(sx, sz, (10 + lv * 10) * density, paint)
                }
                // A figure is highlighted when its channel is selected or when it is the one being
                // dragged.
                SpkDraw.draw(c, paint, s, sx, sz, pm, 4.5f * density, density, (ci >= 0 && ci == sel) || idx == oneDrag, ci >= 0 && mute[ci])
            }
        } else {
        for (ci in 0 until 4) {
            val sx = xToPx(bs, spk[ci][0]); val sz = zToPx(bs, spk[ci][1])
            val col = if (mute[ci]) C.mut else C.corner[ci]
            // пунктир от динамика к слушателю
            paint.style = Paint.Style.STROKE; paint.color = (col and 0xffffff) or 0x55000000
            paint.pathEffect = android.graphics.DashPathEffect(
                floatArrayOf(3f * density, 4f * density), 0f)
            paint.strokeWidth = density
            c.drawLine(sx, sz, cxPx, czPx, paint); paint.pathEffect = null
            val lv = chLv(ci)
            // выбранный канал
            if (ci == sel) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * density
                paint.color = Color.WHITE
                paint.setShadowLayer(10f * density, 0f, 0f, col)
                c.drawCircle(sx, sz, 22f * density, paint); paint.clearShadowLayer()
            }
            // When the effect layer draws the speaker itself, the default rings are skipped.
            if (Fx.on && Fx.speaker(c, sx, sz, col, lv, density)) continue
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f * density
            paint.color = 0x30000000 or (col and 0xffffff)
            // Outer ring grows from 15 to 23 dp and inner ring from 11 to 15 dp as the channel
            // level goes from 0 to 1.
            c.drawCircle(sx, sz, (15 + 8 * lv) * density, paint)
            paint.color = 0x50000000 or (col and 0xffffff)
            c.drawCircle(sx, sz, (11 + 4 * lv) * density, paint)
            paint.style = Paint.Style.FILL; paint.color = col
            if (Skin.cockpit)
                paint.setShadowLayer(6f * density, 0f, 0f, col)
            c.drawCircle(sx, sz, 7.5f * density, paint); paint.clearShadowLayer()
            paint.color = 0x99000000.toInt()
            c.drawCircle(sx, sz, 2.6f * density, paint)
        }
        }
        // голова слушателя
        if (Fx.on && Fx.head(c, cxPx, czPx, drag, density)) return
        paint.style = Paint.Style.FILL
        paint.color = 0x30000000 or (C.acc and 0xffffff)
        // The head halo widens from 17 to 24 dp while it is being dragged.
        c.drawCircle(cxPx, czPx, (if (drag) 24f else 17f) * density, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f * density
        paint.color = C.acc
        c.drawCircle(cxPx, czPx, 11f * density, paint)
        paint.style = Paint.Style.FILL; c.drawCircle(cxPx, czPx, 4.5f * density, paint)
    }

    // отрисовка в стиле DSP
    private fun drawDsp(c: Canvas) {
        val b = android.graphics.RectF(box())
        staticLayer(c, b)
        val cxPx = xToPx(b, hx); val czPx = zToPx(b, hz)
        if (all.isNotEmpty()) {
            for (chain in SpkDraw.chains(all))
                SpkDraw.wire(c, paint, chain.map{xToPx(b,it.x) to zToPx(b,it.z)},
                    SpkDraw.color(chain[0].ch), density)
            for (ci in 0 until 4) {
                all.firstOrNull { SpkDraw.chIdx(it.ch) == ci } ?: continue
                val sx = xToPx(b, spk[ci][0]); val sz = zToPx(b, spk[ci][1])
                Dsp.route(c, sx, sz, cxPx, czPx, if (mute[ci]) C.mut else C.corner[ci], density, paint)
            }
            val pm = pxPerM(b)
            all.forEachIndexed { idx, s ->
                val ci = SpkDraw.chIdx(s.ch)
                val lv = spkLv(s, ci)
                val sx = xToPx(b, s.x); val sz = zToPx(b, s.z)
                if (lv > 0.05f) { // ореол по уровню
                    paint.style = Paint.Style.FILL
                    paint.color = (SpkDraw.color(s.ch) and 0xffffff) or ((lv * 64).toInt() shl 24)
                    c.drawCircle(sx, sz, (10 + 12 * lv) * density, paint)
                }
                SpkDraw.draw(c, paint, s, sx, sz, pm, 5.5f * density, density, (ci >= 0 && ci == sel) || idx == oneDrag, ci >= 0 && mute[ci])
            }
        } else {
        for (ci in 0 until 4) {
            val sx = xToPx(b, spk[ci][0]); val sz = zToPx(b, spk[ci][1])
            val col = C.corner[ci]
            Dsp.route(c, sx, sz, cxPx, czPx, if (mute[ci]) C.mut else col, density, paint)
            Dsp.speaker(c, sx, sz, 10.5f * density, 10.5f * density,
                col, chLv(ci), ci == sel, mute[ci], density, paint)
        }
        }
        Dsp.listener(c, cxPx, czPx, drag, density, paint)
    }

    private var drag = false
    private var downX = 0f; private var downY = 0f  // точка касания — отличает тап от перетаскивания
    /**
     * A touch targets, in order: the head within 34 dp (only when canDrag), the nearest figure
     * within 26 dp, then the nearest channel within 30 dp. DOWN always returns true so the later
     * events of the gesture arrive here.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        hpInner?.let {
            val r = it.onTouchEvent(e)
            if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_POINTER_DOWN)
                // The parent is blocked from stealing the gesture only when the inner view reports
                // that it is grabbing.
                parent?.requestDisallowInterceptTouchEvent(it.grabbing)
            invalidate(); return r
        }
        val b = android.graphics.RectF(box())
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; spkMoving = false
                // сначала голова слушателя, потом фигуры, потом каналы
                val hit = canDrag && hypot((e.x - xToPx(b, hx)).toDouble(), (e.y - zToPx(b, hz)).toDouble()) < 34 * density
                drag = hit
                oneDrag = if (hit || all.isEmpty()) -1 else nearOne(b, e.x, e.y)
                if (oneDrag >= 0) {
                    // Scrolling parents are blocked only when a move can actually be reported.
                    // Otherwise a press on a figure still lets the parent scroll.
                    if (canDrag && onOneMove != null) parent?.requestDisallowInterceptTouchEvent(true)
                    invalidate(); return true
                }
                // Set even when dragging is disabled, so that a tap can still select the channel.
                spkDrag = if (hit) -1 else (0..3).filter {
                        hypot((e.x - xToPx(b, spk[it][0])).toDouble(), (e.y - zToPx(b, spk[it][1])).toDouble()) < 30 * density }
                        .minByOrNull { hypot((e.x - xToPx(b, spk[it][0])).toDouble(), (e.y - zToPx(b, spk[it][1])).toDouble()) } ?: -1
                if (drag || (spkDrag >= 0 && canDrag && onSpkMove != null))
                    parent?.requestDisallowInterceptTouchEvent(true)
                if (drag || spkDrag >= 0) invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (oneDrag >= 0) {
                    // сдвиг больше 10dp — начало перетаскивания
                    if (canDrag && onOneMove != null && (spkMoving || hypot((e.x - downX).toDouble(),
                            (e.y - downY).toDouble()).toFloat() > 10 * density)) {
                        spkMoving = true
                        val s = all[oneDrag]
                        val x = xFromPx(b, e.x).coerceIn(-carW / 2, carW / 2)
                        val z = zFromPx(b, e.y).coerceIn(0.0, zMax)
                        // Replaces the list with a copy holding the moved figure, so the list held
                        // before is left unchanged.
                        all = all.toMutableList().also { it[oneDrag] = s.at(x, z) }
                        onOneMove?.invoke(s.id, x, z, false)
                        invalidate()
                    }
                    return true
                }
                if (drag) {
                    // The head moves without slop and is kept within 95% of the half width and
                    // 12%..95% of the depth, e.g. x ±0.855 m and z 0.36..2.85 m for a 1.80×3.0
                    // cabin.
                    hx = xFromPx(b, e.x).coerceIn(-carW * 0.95 / 2, carW * 0.95 / 2)
                    hz = zFromPx(b, e.y).coerceIn(zMax * 0.12, zMax * 0.95)
                    onHead?.invoke(hx, hz, false)
                    invalidate()
                } else if (spkDrag >= 0 && canDrag && onSpkMove != null) {
                    if (spkMoving || hypot(e.x - downX, e.y - downY) > 10 * density) {
                        spkMoving = true
                        spk[spkDrag][0] = xFromPx(b, e.x).coerceIn(-carW / 2, carW / 2)
                        spk[spkDrag][1] = zFromPx(b, e.y).coerceIn(0.0, zMax)
                        onSpkMove?.invoke(spkDrag, spk[spkDrag][0], spk[spkDrag][1], false)
                        invalidate()
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (oneDrag >= 0) {
                    // The final report reuses the last position stored in all. A gesture without
                    // movement counts as a tap only on UP, not on CANCEL.
                    val s = all[oneDrag]; val m = spkMoving
                    oneDrag = -1; spkMoving = false; invalidate()
                    if (m) onOneMove?.invoke(s.id, s.x, s.z, true)
                    else if (e.actionMasked == MotionEvent.ACTION_UP) {
                        val ci = SpkDraw.chIdx(s.ch)   // короткий тап — выбор канала
                        if (ci >= 0) onSpeaker?.invoke(ci)
                    }
                    return true
                }
                if (drag) { drag = false; onHead?.invoke(hx, hz, true); invalidate() }
                else if (spkMoving) { val i = spkDrag; spkDrag = -1; spkMoving = false; invalidate()
                    if (i >= 0) onSpkMove?.invoke(i, spk[i][0], spk[i][1], true) }
                // тап без движения по динамику канала
                else if (e.actionMasked == MotionEvent.ACTION_UP &&
                         hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) < 12 * density)
                    for (i in 0..3) if (hypot((e.x - xToPx(b, spk[i][0])).toDouble(),
                                              (e.y - zToPx(b, spk[i][1])).toDouble()) < 30 * density) { onSpeaker?.invoke(i); break }
                spkDrag = -1
            }
        }
        return true
    }

    // ближайшая к точке фигура в радиусе 26dp, иначе -1
    private fun nearOne(b: android.graphics.RectF, ex: Float, ey: Float): Int {
        var best = 26f * density; var idx = -1
        all.forEachIndexed { i, s ->
            val d = hypot((ex - xToPx(b, s.x)).toDouble(), (ey - zToPx(b, s.z)).toDouble()).toFloat()
            if (d < best) { best = d; idx = i }
        }
        return idx
    }

    /**
     * Receives the head position in metres and true on release. During a drag it is called on
     * every move with false.
     */
    var onHead: ((Double, Double, Boolean) -> Unit)? = null
    // перетаскивание: (индекс, x, z, отпущено)
    var onSpkMove: ((Int, Double, Double, Boolean) -> Unit)? = null
    /**
     * Like onSpkMove, but the first argument is the figure's id, not its index in all.
     */
    var onOneMove: ((Int, Double, Double, Boolean) -> Unit)? = null

    companion object {
        // счётчик кадров для FPS
        private var frameCount = 0; private var fpsStartMs = 0L
        @Volatile var fps = 0

        /**
         * Shared by every CarView. Once at least a second has passed it stores frames*1000/elapsed
         * and starts a new window, e.g. 31 frames in 1033 ms gives 30.
         */
        private fun fpsTick() {
            val now = SystemClock.uptimeMillis()
            frameCount++
            if (fpsStartMs == 0L) fpsStartMs = now
            if (now - fpsStartMs >= 1000) {
                fps = ((frameCount * 1000) / (now - fpsStartMs)).toInt()
                frameCount = 0; fpsStartMs = now
            }
        }

        /**
         * Returns 0 when no window has closed within the last 1.5 s, which covers both an idle
         * display and no drawing yet.
         */
        fun fpsNow() = if (SystemClock.uptimeMillis() - fpsStartMs > 1500) 0 else fps
    }
}
