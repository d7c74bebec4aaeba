/*
 * Draws a top-down plan of the car with its speakers, chain wires, four channel corners and the
 * listener head, and turns touches into head dragging, single-speaker moves and corner selection.
 * Both onDraw and onTouchEvent first call bounds(), which rebuilds the world window x0..x1, z0..z1
 * and the scale and origin (sc, ox, oy) from the current Params. That keeps X()/Y() and the
 * inverse mapping used in the touch code in step. Drawing goes body, or the Dsp frame and car,
 * then wires, speakers, corner markers with delay labels, and finally the head. Touch state
 * (dragHead, oneDrag, oneMoved, dx0/dy0) carries over from DOWN to MOVE to UP; results leave
 * through onPick, onHead and onOneMove, and head dragging writes p.head directly.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs

/**
 * Вид сверху на машину: колонки по углам и цепочкам, слушатель (голова).
 * Голову и отдельные колонки можно таскать пальцем, тап по углу выбирает его.
 */
class SceneView(ctx: Context) : View(ctx) {
    /**
     * Must be set before use: drawing and touch handling return early while it is uninitialized.
     */
    lateinit var p: Params
    /**
     * Selected corner index 0..3; set by taps and drawn with a larger halo.
     */
    var sel = 0
    var onPick: ((Int) -> Unit)? = null
    var onHead: ((Boolean) -> Unit)? = null
    /**
     * Arguments are speaker id, new x and z in world units, and a flag that is true only on the
     * final call at release.
     */
    var onOneMove: ((Int, Double, Double, Boolean) -> Unit)? = null
    private var dragHead = false
    /**
     * Index into p.allSpk, or -1 when no speaker is under the finger.
     */
    private var oneDrag = -1          // индекс выбранной колоночки для снайперского сдвига
    private var ox = 0f
    /**
     * Down position; oneMoved becomes true once the finger travels more than 10 dp, so a light tap
     * is not treated as a move.
     */
    private var dx0 = 0f; private var dy0 = 0f; private var oneMoved = false
    private var oy = 0f; private var sc = 100f; private val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Placeholder window; bounds() overwrites all four before any mapping.
     */
    private var x0 = -1.0; private var x1 = 1.0; private var z0 = -0.6; private var z1 = 3.0
    private val names = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
    /**
     * Every dp size in this view is multiplied by this, so it also follows Ui.k.
     */
    private val density = resources.displayMetrics.density * Ui.k

    private fun bounds() {
        val W = if (p.carW in 1.2..2.6) p.carW else 1.8
        // Empty allSpk gives 0.0 and 0.0 here and 9.0 for frontZ, so an empty list never widens
        // the window. p.spk must be non-empty, since maxOf/minOf throw on an empty list.
        val rearM = p.allSpk.maxOfOrNull { abs(it.x) } ?: 0.0
        val frontZ = p.allSpk.minOfOrNull { it.z } ?: 9.0
        val rearZ = p.allSpk.maxOfOrNull { it.z } ?: 0.0
        // Despite its name this is the full width: for W 1.8 and a farthest x of 0.8,
        // 2*(0.8+0.12)=1.84 wins, giving x0 -0.92 and x1 0.92.
        val half = maxOf(W, 2.0 * (maxOf(p.spk.maxOf { abs(it[0]) }, rearM) + 0.12))
        x0 = -half / 2.0; x1 = half / 2.0
        // The front edge is at most -0.45 and sits 0.3 ahead of the frontmost speaker; the rear
        // edge gets 0.35 behind the rearmost one and is at least 2.0.
        z0 = minOf(-0.45, minOf(p.spk.minOf { it[2] }, frontZ) - 0.3)
        z1 = maxOf(p.spk.maxOf { it[2] }, rearZ) + 0.35
        z1 = maxOf(z1, 2.0)
        if (Dsp.on) {
            // в режиме Dsp обзор шире: спереди запас, сзади — место за головой
            z0 = minOf(z0, -0.3)
            z1 = maxOf(z1, maxOf(3.35, p.siteHead[2] + 2.15))
        }
        val side = minOf(64.dp3(), width * 0.12f)
        // Fits the window into the view horizontally, leaving a side margin on each side and
        // counting the kx stretch, and vertically with 16 dp top and bottom, then takes the
        // smaller scale, never below 8 px per world unit.
        sc = minOf((width - side * 2) / ((x1 - x0) * kx).toFloat(), (height - 16.dp3() * 2) / (z1 - z0).toFloat())
            .coerceAtLeast(8f)
        ox = width / 2f
        // Centers the scene vertically; ox puts world x 0 at the view's middle.
        oy = (height - (z1 - z0).toFloat() * sc) / 2f
    }
    private fun Int.dp3() = this * density
    /**
     * In Dsp mode x is stretched by 1.18 on screen; the touch code divides by kx to undo it.
     */
    private val kx: Double get() = if (Dsp.on) 1.18 else 1.0
    private fun X(x: Double) = ox + (x * kx).toFloat() * sc
    /**
     * z grows down the screen, with z0 at the top edge oy.
     */
    private fun Y(z: Double) = oy + (z - z0).toFloat() * sc

