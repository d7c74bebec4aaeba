/*
 * Draws skin-dependent decorations on an Android Canvas: drawable backgrounds, panels, nav icons,
 * a scene frame, markers and EQ curves. Every entry point reads k when it is called and switches
 * on it, so a skin change shows on the next draw and there is no cached state to reset. Keys
 * without a branch get a neutral default; speaker, head and eq instead return false, meaning
 * nothing was drawn. navIcon paints a themed badge first and then passes its Paint to sym for the
 * glyph, scaling the glyph down for badge-heavy skins. Scattered details come from r, a sine-based
 * hash, so they land in the same places on every frame.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/** Theme-specific drawing effects for the skins listed in [keys]. */
object Fx {
    /**
     * Only keys in this set turn on has-own-effects. "dark" is listed but no when below names it,
     * so it takes the else branch everywhere: an opaque black rail, the default panel and art, no
     * scene frame, and false from speaker, head and eq.
     */
    val keys: Set<String> = setOf("halloween", "newyear", "forest", "ocean", "neon", "amoled", "dark")

    /** Whether the current skin has its own effects. */
    val on: Boolean get() = Skin.key in keys

    /**
     * Read afresh on every access rather than cached, so all drawing code below follows the
     * current skin without needing to be notified.
     */
    val k: String
        get() = Skin.key

    /** Rail docked on the left side of the screen. */
    val left: Boolean get() = k == "newyear" || k == "ocean" || k == "amoled"
    /** Nav icons drawn scaled down on top of a themed badge. */
    val bigIcons: Boolean get() = k == "newyear" || k == "forest" || k == "ocean"

