package app.velrerel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

// Draggable bass-limiter curve: input dB on X (-24..+6), OUTPUT dB on Y.
// Identity line = no limiting; the curve bends flat at the ceiling (hard
// limiter) or smoothly from the knee (soft) — so the vertical distance from
// the dashed line IS the gain reduction at every level. Thresholds drag
// directly; attack/hold/release shape the bottom strip (gain reduction vs
// time for a burst 6 dB above the ceiling). Level readouts come from
// Procs.bassLimIn/bassCut.
@SuppressLint("ViewConstructor")
class BassLimGraph(ctx: Context) : View(ctx) {

    var b = BassFx()
    var spec: SqueezeStrip? = null
    var onEdit: ((commit: Boolean) -> Unit)? = null

    private val density = resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var grab = ""
    private var offX = 0f
    private var offY = 0f
    private var rtaOn = false
    private val labRc = ArrayList<RectF>(6)

    private val tick = LiveTick(this)
    private val ball = LiveBall()

    private val minDb = -24.0   // input range of the curve
    private val maxDb = 6.0     // top of the input range
    private val burst = 80.0    // length of the test burst on the time axis (ms)
    private val over = 6.0      // level of the test burst above the ceiling (dB)
    private val tMax = 1000.0   // time axis right edge (ms, square-root scale)
    private val stepMs = 0.25

    // Plot panels — level on top, gain-reduction-vs-time below. The spectrum
    // strip hangs off the bottom and the plots shrink to make room.
    private val l get() = 34f * density
    private val r get() = width - 8f * density
    private val t1 get() = 8f * density
    /**
     * The level plot takes 56% of the height left above the spectrum strip.
     */
    private val b1 get() = t1 + (height - specH - t1) * 0.56f
    private val t2 get() = b1 + 38f * density
    private val b2 get() = height - specH - 20f * density
    private val specH get() = if (spec != null) 100f * density else 0f

