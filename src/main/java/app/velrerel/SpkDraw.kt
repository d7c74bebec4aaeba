package app.velrerel

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.max

// ─────────── speaker glyph + chain wiring ───────────
//
// Drawn flat: a faint wash and the driver body in the channel colour, a dark dust cap,
// and a centre dot for coax drivers.
object SpkDraw {

    fun chIdx(ch: String): Int = when (ch) { "FL", "TL" -> 0; "FR", "TR" -> 1; "RL" -> 2; "RR" -> 3; else -> -1 }

    fun color(ch: String): Int { val i = chIdx(ch); return if (i >= 0) C.corner[i] else C.acc }

    // size token + type → footprint width × height in cm.
    fun sizeCm(size: String, type: String): Pair<Double, Double> {
        val s = size.lowercase()
        val n = Regex("\\d+(\\.\\d+)?").find(s)?.value
        // Ovals such as "o69" are inches: 6×9 in gives 15.24×22.86 cm.
        Regex("^o(\\d)(\\d)").find(s)?.let { m -> return m.groupValues[1].toDouble() * 2.54 to m.groupValues[2].toDouble() * 2.54 }
        // Tweeter and dome sizes are millimetres: "tw28" gives 2.8 cm, and no number gives 2.5 cm.
        if (s.startsWith("tw") || s.startsWith("dome")) { val d = n?.toDoubleOrNull() ?: 25.0; return d / 10 to d / 10 }
        var v = n?.toDoubleOrNull() ?: (if (type == "sub") 30.0 else if (type == "tw") 2.5 else 16.0)
        // Numbers above 60 are taken as millimetres: "165" gives 16.5 cm.
        if (v > 60) v /= 10
        return v to v
    }

    // chains: drivers grouped by channel, keeping channels with more than one driver, each ordered by z then x.
    fun chains(all: List<Params.Spk>): List<List<Params.Spk>> =
        all.groupBy { it.ch }.values.filter { it.size > 1 }.map { it.sortedWith(compareBy({ s -> s.z }, { s -> s.x })) }

    // Draw one driver. minR keeps a speaker from collapsing to a dot.
    fun draw(c: Canvas, p: Paint, s: Params.Spk, x: Float, y: Float, pxPerM: Float, minR: Float, d: Float, sel: Boolean, mute: Boolean) {
        val (w, h) = sizeCm(s.size, s.type)
        val col = if (mute) C.mut else color(s.ch)
        // w/200 is the radius in metres; a 16 cm driver at 100 px/m gives 8 × 1.25 = 10 px.
        var rx = max(minR, (w / 200.0 * pxPerM * 1.25).toFloat())
        var ry = max(minR, (h / 200.0 * pxPerM * 1.25).toFloat())
        if (abs(s.x) < 0.55) { val t = rx; rx = ry; ry = t }   // drivers near the centre line are drawn turned
        if (Dsp.on) {
            // Subs are drawn round with the larger radius; a sub with no known channel gets a
            // fixed colour.
            if (s.type == "sub") Dsp.sub(c, x, y, max(rx, ry), if (chIdx(s.ch) < 0) 0xFFFFB24A.toInt() else color(s.ch), 0f, sel, mute, d, p)
            else Dsp.speaker(c, x, y, rx, ry, col, 0f, sel, mute, d, p)
            // The Dsp path replaces the flat drawing entirely.
            return
        }
        // faint wash around the driver
        p.style = Paint.Style.FILL; p.color = (col and 0xFFFFFF) or 0x44000000
        if (s.type == "sub") c.drawRoundRect(x - rx - 3 * d, y - ry - 3 * d, x + rx + 3 * d, y + ry + 3 * d, 4 * d, 4 * d, p)
        else c.drawOval(x - rx - 3 * d, y - ry - 3 * d, x + rx + 3 * d, y + ry + 3 * d, p)
        // driver body
        p.color = (col and 0xFFFFFF) or 0xDD000000.toInt()
        if (s.type == "sub") c.drawRoundRect(x - rx, y - ry, x + rx, y + ry, 3 * d, 3 * d, p) else c.drawOval(x - rx, y - ry, x + rx, y + ry, p)
        // dark dust cap
        p.color = 0x88000000.toInt()
        c.drawOval(x - rx * 0.45f, y - ry * 0.45f, x + rx * 0.45f, y + ry * 0.45f, p)
        // coax drivers get a centre dot, tweeters excepted
        if (s.coax && s.type != "tw") { p.color = col; c.drawCircle(x, y, max(1.5f * d, minOf(rx, ry) * 0.2f), p) }
        if (sel) { p.style = Paint.Style.STROKE; p.strokeWidth = 2.5f * d; p.color = Color.WHITE
            c.drawOval(x - rx - 5 * d, y - ry - 5 * d, x + rx + 5 * d, y + ry + 5 * d, p) }
        p.style = Paint.Style.FILL
    }

    // Faint wiring curve linking a chain's drivers in list order.
    fun wire(c: Canvas, p: Paint, pts: List<Pair<Float, Float>>, col: Int, d: Float) {
        if (pts.size < 2) return
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.3f * d
        // Clears any path effect left on the shared paint.
        p.color = (col and 0xFFFFFF) or 0xAA000000.toInt(); p.pathEffect = null
        val path = Path(); path.moveTo(pts[0].first, pts[0].second)
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            // The control point is offset across the segment by 12% of its length: (0,0) to
            // (100,0) bends through (50,-12).
            val cx = (a.first + b.first) / 2f + (b.second - a.second) * 0.12f
            val cyq = (a.second + b.second) / 2f - (b.first - a.first) * 0.12f
            path.quadTo(cx, cyq, b.first, b.second)
        }
        c.drawPath(path, p)
        // Leaves the paint in FILL for callers.
        p.style = Paint.Style.FILL
    }
}
