/*
 * Draws the QR symbol of text, encoded once when the view is built. The symbol is centred in the
 * largest square that fits, on a white background with a four-module quiet zone.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** View, který vykreslí QR kód textu. */
class QrView(ctx: Context, private val text: String) : View(ctx) {
    /**
     * Any encoding failure, such as text that is too long, leaves this null, and onDraw then draws
     * nothing.
     */
    private val modules = runCatching { Qr.encode(text) }.getOrNull()
    private val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
    override fun onDraw(c: Canvas) {
        val m = modules ?: return
        val size = minOf(width, height)
        val quiet = 4
        val n = m.size + quiet * 2
        val cell = size.toFloat() / n
        val ox = (width - size) / 2f
        val oy = (height - size) / 2f
        c.drawColor(Color.TRANSPARENT)
        paint.color = Color.WHITE
        c.drawRect(ox, oy, ox + size, oy + size, paint)
        paint.color = Color.BLACK
        for (y in m.indices) for (x in m.indices) {
            if (m[y][x]) {
                // A 21-module symbol spans 29 cells, so 290 px gives 10 px cells. The extra 0.5 px
                // overlaps neighbouring cells, so fractional sizes leave no gaps.
                c.drawRect(ox + (x + quiet) * cell, oy + (y + quiet) * cell,
                    ox + (x + quiet) * cell + cell + 0.5f, oy + (y + quiet) * cell + cell + 0.5f, paint)
            }
        }
    }
}
