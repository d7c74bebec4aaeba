package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View

/**
 * Draws the current skin logo, either as a full-width band or placed inside
 * the rectangle supplied by [area].
 */
class ShadeLogo(ctx: Context, private val unit: Float, private val band: Boolean) : View(ctx) {
    private var key = ""
    private var last: RectF? = null
    var hMax = 150f
    /** supplies the rectangle the logo is placed in; null draws nothing. */
    var area: () -> RectF? = { null }
    /** supplies a rectangle passed to the placement alongside [area]. */
    var btn: () -> RectF? = { null }

    /**
     * The logo is decorative and hidden from accessibility services.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onMeasure(ws: Int, hs: Int) {
        if (!band) { super.onMeasure(ws, hs); return }
        val w = MeasureSpec.getSize(ws) // band: full width, height from the art's aspect
        // Height comes from the art's aspect ratio, is capped at hMax * unit, and is floored at 0
        // when the padding exceeds the width.
        val h = ((w - paddingLeft - paddingRight) / LogoArt.ASPECT)
            .coerceAtMost(hMax * unit).toInt().coerceAtLeast(0)
        // Only the top padding is added to the measured height.
        setMeasuredDimension(w, paddingTop + h)
    }

    override fun onDraw(c: Canvas) {
        // A supplier that throws is treated as returning null, so nothing is placed in non-band
        // mode.
        val a = if (band) null else runCatching { area() }.getOrNull()
        val b = if (band) null else runCatching { btn() }.getOrNull()
        val art = LogoArt.cur()
        // Placement is recomputed only when the size, either rectangle (RectF text includes its
        // coordinates) or the art prefix changes.
        val key = "$width:$height:$a:$b:${art.prefix}"
        if (key != this.key) { this.key = key; last = place(a, b, art) }
        last?.let { LogoArt.draw(c, context, it, 255, art) }
    }

    private fun place(ar: RectF?, br: RectF?, art: LogoArt.Art): RectF? = if (band) {
        // band: the padded view bounds
        val r = RectF(
            paddingLeft.toFloat(), paddingTop.toFloat(),
            (width - paddingRight).toFloat(), height.toFloat()
        )
        LogoArt.place(r, null, 0, r.height(), 24f * unit, 0f, art)
    } else ar?.let {
        LogoArt.place(it, br, 0, hMax * unit, 56f * unit, 10f * unit, art)
    }
}
