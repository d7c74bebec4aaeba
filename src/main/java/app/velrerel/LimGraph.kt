/*
 * Draws a limiter transfer graph from −30 to 0 dB on both axes and lets a finger drag two handles
 * that set the ceiling and the drive in 0.5 dB steps. On ACTION_DOWN, touch picks the nearer
 * handle within 30 dp and stores the offset from the finger to that handle; onTouchEvent shifts
 * later events by this offset. Each move writes into lim and calls onEdit(false), and release
 * calls onEdit(true). A live level ball and the current reduction come from Procs. When spec is
 * set, a spectrum strip is drawn below the graph and Rta stays attached while the view is in a
 * window.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/** Интерактивный график лимитера: ручки потолка и drive двигаются пальцем с шагом 0,5 дБ,
 *  под графиком — полоса спектра. */
class LimGraph(ctx: Context) : View(ctx) {
    var lim = Lim()
    var spec: SqueezeStrip? = null
    var onEdit: ((Boolean) -> Unit)? = null
    private val dp = Ui.k * resources.displayMetrics.density
    private val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = LiveTick(this)
    private val floor = -30.0
    // шарик с текущим уровнем входа на передаточной кривой
    private val ball = LiveBall()
    private var rtaOn = false
    // полоса спектра занимает низ вида, график — всё над ней
    private val specH get() = if (spec != null) 100 * dp else 0f
    private val gh get() = height - specH
    private val m get() = 30 * dp

