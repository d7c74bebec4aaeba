/*
 * Supplies the app's skin system: a fixed set of colour palettes, a single global skin key from
 * which boolean style flags are derived, colour-mixing helpers, and custom Drawables for page
 * backgrounds, panels, tabs, a gauge arc, a chip icon and a striped edge. pageBg picks the page
 * background by testing Fx, Dsp, glass, cockpit and garage in that order, and keeps the garage
 * tile bitmap cached across calls. The drawables read their colours from C and the flags derived
 * from key. Most of them build their shaders in onBoundsChange and only reuse them in draw, so a
 * change of key or colours reaches those shaders only after new bounds or a new drawable. Every
 * drawable here ignores setAlpha and setColorFilter.
 */
package app.velrerel

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import kotlin.math.max
import kotlin.math.min

object Skin {

    /** Палитра: акцент, второй акцент и 4 угловых оттенка. */
    class Pal(
        val id: String,
        val title: String,
        val acc: String,
        val acc2: String,
        val corner: List<String>,
    )

    /**
     * Eight palettes. The ids violet, ice, red, amber, lime and hud are the ones defPal returns,
     * so renaming any of them means changing defPal too. mint and ruby are not the default for any
     * skin.
     */
    val pals = listOf(
        Pal("violet", "Фиолет", "#8B7CFF", "#4FD1FF", listOf("#8B7CFF","#FF7AB6","#3DE0C3","#FFC857")),
        Pal("amber",  "Янтарь", "#FFB020", "#FF7A1A", listOf("#FFB020","#FF5D5D","#3DDC97","#42C6FF")),
        Pal("ice",    "Лёд",    "#42C6FF", "#7CF0E0", listOf("#42C6FF","#B08CFF","#3DDC97","#FFC857")),
        Pal("lime",   "Лайм",   "#B6E82E", "#3DDC97", listOf("#B6E82E","#42C6FF","#FFB020","#FF7AB6")),
        Pal("ruby",   "Рубин",  "#FF4D6D", "#FF9A5C", listOf("#FF4D6D","#FFC857","#42C6FF","#3DDC97")),
        Pal("red",    "Красный","#FF2D2D", "#FF6A3D", listOf("#FF2D2D","#FF2D2D","#FF9A5C","#FF9A5C")),
        Pal("mint",   "Изумруд","#34E3A1", "#1FB6FF", listOf("#34E3A1","#1FB6FF","#FFC857","#FF7AB6")),
        Pal("hud",    "Калибровка","#3A9BFF", "#9B6BFF", listOf("#4FA3FF","#B07CFF","#35D6C0","#FFB04A")),
    )

    val garage: Boolean get() = key == "garage"
    val aurora: Boolean get() = key == "aurora"
    val carbon: Boolean get() = key == "carbon"
    /**
     * True for the "glass", "aurora" and "dsp" keys, and also whenever Fx.on is set, whatever the
     * key is.
     */
    val glass: Boolean
        get() = key == "glass" || aurora || key == "dsp" || Fx.on
    /**
     * carbon counts as cockpit, so the carbon skin gets the Cockpit background with its diagonal
     * grid drawn on top.
     */
    val cockpit: Boolean get() = key == "cockpit" || carbon
    val studio: Boolean get() = key == "studio"
    /**
     * real and modern test the same four flags, only in a different order, so they always return
     * the same value.
     */
    val real: Boolean get() = garage || glass || cockpit || studio
    val modern: Boolean get() = glass || cockpit || studio || garage

    /**
     * Every flag above is computed from this on each read. Volatile makes a new value visible to
     * other threads at once, but a drawable that has already been sized keeps the shaders it built
     * from the old value.
     */
    @Volatile
    var key: String = "dark"

    /**
     * Maps a skin key to a palette id from pals. Any key not listed, such as "dark" or "glass",
     * gets "violet".
     */
    fun defPal(skin: String): String = when (skin) {
        "aurora" -> "ice"; "carbon" -> "red"; "garage" -> "amber"
        "studio" -> "lime"; "dsp" -> "hud"; "cockpit" -> "amber"; else -> "violet"
    }

