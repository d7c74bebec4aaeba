/*
 * A custom view that draws four points around a centre figure and a rotation ring, and lets the
 * user edit fields of its Params by touch. onDraw places each point using hpAz, hpDist and hpRot.
 * It also draws a level bubble for each point, fed by Procs.hpLev. onTouchEvent chooses the
 * gesture on ACTION_DOWN: drag a point, turn via the ring, or double-tap the centre to reset.
 * Later events act on the drag and turn state. onMove(false) fires on each change and onMove(true)
 * once a changing gesture ends, while onSel fires on a tap without movement; p must be assigned
 * before the first draw or touch.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

class HpView(ctx: Context) : View(ctx) {
    /**
     * Every size below is multiplied by this value, so pixel sizes follow screen density.
     */
    private val density = resources.displayMetrics.density * Ui.k
    lateinit var p: Params
    var sel = 0                      // выбранный порог
    var onMove: ((Boolean) -> Unit)? = null   // true = палец отпущен
    var onSel: ((Int) -> Unit)? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val lbl = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Levels start at -60 and are eased toward Procs.hpLev on each frame.
     */
    private val lev = DoubleArray(4) { -60.0 }   // сглаженные уровни кружков
    /**
     * -1 means no point is grabbed, otherwise the index 0..3.
     */
    private var drag = -1
    /**
     * Separates a tap, which selects a point, from a drag, which edits it.
     */
    private var moved = false
    private var lastTap = 0L                        // double-tap центра = сброс порогов

    /**
     * Base radius is 36% of the shorter side, so a 1000x800 view gives 288 px.
     */
    private val r get() = minOf(width, height) * 0.36f
    /**
     * Positive azimuth moves counter-clockwise from the top, so azimuth 90 at distance 1 lands at
     * (cx - r, cy).
     */
    private fun pos(i: Int): PointF {
        // azimuth 0 = вперёд (−Y). Радиус нормируем по r (вынесенная точка может вылезти)
        val a = Math.toRadians(p.hpAz()[i])
        val rr = r * p.hpDist[i].toFloat()
        return PointF((width / 2f - Math.sin(a) * rr).toFloat(),
                      (height / 2f - rr * Math.cos(a)).toFloat())
    }

    private var rot0 = 0.0; private var startAngle = 0.0   // поворот-за-кольцо
    /**
     * After a two-finger twist ends, turn is 0, so this is false until the next ACTION_DOWN.
     */
    val grabbing: Boolean get() = drag >= 0 || turn > 0
    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val R = r
        // кольцо + направляющая окружность + поворот-за-кольцо (thickness)
        ring.color = C.line; ring.strokeWidth = 1.2f * density; c.drawCircle(cx, cy, R, ring)
        ring.pathEffect = DashPathEffect(floatArrayOf(4 * density, 5 * density), 0f)
        c.drawCircle(cx, cy, R * 0.62f, ring); ring.pathEffect = null
        // The accent colour's RGB is kept and alpha is forced to 0x30.
        ring.color = (C.acc and 0xFFFFFF) or 0x30000000; ring.strokeWidth = 7f * density
        c.drawCircle(cx, cy, R * RING, ring)
        // хват для ТЕКУЩЕГО угла
        val rad = Math.toRadians(p.hpRot)
        ring.color = C.acc; ring.strokeWidth = 3f * density
        // Canvas angles run clockwise from three o'clock, so -90 - hpRot centres this 16° grip on
        // the same side that pos() rotates toward.
        c.drawArc(cx - R * RING, cy - R * RING, cx + R * RING, cy + R * RING,
                  (-90 - p.hpRot - 8).toFloat(), 16f, false, ring)
        // ⟲ marks positive rotation; turns under half a degree get no label.
        if (abs(p.hpRot) > 0.5) {   // подпись угла поворота
            lbl.textSize = 10.5f * density; lbl.color = C.acc
            val a = (if (p.hpRot > 0) "⟲ " else "⟳ ") + abs(p.hpRot).roundToInt() + "°"
            c.drawText(a, (cx - Math.sin(rad) * (R * RING)).toFloat(),
                       (cy - (R * RING) * Math.cos(rad) + 16f * density).toFloat(), lbl)
        }
        lbl.textSize = 10.5f * density; lbl.color = C.mut
        c.drawText(L.t("ПЕРЕД"), cx, cy - R - 12f * density, lbl)
        fill.color = C.card2; c.drawCircle(cx, cy, 22f * density, fill)
        ring.color = C.mut; ring.strokeWidth = 1.5f * density; c.drawCircle(cx, cy, 22f * density, ring)
        fill.color = C.mut
        c.drawCircle(cx, cy - 24f * density, 4f * density, fill)
        c.drawOval(cx - 27f * density, cy - 7f * density, cx - 20f * density, cy + 7f * density, fill)
        c.drawOval(cx + 20f * density, cy - 7f * density, cx + 27f * density, cy + 7f * density, fill)

        val names = arrayOf("ПЛ", "ПП", "ЗЛ", "ЗП")
        for (i in 0..3) {
            // Moves 35% of the way each frame: from -60 toward -20 the first step gives -46.
            lev[i] += (Procs.hpLev[i] - lev[i]) * 0.35   // сглаживание VU
            val pt = pos(i)
            val col = C.corner[i]
            // A point is dimmed when it is muted, or when another point in 0..3 is soloed.
            val off = p.hpCorners[i].mute || (p.solo in 0..3 && p.solo != i)
            // спектр-пузырь: радиус ∝ уровню
            val v = ((lev[i] + 45) / 40).coerceIn(0.0, 1.0).toFloat()
            fill.color = (col and 0xFFFFFF) or if (off) 0x18000000 else 0x40000000
            c.drawCircle(pt.x, pt.y, (14 + 16 * v) * density, fill)
            fill.color = if (off) C.mut else col
            c.drawCircle(pt.x, pt.y, 11f * density, fill)
            if (i == sel) { ring.color = Color.WHITE; ring.strokeWidth = 2.5f * density
                c.drawCircle(pt.x, pt.y, 15f * density, ring) }
            // линия к центру
            ring.color = (col and 0xFFFFFF) or 0x55000000; ring.strokeWidth = 1f * density
            c.drawLine(cx, cy, pt.x, pt.y, ring)
            lbl.textSize = 11.5f * density; lbl.color = col
            c.drawText(L.t(names[i]), pt.x, pt.y - 20f * density, lbl)
        }
        // простая анимация пока есть уровень
        if (Procs.hpLev.any { it > -100 }) postInvalidateDelayed(60)
    }

    /**
     * Uses the same convention as pos(): a touch straight above the centre gives 0 and one to the
     * left gives +90.
     */
    private fun angleAt(x: Float, y: Float): Double =
        Math.toDegrees(Math.atan2((width / 2f - x).toDouble(), (height / 2f - y).toDouble()))
    /**
     * Angle of the vector from the first pointer to the second, in the same atan2 convention.
     */
    private fun angleBetweenFingers(e: MotionEvent): Double {     // двухпальцевый поворот
        val ax = e.getX(1) - e.getX(0); val ay = e.getY(1) - e.getY(0)
        return Math.toDegrees(Math.atan2(ax.toDouble(), ay.toDouble()))
    }
    private fun setRot(v: Double) {                              // нормализация + щелчок у нуля
        // Wraps into -180..180: 190 becomes (730 % 360) - 180 = -170; values within 3° of zero
        // snap to 0.
        var nv = ((v + 540) % 360) - 180; if (abs(nv) < 3.0) nv = 0.0
        p.hpRot = nv; moved = true; invalidate(); onMove?.invoke(false)
    }

    /**
     * 0 is set after a twist's second finger lifts, so the remaining finger neither rotates nor
     * drags.
     */
    private var turn = -1   // -1 нет, 1 = палец за кольцом, 2 = двухпальцевый twist
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // ближайший порог (в пикселях)
                drag = (0..3).minByOrNull { val p = pos(it); hypot((p.x - e.x), (p.y - e.y)) } ?: -1
                if (drag >= 0 && hypot(pos(drag).x - e.x, pos(drag).y - e.y) > 40f * density) drag = -1
                moved = false; turn = -1
                val toC = hypot(e.x - width / 2f, e.y - height / 2f)
                // A second centre tap within 350 ms resets; clearing lastTap stops a third tap
                // from resetting again.
                if (drag < 0 && toC < 30f * density) {                    // double-tap центра
                    val now = System.currentTimeMillis()
                    if (now - lastTap < 350) {
                        p.hpReset(); p.hpRot = 0.0
                        invalidate(); onMove?.invoke(true); lastTap = 0L
                    } else lastTap = now
                }
                // The ring band is 22 scaled units on either side of r * RING; rot0 and startAngle
                // let moves apply only the angle change.
                if (drag < 0 && abs(toC - r * RING) < 22f * density) {   // поворот-за-кольцо
                    turn = 1; rot0 = p.hpRot; startAngle = angleAt(e.x, e.y)
                }
                // The parent may intercept the gesture only when nothing was grabbed.
                parent?.requestDisallowInterceptTouchEvent(drag >= 0 || turn > 0)
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (e.pointerCount == 2) {   // второй палец = twist большим жестом
                // A point drag in progress ends here, reporting its final state if it moved.
                if (drag >= 0 && moved) onMove?.invoke(true); drag = -1
                turn = 2; rot0 = p.hpRot; startAngle = angleBetweenFingers(e)
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_POINTER_UP -> if (turn == 2) {
                if (moved) onMove?.invoke(true); turn = 0; moved = false
            }
            MotionEvent.ACTION_MOVE -> when {
                turn == 1 -> setRot(rot0 + (angleAt(e.x, e.y) - startAngle))
                turn == 2 && e.pointerCount >= 2 -> setRot(rot0 + (angleBetweenFingers(e) - startAngle))
                drag >= 0 -> {
                    val az = Math.toDegrees(Math.atan2((width / 2f - e.x).toDouble(),
                                                       (height / 2f - e.y).toDouble()))
                    // Points 0/1 and 2/3 mirror the front and rear azimuths left and right.
                    val cornerAz = when (drag) { 0 -> p.hpFront; 1 -> -p.hpFront
                                                 2 -> p.hpRear; else -> -p.hpRear }
                    val rotated = cornerAz + p.hpRot
                    // Stores the finger's angle relative to the rotated base azimuth, wrapped into
                    // -180..180.
                    p.hpOff[drag] = ((az - rotated + 540) % 360) - 180
                    // Distance is measured in units of r and clamped to 0.5..1.6.
                    p.hpDist[drag] = (hypot(e.x - width / 2f,
                                            e.y - height / 2f) / r).toDouble().coerceIn(0.5, 1.6)
                    // снэп к радиальной позиции (без смещения по углу)
                    if (abs(p.hpDist[drag] - 1.0) < 0.06) p.hpDist[drag] = 1.0
                    moved = true; invalidate(); onMove?.invoke(false)
                }
            }
            MotionEvent.ACTION_UP -> {
                // A turn reports its end only if it rotated; an unmoved point tap becomes the
                // selection.
                if (turn > 0) { if (moved) onMove?.invoke(true) }
                else if (drag >= 0) {
                    if (!moved) { sel = drag; invalidate(); onSel?.invoke(drag) }
                    else onMove?.invoke(true)
                }
                drag = -1; turn = -1
            }
            // A cancelled gesture still reports its final state when it changed something.
            MotionEvent.ACTION_CANCEL -> { if ((drag >= 0 || turn > 0) && moved) onMove?.invoke(true); drag = -1; turn = -1 }
        }
        return true
    }

    /**
     * Radius of the turning ring relative to r.
     */
    companion object { const val RING = 1.22f }
}