    /** Color of glyphs drawn on the accent. */
    fun onAcc(): Int = when (k) {
        "halloween" -> 0xFF1B0A02.toInt()
        "amoled" -> 0xFF000000.toInt()
        "forest" -> 0xFF0B2A0B.toInt()
        "ocean" -> 0xFF021529.toInt()
        "newyear" -> 0xFFB0101E.toInt()
        else -> Color.WHITE
    }
    /** Display typeface for titles, or null for the default one. */
    fun title(): Typeface? = when (k) {
        "halloween" -> Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
        "newyear" -> Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
        "neon" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC)
        "forest" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        "ocean" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "amoled" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        else -> null
    }
    /**
     * Letter-spacing value paired with title(). newyear and amoled get a custom typeface but still
     * fall to 0 here, and every unlisted key also gets 0.
     */
    fun titleSpacing(): Float = when (k) {
        "neon" -> 0.06f; "ocean" -> 0.16f; "halloween" -> 0.06f; "forest" -> 0.04f; else -> 0f
    }

    // stable pseudo-random 0..1 from a seed (no animation, persistent look)
    private fun r(s: Double): Float {
        // Scaling by 10000 before taking the fraction spreads nearby seeds far apart, so r(1.0)
        // and r(1.1) look unrelated while staying fixed for a given seed.
        val x = Math.sin(s) * 10000
        // x - floor(x) is the fractional part, which lies in [0, 1) even for negative x because
        // floor rounds down. Example: r(0.0) = sin(0)*10000 = 0, giving 0, so seed 0 always yields
        // the smallest offset.
        return (x - Math.floor(x)).toFloat()
    }

    // ─── backdrop & panels ─────────────────────────────────────

    /** Background of the side rail. */
    fun railBg(d: Float): Drawable = object : Drawable() {
        // One Paint per drawable, reused on every draw; each branch clears the shader after using
        // it so a later branch or a later frame does not inherit it.
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(c: Canvas) {
            // Width and height come from the current bounds, so the seam and edge bars follow any
            // resize on the next draw.
            val b = bounds; val w = b.width().toFloat(); val hh = b.height().toFloat()
            // Only newyear and ocean have their own rail; every other skin, including themed ones
            // like halloween and forest, takes the black else branch.
            when (k) {
                "newyear" -> {
                    // Horizontal gradient across the full width, from x = 0 to x = w.
                    p.shader = LinearGradient(0f, 0f, w, 0f, 0xFF5A0610.toInt(), 0xFF7A0B14.toInt(), Shader.TileMode.CLAMP)
                    c.drawRect(b, p); p.shader = null
                    // striped seam down the middle
                    var y = 0f; var i = 0
                    // Stripes are 8d tall and alternate between two colors by the parity of i; the
                    // loop stops once y reaches hh, so the last stripe may extend past the bottom.
                    // Example: d = 2 and hh = 100 gives 16 px stripes starting at y = 0, 16, … 96,
                    // seven in all.
                    while (y < hh) { p.color = if (i % 2 == 0) 0xFFFFD36E.toInt() else Color.WHITE
                        // The seam is 3d wide, centred on w / 2.
                        c.drawRect(w / 2 - 1.5f * d, y, w / 2 + 1.5f * d, y + 8f * d, p); y += 8f * d; i++ }
                    // A 3d-wide bar along the right edge, drawn last so it sits over the gradient.
                    p.color = Color.WHITE; c.drawRect(w - 3 * d, 0f, w, hh, p)
                }
                "ocean" -> {
                    p.shader = LinearGradient(0f, 0f, w, 0f, 0xFF04182B.toInt(), 0xFF0B2A44.toInt(), Shader.TileMode.CLAMP)
                    c.drawRect(b, p)
                    // Three-stop gradient spanning only the 8d-wide centre band; its first and
                    // last colors match, so the band shades symmetrically about w / 2.
                    p.shader = LinearGradient(w / 2 - 4 * d, 0f, w / 2 + 4 * d, 0f,
                        intArrayOf(0xFF7A5A1E.toInt(), 0xFFE0C070.toInt(), 0xFF7A5A1E.toInt()), null, Shader.TileMode.CLAMP)
                    c.drawRect(w / 2 - 4 * d, 0f, w / 2 + 4 * d, hh, p); p.shader = null
                    // right-edge vertical accent
                    p.color = 0xFFC9A24A.toInt(); c.drawRect(w - 3 * d, 0f, w, hh, p)
                }
                // black field with a thin line at the right edge
                else -> {
                    // drawColor fills the whole clip, not only the bounds rectangle.
                    c.drawColor(0xFF000000.toInt())
                    p.color = 0xFF1D1D1D.toInt(); c.drawRect(w - 1 * d, 0f, w, hh, p)
                }
            }
        }
        // Alpha and color filters are ignored; each branch fills the area it covers with opaque
        // colors regardless.
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(f: ColorFilter?) {}
        // Reported as opaque so the view system need not draw anything beneath; getOpacity is
        // deprecated on newer API levels, hence the suppression.
        @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.OPAQUE
    }

    /** Paints a panel with theme flavour. sel = selected, strong = emphasis/fill. */
    fun panel(c: Canvas, rc: RectF, r0: Float, sel: Boolean, strong: Boolean, d: Float) {
        // A fresh Paint per call, so style, shader and stroke changes made in one branch never
        // leak into the next call.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Corner radius is capped at half the height so corners never overlap. Example: r0 = 20 on
        // a 30 px tall rect gives rr = 15.
        val rr = minOf(r0, rc.height() / 2)
        when (k) {
            // tall panels get an arched top and a blunt bottom
            "halloween" -> {
                // Panels taller than 90d count as roomy and get the arched-top shape plus the
                // bottom glow.
                val roomy = rc.height() > 90 * d
                val p2 = roomy
                // Roomy panels get a top radius of at least 26d and a fixed 10d bottom; short ones
                // get rr on top and 0.4·rr below. Example: d = 2, height 200, rr = 12 gives a top
                // radius of 52 and a bottom of 20.
                val path = panelShape(rc, if (p2) maxOf(rr, 26 * d) else rr, if (p2) 10 * d else rr * 0.4f)
                // The vertical gradient runs from rc.top to rc.bottom in canvas coordinates, so it
                // tracks the panel wherever it sits.
                p.shader = if (sel) LinearGradient(0f, rc.top, 0f, rc.bottom, 0xFFFFB15A.toInt(), 0xFFE8641A.toInt(), Shader.TileMode.CLAMP)
                else LinearGradient(0f, rc.top, 0f, rc.bottom, if (strong) 0xD8241630.toInt() else 0xE81A1024.toInt(), if (strong) 0xE0140A1C.toInt() else 0xF00C0712.toInt(), Shader.TileMode.CLAMP)
                c.drawPath(path, p); p.shader = null
                // The glow is skipped on selected panels, whose bright fill would hide it. Its
                // gradient spans only the lowest 40d; CLAMP extends the start color over the rest
                // of the panel.
                if (!sel && p2) { // warm glow along the bottom
                    p.shader = LinearGradient(0f, rc.bottom - 40 * d, 0f, rc.bottom, 0x00FF8A1F, 0x1CFF8A1F, Shader.TileMode.CLAMP)
                    c.drawPath(path, p); p.shader = null
                }
                // The outline goes on after the fills. Half of the stroke falls outside the path,
                // because strokes are centred on it.
                p.style = Paint.Style.STROKE; p.strokeWidth = d
                p.color = if (sel) 0x66FFE2B0 else 0x40FFB15A
                c.drawPath(path, p)
            }
            "neon" -> {
                // Both top and bottom radii are capped at 14d, giving neon panels tighter corners
                // than rr alone would.
                val path = panelShape(rc, minOf(rr, 14 * d), minOf(rr, 14 * d))
                p.color = when { sel -> 0x38FF3DF2; strong -> 0xCC0A0018.toInt(); else -> 0xE6030008.toInt() }
                c.drawPath(path, p)
                p.style = Paint.Style.STROKE
                // Clipping to the panel keeps only the inner half of the 4d stroke, leaving a 2d
                // glow just inside the edge; save/restore removes the clip before the sharp
                // outline is drawn.
                if (sel) { p.strokeWidth = 4 * d; p.color = 0x55FF3DF2; c.save(); c.clipPath(path); c.drawPath(path, p); c.restore() } // inner glow
                // The selected outline is slightly thicker, so the state reads even apart from its
                // color.
                p.strokeWidth = if (sel) 1.8f * d else 1.3f * d
                p.color = if (sel) 0xFFFF3DF2.toInt() else if (strong) 0xFF5A3A8A.toInt() else 0xFF2A1A40.toInt()
                c.drawPath(path, p)
            }
            "amoled" -> {
                val path = panelShape(rc, rr, rr)
                // Selected panels are filled solid, so text on them needs onAcc() rather than the
                // usual glyph color.
                p.color = if (sel) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
                c.drawPath(path, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = d
                // The outline matches the fill when selected, so only unselected panels show a
                // visible edge.
                p.color = if (!sel) 0xFF262626.toInt() else 0xFFFFFFFF.toInt()
                c.drawPath(path, p)
            }
            "forest" -> {
                val path = panelShape(rc, rr, rr)
                when {
                    // strong and selected share the gradient-with-grooves look and differ only in
                    // colors; sel wins wherever the two differ.
                    strong || sel -> { // gradient fill with vertical grooves
                        p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom, if (sel) 0xFF9BE15D.toInt() else 0xFF8A5E3A.toInt(),
                            if (sel) 0xFF4F9A2E.toInt() else 0xFF5C3D24.toInt(), Shader.TileMode.CLAMP)
                        c.drawPath(path, p); p.shader = null
                        // Grooves are 1.5d wide, every 11d from the left edge, clipped to the
                        // rounded shape so they never poke out of the corners. Example: d = 1 on a
                        // 100 px panel gives grooves at x = 0, 11, … 99, ten in all.
                        c.save(); c.clipPath(path) // grooves
                        p.color = if (sel) 0x14000000 else 0x1C000000
                        var gx = rc.left; while (gx < rc.right) { c.drawRect(gx, rc.top, gx + 1.5f * d, rc.bottom, p); gx += 11 * d }
                        c.restore()
                        p.style = Paint.Style.STROKE; p.strokeWidth = d
                        // The dark outline is drawn after restore, so it is not clipped and its
                        // full width shows.
                        p.color = 0xFF3A2414.toInt(); c.drawPath(path, p)
                    }
                    else -> { // flat plate with a thick edge and an inset frame
                        // Flat plate for plain panels: fill, then a 2.2d edge, then a thin frame
                        // inset by 3d.
                        p.color = 0xE6102418.toInt(); c.drawPath(path, p)
                        p.style = Paint.Style.STROKE; p.strokeWidth = 2.2f * d
                        p.color = 0xFF5C3D24.toInt(); c.drawPath(path, p)
                        p.strokeWidth = d; p.color = 0x40A8774A
                        val inset = RectF(rc); inset.inset(3 * d, 3 * d)
                        // The inset radius shrinks by the same 3d as the rect so the frame stays
                        // roughly concentric, floored at 0 so a small rr cannot give a negative
                        // radius.
                        val ip = Path(); val ir = maxOf(0f, rr - 3 * d)
                        ip.addRoundRect(inset, ir, ir, Path.Direction.CW)
                        c.drawPath(ip, p) // inset frame
                    }
                }
            }
            "newyear" -> { val path = panelShape(rc, rr, rr)
                // Unselected panels get a dark base first; the translucent layer below then tints
                // it, while a selected panel is painted straight over with opaque white.
                if (!sel) { p.color = 0xA6400810.toInt(); c.drawPath(path, p) }
                p.color = if (sel) 0xFFFFFFFF.toInt() else if (strong) 0x26FFFFFF else 0x1FFFFFFF
                c.drawPath(path, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = d
                p.color = if (!sel) 0x59FFFFFF else 0xFFFFFFFF.toInt()
                c.drawPath(path, p)
                // Snow dots appear only on plain panels taller than 110d. They start rr in from
                // the left and stop before rc.right − rr, which keeps them off the rounded
                // corners. Spacing is 1.15·7d = 8.05d against a diameter of 8.68d, so neighbours
                // overlap slightly.
                if (!sel && !strong && rc.height() > 110 * d) { // row of snow dots along the top edge
                    p.style = Paint.Style.FILL; p.color = 0xEEFFFFFF.toInt(); val s = 7 * d
                    var sx = rc.left + rr; while (sx < rc.right - rr) { c.drawCircle(sx, rc.top + 1.5f * d, s * 0.62f, p); sx += s * 1.15f }
                } }
            "ocean" -> { val path = panelShape(rc, rr, rr)
                // Selected panels get a radial fill centred on the panel, scaled from 0.7 of its
                // larger side; others get a vertical gradient chosen by strong.
                p.shader = if (sel) RadialGradient(rc.centerX(), rc.centerY(), rgR(maxOf(rc.width(), rc.height()) * 0.7f), 0xFF3FE0FF.toInt(), 0xFF1A8FC0.toInt(), Shader.TileMode.CLAMP)
                else LinearGradient(0f, rc.top, 0f, rc.bottom, if (strong) 0xCC0A3358.toInt() else 0xB8062848.toInt(), if (strong) 0xDD04213C.toInt() else 0xD8021629.toInt(), Shader.TileMode.CLAMP)
                c.drawPath(path, p); p.shader = null
                p.style = Paint.Style.STROKE
                // Strong panels get the thinner outline, so the heavier 2d edge marks plain and
                // selected ones.
                p.strokeWidth = if (strong) 1.4f * d else 2f * d
                // The second color applies to every selected panel and every plain one; only
                // strong-but-unselected panels get the first.
                p.color = if (strong && !sel) 0xFF2A6D96.toInt() else 0xFFC9A24A.toInt()
                c.drawPath(path, p)
            }
            else -> { val path = panelShape(rc, rr, rr)
                // With a shader set, the fill takes its colors from the gradient and only the
                // paint's alpha from color. Without one, the solid color below is used.
                p.shader = if (sel) LinearGradient(rc.left, rc.top, rc.right, rc.bottom, 0xFF6C8CFF.toInt(), 0xFF46C2FF.toInt(), Shader.TileMode.CLAMP) else null
                p.color = if (strong) 0xFF1D2129.toInt() else 0xFF181B22.toInt()
                // The shader is cleared before the stroke so the outline uses its own flat color.
                c.drawPath(path, p); p.shader = null
                p.style = Paint.Style.STROKE; p.strokeWidth = d
                p.color = if (sel) 0x40FFFFFF else 0xFF272C36.toInt()
                c.drawPath(path, p)
            }
        }
    }

    /**
     * addRoundRect takes x/y radius pairs clockwise from top-left, so the first four floats round
     * the two top corners with r and the last four round the bottom corners with bottomR.
     */
    private fun panelShape(rc: RectF, r: Float, bottomR: Float): Path =
        Path().apply { addRoundRect(rc, floatArrayOf(r, r, r, r, bottomR, bottomR, bottomR, bottomR), Path.Direction.CW) }

    // ─── nav rail icons ─────
    fun navIcon(c: Canvas, kind: String, col: Int, sel: Boolean, s: Float) {
        // Round caps and joins apply to every glyph stroke and to the badge strokes drawn before
        // it.
        val p = Paint(Paint.ANTI_ALIAS_FLAG); p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // Position of kind in a fixed list; kinds not in the list give -1, which is coerced to 0,
        // so they share the "scene" entry. Only the newyear bauble color uses ki.
        val ki = listOf("scene", "eq", "dyn", "bass", "q4", "play", "site", "web", "set", "info", "more", "space").indexOf(kind).coerceAtLeast(0)
        // Each branch draws its badge behind the glyph first, then yields ink, the color the glyph
        // is stroked with.
        val ink = when (k) {
            "halloween" -> {
                // The lantern and flame are laid out in the 24-unit grid but reach above it, to y
                // = −6, so they rely on the canvas not clipping at the grid's top edge.
                if (sel) { // lantern with a flame behind the selected icon
                    val body = Path()
                    body.moveTo(3f, 24f); body.lineTo(3f, 11f)
                    body.quadTo(3f, 2.5f, 12f, -1f); body.quadTo(21f, 2.5f, 21f, 11f)
                    body.lineTo(21f, 24f); body.close()
                    p.style = Paint.Style.FILL; p.color = 0x26FF9632; c.drawPath(body, p)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f; p.color = 0x80FFB15A.toInt(); c.drawPath(body, p)
                    p.style = Paint.Style.FILL; p.color = 0xFFFFD58A.toInt()
                    val flame = Path()
                    flame.moveTo(12f, -6f)
                    flame.cubicTo(9.6f, -2f, 10.4f, 1f, 12f, 1.6f)
                    flame.cubicTo(13.6f, 1f, 14.4f, -2f, 12f, -6f)
                    flame.close()
                    c.drawPath(flame, p)
                }
                // Halloween keeps the caller's color for the glyph; only the selected state adds
                // artwork.
                col
            }
            // wooden disc with rings
            "forest" -> {
                // Outer disc of radius 12, a lighter face of radius 10.4, then three thin rings at
                // radii 8, 6 and 4.
                p.style = Paint.Style.FILL; p.color = 0xFF5C3D24.toInt(); c.drawCircle(12f, 12f, 12f, p)
                p.color = if (sel) 0xFFC9935E.toInt() else 0xFFA8774A.toInt(); c.drawCircle(12f, 12f, 10.4f, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 0.5f; p.color = 0xAA8A5E3A.toInt()
                for (rr in floatArrayOf(8f, 6f, 4f)) c.drawCircle(12f, 12f, rr, p)
                if (sel) { p.strokeWidth = 1.2f; p.color = 0xFFE6FF7A.toInt(); c.drawCircle(12f, 12f, 12.4f, p) }
                // The glyph color depends on selection so it contrasts with the face color chosen
                // above.
                if (sel) 0xFF2A1606.toInt() else 0xFF4A2E16.toInt()
            }
            // glossy bubble
            "ocean" -> {
                p.style = Paint.Style.FILL
                // The gradient is centred at (8, 7), up and left of the disc centre (12, 12),
                // which puts the highlight off-centre; stops sit at 0, 0.5 and 1 of a 16-unit
                // radius.
                p.shader = RadialGradient(8f, 7f, 16f,
                    intArrayOf(0x8CFFFFFF.toInt(), if (sel) 0xCC3FE0FF.toInt() else 0x662A6D96, if (sel) 0xFF1A8FC0.toInt() else 0x992A6D96.toInt()),
                    floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
                c.drawCircle(12f, 12f, 11.5f, p); p.shader = null
                p.style = Paint.Style.STROKE; p.strokeWidth = 0.7f
                p.color = if (sel) 0xFFBFF0FF.toInt() else 0xFF5AA6CF.toInt()
                c.drawCircle(12f, 12f, 11.5f, p)
                if (sel) 0xFFFFFFFF.toInt() else 0xFFBFE6F7.toInt()
            }
            // bauble with a cap, colour picked per tab
            "newyear" -> {
                // Cap drawn before the ball, so the ball, which reaches up to y = 1.5, overlaps
                // its lower edge.
                p.style = Paint.Style.FILL; p.color = 0xFFFFD36E.toInt()
                c.drawRoundRect(9.5f, -1.5f, 14.5f, 2.5f, 1f, 1f, p)
                // Color picked by ki % 6 from twelve kinds, so colors repeat. Example: "bass" (ki
                // 3) takes entry 3, while "site" (ki 6) takes entry 0, like "scene".
                p.color = intArrayOf(0xFFD7263D.toInt(), 0xFF2F8F4A.toInt(), 0xFF2B5FBF.toInt(), 0xFFC98A10.toInt(),
                    0xFF7A3FB0.toInt(), 0xFF0F7D78.toInt())[ki % 6]
                c.drawCircle(12f, 13f, 11.5f, p)
                // Gloss oval in the upper left of the ball, drawn over the ball color.
                p.color = 0x55FFFFFF; c.drawOval(5.5f, 5f, 11.5f, 9f, p) // gloss
                if (sel) { p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f; p.color = 0xFFFFFFFF.toInt(); c.drawCircle(12f, 13f, 12.2f, p) }
                // Baubles always take a white glyph, whatever col was passed.
                0xFFFFFFFF.toInt()
            }
            // selected = soft neon halo
            "neon" -> if (sel) { p.setShadowLayer(3f, 0f, 0f, col); col } else col
            "amoled" -> col
            else -> col
        }
        // Same three skins as bigIcons. For them the canvas is scaled by 0.58 about (12, 12) and
        // shifted down 0.5, so (12, 12) maps to (12, 12.5) and (0, 0) to about (5.04, 5.54): the
        // glyph shrinks onto the middle of its badge.
        val heavy = k == "newyear" || k == "forest" || k == "ocean"
        // shrink the glyph onto its badge
        c.save(); if (heavy) { c.translate(12f, 12.5f); c.scale(0.58f, 0.58f); c.translate(-12f, -12f) }
        // Style is reset to STROKE because badge branches leave the paint in FILL or STROKE. The
        // heavier 2.6 width is scaled by 0.58 to about 1.5 on screen, against 2 for unscaled
        // glyphs. A neon shadow layer set above is still on the paint, so it applies to the glyph.
        p.style = Paint.Style.STROKE; p.strokeWidth = if (heavy) 2.6f else 2f; p.color = ink
        sym(c, kind, p)
        // Restoring drops the scale so later drawing on this canvas is unaffected.
        c.restore()
        p.clearShadowLayer()
    }

    /** Draws the glyph for a nav entry on a 24x24 grid; unknown kinds get a gear. */
    fun sym(c: Canvas, kind: String, p: Paint) {
        // Temporarily switches the shared paint to FILL and restores the caller's style
        // afterwards, so strokes drawn after a dot keep their style.
        fun dot(x: Float, y: Float, r: Float) {
            val st = p.style
            p.style = Paint.Style.FILL
            c.drawCircle(x, y, r, p)
            p.style = st
        }
        // Each known kind returns from its branch; anything else, including "set", falls through
        // to the gear at the end.
        when (kind) {
            "eq" -> {
                // Five bars at x = 4, 8, 12, 16, 20 rising from a baseline at y = 19. Example: i =
                // 3 gives x = 16 with its top at 19 − 13 = 6.
                val hs = floatArrayOf(6f, 11f, 8f, 13f, 5f)
                for (i in 0 until 5) { val x = i * 4f + 4f; c.drawLine(x, 19f, x, 19f - hs[i], p) }
                return
            }
            "q4" -> {
                // Four 7-unit rounded squares, at 4–11 and 13–20 on each axis, leaving a 2-unit
                // gutter.
                for ((x, y) in listOf(4f to 4f, 13f to 4f, 4f to 13f, 13f to 13f)) c.drawRoundRect(x, y, x + 7f, y + 7f, 2f, 2f, p)
                return
            }
            "dyn" -> {
                val path = Path()
                // Open zigzag across nearly the whole grid width; it is never closed, so only the
                // line is stroked.
                path.moveTo(2f, 15f); path.lineTo(6f, 9f); path.lineTo(10f, 16f)
                path.lineTo(14f, 7f); path.lineTo(18f, 15f); path.lineTo(22f, 11f)
                c.drawPath(path, p)
                return
            }
            "web" -> {
                c.drawCircle(12f, 12f, 8.5f, p)
                val path = Path()
                // Compass needle: a diamond whose opposite corners are mirror images through the
                // centre (12, 12), pointing from lower left to upper right.
                path.moveTo(15.5f, 8.5f); path.lineTo(13.4f, 13.4f); path.lineTo(8.5f, 15.5f); path.lineTo(10.6f, 10.6f)
                path.close()
                c.drawPath(path, p)
                return
            }
            "bass" -> {
                // Two concentric rings with a filled centre dot; only the dot ignores the stroke
                // style.
                c.drawCircle(12f, 12f, 8.5f, p); c.drawCircle(12f, 12f, 4f, p); dot(12f, 12f, 1.4f)
                return
            }
            "info" -> {
                // Circle with a vertical stem below a filled dot, stem from y = 11 to 16 and dot
                // at 7.8.
                c.drawCircle(12f, 12f, 8.5f, p); c.drawLine(12f, 11f, 12f, 16f, p); dot(12f, 7.8f, 1.2f)
                return
            }
            "more" -> {
                dot(6f, 12f, 1.9f); dot(12f, 12f, 1.9f); dot(18f, 12f, 1.9f)
                return
            }
            "play" -> {
                val path = Path()
                // Filled triangle pointing right; the caller's style is put back after the fill,
                // as in dot.
                path.moveTo(8f, 5f); path.lineTo(19f, 12f); path.lineTo(8f, 19f); path.close()
                val st = p.style
                p.style = Paint.Style.FILL; c.drawPath(path, p); p.style = st
                return
            }
            "site" -> {
                // Globe: outer circle, horizontal equator and a narrow vertical oval as a
                // meridian.
                c.drawCircle(12f, 12f, 8.5f, p); c.drawLine(3.5f, 12f, 20.5f, 12f, p); c.drawOval(8f, 3.5f, 16f, 20.5f, p)
                return
            }
            "scene" -> {
                // Canvas angles run clockwise from 3 o'clock, so 130°–230° is the left side and
                // −50°–50° the right; the inner and outer arc pairs form symmetric brackets around
                // the centre dot.
                dot(12f, 12f, 2.6f)
                c.drawArc(RectF(6.5f, 6.5f, 17.5f, 17.5f), 130f, 100f, false, p)
                c.drawArc(RectF(6.5f, 6.5f, 17.5f, 17.5f), -50f, 100f, false, p)
                c.drawArc(RectF(2.5f, 2.5f, 21.5f, 21.5f), 140f, 80f, false, p)
                c.drawArc(RectF(2.5f, 2.5f, 21.5f, 21.5f), -40f, 80f, false, p)
                return
            }
            "space" -> {
                // All three arcs are centred at (7, 12) with radii 6, 10 and 14 and span −45° to
                // 45°, so they open rightwards from the dot. The largest reaches x = 21 and y ≈
                // 2.1 to 21.9; its oval extends past the grid, but only the arc is drawn.
                dot(5f, 12f, 2.2f)
                c.drawArc(RectF(1f, 6f, 13f, 18f), -45f, 90f, false, p)
                c.drawArc(RectF(-3f, 2f, 17f, 22f), -45f, 90f, false, p)
                c.drawArc(RectF(-7f, -2f, 21f, 26f), -45f, 90f, false, p)
                return
            }
        }
        // Fallback gear: a hub of radius 3 and eight spokes every 45°, from radius 6 to 8.5.
        // Example: i = 2 gives angle π/2 and a spoke from (12, 18) to (12, 20.5).
        c.drawCircle(12f, 12f, 3f, p)
        for (i in 0 until 8) {
            val ang = i * Math.PI / 4
            c.drawLine((Math.cos(ang) * 6 + 12).toFloat(), (6 * Math.sin(ang) + 12).toFloat(),
                (Math.cos(ang) * 8.5 + 12).toFloat(), (12 + Math.sin(ang) * 8.5).toFloat(), p)
        }
    }

    /** Themed frame behind the scene view. */
    fun sceneFrame(c: Canvas, b: RectF, w: Float, h: Float, d: Float) {
        // The centre comes from b, but the radius comes from w and h, so both must describe the
        // same area for the frame to fit.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = b.centerX(); val cy = b.centerY()
        // The largest circle leaving 6d at the sides and 4d at top and bottom. Example: w = 300, h
        // = 200, d = 2 gives min(138, 96) = 96.
        val rad = minOf(w / 2 - 6 * d, h / 2 - 4 * d)
        // amoled, dark and unknown keys draw nothing here; neon draws only scanlines, with no
        // circle.
        when (k) {
            // ring of coloured segments around a glowing core
            "halloween" -> {
                p.color = 0xFF0E0816.toInt(); c.drawCircle(cx, cy, rad, p)
                // The ring spans 0.66 to 0.9 of rad, so the segments leave a margin before the
                // outer stroke at rad.
                val inner = 0.66f * rad
                val cols = intArrayOf(0xFF3B1D52.toInt(), 0xFF2A1438.toInt(), 0xFF4A2412.toInt(), 0xFF2A1438.toInt())
                // Twelve 30° segments, each an annular wedge: the outer arc runs forward, the
                // second arcTo adds a line to the inner arc, which runs backward, and close joins
                // the ends. Colors cycle through four entries.
                for (i in 0 until 12) {
                    val start = i * 30f
                    val outer = 0.9f * rad
                    val seg = Path()
                    seg.arcTo(RectF(cx - outer, cy - outer, cx + outer, cy + outer), start, 30f)
                    seg.arcTo(RectF(cx - inner, cy - inner, cx + inner, cy + inner), start + 30f, -30f)
                    seg.close()
                    p.style = Paint.Style.FILL; p.color = cols[i % 4]; c.drawPath(seg, p)
                    // A thin outline on each segment separates neighbours that share a color.
                    p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0x4DFFB15A; c.drawPath(seg, p)
                }
                p.style = Paint.Style.FILL
                // The glow fills only the inner hole of the ring.
                p.shader = RadialGradient(cx, cy, rgR(inner), 0x28FF9A2A, 0x00FF9A2A, Shader.TileMode.CLAMP)
                c.drawCircle(cx, cy, inner, p); p.shader = null
                // The outer ring is drawn last, over the dark base disc.
                p.style = Paint.Style.STROKE; p.strokeWidth = d * 2.5f; p.color = 0x73FFB15A
                c.drawCircle(cx, cy, rad, p)
            }
            // ring of bushes around a clearing
            "forest" -> {
                p.color = 0xFF0C1F12.toInt(); c.drawCircle(cx, cy, rad, p)
                // Sixteen bushes at 22.5° steps on a circle of 0.86·rad, with radius (0.16 +
                // 0.05·r(i))·rad. Example: i = 0 has r(0) = 0, so a bush of 0.16·rad at (cx +
                // 0.86·rad, cy).
                for (i in 0 until 16) {
                    val seed = i.toDouble()
                    val ang = seed / 16.0 * 2 * Math.PI
                    p.color = if (i % 2 == 0) 0xFF24502A.toInt() else 0xFF1D3D22.toInt()
                    val ring = rad * 0.86f
                    c.drawCircle(Math.cos(ang).toFloat() * ring + cx, cy + ring * Math.sin(ang).toFloat(), (r(seed) * 0.05f + 0.16f) * rad, p)
                }
                p.color = 0xFF3F6B2C.toInt()
                // The clearing at 0.7·rad covers the inner half of each bush, so only their outer
                // edges show as a ring.
                val inner = rad * 0.7f
                c.drawCircle(cx, cy, inner, p)
                // The radial overlay is drawn over the same disc, so the clearing shades from its
                // centre outward.
                p.shader = RadialGradient(cx, cy, rgR(inner), 0x997FB04A.toInt(), 0x002A4A1C, Shader.TileMode.CLAMP)
                c.drawCircle(cx, cy, inner, p); p.shader = null
            }
            // scanlines
            "neon" -> {
                // Scanlines 1d tall every 3d over the full w × h, starting at y = 0 rather than at
                // b.
                p.color = 0x0AFFFFFF
                var y = 0f
                while (y < h) { c.drawRect(0f, y, w, y + d, p); y += 3 * d }
            }
            // radar screen
            "ocean" -> {
                // Radar: background disc, rings at 0.72 and 0.45 of rad, a crosshair, then a
                // translucent sweep wedge, then the rim.
                p.color = 0xFF021A30.toInt(); c.drawCircle(cx, cy, rad, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0x2E3FE0FF
                for (f in floatArrayOf(0.72f, 0.45f)) c.drawCircle(cx, cy, f * rad, p)
                val l = cx - rad; val rt = cx + rad
                c.drawLine(l, cy, rt, cy, p)
                val t = cy - rad; val bt = cy + rad
                c.drawLine(cx, t, cx, bt, p)
                p.style = Paint.Style.FILL; p.color = 0x243FE0FF
                // With useCenter true the arc becomes a pie slice; −45° to 0° is the wedge between
                // up-right and 3 o'clock, because negative angles turn upward in canvas
                // coordinates.
                c.drawArc(RectF(l, t, rt, bt), -45f, 45f, true, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 2 * d; p.color = 0xFF2A6D96.toInt()
                c.drawCircle(cx, cy, rad, p)
            }
            // snow globe
            "newyear" -> {
                // Globe fill, then a snow drift in the lower half: a top edge curving from y = cy
                // + 0.45·rad up towards 0.25·rad, and a bottom edge at 0.75·rad that sags to
                // 0.92·rad. Example: rad = 100 puts the top ends at cy + 45 and the bottom ends at
                // cy + 75.
                p.color = 0x732A0408; c.drawCircle(cx, cy, rad, p)
                p.color = 0xD9FFFFFF.toInt()
                val drift = Path()
                val hw = 0.86f * rad
                val y1 = 0.45f * rad + cy
                drift.moveTo(cx - hw, y1)
                drift.quadTo(cx, 0.25f * rad + cy, hw + cx, y1)
                val hw2 = 0.72f * rad
                val y2 = 0.75f * rad + cy
                drift.lineTo(cx + hw2, y2)
                drift.quadTo(cx, 0.92f * rad + cy, cx - hw2, y2)
                drift.close()
                c.drawPath(drift, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = d * 2.5f; p.color = 0x99FFFFFF.toInt()
                c.drawCircle(cx, cy, rad, p)
                // Round-capped highlight arc inset 10d from the rim, covering 200°–250°, the
                // upper-left part of the globe.
                p.strokeWidth = 4 * d; p.strokeCap = Paint.Cap.ROUND; p.color = 0x80FFFFFF.toInt()
                val ins = 10 * d
                c.drawArc(RectF(cx - rad + ins, cy - rad + ins, cx + rad - ins, cy + rad - ins), 200f, 50f, false, p) // glass highlight
            }
        }
    }

    /** Themed speaker marker; returns false when the theme has none. */
    fun speaker(c: Canvas, x: Float, y: Float, col: Int, lv: Float, d: Float): Boolean {
        // Returns true once something is drawn. The outer halo grows with lv as (12 + 6·lv)·d; for
        // example lv = 0.5 and d = 2 give 30 px.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        when (k) {
            "halloween" -> {
                // a() keeps col's RGB and sets alpha to 40, so the halo is a faint copy of the
                // marker color.
                p.color = a(col, 40)
                c.drawCircle(x, y, (12 + 6 * lv) * d, p)
                p.color = col
                // Symmetric drop: tip 9d above y, rounded bottom 6d below, formed by two mirrored
                // cubics.
                val drop = Path()
                val top = y - 9 * d
                drop.moveTo(x, top)
                val f2 = 5 * d; val f3 = 4 * d; val f4 = y - d; val f5 = y + f2
                drop.cubicTo(x - f2, f4, x - f3, f5, x, y + 6 * d)
                drop.cubicTo(x + f3, f5, x + f2, f4, x, top)
                drop.close()
                c.drawPath(drop, p)
                return true
            }
            "amoled" -> {
                // Fixed 7d inner ring plus a fainter ring that grows with lv.
                p.style = Paint.Style.STROKE; p.strokeWidth = d * 1.2f; p.color = col
                c.drawCircle(x, y, 7 * d, p)
                p.color = a(col, 60)
                c.drawCircle(x, y, (11 + 6 * lv) * d, p)
                return true
            }
            "forest" -> {
                // Forest ignores col and uses fixed colors: glow, halo and core, with only the
                // glow scaled by lv.
                p.color = 0x2EE6FF7A; c.drawCircle(x, y, (13 + 6 * lv) * d, p)
                p.color = 0x66E6FF7A; c.drawCircle(x, y, 6.5f * d, p)
                p.color = 0xFFF8FFC8.toInt(); c.drawCircle(x, y, 3 * d, p)
                return true
            }
            "neon" -> {
                p.style = Paint.Style.STROKE; p.strokeWidth = 2.6f * d; p.color = col
                // Only the outer square casts the glow; the shadow layer is cleared before the
                // filled core is drawn.
                p.setShadowLayer(4 * d, 0f, 0f, col)
                val f = 8 * d
                c.drawRect(x - f, y - f, x + f, f + y, p)
                p.clearShadowLayer()
                p.style = Paint.Style.FILL
                val f2 = 3 * d
                c.drawRect(x - f2, y - f2, x + f2, y + f2, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = a(col, 80)
                // Outermost square outline that grows with lv, at alpha 80.
                val f3 = (12 + 6 * lv) * d
                c.drawRect(x - f3, y - f3, x + f3, y + f3, p)
                return true
            }
            "ocean" -> {
                // Translucent outer ring growing with lv, a stronger fixed ring at 8d, and a solid
                // core.
                p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = a(col, 90)
                c.drawCircle(x, y, (13 + 6 * lv) * d, p)
                p.color = a(col, 170)
                c.drawCircle(x, y, 8 * d, p)
                p.style = Paint.Style.FILL; p.color = col
                c.drawCircle(x, y, 3.5f * d, p)
                return true
            }
            "newyear" -> {
                // Cap rectangle above the ball, from 11d to 7.5d above y, drawn before the ball so
                // the ball overlaps it.
                p.color = 0xFFFFD36E.toInt()
                val f = d * 2.5f
                val capLeft = x - f
                c.drawRect(capLeft, y - 11 * d, x + f, y - 7.5f * d, p)
                p.color = col
                c.drawCircle(x, y, 8 * d, p)
                p.color = 0x99FFFFFF.toInt()
                // The gloss dot sits up and to the left of centre, at (x − 2.5d, y − 2.5d).
                c.drawCircle(capLeft, y - f, 2 * d, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = d * 1.2f; p.color = a(col, 90)
                c.drawCircle(x, y, (12 + 6 * lv) * d, p)
                return true
            }
        }
        // Reached for dark and any key without a branch; the caller gets false and nothing has
        // been drawn.
        return false
    }

    /** Themed listener head; returns false when the theme has none. */
    fun head(c: Canvas, x: Float, y: Float, drag: Boolean, d: Float): Boolean {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Dragging enlarges only some parts by 1.25: in halloween the glow and outer disc but not
        // the centre dot, in neon the square but not its eyes, in newyear the face but not the
        // hat.
        val s = if (drag) 1.25f else 1f
        when (k) {
            "halloween" -> {
                // Glow, dark disc, light ring, and a light centre dot that reuses the ring's color
                // after switching back to FILL.
                p.color = 0x30FFB15A; c.drawCircle(x, y, 15 * d * s, p)
                p.color = 0xFF120A1A.toInt()
                val rr = 8 * d * s
                c.drawCircle(x, y, rr, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = 2 * d; p.color = 0xFFF6E9DD.toInt()
                c.drawCircle(x, y, rr, p)
                p.style = Paint.Style.FILL
                c.drawCircle(x, y, 3 * d, p)
                return true
            }
            "amoled" -> {
                p.color = 0xFFFFFFFF.toInt()
                c.drawCircle(x, y, 4.5f * d * s, p)
                return true
            }
            "neon" -> {
                p.color = 0xFFFFFFFF.toInt()
                // White square with two black eye rectangles, each 2d wide and 2d tall, sitting
                // just above y on either side of x.
                val f1 = 6 * d * s
                c.drawRect(x - f1, y - f1, x + f1, f1 + y, p)
                p.color = 0xFF000000.toInt()
                val f3 = 3 * d
                val f4 = y - 2 * d
                c.drawRect(x - f3, f4, x - d, y, p)
                c.drawRect(x + d, f4, x + f3, y, p)
                return true
            }
            // face with a hat
            "newyear" -> {
                // Face radius 9d·s. The hat runs from (x − 10d, y − 3d), bends up through the
                // control point (x − 2d, y − 24d) to a tip at (x + 14d, y − 11d), then returns to
                // (x + 10d, y − 3d).
                p.color = 0xFFFFE0C8.toInt()
                c.drawCircle(x, y, 9 * d * s, p)
                p.color = 0xFFD0141F.toInt()
                val hat = Path()
                val f1 = 10 * d
                val f2 = y - 3 * d
                hat.moveTo(x - f1, f2)
                val f3 = 11 * d
                val f4 = y - f3
                hat.quadTo(x - 2 * d, y - 24 * d, 14 * d + x, f4)
                hat.lineTo(f1 + x, f2)
                hat.close()
                c.drawPath(hat, p)
                p.color = 0xFFFFFFFF.toInt()
                val f5 = 2.5f * d
                // Brim 22d wide, from 6d to 1.5d above y, drawn over the hat's base; the pompom
                // then goes just past the tip.
                c.drawRoundRect(x - f3, y - 6 * d, x + f3, y - 1.5f * d, f5, f5, p)
                c.drawCircle(15 * d + x, f4, 3.2f * d, p)
                return true
            }
        }
        // forest, ocean, dark and unknown keys have no head and get false.
        return false
    }

    /** Themed EQ curve; returns false when the theme has none. */
    fun eq(c: Canvas, path: Path, xs: FloatArray, ys: FloatArray, w: Float, h: Float, d: Float): Boolean {
        // Several branches copy path and close it down to the bottom corners: from its last point
        // to (w, h), then (0, h), then back to its first point, giving an area under the curve to
        // fill.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        when (k) {
            "halloween" -> {
                val fill = Path(path)
                fill.lineTo(w, h); fill.lineTo(0f, h); fill.close()
                // Vertical gradient over the full height h, independent of where the curve sits.
                p.shader = LinearGradient(0f, 0f, 0f, h, 0x66FFB15A, 0x00FFB15A, Shader.TileMode.CLAMP)
                c.drawPath(fill, p); p.shader = null
                // A wide stroke with a thinner, lighter stroke on top gives the curve a bright
                // core.
                p.style = Paint.Style.STROKE; p.strokeWidth = 3 * d; p.strokeCap = Paint.Cap.ROUND
                p.color = 0xFFFFB15A.toInt(); c.drawPath(path, p)
                p.strokeWidth = d; p.color = 0xCCFFE2B0.toInt(); c.drawPath(path, p)
                return true
            }
            "amoled" -> {
                p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f * d; p.color = 0xFFFFFFFF.toInt()
                c.drawPath(path, p)
                p.color = 0xFF222222.toInt(); p.strokeWidth = d
                // Mid-height reference line drawn after the curve, so it lies over the curve where
                // they cross.
                val mid = h / 2
                c.drawLine(0f, mid, w, mid, p)
                return true
            }
            // filled curve with a row of trees at the bottom
            "forest" -> {
                val fill = Path(path)
                fill.lineTo(w, h); fill.lineTo(0f, h); fill.close()
                p.color = 0xFF26472A.toInt(); c.drawPath(fill, p)
                p.color = 0xFF0F2A16.toInt()
                // Trees every 22d from x = 6d, each 10d wide with height (8 + 12·r(i + 3))·d;
                // offsetting the seed by 3 keeps this row from matching the r(i) sequence used
                // elsewhere.
                var x = 6 * d
                var i = 0
                while (x < w) {
                    val th = (8 + 12 * r(i + 3.0)) * d
                    val tree = Path()
                    val hw = 5 * d
                    tree.moveTo(x - hw, h); tree.lineTo(x, h - th); tree.lineTo(hw + x, h); tree.close()
                    c.drawPath(tree, p)
                    x += 22 * d
                    i++
                }
                // The curve is stroked last so it stays visible over the fill and the trees.
                p.style = Paint.Style.STROKE; p.strokeWidth = d * 2.5f; p.color = 0xFF9BE15D.toInt()
                c.drawPath(path, p)
                return true
            }
            // segmented level meters
            "neon" -> {
                // Ignores path; each point i draws a bar at xs[i] rising to ys[i], so ys needs at
                // least as many entries as xs. Empty xs draws nothing.
                val half = h / 2
                val base = 3 * d
                // Bar width is 0.66 of the spacing per point, but never under 3d. Example: w = 300
                // with 20 points gives 9.9 px.
                val bw = maxOf(base, w / xs.size * 0.66f)
                for (i in 0 until xs.size) {
                    val top = ys[i]
                    var y = h - base
                    // Segments 3.5d tall every 5.5d, from h − 3d upward while y stays below ys[i]
                    // in screen terms; a point at or below h − 3d gets no segment.
                    while (y > top) {
                        // Colored by height: above the top quarter line (half − 0.25·h) one color,
                        // between that and the middle a second, below the middle a third. Example:
                        // h = 200 splits at y = 50 and y = 100.
                        p.color = if (y < half - 0.25f * h) 0xFFFF3DF2.toInt() else if (y < half) 0xFFFFE53D.toInt() else 0xFF3DF5FF.toInt()
                        val bx = xs[i]
                        c.drawRect(bx - bw / 2, y - d * 3.5f, bw / 2 + bx, y, p)
                        y -= 5.5f * d
                    }
                }
                return true
            }
            "ocean" -> {
                val fill = Path(path)
                fill.lineTo(w, h); fill.lineTo(0f, h); fill.close()
                // Same fill-under-curve approach as halloween, with its own gradient and no second
                // stroke.
                p.shader = LinearGradient(0f, 0f, 0f, h, 0x8C3FE0FF.toInt(), 0x0D2B7BFF, Shader.TileMode.CLAMP)
                c.drawPath(fill, p); p.shader = null
                p.style = Paint.Style.STROKE; p.strokeWidth = d * 2.5f; p.color = 0xFFBFF0FF.toInt()
                c.drawPath(path, p)
                return true
            }
            // garland with hanging lights
            "newyear" -> {
                // Garland first, then bulbs hung below selected curve points.
                p.style = Paint.Style.STROKE
                val sw = 2 * d
                p.strokeWidth = sw; p.color = 0xFF1E4A22.toInt()
                c.drawPath(path, p)
                p.style = Paint.Style.FILL
                val cols = intArrayOf(0xFFFF5A5A.toInt(), 0xFFFFD36E.toInt(), 0xFF7FE0A0.toInt(), 0xFF9FD8FF.toInt(), 0xFFFF9ADA.toInt())
                // Integer step aiming at about 14 bulbs. Example: 100 points give step 7 and bulbs
                // at j = 0, 7, … 98, fifteen in all; fewer than 14 points give step 1, a bulb on
                // every point.
                val step = maxOf(1, xs.size / 14)
                var n = 0
                var j = 0
                while (j < xs.size) {
                    val bulb = cols[n % 5]
                    // a() keeps the bulb's RGB and sets alpha to 64; for example
                    // a(0xFF112233.toInt(), 64) gives 0x40112233. The alpha must be 0–255 or it
                    // spills outside the top byte.
                    p.color = a(bulb, 64)
                    c.drawCircle(xs[j], ys[j] + 6 * d, 8 * d, p)
                    p.color = bulb
                    val bx = xs[j]; val hw = d * 3.5f; val by = ys[j]
                    // Oval bulb hanging from 2d (the garland width) to 11d below the point; its
                    // glow circle is centred 6d below.
                    c.drawOval(bx - hw, by + sw, bx + hw, by + 11 * d, p)
                    j += step
                    n++
                }
                return true
            }
        }
        // dark and unknown keys leave the curve to the caller and get false.
        return false
    }

    // replaces the alpha channel of a color
    private fun a(c: Int, al: Int): Int = (0xffffff and c) or (al shl 24)

    /** Themed full-screen background art. */
    class Art(private val d: Float) : Drawable() {
        // Paint and Path are shared across draws, so each shape calls path.rewind() and each
        // branch clears the shader it set.
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()

        override fun draw(c: Canvas) {
            val b = bounds
            val w = b.width().toFloat()
            val h = b.height().toFloat()
            // Zero or negative bounds skip drawing entirely, before any gradient is built from w
            // and h.
            if (w <= 0f || h <= 0f) return
            // Each draw starts from FILL and opaque black whatever the previous frame left on the
            // shared paint.
            p.style = Paint.Style.FILL
            p.color = 0xFF000000.toInt()
            // The skin is read per draw, so this drawable follows skin changes; dark and unknown
            // keys get the plain gradient at the end.
            when (Fx.k) {
                // night sky with a crescent moon, bats and a hilly ground line
                "halloween" -> {
                    // Radial sky gradient centred near the top right, at 0.78·w and 0.04·h.
                    p.shader = RadialGradient(w * 0.78f, h * 0.04f, rgR(maxOf(w, h) * 0.75f),
                        intArrayOf(0xFF3A2050.toInt(), 0xFF160B20.toInt(), 0xFF07040B.toInt()), floatArrayOf(0f, 0.42f, 1f),
                        Shader.TileMode.CLAMP)
                    c.drawRect(b, p); p.shader = null
                    // Moon at 0.62·w and 64d down: a faint 46d halo, then a crescent made by
                    // subtracting a 20d circle, offset 11d right and 6d up, from a 24d circle.
                    val mx = w * 0.62f
                    val my = d * 64
                    p.color = 0x10FFE3B8
                    c.drawCircle(mx, my, 46 * d, p)
                    path.rewind()
                    path.addCircle(mx, my, 24 * d, Path.Direction.CW)
                    val cut = Path()
                    cut.addCircle(mx + 11 * d, my - 6 * d, 20 * d, Path.Direction.CW)
                    path.op(cut, Path.Op.DIFFERENCE)
                    p.color = 0xD8FFEFD2.toInt()
                    c.drawPath(path, p)
                    p.color = 0xFF07040B.toInt()
                    // Two bats built from relative quads starting at (bx, by): one at 0.8·w and
                    // 120d down at full size, one at 0.2·w and 150d down at 0.7 scale.
                    for ((bx, by, sc) in listOf(Triple(0.8f * w, 120 * d, 1f), Triple(w * 0.2f, 150 * d, 0.7f))) {
                        path.rewind()
                        path.moveTo(bx, by)
                        path.rQuadTo(6 * d * sc, -6 * d * sc, 12 * d * sc, 0f)
                        path.rQuadTo(3 * d * sc, -3 * d * sc, 6 * d * sc, -1.5f * d * sc)
                        path.rQuadTo(-1.5f * d * sc, 4.5f * d * sc, 3 * d * sc, 6 * d * sc)
                        path.rQuadTo(-6 * d * sc, -1.5f * d * sc, -9 * d * sc, 3 * d * sc)
                        path.rQuadTo(-3 * d * sc, -4.5f * d * sc, -9 * d * sc, -3 * d * sc)
                        path.rQuadTo(4.5f * d * sc, -1.5f * d * sc, 3 * d * sc, -6 * d * sc)
                        path.close()
                        c.drawPath(path, p)
                    }
                    val gy = h - d * 64
                    p.color = 0xE60B0612.toInt()
                    path.rewind()
                    path.moveTo(0f, h)
                    path.lineTo(0f, gy)
                    for ((fx, ht) in listOf(0.08f to 40f, 0.3f to 58f, 0.66f to 48f, 0.9f to 34f)) {
                        val px = fx * w
                        path.lineTo(px - d * 16, gy)
                        path.lineTo(px - 16 * d, gy - d * (0.5f * ht))
                        path.lineTo(px, gy - ht * d)
                        path.lineTo(16 * d + px, gy - 0.5f * ht * d)
                        path.lineTo(px + 16 * d, gy)
                    }
                    path.lineTo(w, gy)
                    path.lineTo(w, h)
                    path.close()
                    c.drawPath(path, p)
                    // Three very faint ovals, 320d wide, centred at 0.2, 0.53 and 0.86 of the
                    // width. They sit progressively lower: i = 0 spans gy − 22d to gy + 22d and i
                    // = 2 spans gy − 2d to gy + 42d.
                    p.color = 0x0EB9A6D0 // mist
                    for (i in 0 until 3) {
                        val fx = w * (i * 0.33f + 0.2f)
                        c.drawOval(fx - 160 * d, (i * 10 - 22) * d + gy, fx + 160 * d, gy + (i * 10 + 22) * d, p)
                    }
                }
                "amoled" -> c.drawColor(0xFF000000.toInt())
                // tree line and fireflies
                "forest" -> {
                    // Vertical three-stop gradient, then a row of triangular trees across the
                    // bottom.
                    p.shader = LinearGradient(0f, 0f, 0f, h,
                        intArrayOf(0xFF1B3A26.toInt(), 0xFF10261A.toInt(), 0xFF07130C.toInt()), floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP)
                    c.drawRect(b, p); p.shader = null
                    p.color = 0xE60A1D10.toInt()
                    // Trees every 30d starting 10d left of the edge, each 32d wide, so neighbours
                    // overlap by 2d and the row has no gap at the left. Height is (40 +
                    // 60·r(i))·d, so the first tree is 40d tall because r(0) = 0.
                    var x = -10 * d
                    var i = 0
                    while (x < w) {
                        val th = (40 + 60 * Fx.r(i.toDouble())) * d
                        path.rewind()
                        path.moveTo(x, h)
                        path.lineTo(16 * d + x, h - th)
                        path.lineTo(32 * d + x, h)
                        path.close()
                        c.drawPath(path, p)
                        x += 30 * d
                        i++
                    }
                    // Eighteen fireflies with x from r(2.3·j) across the full width and y kept
                    // within 15%–85% of the height; each gets a faint 6d halo and a small core. j
                    // = 0 lands at (0, 0.15·h).
                    for (j in 0 until 18) {
                        val seed = j.toDouble()
                        val fx = Fx.r(2.3 * seed) * w
                        val fy = 0.15f * h + Fx.r(seed * 5.1) * h * 0.7f
                        p.color = 0x22E6FF7A
                        c.drawCircle(fx, fy, 6 * d, p)
                        p.color = 0xCCE6FF7A.toInt()
                        c.drawCircle(fx, fy, d * 1.8f, p)
                    }
                }
                // glowing horizon with a perspective grid and stars
                "neon" -> {
                    // Horizon 110d above the bottom, with a radial glow centred 30d above the
                    // bottom.
                    p.shader = LinearGradient(0f, 0f, 0f, h,
                        intArrayOf(0xFF12002A.toInt(), 0xFF0A0018.toInt(), 0xFF050010.toInt()), floatArrayOf(0f, 0.6f, 1f),
                        Shader.TileMode.CLAMP)
                    c.drawRect(b, p); p.shader = null
                    val hz = h - 110 * d
                    val mid = w / 2
                    p.shader = RadialGradient(mid, h - 30 * d, 120 * d, 0x30FF3DF2, 0x00FF3DF2, Shader.TileMode.CLAMP)
                    c.drawCircle(mid, h - 30 * d, 120 * d, p)
                    p.shader = null
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = d
                    p.color = 0x40FF3DF2
                    // Horizontal lines spaced by i²·4d below the horizon: 0, 4, 16, 36, 64 and
                    // 100d. They get wider apart towards the viewer, and the last sits 10d above
                    // the bottom.
                    for (i in 0 until 6) {
                        val ly = hz + i * i * 4 * d
                        c.drawLine(0f, ly, w, ly, p)
                    }
                    p.color = 0x333DF5FF
                    // Nineteen lines fanning from mid + i·10d at the horizon to mid + i·60d at the
                    // bottom, so they spread six times wider as they come down.
                    for (i in -9 until 10) {
                        c.drawLine(mid + i * 10 * d, hz, mid + i * 60 * d, h, p)
                    }
                    p.style = Paint.Style.FILL
                    p.color = 0x99FFFFFF.toInt()
                    // Thirty stars, each confined to the upper 60% of the height by the 0.6
                    // factor.
                    for (i in 0 until 30) {
                        val seed = i.toDouble()
                        c.drawCircle(Fx.r(9.1 * seed) * w, Fx.r(seed * 1.7) * h * 0.6f, d * 0.9f, p)
                    }
                }
                // light rays and bubbles
                "ocean" -> {
                    p.shader = LinearGradient(0f, 0f, 0f, h,
                        intArrayOf(0xFF0B4A73.toInt(), 0xFF062C4D.toInt(), 0xFF021529.toInt()), floatArrayOf(0f, 0.4f, 1f),
                        Shader.TileMode.CLAMP)
                    c.drawRect(b, p); p.shader = null
                    p.color = 0x08BFF0FF
                    for (i in 0 until 6) {
                        // Six rays starting at 0.15, 0.31 … 0.95 of the width. Each slants from a
                        // 30d top edge to a 60d base shifted 40d left, at a very low alpha.
                        val bx = (i * 0.16f + 0.15f) * w
                        path.rewind()
                        path.moveTo(bx, 0f)
                        path.lineTo(bx - 40 * d, h)
                        path.lineTo(20 * d + bx, h)
                        path.lineTo(bx + 30 * d, 0f)
                        path.close()
                        c.drawPath(path, p)
                    }
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = d
                    p.color = 0x48BFF0FF
                    // Twenty-eight bubble outlines at hashed positions over the whole area, with
                    // radius (1.5 + 5·r(i))·d.
                    for (i in 0 until 28) {
                        val seed = i.toDouble()
                        c.drawCircle(Fx.r(4.1 * seed) * w, Fx.r(2.9 * seed) * h, (5 * Fx.r(seed) + 1.5f) * d, p)
                    }
                    // FILL is restored here, though the next draw resets the style anyway.
                    p.style = Paint.Style.FILL
                }
                // snow and a garland of lights along the top
                "newyear" -> {
                    p.shader = LinearGradient(0f, 0f, 0f, h,
                        intArrayOf(0xFF8D0F1C.toInt(), 0xFF6A0914.toInt(), 0xFF3A050C.toInt()), floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP)
                    c.drawRect(b, p); p.shader = null
                    // Eighty snow dots with alpha 60 + 140·r, always below 200 because r < 1, and
                    // radius 1d to 3.3d, all at hashed positions.
                    for (i in 0 until 80) {
                        val seed = i.toDouble()
                        p.color = Fx.a(Color.WHITE, (60 + 140 * Fx.r(2.0 + seed)).toInt())
                        c.drawCircle(Fx.r(3.3 * seed) * w, Fx.r(7.1 * seed) * h, (1 + Fx.r(seed) * 2.3f) * d, p)
                    }
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = 2 * d
                    p.color = 0xFF1E4A22.toInt()
                    path.rewind()
                    // Scalloped garland: each quad spans 50d and dips from y = 26d towards a
                    // control point at 40d. It starts at x = −10 px without scaling by d, and the
                    // loop runs until x reaches w, so the last scallop may pass the right edge.
                    path.moveTo(-10f, d * 26)
                    var x = -10f
                    while (x < w) {
                        path.quadTo(25 * d + x, 40 * d, 50 * d + x, d * 26)
                        x += 50 * d
                    }
                    c.drawPath(path, p)
                    p.style = Paint.Style.FILL
                    val cols = intArrayOf(0xFFFFD36E.toInt(), 0xFF7FE0A0.toInt(), 0xFF9FD8FF.toInt(), 0xFFFF6B6B.toInt())
                    var lx = 15 * d
                    var i = 0
                    while (lx < w) {
                        val bulb = cols[i % 4]
                        p.color = Fx.a(bulb, 70)
                        c.drawCircle(lx, 34 * d, 9 * d, p)
                        p.color = bulb
                        c.drawCircle(lx, 34 * d, d * 3.5f, p)
                        lx += 50 * d
                        i++
                    }
                }
                else -> {
                    // Default two-color vertical gradient for dark and for any key without its own
                    // art.
                    p.shader = LinearGradient(0f, 0f, 0f, h, 0xFF16191F.toInt(), 0xFF0F1115.toInt(), Shader.TileMode.CLAMP)
                    c.drawRect(b, p)
                    p.shader = null
                }
            }
        }

        // Reported opaque because every branch covers the full bounds with opaque paint or
        // drawColor; alpha and color filters are ignored, as in railBg.
        @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.OPAQUE
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(f: ColorFilter?) {}
    }
}
