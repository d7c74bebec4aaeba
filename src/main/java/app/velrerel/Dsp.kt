/*
 * Draws a dark, glowing skin on an Android Canvas: glass panels, a screen frame, a top-down
 * outline of a car with seats, speakers, a subwoofer, route lines, a listener icon, and several
 * Drawable backgrounds. Every drawing function takes a density factor d that scales all sizes and
 * a shared Paint that it changes in place. Each one clears the shaders, shadow layers and path
 * effects it sets, but leaves style, colour and stroke width changed. carTheme sets carInk,
 * carGlow and carTint, which car, seat, stroke and tf read later, so it must run before car for a
 * theme to show. panel and glowEdge are reused by the Tile, ChipBadge and Lit drawables.
 */
package app.velrerel

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable

// Оформление «DSP»: стеклянные панели с подсвеченной кромкой, рамка экрана, контурная схема
// машины, динамики, сабвуфер, линии маршрута, значок слушателя и фоновые Drawable.
object Dsp {
    const val KX = 1.18
    val ink = 0xFF9AB4C8.toInt() // базовый цвет линий
    val glow = 0xFF37AEFF.toInt() // базовый цвет свечения
    /**
     * Keeps the RGB bits of c and puts a, clamped to 0..255, into the top byte; for example
     * al(0xFF37AEFF, 0x80) gives 0x8037AEFF, and any a above 255 acts as 255.
     */
    private fun al(c: Int, a: Int): Int = (c and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24)

    /**
     * Reads Skin.key again on every access, so it follows skin changes without caching.
     */
    val on: Boolean get() = Skin.key == "dsp"
    // Цвета линий/свечения машины и тонировка её заливок. carTheme(null) возвращает базовые ink/glow
    // и снимает тонировку.
    var carInk: Int = ink
    var carGlow: Int = glow
    /**
     * While this is null, tf returns fill colours unchanged and car draws its body outline in a
     * fixed colour instead of carInk.
     */
    private var carTint: ((Int) -> Int)? = null

    /**
     * A null ink restores the defaults and ignores glow and base. Otherwise the tint lambda takes
     * each fill colour's weighted brightness (0.3 R + 0.59 G + 0.11 B) over 255, multiplies it by
     * 2.2, adds 0.55 and clamps it to 0.4..1.6. That value is the factor passed to Skin.mix with
     * base. The RGB of the result is kept and the original alpha is added back. For 0x40182A3A,
     * brightness is (7.2 + 24.78 + 6.38) / 255 ≈ 0.150, giving a factor of about 0.88 and alpha
     * 0x40.
     */
    fun carTheme(ink: Int?, glow: Int = 0, base: Int = 0x000000) {
        if (ink == null) {
            carInk = this.ink
            carGlow = this.glow
            carTint = null
        } else {
            carInk = ink
            carGlow = glow
            // яркость исходного цвета переносится на base, альфа сохраняется
            carTint = { c -> Skin.mix(base, ((0.3f * Color.red(c) + 0.59f * Color.green(c) + 0.11f * Color.blue(c)) / 255f * 2.2f + 0.55f).coerceIn(0.4f, 1.6f)) and 0x00FFFFFF or (c and 0xFF000000.toInt()) }
        }
    }

    /**
     * Short shapes, up to 48d tall, may become full pills, so the radius is capped at half the
     * height; taller shapes cap at 18d. With d = 2, a height of 80 caps r at 40, and a height of
     * 120 caps it at 36.
     */
    fun capR(r: Float, h: Float, d: Float): Float {
        val pill = 48f * d; val maxRad = 18f * d
        if (h <= pill) return minOf(r, h / 2f)
        return minOf(r, maxRad)
    }

    /**
     * Matches the exact title string, including case. Two titles share one subtitle, and any title
     * not listed returns null.
     */
    fun subtitle(title: String): String? = when (title) {
        "Сцена" -> "CALIBRATION / DSP ROUTING ENGINE"
        "Процессор" -> "CALIBRATION / DSP ROUTING ENGINE"
        "Сцена подробно" -> "SCENE / DELAYS · CHANNELS"
        "Эквалайзер" -> "EQUALIZER / CURVE · BANDS"
        "Бас" -> "LOW END / BASS PROCESSOR"
        "Динамика" -> "DYNAMICS / COMPRESSOR · LIMITER"
        "Пространство" -> "SPACE / REVERB · DELAY"
        "Настройки" -> "SYSTEM / SETTINGS"
        "О программе" -> "ABOUT / BUILD"
        "Браузер" -> "BROWSER"
        "Пресеты" -> "PRESETS / SOUND LIBRARY"
        "Плеер" -> "PLAYER / SOURCE"
        "4 канала" -> "OUTPUTS / 4 CHANNELS"
        "Сайт" -> "CAR PROFILE / SITE SYNC"
        else -> null
    }