    /**
     * The floor maps to x = m and 0 dB maps to width − 8 dp, so −15 dB lands halfway between them;
     * yToDb and xToDb invert these two mappings.
     */
    private fun dbToX(db: Double) = (m + (width - 8 * dp - m) * (db - floor) / -floor).toFloat()
    private fun dbToY(db: Double) = (gh - m - (gh - m - 8 * dp) * (db - floor) / -floor).toFloat()
    private fun yToDb(y: Float) = (gh - m - y) / (gh - m - 8 * dp) * -floor + floor
    private fun xToDb(x: Float) = (x - m) / (width - 8 * dp - m) * -floor + floor
    // передаточная: вход + drive, но не выше потолка
    private fun out(x: Double) = if (lim.on) min(x + lim.drive, lim.ceil) else x

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // rtaOn records whether attach happened, so detach stays paired with it even if spec
        // changes in between.
        if (spec != null) { Rta.attach(); rtaOn = true }
        tick.start()
    }
    override fun onDetachedFromWindow() {
        if (rtaOn) { Rta.detach(); rtaOn = false }
        tick.stop(); super.onDetachedFromWindow()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = gh
        pt.style = Paint.Style.FILL
        pt.color = if (Skin.glass) 0x33000000 else C.bg2
        c.drawRoundRect(m, 8 * dp, w - 8 * dp, h - m, 10 * dp, 10 * dp, pt)
        // пунктирная диагональ: выход = вход
        pt.style = Paint.Style.STROKE; pt.strokeWidth = dp; pt.color = C.line
        pt.pathEffect = DashPathEffect(floatArrayOf(4 * dp, 4 * dp), 0f)
        c.drawLine(dbToX(floor), dbToY(floor), dbToX(0.0), dbToY(0.0), pt)
        pt.pathEffect = null
        if (lim.on) {
            // зона выше потолка
            pt.style = Paint.Style.FILL; pt.color = (C.red and 0xFFFFFF) or 0x22000000
            c.drawRect(m, 8 * dp, w - 8 * dp, dbToY(lim.ceil), pt)
        }
        // передаточная кривая с шагом 0,25 дБ
        val path = Path()
        var first = true; var x = floor
        // Since 0.25 is exact in binary, x lands on 0.0 exactly, which gives 121 points.
        while (x <= 0.0) {
            val y = out(x).coerceIn(floor, 0.0)
            if (first) { path.moveTo(dbToX(x), dbToY(y)); first = false }
            else path.lineTo(dbToX(x), dbToY(y))
            x += 0.25
        }
        pt.style = Paint.Style.STROKE; pt.color = C.acc; pt.strokeWidth = 3 * dp
        c.drawPath(path, pt)
        // ручки рисуются только в редакторе
        if (lim.on && onEdit != null) {
            // tgt is the input where the curve meets the ceiling; the drive handle sits 8 dB left
            // of it on the sloped part. For example, ceil −1 and drive 3 put it at input −12,
            // output −9.
            val tgt = (lim.ceil - lim.drive).coerceIn(floor, 0.0)
            pt.style = Paint.Style.FILL; pt.color = (C.acc and 0xFFFFFF) or 0x40000000
            // A grabbed handle is drawn with an 18 dp halo instead of 12 dp.
            c.drawCircle(dbToX(0.0) - 8 * dp, dbToY(lim.ceil), (if (grab == "ceil") 18 else 12) * dp, pt)
            c.drawCircle(dbToX(tgt - 8), dbToY(out(tgt - 8)), (if (grab == "drive") 18 else 12) * dp, pt)
            pt.color = -1
            c.drawCircle(dbToX(0.0) - 8 * dp, dbToY(lim.ceil), 5 * dp, pt)
            pt.color = C.acc
            c.drawCircle(dbToX(tgt - 8), dbToY(out(tgt - 8)), 5 * dp, pt)
        }
        // подписи осей
        pt.style = Paint.Style.FILL; pt.color = C.mut; pt.textSize = 11 * dp
        c.drawText(L.t("вход") + " −30", m, h - 10 * dp, pt)
        c.drawText(L.t("0 дБ"), w - 44 * dp, h - 10 * dp, pt)
        pt.color = C.text; pt.textSize = 12 * dp
        // «потолок −1.5 дБ · +3.5 дБ»
        val s1 = L.t("потолок") + " %.1f ".format(lim.ceil) + L.t("дБ") +
            (if (lim.drive > 0.05) " · +%.1f ".format(lim.drive) + L.t("дБ") else "")
        // The label sits 20 dp below the ceiling line and is capped so it stays above the bottom
        // margin.
        c.drawText(s1, w - 14 * dp - pt.measureText(s1),
            (dbToY(lim.ceil) + 20 * dp).coerceAtMost(h - m - 6 * dp), pt)
        // шарик показывается только при живом звуке
        val inDb = if (lim.on && liveSound()) Procs.limIn else null
        ball.update(inDb)
        if (ball.alpha > 0.01f) {
            val x = ball.db.coerceIn(floor, 0.0)
            // A negative guardDb adds nothing to the shown reduction.
            val cut = Procs.limNow + max(0.0, Procs.guardDb)
            ball.draw(c, dbToX(x), dbToY(out(x).coerceIn(floor, 0.0)),
                cut, dp, pt)
            // текущее сжатие
            if (cut > 0.05) {
                pt.color = if (cut > 6.0) C.red else C.yel
                pt.textSize = 12 * dp
                c.drawText(L.t("сейчас") + " −%.1f ".format(cut)
                    .replace('.', ',') + L.t("дБ"), m + 10 * dp, 26 * dp, pt)
            }
        }
        spec?.let { it.draw(c, m, h + 4 * dp, w - 8 * dp, height.toFloat(), dp) }
    }

    /**
     * An empty grab means no handle is held; offX and offY are the handle centre minus the finger
     * position at ACTION_DOWN.
     */
    private var grab = ""; private var offX = 0f; private var offY = 0f

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // пока ручка захвачена, событие сдвигается на смещение захвата, чтобы ручка не прыгала под палец
        if (e.actionMasked == MotionEvent.ACTION_DOWN || grab.isEmpty()) return touch(e)
        e.offsetLocation(offX, offY)
        // The finally block restores the event's coordinates for whoever handles it after this
        // view.
        try { return touch(e) } finally { e.offsetLocation(-offX, -offY) }
    }

    private fun touch(e: MotionEvent): Boolean {
        if (onEdit == null || !lim.on) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches in the spectrum strip are ignored.
                if (e.y > gh) return false
                val tgt = (lim.ceil - lim.drive).coerceIn(floor, 0.0)
                val dC = hypot(e.x - (dbToX(0.0) - 8 * dp), e.y - dbToY(lim.ceil))
                val dD = hypot(e.x - dbToX(tgt - 8), e.y - dbToY(out(tgt - 8)))
                if (min(dC, dD) > 30 * dp) return false
                // On a tie the ceiling handle wins.
                grab = if (dC <= dD) "ceil" else "drive"
                val sy: Double
                if (grab == "ceil") { offX = dbToX(0.0) - 8 * dp - e.x; sy = lim.ceil }
                else { offX = dbToX(tgt - 8) - e.x; sy = out(tgt - 8) }
                offY = dbToY(sy) - e.y
                // This stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                // For example, yToDb of −3.3 doubles to −6.6, rounds to −7 and halves to −3.5.
                // Drive is output minus input under the finger: −8.2 − (−12) = 3.8 rounds to 4.0.
                if (grab == "ceil") lim.ceil = ((yToDb(e.y) * 2).roundToLong() / 2.0).coerceIn(-12.0, 0.0)
                else lim.drive = (((yToDb(e.y) - xToDb(e.x)) * 2).roundToLong() / 2.0).coerceIn(0.0, 12.0)
                // Editing by hand clears the preset name; false marks an edit still in progress.
                lim.preset = ""; onEdit?.invoke(false); invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val was = grab; grab = ""; invalidate()
                // The final notification fires if a handle was held or the gesture ended with
                // ACTION_UP; a cancel without a grab stays silent.
                if (was.isNotEmpty() || e.actionMasked == MotionEvent.ACTION_UP) onEdit?.invoke(true)
                return true
            }
        }
        return true
    }
}