    // The RTA feed runs only while the spectrum strip is shown.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // rtaOn records that this view attached the feed, so detaching only undoes its own attach.
        if (spec != null) { Rta.attach(); rtaOn = true }
        tick.start()
    }
    override fun onDetachedFromWindow() {
        if (rtaOn) { Rta.detach(); rtaOn = false }
        tick.stop()
        super.onDetachedFromWindow()
    }

    /**
     * 4002 entries cover 0..1000.25 ms, so interpolating at tMax still has an entry i+1 to read.
     */
    private val grTab = DoubleArray((tMax / stepMs).toInt() + 2) // dB reduced per 0.25 ms step
    private var grKey = ""

    private fun dbToX(db: Double) = (l + (r - l) * (db - minDb) / (maxDb - minDb)).toFloat()
    /**
     * Y is clamped to the plotted range and X is not. −9 dB sits halfway up, since (−9 + 24) / 30
     * = 0.5.
     */
    private fun dbToY(db: Double) = (b1 - (b1 - t1) * (db.coerceIn(minDb, maxDb) - minDb) / (maxDb - minDb)).toFloat()
    private fun xToDb(x: Float) = minDb + (x - l) / (r - l) * (maxDb - minDb)
    private fun yToDb(y: Float) = minDb + (b1 - y) / (b1 - t1) * (maxDb - minDb)
    /**
     * A ceiling at or above −0.05 dB is treated as unset and shown as −1 dB. The result always
     * lies within −18..0.
     */
    private fun ceilDb() = (if (b.ceil < -0.05) b.ceil else -1.0).coerceIn(-18.0, 0.0)
    // limSoft 0..100 maps to a 0..12 dB knee.
    private fun kneeDb() = b.limSoft.coerceIn(0.0, 100.0) / 100.0 * 12.0

    // Static curve: identity below the knee, flat at the ceiling above it,
    // quadratic blend across the knee (k dB wide, centred on the ceiling).
    private fun out(x: Double): Double {
        if (!b.limOn) return x
        val cd = ceilDb(); val k = kneeDb(); val d = x - cd
        return when {
            k < 0.01 -> min(x, cd)
            2 * d <= -k -> x
            // Across the knee the curve subtracts a parabola that is 0 at the knee start and k/2
            // at its end, so it meets the ceiling without a step. For example, with ceiling −1 and
            // a 6 dB knee, an input of −1 gives −1 − 9/12 = −1.75 dB.
            2 * d <= k -> x - (d + k / 2).pow(2) / (2 * k)
            else -> cd
        }
    }

    /**
     * The time axis uses a square-root scale: 10 ms sits at 10% of the width and 250 ms at half.
     */
    private fun msToX(ms: Double) = (l + (r - l) * sqrt((ms / tMax).coerceIn(0.0, 1.0))).toFloat()
    private fun xToMs(x: Float) = ((x - l) / (r - l)).toDouble().coerceIn(0.0, 1.0).pow(2) * tMax

    // Bottom plot: gain reduction (dB) to Y, and its trace over time for a
    // burst `over` dB above the ceiling lasting `burst` ms, with hold and
    // attack/release smoothing on a 0.25 ms grid (cached per atk|hold|rel).
    private fun dbToGrY(dbRed: Double) =
        t2 + (b2 - t2) * (dbRed / (over + 1)).coerceIn(0.0, 1.0).toFloat()
    private fun gainReductionAt(targetMs: Double): Double {
        // The table is rebuilt only when attack, hold or release change, not on every draw.
        val k = "${b.limAtk}|${b.limHold}|${b.limRel}"
        if (k != grKey) {
            grKey = k
            // The attack time constant is atk/3, so the smoothed gain covers about 95% of a step
            // within atk ms (e^−3 ≈ 0.05). For example, 3 ms gives a 1 ms constant and gA =
            // e^−0.25 ≈ 0.78.
            val gA = exp(-stepMs / (b.limAtk.coerceIn(0.5, 30.0) / 3.0).coerceAtLeast(0.05))
            // Release uses limRel directly as the time constant. For example, 100 ms gives gR =
            // e^−0.0025 ≈ 0.9975 per step.
            val gR = exp(-stepMs / b.limRel.coerceIn(20.0, 500.0))
            // Hold is counted in 0.25 ms steps, so 10 ms becomes 40 steps.
            val hold = (b.limHold.coerceIn(0.0, 100.0) / stepMs).toInt()
            var gl = 1.0; var gs = 1.0; var t = 0
            for (i in grTab.indices) {
                val tEl = i * stepMs
                // The burst target is 10^(−6/20) ≈ 0.501 of full gain, then unity once the burst
                // ends. It is relative to the ceiling, so the table does not depend on b.ceil.
                val targ = if (tEl < burst) 10.0.pow(-over / 20) else 1.0
                // A falling target is taken at once and reloads the hold counter. A rising one
                // first waits out the hold steps, then recovers toward 1 at the release rate.
                if (targ <= gl) { gl = targ; t = hold }
                else if (t > 0) t--
                else gl = gR * gl + (1 - gR)
                // Only drops in gain go through attack smoothing; recoveries copy gl, which is
                // already release-smoothed.
                if (gl < gs) gs = gA * gs + (1 - gA) * gl else gs = gl
                grTab[i] = gains20(gs)
            }
        }
        // Clamping to size − 1.001 keeps i + 1 inside the table even for times past tMax.
        val p = (targetMs / stepMs).coerceIn(0.0, grTab.size - 1.001)
        val i = p.toInt(); val fr = p - i
        return grTab[i] * (1 - fr) + grTab[i + 1] * fr
    }

    /**
     * A gain of 1 gives 0 dB and the clamp caps the reduction at 120 dB. Zero or negative gains
     * never reach log10.
     */
    private fun gains20(x: Double) = -20 * log10(x.coerceIn(1e-6, 1.0))

    // Draggable points: top plot thresholds, bottom plot time constants.
    private fun handles(): List<Triple<String, Float, Float>> {
        val cd = ceilDb(); val kd = cd - kneeDb() / 2
        return buildList {
            // The ceiling handle sits 10 dp in from the +6 dB edge, so dragging it changes only
            // its height.
            add(Triple("ceil", dbToX(maxDb) - 10f * density, dbToY(cd)))
            // The knee handle marks where the curve leaves the identity line.
            add(Triple("knee", dbToX(kd), dbToY(out(kd))))
            val at = b.limAtk.coerceIn(0.5, 30.0)
            add(Triple("atk", msToX(at), dbToGrY(gainReductionAt(at))))
            // The hold and release handles sit at the end of each phase, measured from the end of
            // the burst.
            add(Triple("hold", msToX(burst + b.limHold), dbToGrY(gainReductionAt(burst + b.limHold))))
            add(Triple("rel", msToX(burst + b.limHold + b.limRel), dbToGrY(gainReductionAt(burst + b.limHold + b.limRel))))
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(c: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = if (Skin.glass) 0x33000000 else C.bg2
        c.drawRoundRect(l, t1, r, b1, 10f * density, 10f * density, paint)
        c.drawRoundRect(l, t2, r, b2, 10f * density, 10f * density, paint)

        // Dashed identity line and level grid, 0 dB highlighted.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = density
        paint.color = C.line
        paint.pathEffect = DashPathEffect(floatArrayOf(4f * density, 4f * density), 0f)
        c.drawLine(dbToX(minDb), dbToY(minDb), dbToX(maxDb), dbToY(maxDb), paint)
        paint.pathEffect = null
        for (db in doubleArrayOf(-18.0, -12.0, -6.0, 0.0)) {
            paint.color = if (db == 0.0) C.acc2 else C.line
            c.drawLine(l, dbToY(db), r, dbToY(db), paint)
        }

        val cd = ceilDb(); val kd = kneeDb()
        if (b.limOn) {
            // Masking with 0x00FFFFFF keeps the RGB of the theme colour and replaces its alpha.
            paint.style = Paint.Style.FILL; paint.color = C.red and 0x00FFFFFF or 0x22000000
            c.drawRect(l, t1, r, dbToY(cd), paint)
            if (kd > 0.05) {
                paint.color = C.yel and 0x00FFFFFF or 0x1C000000
                // The knee band is cut off at +6 dB.
                c.drawRect(dbToX(cd - kd / 2), t1, dbToX(min(maxDb, cd + kd / 2)), b1, paint)
            }
        }

        // The processor's response curve.
        val path = Path(); var first = true; var x = minDb
        // The small tolerance makes sure the +6 dB end point is drawn.
        while (x <= maxDb + 1e-9) {
            val y = dbToY(out(x)); if (first) { path.moveTo(dbToX(x), y); first = false } else path.lineTo(dbToX(x), y)
            x += 0.25
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f * density
        paint.color = if (b.limOn) C.acc else C.mut
        c.drawPath(path, paint)

        // Ball at the measured bass-band input, riding the curve; fed only
        // while the bass stage and limiter are on and sound is live.
        ball.update(
            if (b.on && b.limOn && liveSound()) Procs.bassLimIn else null)
        if (ball.alpha > 0.01f) {
            val bx = ball.db.coerceIn(minDb, maxDb)
            ball.draw(c, dbToX(bx), dbToY(out(bx)), Procs.bassCut, density, paint)
        }

        // === Readouts ===
        paint.style = Paint.Style.FILL; paint.textSize = 10.5f * density
        paint.color = C.mut
        c.drawText(L.t("вход") + " −24", l + 4f * density, b1 + 13f * density, paint)
        val six = "+6 " + L.t("дБ")
        c.drawText(six, r - paint.measureText(six) - 2f * density, b1 + 13f * density, paint)
        for (db in intArrayOf(-18, -12, -6, 0))
            c.drawText(if (db == 0) "0" else "−${-db}", 4f * density, dbToY(db.toDouble()) + 4f * density, paint)
        paint.color = C.text; paint.textSize = 12f * density
        // Readouts use a decimal comma and a typographic minus.
        val thr = StringBuilder(" ").append("%.1f ".format(cd).replace('.', ',').replace('-', '−')).append(L.t("дБ"))
        if (kd > 0.05) thr.append(" · ${L.t("колено")}").append(" %.0f ".format(kd)).append(L.t("дБ"))
        c.drawText(L.t("потолок") + thr,
            l + 8f * density, fitIn(dbToY(cd) + 18f * density, t1 + 14f * density, b1 - 6f * density), paint)
        if (ball.alpha > 0.01f && Procs.bassCut > 0.05) { // shown only while the limiter is cutting
            paint.color = if (Procs.bassCut > 6) C.red else C.yel
            val now = L.t("сейчас") + " −%.1f ".format(Procs.bassCut).replace('.', ',') + L.t("дБ")
            c.drawText(now, r - paint.measureText(now) - 8f * density, t1 + 16f * density, paint)
        }

        // === Gain-reduction plot (time axis in ms) ===
        paint.style = Paint.Style.FILL; paint.color = C.acc and 0x00FFFFFF or 0x18000000
        c.drawRect(msToX(0.0), t2, msToX(burst), b2, paint)
        paint.color = C.mut; paint.textSize = 10f * density
        c.drawText(L.t("удар"), msToX(burst * 0.55) - paint.measureText(L.t("удар")) / 2f, t2 + 14f * density, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = density; paint.color = C.line
        for (v in doubleArrayOf(10.0, 50.0, 100.0, 200.0, 500.0))
            c.drawLine(msToX(v), t2, msToX(v), b2, paint)
        paint.color = C.acc2; c.drawLine(l, t2, r, t2, paint)
        val grPath = Path()
        // Samples are spaced quadratically in time, so they fall evenly along the square-root
        // axis.
        for (ti in 0..200) {
            val tv = (ti / 200.0).pow(2) * tMax; val gx = msToX(tv); val gy = dbToGrY(gainReductionAt(tv))
            if (ti == 0) grPath.moveTo(gx, gy) else grPath.lineTo(gx, gy)
        }
        paint.strokeWidth = 2.5f * density; paint.color = if (b.limOn) C.yel else C.mut
        c.drawPath(grPath, paint)
        paint.style = Paint.Style.FILL; paint.color = C.mut; paint.textSize = 9.5f * density
        for (v in intArrayOf(10, 50, 100, 200, 500)) c.drawText("$v", msToX(v.toDouble()) - 6f * density, b2 + 12f * density, paint)
        c.drawText(L.t("мс"), r - 14f * density, b2 + 12f * density, paint)
        paint.textSize = 10.5f * density; paint.color = C.text
        c.drawText(fitText(L.t("сжатие во времени — удар баса на 6 дБ выше потолка"),
            r - l - 4f * density, 10.5f * density, 8.5f * density, paint), l + 2f * density, t2 - 6f * density, paint)

        labRc.clear() // placed label boxes, so handle labels avoid each other
        run { // reserve the burst label's box
            val s = L.t("удар"); paint.textSize = 10f * density
            labRc.add(RectF(msToX(burst * 0.55) - paint.measureText(s) / 2f - 2f * density, t2 + 4f * density,
                msToX(burst * 0.55) + paint.measureText(s) / 2f + 2f * density, t2 + 17f * density))
        }

        if (b.limOn && onEdit != null) {
            val nm = mapOf("ceil" to "потолок", "knee" to "колено", "atk" to "атака", "hold" to "удержание", "rel" to "отпускание")
            for ((k, hx, hy) in handles()) {
                paint.color = C.acc and 0x00FFFFFF or 0x40000000
                c.drawCircle(hx, hy, (if (grab == k) 18f else 12f) * density, paint)
                paint.color = if (k == "ceil") Color.WHITE else C.acc
                c.drawCircle(hx, hy, 5f * density, paint)
                if (k == "atk" || k == "rel" || k == "hold") { // label the time handles
                    paint.color = C.text; paint.textSize = 10f * density
                    val lab = L.t(nm[k] ?: k); val lw = paint.measureText(lab)
                    // Candidate anchors as (x, y) pairs, tried in order and
                    // clamped into the bottom panel; the first that doesn't
                    // overlap a placed label wins, else the first one is used.
                    val ax = if (k == "atk") floatArrayOf(hx + 15f * density, fitIn(hy - 8f * density, t2 + 26f * density, b2 - 4f * density),
                        hx + 15f * density, hy + 20f * density, hx - lw / 2f, hy - 24f * density)
                        else floatArrayOf(hx - lw / 2f, fitIn(hy - 14f * density, t2 + 12f * density, b2 - 16f * density),
                            hx - lw / 2f, hy + 24f * density, hx + 15f * density, hy + 4f * density,
                            hx - lw / 2f, hy - 28f * density)
                    var tx = 0f; var ty = 0f
                    var i = 0
                    findAnchor@ while (i < ax.size) {
                        val ux = fitIn(ax[i], l + 2f * density, r - lw - 2f * density)
                        val uy = fitIn(ax[i + 1], t2 + 12f * density, b2 - 4f * density)
                        // The first candidate is kept as the fallback in case every one overlaps.
                        if (i == 0) { tx = ux; ty = uy }
                        val rc = RectF(ux - 2f * density, uy - 10f * density, ux + lw + 2f * density, uy + 3f * density)
                        // On overlap the next (x, y) pair is tried.
                        for (o in labRc) if (RectF.intersects(o, rc)) { i += 2; continue@findAnchor }
                        labRc.add(rc); tx = ux; ty = uy; break
                    }
                    c.drawText(lab, tx, ty, paint)
                }
            }
        }
        spec?.draw(c, l, height - specH + 6f * density, r, height.toFloat(), density)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // While a handle is held, moves are shifted by the grab offset so the dot stays under the
        // finger rather than jumping to it. The finally block restores the event's coordinates for
        // the caller.
        if (e.actionMasked != MotionEvent.ACTION_DOWN && grab.isNotEmpty()) {
            e.offsetLocation(offX, offY)
            try {
                return touch(e)
            } finally {
                e.offsetLocation(-offX, -offY)
            }
        }
        return touch(e)
    }

    private fun touch(e: MotionEvent): Boolean {
        // With no edit listener or with the limiter off, the view claims no touches.
        if (onEdit == null || !b.limOn) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (e.y > b2 + 6f * density) return false // touches on the spectrum strip aren't claimed
                // The midpoint of the gap between the panels decides which plot a touch belongs
                // to.
                val top = e.y < (b1 + t2) / 2 // top plot owns the threshold points
                val hit = handles().filter { (k) -> if (top) k == "ceil" || k == "knee" else k != "ceil" && k != "knee" }
                    .minByOrNull { (_, hx, hy) -> Math.hypot((e.x - hx).toDouble(), (e.y - hy).toDouble()).toFloat() }
                    ?.takeIf { (_, hx, hy) -> Math.hypot((e.x - hx).toDouble(), (e.y - hy).toDouble()).toFloat() <= 30f * density }
                if (hit != null) { // moves are offset so the dot follows the finger
                    grab = hit.first
                    offX = hit.second - e.x; offY = hit.third - e.y
                    // This keeps a scrolling parent from taking over the drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (grab) {
                    "ceil" -> b.ceil = (Math.round(yToDb(e.y) * 2) / 2.0).coerceIn(-12.0, -0.5)
                    "knee" -> b.limSoft = (Math.round((2 * (ceilDb() - xToDb(e.x))).coerceIn(0.0, 12.0) / 12.0 * 20) * 5.0).coerceIn(0.0, 100.0)
                    "atk" -> b.limAtk = (Math.round(xToMs(e.x) * 2) / 2.0).coerceIn(0.5, 30.0)
                    "hold" -> b.limHold = (Math.round((xToMs(e.x) - burst) / 5) * 5.0).coerceIn(0.0, 100.0)
                    "rel" -> b.limRel = (Math.round((xToMs(e.x) - burst - b.limHold) / 10) * 10.0).coerceIn(20.0, 500.0)
                    else -> return true
                }
                b.limP = ""; b.preset = "" // any curve tweak leaves the named voicing
                // Drags report commit = false; the commit comes once on lift.
                onEdit?.invoke(false); invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val was = grab; grab = ""; invalidate()
                // Only a gesture that actually grabbed a handle commits.
                if (was.isNotEmpty()) onEdit?.invoke(true)
                return true
            }
            else -> return true
        }
        return false
    }
}
