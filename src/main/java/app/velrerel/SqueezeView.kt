/*
 * A full-width view 128·density tall that hands its canvas, inset 6·density at the sides and
 * 8·density at the top, to a SqueezeStrip. Attaching calls Rta.attach and starts the LiveTick, and
 * detaching undoes both, so each attach is paired with one detach.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.view.View

class SqueezeView(ctx: Context, kind: String) : View(ctx) {

    private val density = resources.displayMetrics.density * Ui.k

    private val strip = SqueezeStrip(kind)

    private val tick = LiveTick(this)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Rta.attach()
        tick.start()
    }

    override fun onDetachedFromWindow() {
        Rta.detach()
        tick.stop()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val s = View.MeasureSpec.getSize(widthSpec)
        setMeasuredDimension(s, (128 * density).toInt())
    }

    override fun onDraw(c: Canvas) {
        val edge = 6f * density
        strip.draw(c, edge, 8 * density, width - edge, height.toFloat(), density)
    }
}
