package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Graph of the compressor's transfer curve: input level (X) → resulting output level (Y).
 * Below it, the squeeze meter is drawn when [spec] is set.
 *
 * Interactive only where [onEdit] is non-null (the nodes change the compressor).
 *
 * While dragging, the touch point is shifted by [offX]/[offY] so the grabbed node
 * stays under the finger.
 */
class CompGraph(ctx: Context) : View(ctx) {
    /** The data source. */
    var comp: Comp = Comp()
    /** Compression depth, dB. */
    var reduction = 0.0
    /** Called on edit: true when the gesture is over, false per change. */
    var onEdit: ((Boolean) -> Unit)? = null
    /** Live input level, dB. Not drawn when off. */
    var liveIn: (() -> Double?)? = null
    /** Live compression depth, dB; above 0.05 dB the label "now −X dB" shows. */
    var liveRed: (() -> Double)? = null
    /** Pull the live level into the state before the drawing. */
    var pull: (() -> Unit)? = null
    /** The squeeze meter below the graph. */
    var spec: SqueezeStrip? = null; private var rtaOn = false
    /** Live level dot drawn on the curve. */
    private val ball = LiveBall()
    /**
     * rtaOn records whether Rta was attached, so detach stays balanced even if spec changes while
     * attached.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (spec != null) { Rta.attach(); rtaOn = true }; tick.start() }
    override fun onDetachedFromWindow() { if (rtaOn) { Rta.detach(); rtaOn = false }; tick.stop(); super.onDetachedFromWindow() }
    private val unit = resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** The node being dragged: "thr" (threshold), "ratio" (the ratio), "gain" (the gain). */
    private var grab = ""
    /** Shift of the touch point onto the grabbed node: set on ACTION_DOWN. */
    private var offX = 0f; private var offY = 0f; private var dragStartY = 0f; private var want0 = 0.0
    /** Height of the squeeze-meter line below the graph; zero without the strip. */
    private val specH get() = if (spec != null) 100 * unit else 0f
    private val gh get() = height - specH
    private val margin get() = 30 * unit
    /**
     * −60 dB maps to margin and 0 dB maps to width − 8·unit; xToDb and dbToX must stay exact
     * inverses, and the same holds for the Y pair.
     */
    private fun dbToX(db: Double) = (margin + (width - 8 * unit - margin) * (db + 60) / 60).toFloat()
    private fun dbToY(db: Double) = ((gh - margin) - (gh - margin - 8 * unit) * (db + 60) / 60).toFloat()
    private fun xToDb(x: Float) = ((x - margin) / (width - 8 * unit - margin) * 60 - 60).toDouble()
    private fun yToDb(y: Float) = ((gh - margin - y) / (gh - margin - 8 * unit) * 60 - 60).toDouble()

    private val tick = LiveTick(this)

    private fun out(x: Double): Double {
        val g = if (!comp.on) 0.0 else when {
            // Below the knee there is no gain change. Inside it a quadratic blend is used, and the
            // knee > 0 check keeps it from dividing by zero. Example: thr −20, ratio 4, knee 0
            // gives x 0 → −15 dB change, so out is −5 plus makeup.
            2 * (x - comp.thr) < -comp.knee -> 0.0
            abs(x - comp.thr) * 2 <= comp.knee && comp.knee > 0 ->
                (1.0 / comp.ratio - 1) * (x - comp.thr + comp.knee / 2).pow(2) / (2 * comp.knee)
            else -> (1.0 / comp.ratio - 1) * (x - comp.thr)
        }
        return x + g + (if (comp.on) comp.makeup() else 0.0)
    }

