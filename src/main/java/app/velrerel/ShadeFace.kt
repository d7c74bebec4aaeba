/*
 * Paints a panel with square top corners and bottom corners rounded by radius, with every size
 * scaled by u. draw clips to that shape and then paints, in order: a base (the dimmed art, or a
 * procedural fill for the garage, studio or default skin), a top gloss, skin chrome, and a HUD
 * while Dsp.on. It then lifts the clip and strokes an accent underline and an edge hairline. One
 * Paint, Path and RectF are reused by every step and helper, so each step sets its own shader,
 * style and colour first. rivet, screw and hud rely on r having been set by draw.
 */
package app.velrerel

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

/**
 * Screen face drawable: themed page art or a per-skin base, a top gloss,
 * per-skin chrome (garage hazard stripe and rivets, studio screws), a HUD
 * overlay while DSP is on, and a static accent underline.
 */
class ShadeFace(
    private val res: Resources,
    private val u: Float,
    private val radius: Float
) : Drawable() {

    /**
     * Resolved once at construction: it is null for the garage and studio skins, or if Skin.pageBg
     * throws. A null value sends draw to the procedural branches.
     */
    private val art: Drawable? = runCatching {
        if (Skin.garage || Skin.studio) null else Skin.pageBg(res)
    }.getOrNull()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val r = RectF()

    override fun draw(c: Canvas) {
        val b = bounds
        val w = b.width().toFloat(); val h = b.height().toFloat()
        // Returns before save, so an empty bounds leaves no unbalanced restore.
        if (w <= 0f || h <= 0f) return
        r.set(b)
        path.rewind()
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the bottom
        // corners are rounded.
        path.addRoundRect(
            r, floatArrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius),
            Path.Direction.CW
        )
        // This save is paired with the restore after the HUD, and everything in between is clipped
        // to the panel shape.
        c.save(); c.clipPath(path)

        // ── base: themed art or per-skin base ──
        p.style = Paint.Style.FILL
        // A leftover shader would override p.color, so it is cleared before the flat dim fill.
        p.shader = null
        val sent = art
        if (sent != null) {
            sent.setBounds(b.left, b.top, b.right, b.bottom)
            sent.draw(c)
            if (Skin.key != "amoled") {
                // Alpha is 82 of 255 while DSP is on and 56 otherwise. The amoled skin skips the
                // dim.
                p.color = argb(if (Fx.on) 82 else 56, C.bg)
                c.drawRect(r, p) // dim the art
            }
        } else when {
            Skin.garage -> {
                // brushed plate with alternating horizontal lines
                p.shader = LinearGradient(
                    0f, r.top, 0f, r.bottom,
                    intArrayOf(Skin.mix(C.card, 1.10f), C.card, Skin.mix(C.card, 0.82f)),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
                )
                c.drawRect(r, p)
                p.shader = null
                p.strokeWidth = max(1f, u * 0.5f)
                // Hairlines start 2u below the top and repeat every 2.5u, alternating faint white
                // and faint black. For example, with u=2 they fall at top+4, top+9, top+14.
                var y = r.top + 2f * u; var i = 0
                while (y < r.bottom) {
                    p.color = if (i % 2 == 0) 0x0AFFFFFF else 0x0A000000
                    c.drawLine(r.left, y, r.right, y, p)
                    y += u * 2.5f; i++
                }
            }
            Skin.studio -> {
                p.shader = LinearGradient(
                    0f, r.top, 0f, r.bottom, Skin.mix(C.card, 1.06f),
                    Skin.mix(C.bg, 0.92f), Shader.TileMode.CLAMP
                )
                c.drawRect(r, p)
                p.shader = null
                p.strokeWidth = max(1f, u * 0.6f)
                var y = r.top + 44f * u
                while (y < r.bottom - 12f * u) {
                    p.color = 0x14000000; c.drawLine(r.left, y, r.right, y, p)
                    p.color = 0x08FFFFFF; c.drawLine(r.left, y + u, r.right, y + u, p)
                    y += 44f * u
                }
            }
            else -> {
                p.shader = LinearGradient(
                    0f, r.top, 0f, r.bottom, Skin.mix(C.bg2, 1.12f), C.bg,
                    Shader.TileMode.CLAMP
                )
                c.drawRect(r, p)
                p.shader = null
                p.color = 0x0DFFFFFF.toInt()
                // The dot grid starts 10u in from the top-left and steps 18u both ways.
                var y = r.top + 10f * u
                while (y < r.bottom) {
                    var x = r.left + 10f * u
                    while (x < r.right) { c.drawCircle(x, y, 0.9f * u, p); x += 18f * u }
                    y += 18f * u
                }
            }
        }

        // ── top gloss ──
        p.shader = LinearGradient(
            0f, r.top, 0f, r.top + min(h, 60f * u),
            0x14FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP
        )
        // The gloss height is capped at 60u, so a shorter panel gets gloss over its full height.
        c.drawRect(r.left, r.top, r.right, r.top + min(h, 60f * u), p)
        p.shader = null

        // ── garage hazard stripe and rivets ──
        if (Skin.garage) {
            val dh = 6f * u; val st = 12f * u
            // The clip keeps the slanted stripes inside the dh-tall band. Starting at left - st
            // makes the first stripe cover the left edge.
            c.save(); c.clipRect(r.left, r.bottom - dh, r.right, r.bottom)
            p.color = 0xFF15130C.toInt()
            c.drawRect(r.left, r.bottom - dh, r.right, r.bottom, p)
            p.color = C.acc
            var x = r.left - st
            while (x < r.right + st) {
                // Each stripe is a parallelogram st/2 wide that leans right by dh across the
                // band's height.
                path.rewind(); path.moveTo(x, r.bottom); path.lineTo(x + dh, r.bottom - dh)
                path.lineTo(x + dh + st * 0.5f, r.bottom - dh)
                path.lineTo(x + st * 0.5f, r.bottom); path.close()
                c.drawPath(path, p); x += st
            }
            c.restore()
            // There are four rivets, and the bottom pair sits 10u above the hazard band.
            for (cx in floatArrayOf(r.left + 12f * u, r.right - 12f * u))
                for (cy in floatArrayOf(r.top + 12f * u, r.bottom - dh - 10f * u))
                    rivet(c, cx, cy)
        }
        if (Skin.studio) {
            for (cx in floatArrayOf(r.left + 14f * u, r.right - 14f * u))
                for (cy in floatArrayOf(r.top + 14f * u, r.bottom - 14f * u))
                    screw(c, cx, cy)
        }

        // ── HUD overlay while DSP is on ──
        if (Dsp.on) { hud(c) }

        // Restoring here lets the underline and the hairline stroke draw without being clipped.
        c.restore()

        // ── bottom accent underline ──
        val bars = (if (Skin.garage) 6.5f else 1.2f) * u
        val y0 = r.bottom - bars
        val inset = radius * 0.7f
        // The inset of 0.7·radius keeps the line's ends off the curved corners.
        val a = r.left + inset; val b2 = r.right - inset
        val amoled = Skin.key == "amoled"
        val c1 = if (amoled) Color.WHITE else C.acc
        val c2 = if (amoled) 0xFF8A8A8A.toInt() else C.acc2
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        // A wide 7u glow at alpha 0x55 sits 2u above the thin core line. Both gradients fade to
        // transparent at their ends.
        p.shader = LinearGradient(
            a, 0f, b2, 0f,
            intArrayOf(argb(0x00, c1), argb(0x55, c1), argb(0x55, c2), argb(0x00, c2)),
            floatArrayOf(0f, 0.30f, 0.70f, 1f), Shader.TileMode.CLAMP
        )
        p.strokeWidth = 7f * u
        c.drawLine(a, y0 - 2f * u, b2, y0 - 2f * u, p)
        p.shader = LinearGradient(
            a, 0f, b2, 0f,
            intArrayOf(argb(0x00, c1), c1, c2, argb(0x00, c2)),
            floatArrayOf(0f, 0.25f, 0.75f, 1f), Shader.TileMode.CLAMP
        )
        p.strokeWidth = 1.8f * u
        c.drawLine(a, y0, b2, y0, p)
        p.shader = null
        // edge hairline
        p.strokeWidth = max(1f, u)
        // The real skin uses a translucent accent, and the others use C.line.
        p.color = if (Skin.real) argb(0x66, C.acc) else C.line
        path.rewind()
        // The path is rebuilt because the hazard loop overwrote it.
        path.addRoundRect(
            r, floatArrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius),
            Path.Direction.CW
        )
        c.drawPath(path, p)
        p.style = Paint.Style.FILL
    }

    private fun rivet(c: Canvas, x: Float, y: Float) {
        p.style = Paint.Style.FILL
        p.color = 0x66000000
        // A dark disc offset down-right acts as a shadow under the rivet head.
        c.drawCircle(x + 0.8f * u, y + 1.0f * u, 3.2f * u, p)
        // The gradient centre sits up-left of the head, so the light side faces the top-left.
        p.shader = RadialGradient(
            x - u, y - u, 3.6f * u,
            intArrayOf(Skin.mix(C.card2, 1.5f), Skin.mix(C.card2, 0.8f)),
            null, Shader.TileMode.CLAMP
        )
        c.drawCircle(x, y, 3.0f * u, p)
        p.shader = null
    }

    private fun screw(c: Canvas, x: Float, y: Float) {
        p.style = Paint.Style.FILL
        p.color = 0x55000000
        c.drawCircle(x, y + 0.8f * u, 4.2f * u, p)
        p.color = Skin.mix(C.card2, 1.25f)
        c.drawCircle(x, y, 4.0f * u, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f * u
        p.color = 0x88000000.toInt()
        // The screw slot is one diagonal line; style goes back to FILL afterwards for the next
        // user of p.
        c.drawLine(x - 2.4f * u, y - 2.4f * u, x + 2.4f * u, y + 2.4f * u, p)
        p.style = Paint.Style.FILL
    }

    private fun hud(c: Canvas) {
        // viewfinder corners
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f * u
        p.color = argb(0x66, C.acc)
        val c1 = 14f * u; val pad = 8f * u
        var x0 = r.left + pad; var y0 = r.top + pad
        // The bottom corners are raised a further 4u, clear of the underline.
        var x1 = r.right - pad; var y1 = r.bottom - pad - 4f * u
        c.drawLine(x0, y0, x0 + c1, y0, p); c.drawLine(x0, y0, x0, y0 + c1, p)
        c.drawLine(x1, y0, x1 - c1, y0, p); c.drawLine(x1, y0, x1, y0 + c1, p)
        c.drawLine(x0, y1, x0 + c1, y1, p); c.drawLine(x0, y1, x0, y1 - c1, p)
        c.drawLine(x1, y1, x1 - c1, y1, p); c.drawLine(x1, y1, x1, y1 - c1, p)
        // faint dot grid
        p.style = Paint.Style.FILL
        p.color = 0x10FFFFFF
        // The grid starts 24u in from the top-left, steps 24u, and stops 12u short of the right
        // and bottom edges.
        var y = r.top + 24f * u
        while (y < r.bottom - 12f * u) {
            var xx = r.left + 24f * u
            while (xx < r.right - 12f * u) {
                c.drawCircle(xx, y, 0.8f * u, p); xx += 24f * u
            }
            y += 24f * u
        }
    }

    override fun getOutline(o: Outline) {
        val b = bounds
        // The outline begins radius+2 pixels above the bounds, so its rounded top corners fall
        // outside the view and the part inside matches the square-top shape.
        o.setRoundRect(b.left, b.top - radius.toInt() - 2, b.right, b.bottom, radius)
    }

    /**
     * Alpha and colour filters are ignored, and getOpacity reports OPAQUE regardless.
     */
    @Suppress("DEPRECATION") override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(filter: ColorFilter?) {}
    @Suppress("DEPRECATION") override fun getOpacity() = android.graphics.PixelFormat.OPAQUE

    /**
     * Replaces only the alpha byte, after clamping a to 0..255. For example, argb(0x55,
     * 0xFF112233) gives 0x55112233.
     */
    private fun argb(a: Int, base: Int): Int =
        (0x00FFFFFF and base) or (a.coerceIn(0, 255) shl 24)
}