    /**
     * Weighted brightness from 0 to 1 using the 0.299/0.587/0.114 channel weights. Pure white
     * gives 1.0 and pure black gives 0, and onColor switches text colour when this is above 0.6.
     */
    private fun lum(c: Int): Double =
        (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114) / 255

    /**
     * A k below 1 scales the channel toward 0. A k of 1 or more moves it toward 255 by the
     * fraction k-1. For example, ch 200 with k 0.86 gives 172, and ch 100 with k 1.07 gives
     * 100+155*0.07=110.85, truncated to 110. The clamp keeps a k above 2 inside 0..255.
     */
    private fun mixChannel(k: Float, ch: Int): Int {
        return if (k >= 1f) {
            (ch + (255 - ch) * (k - 1f)).toInt()
        } else {
            (ch * k).toInt()
        }.coerceIn(0, 255)
    }

    /**
     * Keeps the alpha of c and runs mixChannel on each RGB channel, so k below 1 darkens the
     * colour and k above 1 lightens it.
     */
    fun mix(c: Int, k: Float): Int = Color.argb(Color.alpha(c),
        mixChannel(k, Color.red(c)),
        mixChannel(k, Color.green(c)),
        mixChannel(k, Color.blue(c)))

    /** Тёмный или светлый текст на этом фоне (по яркости цвета). */
    fun onColor(c: Int): Int = if (lum(c) > 0.6) 0xFF10121A.toInt() else 0xFFFFFFFF.toInt()

    /** Кэш плитки гаража: битмап переиспользуется — не пересобираем растр на каждой перерисовке. */
    private var tile: Bitmap? = null
    /**
     * Holds the density and C.bg values the cached tile was drawn with. The tile is redrawn only
     * when this key changes or no tile exists yet.
     */
    private var tileKey = ""