    override fun onDraw(c: Canvas) {
        if (!::p.isInitialized) return
        bounds()
        if (Dsp.on) {
            Dsp.frame(c, width.toFloat(), height.toFloat(), density, pt)
            val W = if (p.carW in 1.2..2.6) p.carW else 1.8
            // всё, что выше передней границы сцены, срезано
            c.save()
            // Clips from the scene's front edge Y(z0) down, so the car drawing cannot spill above
            // it.
            c.clipRect(0f, Y(z0), width.toFloat(), height.toFloat())
            Dsp.car(c, { X(it) }, { Y(it) }, W / 2 + 0.03, -1.25, z1 - 0.03,
                p.siteHead[2], abs(p.siteHead[0]).coerceIn(0.25, 0.55),
                p.siteHead[0] <= 0,
                z1 - p.siteHead[2] > 1.6,
                density, pt)
            c.restore()
        } else drawBody(c)
        // Drawn last so speakers, labels and head sit above the body.
        speakersAndHead(c)
    }

    private fun drawBody(c: Canvas) {
        val au: Float
        run {
            // Car width in pixels between the window edges; proportions below are fractions of it.
            au = X(x1) - X(x0)
        }
        // Front corner radius; the rear corners use half of it.
        val cn = au * 0.22f
        pt.style = Paint.Style.FILL; pt.color = C.line
        // колёса (в мире по краям; едем вверх экрана = вдаль)
        val wW = au * 0.07f; val wH = (Y(z0 + 0.62) - Y(z0)).coerceAtLeast(10f * density)
        doubleArrayOf(z0 + 0.25, z1 - 0.75).forEach { wz ->
            floatArrayOf(X(x0) - wW * 0.55f, X(x1) - wW * 0.45f).forEach { wx ->
                c.drawRoundRect(wx, Y(wz), wx + wW, Y(wz) + wH, wW / 2, wW / 2, pt) }
        }
        // силуэт кузова: передние углы скруглены сильнее задних
        val path = Path().apply {
            moveTo(X(x0)+cn, Y(z0)); lineTo(X(x1)-cn, Y(z0))
            quadTo(X(x1), Y(z0), X(x1), Y(z0)+cn)
            lineTo(X(x1), Y(z1)-cn*.5f); quadTo(X(x1), Y(z1), X(x1)-cn*.5f, Y(z1))
            lineTo(X(x0)+cn*.5f, Y(z1)); quadTo(X(x0), Y(z1), X(x0), Y(z1)-cn*.5f)
            lineTo(X(x0), Y(z0)+cn); quadTo(X(x0), Y(z0), X(x0)+cn, Y(z0)); close()
        }
        pt.color = C.bg2; c.drawPath(path, pt)
        pt.style = Paint.Style.STROKE; pt.strokeWidth = 2 * density; pt.color = C.line; c.drawPath(path, pt)
        // зеркальца, переднее и заднее стекло
        pt.style = Paint.Style.FILL; pt.color = C.line
        c.drawRoundRect(X(x0) - au*.06f, Y(.10), X(x0) + 2*density, Y(.22), 4*density, 4*density, pt)
        c.drawRoundRect(X(x1) - 2*density, Y(.10), X(x1) + au*.06f, Y(.22), 4*density, 4*density, pt)
        // Keeps the cyan RGB and replaces its alpha with 0x30 for translucent glass.
        pt.color = C.cyan and 0xFFFFFF or 0x30000000
        c.drawRoundRect(X(x0 + .10), Y(-0.05), X(x1 - .10), Y(.20), 8*density, 8*density, pt)
        c.drawRoundRect(X(x0 + .14), Y(z1 - .20), X(x1 - .14), Y(z1 - .06), 6*density, 6*density, pt)
        // сиденья намёком — где прислушиваешься
        pt.color = C.mut and 0xFFFFFF or 0x2A000000
        val headZ = p.siteHead[2]
        // Seat spacing follows the head's x offset, clamped to 0.25..0.55.
        val half = abs(p.siteHead[0]).coerceIn(0.25,0.55)
        doubleArrayOf(-half, half).forEach { lx ->
            c.drawRoundRect(X(lx - .24), Y(headZ - .20), X(lx + .24), Y(headZ + 0.32),
                10*density, 10*density, pt) }
        // задний ряд — если за головой хватает места
        if (z1 - headZ > 1.2) {
            c.drawRoundRect(X(x0 + .15), Y(headZ + .75), X(x1 - .15), Y(headZ + 1.20), 10*density, 10*density, pt)
        }
        pt.style = Paint.Style.FILL; pt.color = C.mut
        pt.textSize = 11.dp3(); pt.textAlign = Paint.Align.CENTER
        c.drawText(L.t("ПЕРЕД"), X(0.0), Y(z0) + 16 * density, pt)
    }

