package app.velrerel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

// Два контура логотипа, маски лежат в assets/logo.
// Профили top — верхняя граница контура по колонкам (index = колонка) в долях высоты, 1.0 = низ.
object LogoArt {

  /**
   * prefix selects the mask asset names; top has one entry per profile column, and place()/clear()
   * spread those columns evenly across the drawn width.
   */
  class Art(val prefix: String, val aspect: Float, val top: FloatArray)

  // aspect = ширина/высота маски; по нему строится прямоугольник отрисовки.
  private val CAR_TOP = floatArrayOf(
    0.57f, 0.51f, 0.46f, 0.50f, 0.45f, 0.41f, 0.39f, 0.37f, 0.24f, 0.23f, 0.24f, 0.24f, 0.24f, 0.24f, 0.22f, 0.21f, 0.21f,
    0.18f, 0.14f, 0.12f, 0.09f, 0.07f, 0.06f, 0.06f, 0.06f, 0.06f, 0.06f, 0.06f, 0.06f, 0.08f, 0.09f, 0.06f, 0.06f, 0.06f, 0.10f, 0.06f, 0.03f,
    0.17f, 0.15f, 0.11f, 0.17f, 0.17f, 0.17f, 0.18f, 0.17f, 0.37f, 0.52f, 0.57f,
  )

  private val HP_TOP = floatArrayOf(
    1.00f, 1.00f, 0.37f, 0.34f, 0.31f, 0.34f, 0.28f, 0.28f, 0.31f, 0.33f, 0.29f, 0.29f, 0.23f, 0.20f,
    0.16f, 0.13f, 0.12f, 0.12f, 0.09f, 0.07f, 0.07f, 0.04f, 0.03f, 0.03f, 0.03f, 0.03f, 0.03f, 0.04f, 0.07f, 0.07f, 0.08f, 0.09f,
    0.13f, 0.14f, 0.25f, 0.26f, 0.23f, 0.23f, 0.31f, 0.24f, 0.32f, 0.31f, 0.31f, 0.31f, 0.32f, 0.37f, 0.39f, 1.00f,
  )

  val CAR = Art("", 2.7093596f, CAR_TOP)
  val HP = Art("hp_", 1.3794965f, HP_TOP)

  // Активный контур — по Engine.p.hp(); при любой ошибке -> CAR.
  fun cur(): Art =
    if (runCatching { Engine.p.hp() }.getOrDefault(false)) HP else CAR

  private val cache = ConcurrentHashMap<String, Array<Bitmap>>()
  private val failed: MutableSet<String> = Collections.synchronizedSet(HashSet<String>()) // бросок не даёт ретраить каждый кадр
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  // 3 маски каналов (cool, warm, white). Ассеты один раз -> alpha-битмапы -> кэш.
  // В кэш попадает только успешный результат; неудачный префикс запоминается в failed.
  fun masks(ctx: Context, art: Art = cur()): Array<Bitmap>? {
    // A cache hit returns the same shared array, so callers must not recycle these bitmaps.
    cache[art.prefix]?.let { return it }
    if (art.prefix in failed) return null
    val r = runCatching {
      // This order must match colors(): draw() pairs mask i with color i.
      arrayOf("cool", "warm", "white").map { suf ->
        ctx.assets.open("logo/${art.prefix}$suf.png").use { s ->
          BitmapFactory.decodeStream(s)!!.let { it.extractAlpha().also { _ -> it.recycle() } }
        }
      }.toTypedArray()
    }
    // A failure is permanent for this process; the prefix is never retried.
    if (r.isFailure) failed.add(art.prefix)
    return r.getOrNull()?.also { cache[art.prefix] = it }
  }

  // Второй канал: из acc2 и угловых цветов (без почти серых) — самый далёкий
  // по hue от accent; если он ближе MIN_HUE_DIST или кандидатов нет -> светло-серый.
  private const val MIN_HUE_DIST = 40f

  private fun hsv(c: Int) = FloatArray(3).also { Color.colorToHSV(c, it) }

  /**
   * Circular hue distance: 350° vs 10° gives d = 340, returned as 20.
   */
  private fun hueDist(c: Int, h: Float): Float {
    val d = abs(hsv(c)[0] - h)
    return minOf(d, 360f - d)
  }