    /** Фон страницы: гараж рисует плитку из ромбов. */
    fun pageBg(res: Resources): Drawable? {
        // The order matters: Fx.on also makes glass true, so it must be tested before glass, and
        // cockpit also covers carbon. Only the garage skin reaches the tile code; for example,
        // "dark" and "studio" get null.
        if (Fx.on) return Fx.Art(res.displayMetrics.density)
        if (Dsp.on) return Dsp.Bg(res.displayMetrics.density)
        if (glass) return Aurora(res.displayMetrics.density)
        if (cockpit) return Cockpit(res.displayMetrics.density)
        if (!garage) return null
        val d = res.displayMetrics.density
        val tk = "$d|${C.bg}"
        if (tile == null || tileKey != tk) {
            // The tile is 44dp square, and never smaller than 24px. At density 2 it is 88px, so
            // q=22 and the four diamonds are centred at (22,22), (66,66), (66,22) and (22,66).
            val s = (44 * d).toInt().coerceAtLeast(24)
            // If the bitmap cannot be allocated, there is no background and the previous cache is
            // left as it was.
            val b = runCatching { Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888) }.getOrNull() ?: return null
            val canvas = Canvas(b)
            canvas.drawColor(C.bg)
            val pt = Paint(Paint.ANTI_ALIAS_FLAG)
            val q = s / 4f
            // The two diamonds on one diagonal are tilted +45° and the other two -45°, so
            // neighbouring shapes alternate in direction.
            diamond(canvas, s, pt, d, q, q, 45f)
            diamond(canvas, s, pt, d, 3 * q, 3 * q, 45f)
            diamond(canvas, s, pt, d, 3 * q, q, -45f)
            diamond(canvas, s, pt, d, q, 3 * q, -45f)
            tile = b
            tileKey = tk
        }
        // Each call wraps the shared cached bitmap in a new BitmapDrawable. REPEAT on both axes
        // tiles it across the whole view.
        val bd = BitmapDrawable(res, tile)
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        return bd
    }

    /** Один «ромб» плитки: тень, основа и блик. */
    private fun diamond(c: Canvas, size: Int, p: Paint, d: Float, cx: Float, cy: Float, angle: Float) {
        // The rotation is about the diamond's own centre, so each oval is drawn axis-aligned and
        // ends up tilted. restore is needed so the rotation does not carry over to the next
        // diamond on the same canvas.
        c.save()
        c.rotate(angle, cx, cy)
        // s is the half-length and hw the half-height of each oval. With size 88 the oval is 52.8
        // by 13.2 px.
        val s = size * 0.3f
        val hw = size * 0.075f
        // едва заметная тень
        p.color = mix(C.bg, 0.72f)
        // The shadow is the same oval shifted 0.8dp right and 0.9dp down in the rotated frame, and
        // darkened with mix 0.72.
        c.drawOval(RectF(cx - s + 0.8f * d, cy - hw + 0.9f * d, cx + s + 0.8f * d, cy + hw + 0.9f * d), p)
        // основа ромба — чуть светлее фона
        p.color = mix(C.bg, 1.07f)
        c.drawOval(RectF(cx - s, cy - hw, cx + s, cy + hw), p)
        // лёгкий блик сверху
        p.color = mix(C.bg, 1.13f)
        // The highlight covers only a band in the upper part of the base oval, from -0.75 to -0.10
        // of its half-height.
        c.drawOval(RectF(cx - s * 0.8f, cy - hw * 0.75f, cx + s * 0.5f, cy - hw * 0.10f), p)
        c.restore()
    }

    /** Панель-пластина: градиентная заливка, рамка, блики и, по желанию, заклёпки. */
    class Plate(private val base: Int, private val r: Float, private val rivets: Boolean,
                private val d: Float, private val stroke: Int, private val glow: Boolean = false) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rc = RectF()
        private var sh: LinearGradient? = null

        /**
         * Builds a vertical gradient: lighter at the top (mix 1.18 with glow, else 1.09), base at
         * 45% of the height, and mix 0.86 at the bottom. Until bounds are set, sh is null and the
         * fill uses plain black.
         */
        override fun onBoundsChange(b: Rect) {
            sh = LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                intArrayOf(mix(base, if (glow) 1.18f else 1.09f), base, mix(base, 0.86f)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        }

        override fun draw(c: Canvas) {
            val b = bounds
            // Insets by half a stroke width so the d-wide border stays inside the bounds.
            rc.set(b.left + d * .5f, b.top + d * .5f, b.right - d * .5f, b.bottom - d * .5f)
            // The paint colour is opaque black so the shader draws at full alpha. The shader is
            // removed right after the fill so the later strokes use plain colours.
            p.style = Paint.Style.FILL; p.color = Color.BLACK; p.shader = sh
            c.drawRoundRect(rc, r, r, p); p.shader = null
            // рамка
            p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = stroke
            c.drawRoundRect(rc, r, r, p)
            // верхний блик + нижняя тень-грань
            p.color = 0x30FFFFFF; c.drawLine(rc.left + r, rc.top + d, rc.right - r, rc.top + d, p)
            p.color = 0x50000000; c.drawLine(rc.left + r, rc.bottom - d, rc.right - r, rc.bottom - d, p)
            // Rivets are drawn only on plates wider than 60dp and taller than 40dp, so they cannot
            // crowd small panels.
            if (rivets && b.width() > 60 * d && b.height() > 40 * d) {
                val off = 7.5f * d; val rr = 2.3f * d
                for ((cx0, cy0) in listOf(
                    rc.left + off to rc.top + off, rc.right - off to rc.top + off,
                    rc.left + off to rc.bottom - off, rc.right - off to rc.bottom - off)) {
                    // Each rivet is three circles: a shadow offset down and right, a body
                    // lightened from base, and a small highlight toward the upper left.
                    p.style = Paint.Style.FILL; p.color = 0x70000000
                    c.drawCircle(cx0 + .5f * d, cy0 + .6f * d, rr, p)
                    p.color = mix(base, 1.28f); c.drawCircle(cx0, cy0, rr, p)
                    p.color = 0x66FFFFFF; c.drawCircle(cx0 - rr * .30f, cy0 - rr * .35f, rr * .38f, p)
                }
            }
        }

        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Кокпит — радиальное свечение к углам; карбон — поверх ещё и клетка. */
    class Cockpit(private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private var sh: RadialGradient? = null

        override fun onBoundsChange(b: Rect) {
            val cx = b.exactCenterX()
            // With 1080x1920 bounds the glow centre is at (540, 806.4), and the radius on the next
            // line is 1920*0.62=1190.4.
            val cy = b.top + b.height() * 0.42f               // центр свечения чуть выше середины
            val r = max(b.width(), b.height()) * 0.62f
            // В карбоне при выключенных параметрах движка ядро свечения сдвинуто в красный.
            val inner = if (carbon && !Engine.p.enabled)
                Color.rgb((Color.red(C.bg) + 28).coerceAtMost(255), Color.green(C.bg), Color.blue(C.bg))
            else mix(C.bg, 1.07f)
            // The gradient fades from inner to exactly C.bg, so past its radius CLAMP fills with
            // the page colour.
            sh = RadialGradient(cx, cy, rgR(r), inner, C.bg, Shader.TileMode.CLAMP)
        }

        override fun draw(c: Canvas) {
            val b = bounds
            p.style = Paint.Style.FILL; p.color = Color.BLACK; p.shader = sh
            c.drawRect(b, p); p.shader = null
            if (carbon) {
                // Lines are at least 1px wide and 0.9dp at higher densities, spaced 6dp apart.
                p.strokeWidth = max(1f, d * .9f)
                val step = 6 * d
                val h = b.height().toFloat()
                // диагональная сетка карбона: два набора линий под 45°
                var x = b.left - h
                p.color = 0x07FFFFFF
                while (x < b.right) { c.drawLine(x, b.bottom.toFloat(), x + h, b.top.toFloat(), p); x += step }
                x = b.left - h
                p.color = 0x05FFFFFF
                while (x < b.right) { c.drawLine(x, b.top.toFloat(), x + h, b.bottom.toFloat(), p); x += step }
            } else {
                // горизонтальные линии
                p.color = 0x06FFFFFF
                p.strokeWidth = max(1f, d * .5f)
                var y = b.top.toFloat()
                // Horizontal lines every 4dp from the top edge down to the bottom.
                while (y < b.bottom) { c.drawLine(b.left.toFloat(), y, b.right.toFloat(), y, p); y += 4 * d }
            }
        }

        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        /**
         * Reported opaque because the gradient rectangle covers all bounds with the opaque ends of
         * the gradient.
         */
        @Deprecated("") override fun getOpacity() = PixelFormat.OPAQUE
    }

    /**
     * Background for the glass skins: a C.bg fill with three radial glows laid on top. Aurora and
     * the other glass skins use different glow positions and colours.
     */
    class Aurora(private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private var sh: Array<Shader>? = null

        override fun onBoundsChange(b: Rect) {
            // Clamping to 1 keeps the radius and centre maths valid for an empty bounds rect.
            val w = b.width().toFloat().coerceAtLeast(1f)
            val h = b.height().toFloat().coerceAtLeast(1f)
            val r = max(w, h)
            // Places a glow at fractions of the width and height. The start colour gets the given
            // alpha and the edge keeps the same RGB with zero alpha, so each glow fades out
            // smoothly over what lies beneath.
            fun radial(fx: Float, fy: Float, rr: Float, base: Int, alpha: Int): RadialGradient =
                RadialGradient(b.left + fx * w, b.top + fy * h, rgR(rr),
                    (alpha shl 24) or (base and 0xFFFFFF), base and 0xFFFFFF, Shader.TileMode.CLAMP)
            // Аврора: сияния в левом верхнем и правом нижнем углах и отблеск у центра.
            sh = if (aurora)
                // In the non-aurora set some centres lie slightly outside the bounds (y -0.05 and
                // 1.05), so only part of those glows shows.
                arrayOf(
                    radial(0.00f, 0.00f, r * 0.80f, mix(C.acc, 0.38f), 0xA0),
                    radial(1.00f, 1.00f, r * 0.72f, mix(C.corner[1], 0.34f), 0x90),
                    radial(0.60f, 0.42f, r * 0.42f, mix(C.acc, 0.30f), 0x55))
            else
                arrayOf(
                    radial(0.10f, -0.05f, r * 0.75f, mix(C.acc, 0.75f), 0x8C),
                    radial(1.00f, 1.05f, r * 0.70f, mix(C.acc2, 0.62f), 0x80),
                    radial(0.72f, 0.00f, r * 0.50f, mix(C.corner[1], 0.55f), 0x66))
        }

        override fun draw(c: Canvas) {
            // The opaque base is painted first so the translucent glows blend over a known colour.
            // Until bounds are set, sh is null and only this base shows.
            c.drawColor(C.bg)
            p.style = Paint.Style.FILL
            sh?.forEach { p.shader = it; c.drawRect(bounds, p) }
            p.shader = null
        }
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.OPAQUE
    }

    /** Стеклянная панель: градиентная заливка, тонкая рамка и верхний блик. */
    class Glass(private val r: Float, private val d: Float, private val sel: Boolean,
                private val strong: Boolean) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rc = RectF()
        private var sh: Shader? = null

        /**
         * A selected panel gets a diagonal gradient from C.acc to C.acc2. Otherwise it gets a
         * vertical white-tinted gradient, and strong switches to a second pair of top and bottom
         * colours.
         */
        override fun onBoundsChange(b: Rect) {
            sh = if (sel) LinearGradient(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
                C.acc, C.acc2, Shader.TileMode.CLAMP)
            else LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                if (strong) 0x26FFFFFF else 0x1CFFFFFF, if (strong) 0x14FFFFFF else 0x0CFFFFFF,
                Shader.TileMode.CLAMP)
        }

        override fun draw(c: Canvas) {
            val b = bounds
            rc.set(b.left + d * .5f, b.top + d * .5f, b.right - d * .5f, b.bottom - d * .5f)
            // cap is worked out before the branches, but only the aurora and default branches use
            // it.
            val cap = Dsp.capR(r, rc.height(), d)
            if (Fx.on) {
                val tall = rc.height() > 48 * d
                // Under Fx, panels taller than 48dp have their corner radius capped at 18dp;
                // shorter ones keep r.
                Fx.panel(c, rc, if (tall) minOf(r, 18 * d) else r, sel, strong, d); return
            }
            if (Dsp.on) { Dsp.panel(c, rc, r, sel, strong, d, p); return }
            // This branch fills with a fixed-alpha accent tint, then clips to the same rounded
            // shape. The clip keeps only the inner half of the wide stroke and its shadow glow, so
            // the glow shows inside the edge.
            if (sel && aurora) {
                // Аврора: тонированная подложка и светящийся контур, обрезанный по форме.
                p.style = Paint.Style.FILL
                p.color = (C.acc and 0xFFFFFF) or 0x30000000
                c.drawRoundRect(rc, cap, cap, p)
                c.save()
                c.clipPath(Path().apply { addRoundRect(rc, cap, cap, Path.Direction.CW) })
                p.style = Paint.Style.STROKE
                p.strokeWidth = d * 2.8f
                p.color = (C.acc and 0xFFFFFF) or 0xB0000000.toInt()
                p.setShadowLayer(7 * d, 0f, 0f, C.acc)
                c.drawRoundRect(rc, cap, cap, p)
                // The paint is reused for every draw, so the shadow layer must be cleared or it
                // would carry into the next frame.
                p.clearShadowLayer()
                c.restore()
                return
            }
            // Default branch: gradient fill, a thin border that is brighter when selected, and a
            // top highlight line inset by cap.
            p.style = Paint.Style.FILL; p.color = Color.BLACK; p.shader = sh
            c.drawRoundRect(rc, cap, cap, p); p.shader = null
            p.style = Paint.Style.STROKE; p.strokeWidth = d
            p.color = if (sel) 0x55FFFFFF else 0x2EFFFFFF
            c.drawRoundRect(rc, cap, cap, p)
            // верхний блик
            p.color = if (sel) 0x66FFFFFF else 0x30FFFFFF
            c.drawLine(rc.left + cap, rc.top + d, rc.right - cap, rc.top + d, p)
        }
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Дуга-индикатор на 270°. [value] 0..1 задаётся снаружи. */
    class Arc(private val color: Int, private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rc = RectF()
        /**
         * Read on every draw and clamped to 0..1 there, so out-of-range writes are safe to make
         * and only redraw decides when a new value shows.
         */
        @Volatile var value = 0f

        override fun draw(c: Canvas) {
            val b = bounds
            // The arc is a square of the smaller side minus 12dp, centred in the bounds. A size of
            // 0 or less draws nothing.
            val pad = 12 * d
            val size = min(b.width(), b.height()) - pad
            if (size <= 0) return
            rc.set(b.exactCenterX() - size / 2, b.exactCenterY() - size / 2,
                   b.exactCenterX() + size / 2, b.exactCenterY() + size / 2)
            p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = 5.5f * d
            p.color = mix(C.card, 1.25f)
            // Android measures angles clockwise from 3 o'clock, so the track runs from 135° (lower
            // left) through the top to 45° (lower right).
            c.drawArc(rc, 135f, 270f, false, p)              // фоновая дуга
            p.color = color
            p.setShadowLayer(6 * d, 0f, 0f, color)           // свечение
            // The sweep is 270° times value, but at least 2°, so a zero value still shows a round
            // dot. A value of 0.5 sweeps 135° and ends straight up.
            c.drawArc(rc, 135f, max(2f, 270f * value.coerceIn(0f, 1f)), false, p)
            p.clearShadowLayer()
        }
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Фон вкладки-пилюли; у выбранной — акцентная заливка и свечение снизу. */
    class Line(private val base: Int, private val r: Float, private val d: Float,
               private val sel: Boolean) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rc = RectF()
        private var sh: Shader? = null
        private var glow: Shader? = null

        /**
         * sh is the unselected fill. glow is centred on the bottom edge with radius 0.62 of the
         * width (at least 1), and its alpha drops to zero at the rim.
         */
        override fun onBoundsChange(b: Rect) {
            sh = LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                mix(base, 1.06f), mix(base, 0.82f), Shader.TileMode.CLAMP)
            glow = RadialGradient(b.exactCenterX(), b.bottom.toFloat(), max(b.width() * .62f, 1f),
                intArrayOf((C.acc and 0xFFFFFF) or 0x66000000, (C.acc and 0xFFFFFF) or 0x26000000,
                    C.acc and 0xFFFFFF),
                floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)        // к краю — в ноль по альфе
        }

        override fun draw(c: Canvas) {
            val b = bounds
            // у выбранной скругление не меньше 12dp, но не больше половины высоты
            val round = if (sel) max(r, 12 * d).coerceAtMost(b.height() / 2f) else min(r, b.height() / 2f)
            rc.set(b.left + d * .5f, b.top + d * .5f, b.right - d * .5f, b.bottom - d * .5f)
            p.style = Paint.Style.FILL
            // Unselected tabs get a gradient fill and a C.line border. Selected tabs take the
            // carbon branch or the glowing-accent branch.
            if (!sel) {
                p.color = Color.BLACK; p.shader = sh
                c.drawRoundRect(rc, round, round, p); p.shader = null
                p.style = Paint.Style.STROKE; p.strokeWidth = d
                p.color = C.line
                c.drawRoundRect(rc, round, round, p)
            } else if (carbon) {
                // Карбон: полупрозрачная акцентная заливка и светящийся контур, без радиального блика.
                p.color = Color.BLACK
                p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                    (C.acc and 0xFFFFFF) or 0x5C000000, (C.acc and 0xFFFFFF) or 0x1A000000, Shader.TileMode.CLAMP)
                c.drawRoundRect(rc, round, round, p); p.shader = null
                c.save()
                c.clipPath(Path().apply { addRoundRect(rc, round, round, Path.Direction.CW) })
                p.style = Paint.Style.STROKE
                p.strokeWidth = 2f * d
                p.color = (C.acc and 0xFFFFFF) or 0x90000000.toInt()
                p.setShadowLayer(6 * d, 0f, 0f, C.acc)
                c.drawRoundRect(rc, round, round, p)
                p.clearShadowLayer()
                c.restore()
            } else {
                // заливка — слабый акцентный оттенок
                p.color = (C.acc and 0xFFFFFF) or 0x14000000
                c.drawRoundRect(rc, round, round, p)
                // радиальное свечение снизу изнутри
                c.save()
                c.clipPath(Path().apply { addRoundRect(rc, round, round, Path.Direction.CW) })
                // Scaling by 0.9 vertically about the bottom centre flattens the glow into an
                // ellipse. The rectangle starts one full height above the top so the scaled fill
                // still covers the whole clipped shape.
                c.scale(1f, 0.9f, b.exactCenterX(), b.bottom.toFloat())
                p.shader = glow
                c.drawRect(b.left.toFloat(), b.top - b.height().toFloat(), b.right.toFloat(), b.bottom.toFloat(), p)
                p.shader = null
                c.restore()
                // кайма-градиент и яркая линия снизу
                p.style = Paint.Style.STROKE; p.strokeWidth = d
                // The border fades from a faint accent at the top to a stronger accent at the
                // bottom.
                p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                    (C.acc and 0xFFFFFF) or 0x18000000, (C.acc and 0xFFFFFF) or 0x70000000, Shader.TileMode.CLAMP)
                c.drawRoundRect(rc, round, round, p); p.shader = null
                c.save()
                c.clipPath(Path().apply { addRoundRect(rc, round, round, Path.Direction.CW) })
                p.strokeCap = Paint.Cap.ROUND
                p.strokeWidth = 2.4f * d
                p.color = C.acc
                p.setShadowLayer(9 * d, 0f, 0f, C.acc)
                // The bright line is inset 22% of the width at each end and sits 2.2dp above the
                // bottom. The clip trims the part of its glow outside the pill.
                c.drawLine(rc.left + rc.width() * .22f, rc.bottom - 2.2f * d, rc.right - rc.width() * .22f, rc.bottom - 2.2f * d, p)
                p.clearShadowLayer()
                c.restore()
            }
        }
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * Draws a chip outline: a square body with three pins on each side, and an inner square that
     * is filled when on and outlined otherwise.
     */
    class ChipIcon(private val color: Int, private val on: Boolean, private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rc = RectF()
        override fun draw(c: Canvas) {
            val b = bounds
            // Works in a centred square of side s, so non-square bounds do not distort the icon.
            val s = min(b.width(), b.height()).toFloat()
            val x0 = b.left + (b.width() - s) / 2f
            val y0 = b.top + (b.height() - s) / 2f
            // Pins are 20% of s long, and the stroke is at least 1.2dp or 7.5% of s, whichever is
            // thicker.
            val len = s * .20f; val th = max(1.2f * d, s * .075f)
            p.color = color; p.style = Paint.Style.STROKE; p.strokeWidth = th
            p.strokeCap = Paint.Cap.ROUND
            for (i in 0..2) {                                  // выводы по краям
                // Pins sit at 20%, 50% and 80% of the span between the pin zones. With s=66 and
                // len=13.2 they fall at 21.12, 33 and 44.88.
                val y = len + (s - 2 * len) * (.2f + i * .3f)
                // Each pin runs from half a stroke inside the edge, so its round cap stays in
                // bounds, to len, where the body outline starts.
                c.drawLine(x0 + y, y0 + th / 2, x0 + y, y0 + len, p)
                c.drawLine(x0 + y, y0 + s - len, x0 + y, y0 + s - th / 2, p)
                c.drawLine(x0 + th / 2, y0 + y, x0 + len, y0 + y, p)
                c.drawLine(x0 + s - len, y0 + y, x0 + s - th / 2, y0 + y, p)
            }
            rc.set(x0 + len, y0 + len, x0 + s - len, y0 + s - len)   // корпус
            c.drawRoundRect(rc, s * .08f, s * .08f, p)
            // The inner square is inset 36% of s from each side.
            rc.set(x0 + s * .36f, y0 + s * .36f, x0 + s - s * .36f, y0 + s - s * .36f)
            p.style = if (on) Paint.Style.FILL else Paint.Style.STROKE
            c.drawRoundRect(rc, s * .04f, s * .04f, p)
        }
        /**
         * 22dp intrinsic size, used when the icon is placed without explicit bounds.
         */
        override fun getIntrinsicWidth() = (22 * d).toInt()
        override fun getIntrinsicHeight() = (22 * d).toInt()
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** Сплошная заливка с полосой-«зеброй» акцентного цвета снизу или, при [side], справа. */
    class Hazard(private val base: Int, private val d: Float, private val side: Boolean = false) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        override fun draw(c: Canvas) {
            val b = bounds
            // Fills the whole bounds with base, then draws the stripe band over its bottom or
            // right edge.
            p.style = Paint.Style.FILL; p.color = base; c.drawRect(b, p)
            val th = 4f * d                 // толщина полосы
            val stripe = 9f * d             // ширина одной наклонной чёрточки
            c.save()
            // Clips to a band th thick, so the dark rectangle and the slanted stripes drawn next
            // fill only that band.
            if (side) c.clipRect(b.right - th, b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
            else c.clipRect(b.left.toFloat(), b.bottom - th, b.right.toFloat(), b.bottom.toFloat())
            p.color = 0xFF15130C.toInt()
            c.drawRect(b, p)               // тёмный фон полосы
            p.color = C.acc
            if (side) {
                // Starts one stripe before the edge and stops one after it so partly visible
                // stripes at both ends are drawn. A step of 2*stripe leaves a dark gap as wide as
                // each stripe.
                var y = b.top - stripe
                while (y < b.bottom + stripe) {
                    path.rewind()
                    // Each stripe is a parallelogram skewed by th across the band, which gives the
                    // 45° slant.
                    path.moveTo(b.right - th, y); path.lineTo(b.right.toFloat(), y - th)
                    path.lineTo(b.right.toFloat(), y - th + stripe)
                    path.lineTo(b.right - th, y + stripe)
                    path.close(); c.drawPath(path, p)
                    y += 2 * stripe
                }
            } else {
                var x = b.left - stripe
                while (x < b.right + stripe) {
                    path.rewind()
                    path.moveTo(x, b.bottom.toFloat())
                    path.lineTo(x + th, b.bottom - th)
                    path.lineTo(x + th + stripe, b.bottom - th)
                    path.lineTo(x + stripe, b.bottom.toFloat())
                    path.close(); c.drawPath(path, p)
                    x += 2 * stripe
                }
            }
            c.restore()
        }
        /**
         * Reports 4dp of padding on the striped side so a view's content is laid out clear of the
         * band.
         */
        override fun getPadding(rect: Rect): Boolean {
            rect.set(0, 0, if (side) (4 * d).toInt() else 0, if (side) 0 else (4 * d).toInt()); return true
        }
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity() = PixelFormat.OPAQUE
    }
}