    private fun speakersAndHead(c: Canvas) {
        // провода между колонками одной цепочки, цвет канала
        SpkDraw.chains(p.allSpk).forEach { chain ->
            SpkDraw.wire(c, pt, chain.map { X(it.x) to Y(it.z) }, SpkDraw.color(chain[0].ch), density)
        }
        // The speaker being dragged is highlighted; it is drawn muted when its channel has a
        // corner (chIdx >= 0) whose mute is on.
        p.allSpk.forEachIndexed { i, s ->
            SpkDraw.draw(c, pt, s, X(s.x), Y(s.z), sc, 4.5f * density,
                density, i == oneDrag, SpkDraw.chIdx(s.ch).let { it >= 0 && p.corners[it].mute })
        }
        p.sound()
        // четыре угла: провод к голове, метка и подпись задержки
        for (i in 0..3) {
            if (!p.spkOk[i]) continue
            // Rear corners 2 and 3 count only in matrix4 or four-channel output; the tap search
            // below uses the same filter, so only drawn corners can be picked.
            if (!(p.matrix4 || p.outCh == 4 || i < 2)) continue
            val s = p.spk[i]; val col = C.corner[i]
            val xx = X(s[0]); val yy = Y(s[2])
            // провод к голове: цвет канала приглушён
            pt.style = Paint.Style.STROKE; pt.strokeWidth = 1.3f * density; pt.color = 0x99000000.toInt() or (col and 0xFFFFFF)
            if (Dsp.on) Dsp.route(c, xx, yy, X(p.head[0]), Y(p.head[2]), col, density, pt)
            else {
                pt.pathEffect = DashPathEffect(floatArrayOf(5*density,5*density),0f)
                c.drawLine(xx, yy, X(p.head[0]), Y(p.head[2]), pt); pt.pathEffect = null
            }
            // есть колонки этого канала — угол рисуется кольцом
            val grouped = p.allSpk.any { SpkDraw.chIdx(it.ch) == i }
            if (Dsp.on && !grouped) {
                Dsp.speaker(c, xx, yy, 9f*density, 9f*density, col,
                    0f, sel==i, p.corners[i].mute, density, pt)
                pt.color = if (p.corners[i].mute) C.mut else col
            }
            else {
                pt.style = Paint.Style.FILL
                pt.color = col and 0xFFFFFF or (if (grouped) 0x1E000000 else 0x33000000)
                c.drawCircle(xx, yy, (if (sel == i) 26 else 18) * density, pt)
                pt.color = if (p.corners[i].mute) C.mut else col
            if (!grouped) c.drawCircle(xx, yy, 10 * density, pt)
            else { pt.style = Paint.Style.STROKE; pt.strokeWidth = 2f * density
                c.drawCircle(xx, yy, 6 * density, pt); pt.style = Paint.Style.FILL }
            }
            // When the car's left edge is within 70 dp of the screen edge, labels are centered
            // over the marker; otherwise they shift 18 dp outward on the marker's side.
            pt.textAlign = if (X(x0) < 70*density) Paint.Align.CENTER
            else if (s[0] > 0) Paint.Align.LEFT else Paint.Align.RIGHT
            val sdx = if (X(x0) < 70*density) 0 else if (s[0] > 0) 18 else -18
            if (Dsp.on) pt.setShadowLayer(4*density, 0f, 0f, 0xE0000000.toInt())
            pt.textSize = 13.dp3(); pt.typeface = Typeface.DEFAULT_BOLD
            c.drawText(L.t(names[i]), xx + sdx * density, yy - 16 * density, pt)
            pt.typeface = Typeface.DEFAULT; pt.color = C.text
            pt.textSize = 11.5f * density
            // Formats with Locale.US and then swaps '.' for ',', so 1.234 ms at 0.5 units reads
            // "1,23 мс · 50 см" regardless of device locale.
            val label = L.t("%.2f мс · %.0f см".format(Locale.US, p.corners[i].ms, p.dist(i) * 100).replace('.', ','))
            val tw = pt.measureText(label)
            val drawX = when (pt.textAlign) {
                // Each range passed to fitIn is chosen for the current alignment so the whole
                // label width stays 2 dp inside the view edges.
                Paint.Align.LEFT -> (xx + sdx*density).fitIn(2*density, width - tw - 2*density)
                Paint.Align.RIGHT -> (xx + sdx*density).fitIn(tw + 2*density, width - 2*density)
                else -> (xx + sdx*density).fitIn(2*density + tw/2, width - tw/2 - 2*density)
            }
            c.drawText(label, drawX, yy + 26 * density, pt)
            // The shadow set in Dsp mode must be cleared, or it would carry into the next corner
            // and the head.
            pt.clearShadowLayer()
        }
        // слушатель
        val hX = p.head[0]
        val hx = X(hX); val hy = Y(p.head[2])
        pt.textAlign = Paint.Align.CENTER
        if (Dsp.on) Dsp.listener(c, hx, hy, dragHead, density, pt)
        else {
        pt.color = C.acc and 0xFFFFFF or 0x40000000
        c.drawCircle(hx, hy, (if (dragHead) 34 else 26) * density, pt)
        pt.color = C.acc; c.drawCircle(hx, hy, 15f * density, pt)
        pt.textSize = 15f * density; c.drawText("🎧", hx, hy + 5 * density, pt)
        }
        pt.style = Paint.Style.FILL; pt.color = Color.WHITE
        pt.textSize = 11.dp3()
        c.drawText(L.t(if (dragHead) "веди пальцем" else "тяни голову"), hx, hy + 32 * density, pt)
        // расчётное место головы — пунктиром, если голову сдвинули
        if (abs(p.siteHead[0]-p.head[0])+abs(p.siteHead[2]-p.head[2])>0.03) {
            pt.style = Paint.Style.STROKE; pt.color = C.mut; pt.strokeWidth = 1.2f * density
            pt.pathEffect = DashPathEffect(floatArrayOf(3*density,3*density),0f)
            c.drawCircle(X(p.siteHead[0]), Y(p.siteHead[2]), 14*density, pt)
            pt.pathEffect = null; pt.style = Paint.Style.FILL
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!::p.isInitialized) return false
        // Recomputes the window so the inverse mapping below uses the same scale as the last
        // frame.
        bounds()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hTouch = kotlin.math.hypot((e.x - X(p.head[0])).toDouble(), (e.y - Y(p.head[2])).toDouble())
                // The head grab radius is 44 dp and is checked first, so the head wins over any
                // speaker beneath it.
                dragHead = hTouch < 44 * density
                if (dragHead) { parent?.requestDisallowInterceptTouchEvent(true); invalidate() }
                else {
                    // сначала ищем колоночку под пальцем (снайперская подстройка)
                    var best = -1; var bd = 24 * density
                    p.allSpk.forEachIndexed { i, s ->
                        val d = kotlin.math.hypot((e.x - X(s.x)).toDouble(), (e.y - Y(s.z)).toDouble()).toFloat()
                        if (d < bd && s.id >= 0) { bd = d; best = i } }
                    oneDrag = best
                    dx0 = e.x; dy0 = e.y; oneMoved = false
                    // The parent is asked not to intercept only when a move handler exists;
                    // otherwise the touch can still become a tap.
                    if (best >= 0 && onOneMove != null) { parent?.requestDisallowInterceptTouchEvent(true); invalidate() }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (oneDrag >= 0 && onOneMove != null) {
                    if (!oneMoved && kotlin.math.hypot(
                            (e.x - dx0).toDouble(), (e.y - dy0).toDouble()) > 10 * density) oneMoved = true
                    if (!oneMoved) return true     // лёгкий тап ещё не сдвиг
                    val s = p.allSpk[oneDrag]
                    onOneMove?.invoke(s.id,
                        (((e.x - ox) / sc) / kx).coerceIn(x0, x1),
                        ((e.y - oy) / sc + z0).coerceIn(z0, z1), false)
                    invalidate(); return true
                }
                if (dragHead) {
                    // The head is kept 0.08 inside the window edges; onHead gets false while
                    // dragging and true on release.
                    p.head[0] = (((e.x - ox) / sc) / kx).coerceIn(x0 + .08, x1 - .08)   // с поправкой перспективы
                    p.head[2] = ((e.y - oy) / sc + z0).coerceIn(z0 + .08, z1 - .08)
                    onHead?.invoke(false); invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (oneDrag >= 0 && oneMoved) {
                    // отпускание сдвига колонки — финальный вызов с true
                    val s0 = p.allSpk[oneDrag]; oneDrag = -1; oneMoved = false
                    onOneMove?.invoke(s0.id, s0.x, s0.z, true); invalidate(); return true
                }
                // A speaker touched but not moved selects its channel's corner on release; a
                // CANCEL selects nothing.
                val placedSpk = if (oneDrag >= 0) SpkDraw.chIdx(p.allSpk[oneDrag].ch) else -1
                oneDrag = -1
                if (dragHead) { dragHead = false; onHead?.invoke(true); invalidate() }
                else if (e.actionMasked == MotionEvent.ACTION_UP && placedSpk >= 0) {
                    // тап по колонке — выбираем её канал
                    sel = placedSpk; invalidate(); onPick?.invoke(placedSpk)
                } else if (e.actionMasked == MotionEvent.ACTION_UP) {
                    // только по тапу (не по отмене) выбираем ближайший угол
                    var best = -1; var bd = Float.MAX_VALUE
                    for (i in 0..3) {
                        if (!p.spkOk[i]) continue
                        if (!(p.matrix4 || p.outCh==4 || i<2)) continue
                        val d = kotlin.math.hypot((X(p.spk[i][0]) - e.x).toDouble(), (Y(p.spk[i][2]) - e.y).toDouble()).toFloat()
                        if (d < bd) { bd = d; best = i }
                    }
                    if (best >= 0 && bd < 70 * density) { sel = best; invalidate(); onPick?.invoke(best) }
                }
            }
        }
        // Every event is consumed once p is set, so this view keeps receiving MOVE and UP.
        return true
    }
}