    // Стеклянная панель. sel — заливка цветом glowCol + светящаяся кромка; strong — приподнятая
    // панель с тенью снизу; иначе — обычное тёмное стекло с тонкой кромкой.
    fun panel(c: Canvas, rc0: RectF, r: Float, sel: Boolean, strong: Boolean,
              d: Float, p: Paint, glowCol: Int = C.acc) {
        // A selected panel shrinks by 2.5d on every side, so glowEdge's outer pass, clipped to rc
        // grown back by ins, paints glow only inside the caller's rc0.
        val ins = if (sel) 2.5f * d else if (strong) 1.2f * d else 0f
        // Only a raised, unselected panel loses 0.8d at the bottom. This leaves room for its dark
        // copy, which is drawn 1.5d lower.
        val drop = if (strong && !sel) 0.8f * d else 0f
        val rc = RectF(rc0.left + ins, rc0.top + ins, rc0.right - ins, rc0.bottom - ins - drop)
        // The radius is capped against the inset height, not the caller's height.
        val rr = capR(r, rc.height(), d)
        p.style = Paint.Style.FILL
        if (sel) {
            // An opaque paint colour keeps the paint alpha from scaling the gradient's own
            // colours.
            p.color = Color.BLACK
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                Skin.mix(glowCol, 0.30f), Skin.mix(glowCol, 0.14f), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, rr, rr, p); p.shader = null
            // кромка со свечением
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.4f * d; p.color = glowCol
            // The stroke colour set on the previous line draws the edge. The shadow uses the same
            // hue at alpha 208.
            glowEdge(c, rc, rr, ins, al(glowCol, 208), d, p)
            p.strokeWidth = 1f * d; p.color = 0x40FFFFFF
            // The highlight stops 0.8·rr short of each side so it does not run into the rounded
            // corners.
            c.drawLine(rc.left + rr * 0.8f, rc.top + 1.6f * d, rc.right - rr * 0.8f, rc.top + 1.6f * d, p)
        } else if (strong) {
            // A translucent black copy, shifted 1.5d down, is drawn first so the raised body
            // covers all of it except the lower rim.
            p.color = 0x80000000.toInt()
            c.drawRoundRect(RectF(rc.left, rc.top + 1.5f * d, rc.right, rc.bottom + 1.5f * d), rr, rr, p)
            p.color = Color.BLACK
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                intArrayOf(0xFF1E2B37.toInt(), 0xFF141E28.toInt(), 0xFF0E161E.toInt()),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, rr, rr, p); p.shader = null
            // The stroke gradient runs lighter at the top and darker at the bottom, like light
            // falling from above.
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                0xFF33475A.toInt(), 0xFF1A2531.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, rr, rr, p); p.shader = null
            p.color = 0x30FFFFFF
            c.drawLine(rc.left + rr * 0.8f, rc.top + 1.2f * d, rc.right - rr * 0.8f, rc.top + 1.2f * d, p)
        } else {
            // The plain glass gradient has alpha 0xF2, so a little of what lies under it shows
            // through.
            p.color = Color.BLACK
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                0xF2152330.toInt(), 0xF20D1821.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, rr, rr, p); p.shader = null
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom,
                0xFF2A3B4B.toInt(), 0xFF141E28.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, rr, rr, p); p.shader = null
            p.color = 0x16FFFFFF
            // This faint top line is inset by the full radius and sits d below the top edge.
            c.drawLine(rc.left + rr, rc.top + d, rc.right - rr, rc.top + d, p)
        }
    }

    // Обводка с тенью-свечением, обрезанной по контуру прямоугольника; при ins > d — ещё один
    // проход с обрезкой по расширенному на ins контуру.
    fun glowEdge(c: Canvas, rc: RectF, rr: Float, ins: Float, glowA: Int, d: Float, p: Paint) {
        // The first pass clips to the rounded rect itself, so only the inner half of the stroke
        // and its inward shadow show. The caller must already have set a stroke style, width and
        // colour on p.
        c.save()
        c.clipPath(android.graphics.Path().apply { addRoundRect(rc, rr, rr, Path.Direction.CW) })
        p.setShadowLayer(6f * d, 0f, 0f, glowA)
        c.drawRoundRect(rc, rr, rr, p)
        c.restore()
        // The outer pass runs only when the inset exceeds d. The clip grows by ins, with radius rr
        // + ins, and the blur is 0.55·ins, so the glow fills only that margin. save/restore keep
        // each clip from reaching later drawing.
        if (ins > d) {
            val ri = RectF(rc.left - ins, rc.top - ins, rc.right + ins, rc.bottom + ins)
            c.save()
            c.clipPath(android.graphics.Path().apply { addRoundRect(ri, rr + ins, rr + ins, Path.Direction.CW) })
            p.setShadowLayer(ins * 0.55f, 0f, 0f, glowA)
            c.drawRoundRect(rc, rr, rr, p)
            c.restore()
        }
        // The shadow is cleared here, so the shared Paint leaves without one.
        p.clearShadowLayer()
    }

    // общая рамка: сетки точек слева, две решётки справа и подписи осей
    fun frame(c: Canvas, w: Float, h: Float, d: Float, p: Paint) {
        p.style = Paint.Style.FILL
        // Lays out nx by ny dots 10d apart. A dot is bright when (i·3 + j) % 7 == 0; for example
        // (0,0) and (2,1) are bright, while (1,0) is not.
        fun dots(x: Float, y: Float, nx: Int, ny: Int) {
            for (i in 0 until nx) for (j in 0 until ny) {
                p.color = if ((i * 3 + j) % 7 == 0) 0x669FB6C8 else 0x2A9FB6C8
                c.drawCircle(i * 10 * d + x, j * 10 * d + y, 1.1f * d, p)
            }
        }
        // The top-left dot grid (6 by 5) starts at (12d, 22d). The bottom-left grid (5 by 5)
        // starts 58d above the bottom edge.
        val ix = 12f * d; val iy = 22f * d
        dots(ix, iy, 6, 5)
        dots(ix, h - 58f * d, 5, 5)
        // Both lattice boxes are 34d square, with their left edge 46d from the right. The lower
        // one starts 46d above the bottom.
        val mr = w - 46f * d; val mt = h - 46f * d; val ms = 34f * d
        fun box(x: Float, y: Float, s: Float) {
            p.style = Paint.Style.STROKE; p.strokeWidth = maxOf(1f, 0.6f * d); p.color = 0x229FB6C8
            // Draws lines every s/4, so five lines each way make a 4 by 4 lattice. The 0.1 margin
            // keeps the last line at i == s from being dropped by float drift.
            var i = 0f; while (i <= s + 0.1f) {
                c.drawLine(x + i, y, x + i, y + s, p); c.drawLine(x, y + i, x + s, y + i, p); i += s / 4f
            }
            // Switches the style back to FILL, because the dots and labels drawn later are fills.
            p.style = Paint.Style.FILL
        }
        box(mr, 26f * d, ms); box(mr, mt, ms)
        p.color = 0x2A3EA6FF
        c.drawCircle(w - 29f * d, 43f * d, 1.6f * d, p)
        // The labels use a monospace face at 9d. The typeface goes back to DEFAULT afterwards, but
        // the text size and colour stay set.
        p.textSize = 9f * d; p.color = 0x8C9FB6C8.toInt(); p.typeface = Typeface.MONOSPACE
        c.drawText("x", ix, 15f * d, p); c.drawText("x", w - 14f * d, iy, p)
        c.drawText("Y", ix, h - 64f * d, p); c.drawText("Sub", mr, h - 50f * d, p)
        p.typeface = Typeface.DEFAULT
    }

    // Машина контурным чертежом сверху. X — поперечная координата в пиксели, Z — продольная;
    // w2 — полуширина кузова, zF/zR — передняя и задняя кромки, headZ — уровень подголовников,
    // seatX — поперечное смещение сидений.
    fun car(c: Canvas, X: (Double) -> Float, Z: (Double) -> Float,
            w2: Double, zF: Double, zR: Double, headZ: Double, seatX: Double, driverLeft: Boolean,
            rear: Boolean, d: Float, p: Paint) {
        // X takes an absolute lateral model value, while x takes a fraction of the half width w2.
        // So x(1.0) is the body side, and fixed offsets such as w2 + 0.15 go through X.
        fun x(m: Double) = X(m * w2) // доля полуширины кузова
        // кузов
        val body = Path()
        // The outline starts at the front centre, runs down the left side to the rear, crosses the
        // rear and comes back up the right side. Its control points mirror left to right, so the
        // body is symmetric about X(0).
        body.moveTo(X(0.0), Z(zF))
        body.cubicTo(x(-0.55), Z(zF), x(-0.88), Z(zF + 0.02), x(-0.93), Z(zF + 0.16))
        body.cubicTo(x(-0.97), Z(zF + 0.35), x(-0.95), Z(zF + 0.65), x(-0.91), Z(zF + 0.95))
        body.cubicTo(x(-0.97), Z(0.55), x(-1.0), Z(zR - 1.8), x(-1.0), Z(zR - 0.95))
        body.cubicTo(x(-1.0), Z(zR - 0.5), x(-0.97), Z(zR - 0.12), x(-0.82), Z(zR - 0.03))
        body.cubicTo(x(-0.6), Z(zR), x(-0.3), Z(zR), X(0.0), Z(zR))
        body.cubicTo(x(0.3), Z(zR), x(0.6), Z(zR), x(0.82), Z(zR - 0.03))
        body.cubicTo(x(0.97), Z(zR - 0.12), x(1.0), Z(zR - 0.5), x(1.0), Z(zR - 0.95))
        body.cubicTo(x(1.0), Z(zR - 1.8), x(0.97), Z(0.55), x(0.91), Z(zF + 0.95))
        body.cubicTo(x(0.95), Z(zF + 0.65), x(0.97), Z(zF + 0.35), x(0.93), Z(zF + 0.16))
        body.cubicTo(x(0.88), Z(zF + 0.02), x(0.55), Z(zF), X(0.0), Z(zF))
        body.close()
        p.style = Paint.Style.FILL
        // The fill gradient runs from the front edge to the rear edge. Each stop passes through
        // tf, so carTheme tints it.
        p.shader = LinearGradient(0f, Z(zF), 0f, Z(zR), intArrayOf(
            tf(0x40182A3A), tf(0x30101E2C), tf(0x400C1722)),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        c.drawPath(body, p); p.shader = null
        // выступы за бортами кузова
        for (s in intArrayOf(-1, 1)) {
            val m = s.toDouble()
            val fa = Path()
            fa.moveTo(X(0.92 * w2 * m), Z(-0.10))
            fa.lineTo(X((w2 + 0.15) * m), Z(-0.05))
            fa.quadTo(X((w2 + 0.19) * m), Z(0.04), X((w2 + 0.14) * m), Z(0.10))
            fa.lineTo(X(m * (0.93 * w2)), Z(0.10))
            fa.close()
            p.style = Paint.Style.FILL; p.color = tf(0xF00E1C2A.toInt())
            c.drawPath(fa, p); stroke(c, fa, p, d, 0x90)
        }
        // контур кузова со свечением
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * d
        // Without a theme, a fixed outline colour is used; with one, carInk at alpha 216. The glow
        // always comes from carGlow.
        p.color = if (carTint == null) 0xD8C2D3E0.toInt() else al(carInk, 216)
        p.setShadowLayer(5f * d, 0f, 0f, al(carGlow, 85))
        c.drawPath(body, p); p.clearShadowLayer()
        // Each moveTo starts a new subpath, so a single stroke call draws both side lines and the
        // front arc.
        val sec = Path()
        sec.moveTo(x(-0.5), Z(zF + 0.1))
        sec.quadTo(x(-0.62), Z((zF - 0.6) / 2), x(-0.58), Z(-0.62))
        sec.moveTo(x(0.5), Z(zF + 0.1))
        sec.quadTo(x(0.62), Z((zF - 0.6) / 2), x(0.58), Z(-0.62))
        sec.moveTo(x(-0.40), Z(zF + 0.035))
        sec.quadTo(X(0.0), Z(zF + 0.07), x(0.40), Z(zF + 0.035))
        stroke(c, sec, p, d, 0x58)
        for (s in intArrayOf(-1, 1)) { // передние углы со свечением
            val m = s.toDouble()
            val hr = Path()
            hr.moveTo(x(m * 0.62), Z(zF + 0.05)); hr.quadTo(x(0.86 * m), Z(zF + 0.08), x(m * 0.9), Z(zF + 0.22))
            // glow = true makes stroke add a carGlow shadow around these two corner lines only.
            stroke(c, hr, p, d, 0xB0, 1.8f, glow = true)
        }
        // лобовое стекло
        val hoodArc = Path()
        hoodArc.moveTo(x(-0.92), Z(-0.56))
        hoodArc.quadTo(X(0.0), Z(-0.70), x(0.92), Z(-0.56))
        hoodArc.lineTo(x(0.84), Z(0.0))
        hoodArc.quadTo(X(0.0), Z(-0.07), x(-0.84), Z(0.0))
        hoodArc.close()
        p.style = Paint.Style.FILL
        // The glass fill fades from carGlow at alpha 0x2E near Z -0.66 to alpha 0x08 at Z 0.
        p.shader = LinearGradient(0f, Z(-0.66), 0f, Z(0.0), al(carGlow, 0x2E), al(carGlow, 0x08), Shader.TileMode.CLAMP)
        c.drawPath(hoodArc, p); p.shader = null
        stroke(c, hoodArc, p, d, 0x9A)
        val hI = Path() // блики на стекле
        hI.moveTo(x(-0.55), Z(-0.5)); hI.lineTo(x(-0.3), Z(-0.12))
        hI.moveTo(x(-0.42), Z(-0.52)); hI.lineTo(x(-0.22), Z(-0.22))
        stroke(c, hI, p, d, 0x30)
        // rearZ sits 1.05 model units ahead of the rear edge. It places the top of the rear glass,
        // the side lines and the last pair of side ticks.
        val rearZ = zR - 1.05
        val louver = Path()
        louver.moveTo(x(-0.84), Z(0.0))
        louver.cubicTo(x(-0.88), Z(0.9), x(-0.88), Z(rearZ - 0.6), x(-0.8), Z(rearZ))
        louver.moveTo(x(0.84), Z(0.0))
        louver.cubicTo(x(0.88), Z(0.9), x(0.88), Z(rearZ - 0.6), x(0.8), Z(rearZ))
        stroke(c, louver, p, d, 0x70)
        // заднее стекло
        val louverBody = Path()
        louverBody.moveTo(x(-0.8), Z(rearZ)); louverBody.quadTo(X(0.0), Z(rearZ - 0.06), x(0.8), Z(rearZ))
        louverBody.lineTo(x(0.7), Z(zR - 0.52)); louverBody.quadTo(X(0.0), Z(zR - 0.46), x(-0.7), Z(zR - 0.52))
        louverBody.close()
        p.style = Paint.Style.FILL; p.color = al(carGlow, 18); c.drawPath(louverBody, p)
        stroke(c, louverBody, p, d, 0x90)
        val bar = Path()
        bar.moveTo(x(-0.78), Z(zR - 0.24)); bar.quadTo(X(0.0), Z(zR - 0.17), x(0.78), Z(zR - 0.24))
        stroke(c, bar, p, d, 0x50)
        for (s in intArrayOf(-1, 1)) { // задние углы
            val m = s.toDouble()
            val signal = Path()
            signal.moveTo(x(m * 0.6), Z(zR - 0.05))
            signal.quadTo(x(0.85 * m), Z(zR - 0.08), x(m * 0.92), Z(zR - 0.25))
            stroke(c, signal, p, d, 0x90, 1.6f)
        }
        // короткие засечки по бортам
        for (z in doubleArrayOf(0.02, headZ + 0.42, rearZ - 0.05)) {
            val work = Path()
            work.moveTo(x(-0.99), Z(z))
            work.lineTo(x(-0.9), Z(z))
            work.moveTo(x(0.99), Z(z))
            work.lineTo(x(0.9), Z(z))
            stroke(c, work, p, d, 0x60)
        }
        // приборная панель и экран
        val ber = Path(); ber.moveTo(x(-0.86), Z(0.1))
        ber.quadTo(X(0.0), Z(0.0), x(0.86), Z(0.1))
        ber.lineTo(x(0.84), Z(0.3)); ber.quadTo(X(0.0), Z(0.22), x(-0.84), Z(0.3)); ber.close()
        p.style = Paint.Style.FILL; p.color = tf(0x80102233.toInt()); c.drawPath(ber, p)
        stroke(c, ber, p, d, 0x88)
        // The screen is carGlow at alpha 64 with a stronger shadow of the same hue at alpha 144.
        // The shadow is cleared right after drawing.
        p.style = Paint.Style.FILL; p.color = al(carGlow, 64); p.setShadowLayer(4f * d, 0f, 0f, al(carGlow, 144))
        c.drawRoundRect(X(-0.13), Z(0.09), X(0.13), Z(0.17), 2f * d, 2f * d, p); p.clearShadowLayer()
        // The driver's side follows driverLeft. With seatX = 0.4 and driverLeft true, dx = -0.4,
        // and the arc spans -0.6..-0.2.
        val dx = (if (driverLeft) -1 else 1) * seatX // поперечная позиция водителя
        stroke(c, Path().apply { moveTo(X(dx - 0.20), Z(0.24)); quadTo(X(dx), Z(0.10), X(dx + 0.20), Z(0.24)) }, p, d, 0x99, 1.2f)
        for (s in intArrayOf(-1, 1)) {
            val m = s.toDouble()
            val p7 = Path()
            // minOf/maxOf put the left edge first on both sides. For m = -1, x(0.7·m) and
            // x(0.58·m) swap order.
            p7.addRoundRect(RectF(minOf(x(0.7 * m), x(m * 0.58)), Z(0.12),
                maxOf(x(0.7 * m), x(m * 0.58)), Z(0.2)), 2f * d, 2f * d, Path.Direction.CW)
            stroke(c, p7, p, d, 0x66)
        }
        // сиденья
        for (s in intArrayOf(-1, 1)) { val sx = s * seatX; seat(c, X(sx), headZ, X, Z, sx, d, p) }
        // руль перед водительским сиденьем
        val wx = X((if (driverLeft) -1 else 1) * seatX)
        // The wheel centre sits 0.56 behind the headrest line but never past Z 0.62. headZ 1.0
        // gives 0.44, and headZ 1.3 is capped to 0.62.
        val wh = minOf(headZ - 0.56, 0.62)
        // The radii are pixel lengths of 0.19 model units across and 0.075 along, taken as
        // differences so that any offset in X and Z cancels out.
        val wrx = X(0.19) - X(0.0)
        val wyc = Z(wh)
        val wry = Z(wh + 0.075) - wyc
        p.style = Paint.Style.STROKE; p.strokeWidth = 2.2f * d; p.color = al(carInk, 216)
        p.setShadowLayer(5f * d, 0f, 0f, al(carGlow, 144))
        c.drawOval(wx - wrx, wyc - wry, wx + wrx, wyc + wry, p); p.clearShadowLayer()
        p.strokeWidth = 1.4f * d
        c.drawLine(wx - wrx * 0.92f, wyc, wx + wrx * 0.92f, wyc, p)
        c.drawLine(wx, wyc, wx, wyc + wry * 0.95f, p)
        p.style = Paint.Style.FILL; p.color = al(carInk, 184)
        c.drawOval(wx - wrx * 0.24f, wyc - wry * 0.35f, wx + wrx * 0.24f, wyc + wry * 0.35f, p)
        // центральный тоннель
        val db = RectF(X(-0.09), Z(0.29), X(0.09), Z(headZ + 0.08))
        p.style = Paint.Style.FILL; p.color = tf(0xB00E1D2C.toInt())
        c.drawRoundRect(db, 6f * d, 6f * d, p)
        stroke(c, Path().apply { addRoundRect(db, 6f * d, 6f * d, Path.Direction.CW) }, p, d, 0x80)
        p.style = Paint.Style.FILL; p.color = al(carInk, 153)
        c.drawCircle(X(0.0), Z(headZ - 0.36), 3.4f * d, p)
        // задний ряд: диван и спинка с подголовниками, если помещается
        val bumpZ = headZ + 0.88
        if (rear && bumpZ + 0.2 < rearZ + 0.25) {
            val bump = RectF(x(-0.8), Z(bumpZ - 0.42), x(0.8), Z(bumpZ - 0.02))
            p.style = Paint.Style.FILL
            p.shader = LinearGradient(0f, bump.top, 0f, bump.bottom, tf(0xC0213140.toInt()), tf(0xC0141F2A.toInt()), Shader.TileMode.CLAMP)
            c.drawRoundRect(bump, 10f * d, 10f * d, p); p.shader = null
            stroke(c, Path().apply { addRoundRect(bump, 10f * d, 10f * d, Path.Direction.CW) }, p, d, 0x99)
            for (i in 1 until 3) { // разделение мест
                // Divider lines at one and two thirds of the bench width split it into three
                // places.
                val bx = bump.left + bump.width() * i / 3f
                stroke(c, Path().apply { moveTo(bx, bump.top + 6f * d); lineTo(bx, bump.bottom - 3f * d) }, p, d, 0x55)
            }
            val ta = RectF(x(-0.82), Z(bumpZ - 0.03), x(0.82), Z(bumpZ + 0.17))
            p.style = Paint.Style.FILL
            p.shader = LinearGradient(0f, ta.top, 0f, ta.bottom, tf(0xD0273A4C.toInt()), tf(0xD0152230.toInt()), Shader.TileMode.CLAMP)
            c.drawRoundRect(ta, 8f * d, 8f * d, p); p.shader = null
            stroke(c, Path().apply { addRoundRect(ta, 8f * d, 8f * d, Path.Direction.CW) }, p, d, 0x99)
            for (i in 0 until 3) { // подголовники заднего ряда
                // Each headrest is centred in its third of the bench and spans 0.12 model units to
                // each side.
                val cxl = bump.left + bump.width() * (i + 0.5f) / 3f
                val r = X(0.12) - X(0.0)
                val lamp = RectF(cxl - r, Z(bumpZ + 0.03), cxl + r, Z(bumpZ + 0.12))
                p.style = Paint.Style.FILL; p.color = tf(0xD0152B3E.toInt())
                c.drawRoundRect(lamp, 5f * d, 5f * d, p); stroke(c, Path().apply { addRoundRect(lamp, 5f * d, 5f * d, Path.Direction.CW) }, p, d, 0x80)
            }
        } else if (!rear) {
            // Without a rear row, a bar is drawn at headZ + 0.3, then stripes every 0.22 from
            // headZ + 0.5 while they stay before zR - 0.4. With headZ 1.0 and zR 2.5, stripes fall
            // at 1.5, 1.72 and 1.94.
            val hatchLine = Path() // перегородка и полосы пола багажника
            hatchLine.moveTo(x(-0.86), Z(headZ + 0.3))
            hatchLine.lineTo(x(0.86), Z(headZ + 0.3))
            stroke(c, hatchLine, p, d, 0x80, 1.4f)
            var ry = headZ + 0.5
            while (ry < zR - 0.4) {
                val r = Path(); r.moveTo(x(-0.7), Z(ry)); r.lineTo(x(0.7), Z(ry))
                stroke(c, r, p, d, 0x24)
                ry += 0.22
            }
        }
    }

    // сиденье: подушка с прострочкой, спинка и подголовник
    private fun seat(c: Canvas, sx: Float, headZ: Double, X: (Double) -> Float, Z: (Double) -> Float,
                     xm: Double, d: Float, p: Paint) {
        // Fills with a vertical two-colour gradient and clears the shader, so the stroke calls
        // that follow use a plain colour.
        fun fill(rc: RectF, r: Float, c0: Int, c1: Int) {
            p.style = Paint.Style.FILL
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom, c0, c1, Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, r, r, p); p.shader = null
        }
        // u is the pixel width of 0.25 model units at this seat, and every seat size scales from
        // it. The cushion is 1.76u wide with a corner radius of 0.34u.
        val u = X(xm + 0.25) - X(xm)
        val cr = u * 0.34f
        val half = 0.88f * u
        val cushion = RectF(sx - half, Z(headZ - 0.52), half + sx, Z(headZ - 0.03))
        fill(cushion, cr, tf(0xC0213140.toInt()), tf(0xC0141F2A.toInt()))
        stroke(c, Path().apply { addRoundRect(cushion, cr, cr, Path.Direction.CW) }, p, d, 0xB0)
        val inset = 0.26f * u
        // The stitched inner rect is inset 0.26u at the sides, 0.18u at the top and 0.08u at the
        // bottom. Three lines split it into quarters.
        val inner = RectF(cushion.left + inset, cushion.top + 0.18f * u, cushion.right - inset, cushion.bottom - 0.08f * u)
        val ir = cr * 0.6f
        stroke(c, Path().apply { addRoundRect(inner, ir, ir, Path.Direction.CW) }, p, d, 0x60)
        for (i in 1 until 4) {
            val ly = inner.top + inner.height() * i / 4f
            stroke(c, Path().apply { moveTo(inner.left + 2f * d, ly); lineTo(inner.right - 2f * d, ly) }, p, d, 0x30)
        }
        val back = Path()
        // The backrest spans ±u at its front edge and ±0.92u at its rear, between headZ - 0.02 and
        // headZ + 0.17. Both edges bow toward the rear at the centre.
        back.moveTo(sx - u, Z(headZ - 0.02))
        back.quadTo(sx, Z(headZ - 0.1), sx + u, Z(headZ - 0.02))
        val bw = 0.92f * u
        back.lineTo(sx + bw, Z(headZ + 0.17))
        back.quadTo(sx, Z(headZ + 0.22), sx - bw, Z(headZ + 0.17))
        back.close()
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f, Z(headZ - 0.08), 0f, Z(headZ + 0.2), tf(0xD0273A4C.toInt()), tf(0xD0152230.toInt()), Shader.TileMode.CLAMP)
        c.drawPath(back, p); p.shader = null
        stroke(c, back, p, d, 0xC0)
        val hw = u * 0.46f
        val head = RectF(sx - hw, Z(headZ + 0.04), sx + hw, Z(headZ + 0.13))
        fill(head, 5f * d, tf(0xE02C4155.toInt()), tf(0xE01A2836.toInt()))
        stroke(c, Path().apply { addRoundRect(head, 5f * d, 5f * d, Path.Direction.CW) }, p, d, 0xA0)
    }

    /**
     * The stroke uses carInk at alpha a and width wk·d. A glowing stroke adds a carGlow shadow at
     * alpha 0x90 and removes it afterwards. The paint is left in STROKE style.
     */
    private fun stroke(c: Canvas, path: Path, p: Paint, d: Float, a: Int, wk: Float = 1f, glow: Boolean = false) {
        p.style = Paint.Style.STROKE; p.strokeWidth = wk * d; p.color = al(carInk, a)
        if (glow) p.setShadowLayer(6f * d, 0f, 0f, al(carGlow, 0x90))
        c.drawPath(path, p)
        if (glow) p.clearShadowLayer()
    }

    // тонировка заливок машины под текущую тему
    private fun tf(c: Int): Int = (carTint?.invoke(c) ?: c)

    // динамик: мягкое свечение по уровню, метки-дуги, корпус и диффузор
    fun speaker(c: Canvas, x: Float, y: Float, rx: Float, ry: Float, col: Int, lv: Float, sel: Boolean, mute: Boolean, d: Float, p: Paint) {
        // A muted speaker takes C.mut for every part, including the glow and the selection shadow.
        @Suppress("NAME_SHADOWING") val col = if (mute) C.mut else col
        // The glow radius grows with level: 2.3 times the larger radius at lv 0 and 2.9 at lv 1.
        // Its alpha goes from 0x70 to 0xC0 over the same range, and al clamps it to 255 once lv
        // passes about 1.8.
        val glow = 2.3f + 0.6f * lv
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(x, y, rgR(maxOf(rx, ry) * glow), al(col, (0x70 + 0x50 * lv).toInt()), al(col, 0), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, maxOf(rx, ry) * glow, p); p.shader = null
        val ringX = rx * 1.55f; val ringY = 1.55f * ry
        // четыре дуги вокруг динамика
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.1f * d; p.color = al(col, 0x80)
        val maskRect = RectF(x - ringX, y - ringY, x + ringX, y + ringY)
        // Four 66° arcs start 90° apart, leaving 24° gaps, on a ring 1.55 times the speaker's
        // radii.
        for (start in listOf(12f, 102f, 192f, 282f)) c.drawArc(maskRect, start, 66f, false, p)
        // корпус
        p.strokeWidth = 2.4f * d; p.color = col; p.setShadowLayer(7f * d, 0f, 0f, col)
        c.drawOval(x - rx, y - ry, x + rx, y + ry, p); p.clearShadowLayer()
        // диффузор
        p.style = Paint.Style.FILL; p.color = 0xE0060D15.toInt()
        c.drawOval(x - rx * 0.72f, y - ry * 0.72f, x + rx * 0.72f, y + ry * 0.72f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d; p.color = al(col, 0xA0)
        c.drawOval(x - rx * 0.48f, y - ry * 0.48f, x + rx * 0.48f, y + ry * 0.48f, p)
        p.style = Paint.Style.FILL; p.color = col
        // The centre dot is 0.18 of the smaller radius but never below 1.6d, so tiny speakers
        // still show it.
        c.drawCircle(x, y, maxOf(1.6f * d, minOf(rx, ry) * 0.18f), p)
        // A selected speaker gets a white ring at 1.85 times its radii, with a shadow in its
        // colour.
        if (sel) {
            p.style = Paint.Style.STROKE; p.strokeWidth = 2.2f * d; p.color = Color.WHITE
            p.setShadowLayer(8f * d, 0f, 0f, col)
            c.drawOval(x - rx * 1.85f, y - ry * 1.85f, x + rx * 1.85f, y + ry * 1.85f, p)
            p.clearShadowLayer()
        }
        p.style = Paint.Style.FILL
    }

    // сабвуфер — корпус с диффузором; свечение зависит от уровня
    fun sub(c: Canvas, x: Float, y: Float, s: Float, col: Int, lv: Float, sel: Boolean, mute: Boolean, d: Float, p: Paint) {
        // Works like speaker: mute swaps in C.mut. The glow radius is fixed at 2.2s, and its alpha
        // runs from 0x60 at lv 0 to 0xB0 at lv 1.
        @Suppress("NAME_SHADOWING") val col = if (mute) C.mut else col
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(x, y, rgR(s * 2.2f), al(col, (0x60 + 0x50 * lv).toInt()), al(col, 0), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, s * 2.2f, p); p.shader = null
        val box = RectF(x - s, y - s, x + s, y + s)
        p.shader = LinearGradient(0f, box.top, 0f, box.bottom, 0xFF1A2A38.toInt(), 0xFF0B141D.toInt(), Shader.TileMode.CLAMP)
        c.drawRoundRect(box, s * 0.22f, s * 0.22f, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.4f * d; p.color = al(col, 0xC0)
        p.setShadowLayer(6f * d, 0f, 0f, col)
        c.drawRoundRect(box, s * 0.22f, s * 0.22f, p); p.clearShadowLayer()
        // диффузор
        p.style = Paint.Style.FILL
        // The gradient centre sits up and to the left of the cone centre, which puts the bright
        // spot off-centre.
        p.shader = RadialGradient(x - s * 0.2f, y - s * 0.25f, rgR(s * 0.8f), 0xFF3A4652.toInt(), 0xFF05090D.toInt(), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, s * 0.74f, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d; p.color = 0x55FFFFFF
        c.drawCircle(x, y, s * 0.74f, p)
        c.drawCircle(x, y, s * 0.30f, p)
        if (sel) {
            p.strokeWidth = 2.2f * d; p.color = Color.WHITE
            // The selection outline sits 5d outside the box and has a slightly larger corner
            // radius (0.3s).
            c.drawRoundRect(RectF(box.left - 5f * d, box.top - 5f * d, box.right + 5f * d, box.bottom + 5f * d), s * 0.3f, s * 0.3f, p)
        }
        p.style = Paint.Style.FILL
    }

    // луч от источника до узла — изогнутый пунктир со свечением
    fun route(c: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, col: Int, d: Float, p: Paint) {
        // The control point is the midpoint pushed sideways by 0.18 of the segment turned 90°. For
        // (0,0) to (100,0) it is (50, 18). Swapping the endpoints bends the curve the other way.
        val mx = (x0 + x1) / 2 - (y1 - y0) * 0.18f; val my = (y0 + y1) / 2 + (x1 - x0) * 0.18f
        val path = Path(); path.moveTo(x0, y0); path.quadTo(mx, my, x1, y1)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.3f * d; p.color = al(col, 0xA8)
        // Dashes are 2.5d long with 4d gaps. The path effect and shadow are removed after drawing
        // so later strokes stay solid.
        p.pathEffect = DashPathEffect(floatArrayOf(2.5f * d, 4f * d), 0f)
        p.setShadowLayer(4f * d, 0f, 0f, al(col, 0xA0))
        c.drawPath(path, p)
        p.clearShadowLayer(); p.pathEffect = null
    }

    // слушатель: свечение, пунктирное кольцо и значок «плечи + голова». drag — крупнее и ярче.
    fun listener(c: Canvas, x: Float, y: Float, drag: Boolean, d: Float, p: Paint) {
        // Dragging enlarges the glow (36d against 28d) and the dashed ring (24d against 20d), and
        // makes the ring brighter. The icon itself stays the same size.
        val g = (if (drag) 36f else 28f) * d
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(x, y, rgR(g), al(glow, 0x50), al(glow, 0), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, g, p); p.shader = null
        // пунктирное кольцо
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d; p.color = al(glow, if (drag) 0xD0 else 0x66)
        p.pathEffect = DashPathEffect(floatArrayOf(3f * d, 3f * d), 0f)
        c.drawCircle(x, y, (if (drag) 24f else 20f) * d, p); p.pathEffect = null
        // плечи
        val icon = Path()
        // The shoulder outline runs from the lower left over the top (y - 2d), down the right
        // side, and closes with a curve through y + 12d.
        icon.moveTo(x - 15f * d, y + 7f * d)
        icon.quadTo(x - 16f * d, y - 1f * d, x - 9f * d, y - 2f * d)
        icon.lineTo(x + 9f * d, y - 2f * d)
        icon.quadTo(x + 16f * d, y - 1f * d, x + 15f * d, y + 7f * d)
        icon.quadTo(x, y + 12f * d, x - 15f * d, y + 7f * d)
        icon.close()
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f, y - 2f * d, 0f, y + 11f * d, al(glow, 0xF0), al(Skin.mix(glow, 0.50f), 0xF0), Shader.TileMode.CLAMP)
        c.drawPath(icon, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f * d; p.color = al(Skin.mix(glow, 1.35f), 0xE0)
        c.drawPath(icon, p)
        // Round caps on the two arm strokes are reset to BUTT afterwards, so later lines on the
        // shared Paint keep square ends.
        p.strokeWidth = 2.6f * d; p.strokeCap = Paint.Cap.ROUND; p.color = al(Skin.mix(glow, 0.80f), 0xE0)
        c.drawLine(x - 13f * d, y + 1f * d, x - 11f * d, y - 8f * d, p)
        c.drawLine(x + 13f * d, y + 1f * d, x + 11f * d, y - 8f * d, p)
        p.strokeCap = Paint.Cap.BUTT
        // голова
        val cr = 7.4f * d; val cy = y - 2.5f * d
        p.style = Paint.Style.FILL; p.color = 0xFFE8F4FF.toInt()
        p.setShadowLayer(6f * d, 0f, 0f, glow)
        c.drawCircle(x, cy, cr, p); p.clearShadowLayer()
        p.color = 0xFF27394B.toInt()
        // Angles run clockwise from the positive x axis on Android, so the sector from 20° to
        // 160°, with useCenter true, shades the lower part of the head.
        c.drawArc(RectF(x - cr, cy - cr, x + cr, cy + cr), 20f, 140f, true, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f * d; p.color = 0xFF0A1622.toInt()
        c.drawCircle(x, cy, cr, p)
        // стрелка над головой
        p.color = al(glow, 0xE0); p.strokeWidth = 1.8f * d; p.strokeCap = Paint.Cap.ROUND
        c.drawLine(x - 4f * d, cy - cr - 3f * d, x, cy - cr - 7f * d, p)
        c.drawLine(x + 4f * d, cy - cr - 3f * d, x, cy - cr - 7f * d, p)
        p.strokeCap = Paint.Cap.BUTT
        p.style = Paint.Style.FILL
    }

    class Bg(private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG); private var sh: Array<Shader>? = null
        /**
         * Shaders depend on the bounds, so they are built here rather than in draw. Width and
         * height are kept at 1 or more so the gradient radii stay positive for empty bounds.
         */
        override fun onBoundsChange(b: Rect) {
            val w = b.width().toFloat().coerceAtLeast(1f); val h = b.height().toFloat().coerceAtLeast(1f)
            val big = maxOf(w, h)
            // Three layers are painted in order over the same rect: a vertical base gradient, a
            // light spot at 30% across and 10% down, then a darkening that starts at 60% of a
            // radius of 0.75 of the longer side.
            sh = arrayOf(
                // основной вертикальный градиент
                LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                    intArrayOf(0xFF122029.toInt(), 0xFF0D1820.toInt(), 0xFF09121A.toInt()), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP),
                // пятно света сверху слева
                RadialGradient(b.left + w * 0.30f, b.top + h * 0.10f, rgR(big * 0.6f), 0x2A2C4A60, 0x002C4A60, Shader.TileMode.CLAMP),
                // затемнение к краям
                RadialGradient(b.exactCenterX(), b.exactCenterY(), rgR(big * 0.75f), intArrayOf(0x00000000, 0x00000000, 0x66000000), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP))
        }
        override fun draw(c: Canvas) {
            val b = bounds; p.style = Paint.Style.FILL
            p.color = Color.BLACK
            // sh stays null until bounds are set, and draw then paints nothing.
            sh?.forEach { p.shader = it; c.drawRect(b, p) }
            p.shader = null
        }
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("") override fun getOpacity(): Int = PixelFormat.OPAQUE
    }

    // плитка с подсвеченной кромкой и сеткой точек справа
    class Tile(private val col: Int, private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val rc = RectF()
        override fun draw(c: Canvas) {
            // The tile is inset 3d on every side, and glowEdge gets ins = 3d. Its outer glow pass
            // therefore fills that margin and stays inside the bounds.
            val b = bounds; rc.set(b.left + d * 3f, b.top + d * 3f, b.right - d * 3f, b.bottom - d * 3f)
            val r = 10f * d
            p.style = Paint.Style.FILL
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom, 0xFF132332.toInt(), 0xFF0A141D.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, r, r, p); p.shader = null
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f * d; p.color = 0xFF6F95B8.toInt()
            glowEdge(c, rc, r, 3f * d, al(glow, 128), d, p)
            // блик сверху и подсветка снизу
            p.strokeWidth = 1f * d; p.color = 0x26FFFFFF
            c.drawLine(rc.left + r, rc.top + 1.6f * d, rc.right - r, rc.top + 1.6f * d, p)
            p.color = al(glow, 0x55)
            c.drawLine(rc.left + r, rc.bottom - 1.4f * d, rc.right - r, rc.bottom - 1.4f * d, p)
            // сетка 4×4, часть точек окрашена цветом плитки
            p.style = Paint.Style.FILL
            // The 4 by 4 grid has a pitch of 4.6d and squares 0.62 of the pitch wide. It is placed
            // 4d from the right edge and centred vertically, nudged down by a quarter pitch.
            val dot = 4.6f * d; val n = 4; val ox = rc.right - dot * n - 4f * d
            val oy = rc.top + (rc.height() - dot * n) / 2 + dot * 0.25f
            for (i in 0 until n) for (j in 0 until n) {
                // Which dots use the tile colour depends on the low three bits of col. With those
                // bits at 0, (0,0) and (1,3) are coloured, since 0 and 14 are divisible by 7,
                // while (2,1) gives 13 and is not.
                val hot = ((i * 5 + j * 3 + (col and 7)) % 7) == 0
                p.color = if (hot) al(col, 0xE0) else 0x3390A4B6
                c.drawRoundRect(ox + i * dot, oy + j * dot, ox + i * dot + dot * 0.62f, oy + j * dot + dot * 0.62f,
                    0.8f * d, 0.8f * d, p)
            }
        }
        @Deprecated("") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
    }

    // круглая ручка с объёмным градиентом
    class Knob(private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(c: Canvas) {
            val b = bounds; val cx = b.exactCenterX(); val cy = b.exactCenterY()
            // The radius is half the shorter side minus 2d, leaving room for the dark copy drawn
            // 1.5d lower. The intrinsic sizes truncate 24d to an int.
            val r = minOf(b.width(), b.height()) / 2f - 2f * d
            p.style = Paint.Style.FILL; p.color = 0x90000000.toInt()
            c.drawCircle(cx, cy + 1.5f * d, r, p)
            p.shader = RadialGradient(cx - r * 0.35f, cy - r * 0.4f, rgR(r * 1.5f), intArrayOf(0xFFFFFFFF.toInt(), 0xFFC4CED6.toInt(), 0xFF6E7B86.toInt()), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(cx, cy, r, p); p.shader = null
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d; p.color = 0xFF46525C.toInt()
            c.drawCircle(cx, cy, r, p)
        }
        @Deprecated("") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        override fun getIntrinsicWidth(): Int = (24f * d).toInt()
        override fun getIntrinsicHeight(): Int = (24f * d).toInt()
    }

    // значок чипа в рамке: при on — цвет свечения, иначе красный
    class ChipBadge(private val on: Boolean, private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rc = RectF()
        override fun draw(c: Canvas) {
            // When on, the fill and icon use a fixed light colour while the edge uses glow. When
            // off, C.red is used for both.
            val b = bounds; val col = if (on) 0xFF8FC0E8.toInt() else C.red
            rc.set(b.left + d * 3f, b.top + d * 3f, b.right - d * 3f, b.bottom - d * 3f)
            p.style = Paint.Style.FILL
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom, 0xFF1A2836.toInt(), 0xFF0C141C.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, 6f * d, 6f * d, p); p.shader = null
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.2f * d
            p.color = al(if (on) glow else col, 0x90)
            glowEdge(c, rc, 6f * d, 3f * d, al(if (on) glow else col, 0xA0), d, p)
            // A new Skin.ChipIcon is made on each draw and inset by 20% of the rect width on all
            // four sides, including top and bottom.
            val ch = Skin.ChipIcon(col, on, d)
            val m = (rc.width() * 0.20f).toInt()
            ch.setBounds(rc.left.toInt() + m, rc.top.toInt() + m, rc.right.toInt() - m, rc.bottom.toInt() - m)
            ch.draw(c)
        }
        @Deprecated("") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
        override fun getIntrinsicWidth(): Int = (30f * d).toInt()
        override fun getIntrinsicHeight(): Int = (30f * d).toInt()
    }

    // выбранная панель, подсвеченная цветом col
    class Lit(private val col: Int, private val r: Float, private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val rc = RectF()
        override fun draw(c: Canvas) {
            val b = bounds; rc.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
            // Reuses panel in its selected form, so the panel is inset 2.5d and gets the outer
            // glow pass whenever 2.5d exceeds d.
            panel(c, rc, r, true, false, d, p, col)
        }
        @Deprecated("") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
    }

    // тёмная подложка-«пилюля» с градиентной кромкой
    class Seg(private val d: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val rc = RectF()
        override fun draw(c: Canvas) {
            val b = bounds; rc.set(b.left + d, b.top + d, b.right - d, b.bottom - d)
            // Asking capR for 99d gives a full pill for short shapes and 18d otherwise. With d =
            // 2, a bounds height of 60 gives rc height 56 and a radius of 28.
            val r = capR(99f * d, rc.height(), d)
            p.style = Paint.Style.FILL; p.color = 0xFF070C11.toInt()
            c.drawRoundRect(rc, r, r, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f * d
            // The border gradient runs from near black at the top to lighter at the bottom, the
            // reverse of the raised panels, so the strip looks sunken.
            p.shader = LinearGradient(0f, rc.top, 0f, rc.bottom, 0xFF05080B.toInt(), 0xFF2A3A4A.toInt(), Shader.TileMode.CLAMP)
            c.drawRoundRect(rc, r, r, p); p.shader = null
        }
        @Deprecated("") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun setAlpha(a: Int) {}; override fun setColorFilter(f: ColorFilter?) {}
    }
}