  fun colors(): IntArray {
    // Фиксированные цвета для отдельных скинов:
    when (Skin.key) {
      "newyear" -> return intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFD36E.toInt(), 0xFFFFFFFF.toInt())
      "forest"  -> return intArrayOf(C.acc, 0xFFE8C26A.toInt(), 0xFFFFFFFF.toInt())
      "amoled"  -> return intArrayOf(0xFFE6E6E6.toInt(), 0xFF8C8C8C.toInt(), 0xFFFFFFFF.toInt())
    }
    val acc = C.acc
    val h = hsv(acc)[0]
    var arc = 0xFFE6E6E6.toInt()
    // Saturation above 0.35 drops near-gray candidates. If none remain, arc stays light gray.
    listOf(C.acc2).plus(C.corner.toList())
      .filter { hsv(it)[1] > 0.35f }.maxByOrNull { hueDist(it, h) }
      ?.let { if (hueDist(it, h) >= MIN_HUE_DIST) arc = it }
    return intArrayOf(acc, arc, 0xFFFFFFFF.toInt()) // третий канал всегда белый
  }

  fun draw(c: Canvas, ctx: Context, dst: RectF, alpha: Int = 255, art: Art = cur()) {
    val m = masks(ctx, art) ?: return
    val cols = colors()
    // ADD sums the three colored masks, so overlaps brighten. The xfermode is reset afterwards
    // because paint is shared.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
    for (i in 0 until 3) {
      paint.color = cols[i]
      // Alpha is set after color because setting the color also overwrites alpha.
      paint.alpha = alpha
      c.drawBitmap(m[i], null, dst, paint)
    }
    paint.xfermode = null
  }

  val ASPECT: Float get() = cur().aspect

  // Перебираем h от hMax вниз по 4%: первый шаг, где на сетке по area есть позиция,
  // не задевающая btn (clear()); из таких — ближайшая к опорной точке (align == 1 — справа, иначе по центру).
  fun place(area: RectF, btn: RectF?, align: Int, hMax: Float, hMin: Float, gap: Float, art: Art = cur()): RectF? {
    val a = art.aspect
    val cur = art.top
    // The start height is also capped so the width h * a fits. For a 300×100 area with aspect
    // 2.71, h starts at no more than 100.
    var h = minOf(hMax, area.height(), area.width() / a)
    while (h >= hMin) {
      val w = h * a
      val ox = if (align == 1) area.right - w else area.centerX() - w / 2
      val oy = area.centerY() - h / 2
      // Grid step is 4% of h, never under 1 px. At h = 50 the step is 2 px.
      val eps = maxOf(1f, h * 0.04f)
      var best: RectF? = null
      var bd = Float.MAX_VALUE
      var y = area.top
      // The +0.5 slack lets a position flush with the bottom or right edge survive float rounding.
      while (y <= area.bottom - h + 0.5f) {
        var x = area.left
        while (x <= area.right - w + 0.5f) {
          // Vertical offset weighs 1.5×, so horizontal shifts are preferred.
          val d = abs(x - ox) + abs(y - oy) * 1.5f
          // d < bd is tested first, so clear() runs only for closer candidates.
          if (d < bd && clear(RectF(x, y, x + w, y + h), btn, gap, cur)) { best = RectF(x, y, x + w, y + h); bd = d }
          x += eps
        }
        y += eps
      }
      if (best != null) return best
      // Shrinks 4% per pass. Once h drops below hMin, including when hMax < hMin or the area is
      // empty, the result is null.
      h *= 0.96f
    }
    return null
  }

  // Кнопка (с отступом gap) не должна налезать на контур: в колонках профиля под кнопкой
  // верх контура должен лежать не выше b.bottom + gap.
  private fun clear(r: RectF, b: RectF?, gap: Float, cur: FloatArray): Boolean =
    b == null || b.right + gap <= r.left || b.left - gap >= r.right || b.bottom + gap <= r.top || b.top - gap >= r.bottom ||
      run {
        val n = cur.size
        // Columns under the button plus gap: c0 is in [0, n-1] and c1 in [1, n], so the range has
        // at least one column. With n = 48, width 480 and a button spanning 100..200 at gap 0,
        // columns 10..19 are checked.
        val c0 = kotlin.math.floor((b.left - gap - r.left) / r.width() * n).toInt().coerceIn(0, n - 1)
        val c1 = kotlin.math.ceil((b.right + gap - r.left) / r.width() * n).toInt().coerceIn(1, n)
        (c0..c1 - 1).none { r.top + cur[it] * r.height() < b.bottom + gap }
      }
}