    override fun onDraw(c: Canvas) {
        pull?.invoke()
        val w = width.toFloat(); val gh = gh
        // background and the 1:1 line
        paint.style = Paint.Style.FILL; paint.color = if (Skin.glass) 0x33000000 else C.bg2
        c.drawRoundRect(margin, 8 * unit, w - 8 * unit, gh - margin, 10 * unit, 10 * unit, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1 * unit; paint.color = C.line
        paint.pathEffect = DashPathEffect(floatArrayOf(4f * unit, 4f * unit), 0f)
        c.drawLine(dbToX(-60.0), dbToY(-60.0), dbToX(0.0), dbToY(0.0), paint)   // the 1:1 line
        paint.pathEffect = null
        // the transfer curve
        val path = Path(); var first = true; var x = -60.0
        // 0.5 is exact in binary, so the loop draws 121 points and ends exactly on 0 dB.
        while (x <= 0.0) {
            val y = out(x).coerceIn(-60.0, 0.0)
            if (first) { path.moveTo(dbToX(x), dbToY(y)); first = false } else path.lineTo(dbToX(x), dbToY(y))
            x += 0.5
        }
        paint.color = C.acc; paint.strokeWidth = 3 * unit; c.drawPath(path, paint)
        // nodes: the threshold, the ratio at 0 dB, and the gain
        val nodeY = dbToY(out(comp.thr).coerceIn(-60.0, 0.0))
        if (onEdit != null && comp.on) {
            paint.style = Paint.Style.FILL; paint.color = (C.acc and 0xFFFFFF) or 0x40000000
            c.drawCircle(dbToX(comp.thr), nodeY, (if (grab == "thr") 20 else 14) * unit, paint)   // halo under the finger
            paint.color = (C.acc and 0xFFFFFF) or 0x40000000
            // The ratio node sits 6·unit left of the 0 dB edge; the hit test and offX use the same
            // offset and must match.
            c.drawCircle(dbToX(0.0) - 6 * unit, dbToY(out(0.0).coerceIn(-60.0, 0.0)), (if (grab == "ratio") 18 else 12) * unit, paint)
            c.drawCircle(dbToX(-50.0), dbToY(out(-50.0).coerceIn(-60.0, 0.0)), (if (grab == "gain") 18 else 12) * unit, paint)
            paint.color = C.acc
            c.drawCircle(dbToX(0.0) - 6 * unit, dbToY(out(0.0).coerceIn(-60.0, 0.0)), 5 * unit, paint)
            c.drawCircle(dbToX(-50.0), dbToY(out(-50.0).coerceIn(-60.0, 0.0)), 5 * unit, paint)
        }
        paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
        c.drawCircle(dbToX(comp.thr), nodeY, 6 * unit, paint)
        // axis labels
        paint.color = C.mut; paint.textSize = 11 * unit
        c.drawText(L.t("вход −60"), margin, gh - 10 * unit, paint)
        c.drawText(L.t("0 дБ"), w - 44 * unit, gh - 10 * unit, paint)
        // the rule caption beside the threshold node, kept inside the plot
        paint.color = C.text; paint.textSize = 12 * unit
        val rule = L.t("порог") + " " + comp.thr.roundToInt() + " " + L.t("дБ") + String.format(" · %.1f:1 · +%.1f ", comp.ratio, comp.makeup()) + L.t("дБ")
        // coerceAtLeast is applied last, so on a narrow view the left margin wins over the right
        // edge.
        c.drawText(rule, (dbToX(comp.thr) + 12 * unit).coerceAtMost(w - 12 * unit - paint.measureText(rule)).coerceAtLeast(margin + 6 * unit), (nodeY + 22 * unit).coerceAtMost(gh - margin - 6 * unit), paint)
        // a live level walking along the curve (LiveBall)
        val liveIn = liveIn
        val live = if (liveIn != null && comp.on && liveSound()) liveIn() else null
        ball.update(live)
        if (ball.alpha > 0.01f) {
            val lx = ball.db.coerceIn(-60.0, 0.0)
            val red = liveRed?.invoke() ?: 0.0
            ball.draw(c, dbToX(lx), dbToY(out(lx).coerceIn(-60.0, 0.0)), red, unit, paint)
            // the current compression depth caption
            if (red > 0.05) {
                paint.color = if (red > 6.0) C.red else C.yel
                paint.textSize = 12 * unit
                c.drawText(L.t("сейчас") + String.format(" −%.1f ", red).replace('.', ',') + L.t("дБ"), margin + 10 * unit, 26 * unit, paint)
            }
        }
        // the squeeze meter below the plot
        spec?.draw(c, margin, gh + 4 * unit, w - 8 * unit, height.toFloat(), unit)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The event is shifted only after ACTION_DOWN and only while a node is grabbed, and it is
        // shifted back in finally because the same MotionEvent object goes back to the caller.
        if (e.actionMasked != MotionEvent.ACTION_DOWN && grab.isNotEmpty()) {
            e.offsetLocation(offX, offY); try { return touch(e) } finally { e.offsetLocation(-offX, -offY) }
        }
        return touch(e)
    }

    private fun touch(e: MotionEvent): Boolean {
        if (onEdit == null || !comp.on) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches below the plot are left to the squeeze meter.
                if (e.y > gh) return false   // below the plot: the squeeze meter's area
                val ty = dbToY(out(comp.thr).coerceIn(-60.0, 0.0))
                val dT = hypot((e.x - dbToX(comp.thr)).toDouble(), (e.y - ty).toDouble()).toFloat()
                val dR = hypot((e.x - (dbToX(0.0) - 6 * unit)).toDouble(), (e.y - dbToY(out(0.0).coerceIn(-60.0, 0.0))).toDouble()).toFloat()
                val dG = hypot((e.x - dbToX(-50.0)).toDouble(), (e.y - dbToY(out(-50.0).coerceIn(-60.0, 0.0))).toDouble()).toFloat()
                val m = minOf(dT, dR, dG)
                // too far from every node
                if (m > 30 * unit) return false
                // On equal distances the threshold wins, then the ratio.
                grab = when (m) { dT -> "thr"; dR -> "ratio"; else -> "gain" }
                dragStartY = e.y; want0 = out(0.0)
                // shift the touch point so the grabbed node sits under the finger
                offX = if (grab == "thr") dbToX(comp.thr) - e.x
                       else if (grab == "ratio") dbToX(0.0) - 6 * unit - e.x
                       else dbToX(-50.0) - e.x
                offY = (if (grab == "thr") ty else if (grab == "ratio") dbToY(out(0.0).coerceIn(-60.0, 0.0)) else dbToY(out(-50.0).coerceIn(-60.0, 0.0))) - e.y
                // This keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (grab) {
                    "thr" -> comp.thr = Math.round(xToDb(e.x)).toDouble().coerceIn(-40.0, 0.0)
                    "ratio" -> if (comp.thr < -1) {
                        // the travel up is the wanted change of the level at 0 dB;
                        // take the ratio closest by that level, with a small penalty for moving away from the start ratio
                        val want = want0 + (dragStartY + offY - e.y) / (gh - margin - 8 * unit) * 60.0
                        val start = comp.ratio
                        var best = comp.ratio; var bestE = Double.MAX_VALUE
                        var r = 1.0
                        while (r <= 10.0) { comp.ratio = r; val ee = abs(out(0.0) - want) + abs(r - start) * 0.02
                            if (ee < bestE) { bestE = ee; best = r }; r += 0.5 }
                        comp.ratio = best
                    }
                    "gain" -> { comp.auto = false; comp.post = (Math.round((yToDb(e.y) - xToDb(e.x)) * 2) / 2.0).coerceIn(0.0, 12.0) }
                }
                // Every move clears these, even when the value did not change.
                comp.style = ""; comp.place = ""
                onEdit?.invoke(false); invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val g = grab; grab = ""; invalidate()
                // CANCEL ends the gesture only when a node was held, while UP always reports it.
                if (g.isNotEmpty() || e.actionMasked == MotionEvent.ACTION_UP) onEdit?.invoke(true)
                return true
            }
        }
        return true
    }
}
