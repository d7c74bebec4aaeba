package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.abs

// dB axis as a separate view, left or right side. +dB at top, −dB at bottom.
class EqAxis(ctx: Context, private val range: Double = 12.0, private val right: Boolean = false) : View(ctx) {
    private val scale = ctx.resources.displayMetrics.density * Ui.k
    private val pTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.mut; textSize = 9.5f * scale; textAlign = if (right) Paint.Align.LEFT else Paint.Align.RIGHT }
    override fun onDraw(c: Canvas) {
        val t = 18 * scale
        val bt = height - 34 * scale
        // The lowest multiple of 5 not below −range. For range 12 the labels are −10, −5, 0, +5
        // and +10.
        var db = -(range / 5).toInt() * 5.0
        while (db <= range + 1e-9) {
            // +range maps to t, −range to bt, and 0 dB to the midpoint.
            val y = (t + (bt - t) * (0.5 - db / (2 * range))).toFloat()
            pTxt.color = if (abs(db) < 1e-9) C.text else C.mut
            // The labels use the Unicode minus sign, not a hyphen.
            val label = if (db > 0) "+${db.toInt()}" else if (db < 0) "−${(-db).toInt()}" else "0"
            // a right-side axis puts its labels against its left edge
            c.drawText(label, if (right) 3 * scale else width - 3 * scale, y + 3.4f * scale, pTxt)
            db += 5
        }
    }
}
