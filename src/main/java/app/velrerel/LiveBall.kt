/*
 * Fades a per-feature dot in at 6 alpha/s while values arrive and out at 3 alpha/s once they stop;
 * its dB value rises at once and falls at 30 dB/s.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.Paint

// Bilă per feature: alpha = prezență, culoare = intensitate (hot); db crește instant,
// cade cu 30 dB/s. Fără semnal → alpha scade la 0 → invizibilă.
class LiveBall {
    var alpha = 0f; private set
    var db = -120.0; private set
    private var lastT = 0L
    fun update(v: Double?) {
        val t = System.nanoTime()
        // The first call assumes 40 ms, and gaps are clamped to 0.2 s so a stall can't make a
        // large jump.
        val dt = if (lastT == 0L) 0.04 else ((t - lastT) / 1e9).coerceIn(0.0, 0.2)
        lastT = t
        if (v == null || v < -100.0) { alpha = maxOf(0f, alpha - (dt * 3).toFloat()); return }
        // Once the dot is fully faded, a new value replaces db directly instead of falling toward
        // it.
        db = if (v > db || alpha <= 0f) v else maxOf(v, db - 30.0 * dt)
        alpha = minOf(1f, alpha + (dt * 6).toFloat())
    }
    fun draw(c: Canvas, x: Float, y: Float, hot: Double, d: Float, p: Paint) {
        if (alpha <= 0.01f) return
        val col = when { hot > 6.0 -> C.red; hot > 0.3 -> C.yel; else -> 0xFFFFFFFF.toInt() }
        val a = (alpha * 255).toInt()
        p.style = Paint.Style.FILL
        // The outer halo uses 80/255 of the dot's alpha.
        p.color = (a * 80 / 255 shl 24) or (col and 0xFFFFFF); c.drawCircle(x, y, 13f * d, p)
        p.color = (a shl 24) or (col and 0xFFFFFF); c.drawCircle(x, y, 6f * d, p)
    }
}
