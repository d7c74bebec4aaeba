/*
 * Picks a view height from a MeasureSpec and draws a spread band over a canvas. drawBassVis fills
 * and hatches the area between each entry's hi and lo values, then draws a dashed line through
 * every total.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

// высота по MeasureSpec: EXACTLY — как задано, AT_MOST — не больше min, иначе min
fun flexH(spec: Int, min: Int): Int = when (View.MeasureSpec.getMode(spec)) {
    // For example, with min 200 and a spec size of 150 the result is 150.
    View.MeasureSpec.AT_MOST -> minOf(min, View.MeasureSpec.getSize(spec))
    View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(spec)
    else -> min
}

// общая геометрия отрисовки: шаг по X для полной ширины и огибающая разброса (hi/lo)
fun drawBassVis(c: Canvas, vis: Array<BassVis?>, xs: FloatArray, Y: (Double) -> Float, d: Float) {
    if (vis.all { it == null }) return
    val py = Paint(Paint.ANTI_ALIAS_FLAG)
    var open = false
    val pp = Path()
    val pairs = ArrayList<Pair<Float, Float>>()   // (x, lo-Y)
    // Walks the stored lo points backwards so the outline returns along the lower edge and closes
    // into one polygon, then resets so the next run starts a new subpath.
    fun close() {
        if (!open) return
        for (i in pairs.indices.reversed()) pp.lineTo(pairs[i].first, pairs[i].second)
        pp.close(); open = false; pairs.clear()
    }
    for (i in vis.indices) {
        val s = vis[i]
        // Null entries, or a spread under 0.15 (hi 1.0, lo 0.9 gives 0.1), end the current
        // polygon, so the band shows gaps there.
        if (s == null || s.hi - s.lo < 0.15) { close(); continue }
        if (!open) { pp.moveTo(xs[i], Y(s.hi)); open = true } else pp.lineTo(xs[i], Y(s.hi))
        pairs.add(xs[i] to Y(s.lo))
    }
    close()
    if (!pp.isEmpty) {
        py.style = Paint.Style.FILL; py.color = 0x40FF9A3D
        c.drawPath(pp, py)
        // штриховка внутри (hatch): диагонали, обрезанные строго по форме
        c.save(); c.clipPath(pp)
        py.style = Paint.Style.STROKE; py.strokeWidth = 1.2f * d; py.color = 0xB0FF9A3D.toInt()
        val r = RectF(); pp.computeBounds(r, true)
        // Each diagonal spans the box height in both x and y, so starting one height left of the
        // bounds lets the strokes cover the left corner; the clip trims the rest.
        var xx = r.left - r.height()
        while (xx < r.right) { c.drawLine(xx, r.bottom, xx + r.height(), r.top, py); xx += 5 * d }
        c.restore()
    }
    // пунктир — суммарный уровень
    val lo = Path(); var f2 = true
    // The total line uses every non-null entry, even those where the band has a gap.
    for (i in vis.indices) {
        val s = vis[i] ?: continue
        if (f2) { lo.moveTo(xs[i], Y(s.total)); f2 = false } else lo.lineTo(xs[i], Y(s.total))
    }
    py.style = Paint.Style.STROKE; py.strokeWidth = 1.8f * d; py.color = 0xFFFF9A3D.toInt()
    py.pathEffect = DashPathEffect(floatArrayOf(5 * d, 4 * d), 0f); c.drawPath(lo, py)
}
