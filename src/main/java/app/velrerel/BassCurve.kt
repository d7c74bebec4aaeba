package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

// ── Кривая басового блока: АЧХ, фон RTA, снятие компрессора/лимитера и перетаскиваемые точки ──
class BassCurve(ctx: Context) : View(ctx) {
  var b = BassFx()
  var live = true   // false — без RTA и без показа снятия

  private val density = resources.displayMetrics.density * Ui.k
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val fs = 48000.0
  private val l get() = 34 * density
  private val r get() = width - 10 * density
  private val t get() = 10 * density
  private val bt get() = height - 22 * density

  // Ось частот логарифмическая, 20–400 Гц; ось уровня от +15 до −18 дБ
  private fun freqToX(f: Double) = (l + (r - l) * ln(f / 20.0) / ln(20.0)).toFloat()
  /**
   * Inverse of freqToX: x = l gives 20 Hz and x = r gives 400 Hz.
   */
  private fun xToFreq(x: Float) = exp(((x - l) / (r - l) * ln(20.0).toFloat()).toDouble()).toFloat() * 20.0
  /**
   * The level is clamped to the visible range, so out‑of‑range values draw on the edge. The span
   * is 33 dB, so 0 dB sits 15/33 of the way down.
   */
  private fun dbToY(db: Double) = (t + (bt - t) * (15 - db.coerceIn(-18.0, 15.0)) / 33).toFloat()
  /**
   * Not clamped, so it can return values outside +15…−18.
   */
  private fun yToDb(y: Float) = 15 - (y - t) / (bt - t) * 33.0
  /**
   * smooth 0 gives 300 Hz, and 100 gives max(60, fc·1.15). With fc = 80 the range is 300…92 Hz,
   * and smooth 50 gives 196 Hz.
   */
  private fun smoothFreq() = 300.0 - b.smooth.coerceIn(0.0, 100.0) / 100.0 * (300.0 - max(60.0, b.fc.coerceIn(40.0, 250.0) * 1.15))

  private val curveFreqs = DoubleArray(110)
  private val curveDb = DoubleArray(110)
  private var cKey = ""
  private var pointCount = 0

  /** Кривая считается заново, только когда поменялись параметры, а не на каждом кадре. */
  private fun curve() {
    // The key must list every field resp() reads; a field left out would leave a stale curve.
    val key = "${b.fc}|${b.boost}|${b.sub}|${b.subsonic}|${b.boomF}|${b.boomCut}|${b.boomQ}|${b.smooth}"
    if (key == cKey) return
    cKey = key
    var i = 0
    var f = 20.0
    // Steps are 3% apart. 20·1.03ⁿ ≤ 400 gives n up to about 101, so roughly 102 points, which
    // fits the 110‑slot arrays.
    while (f <= 400.0 && i < curveFreqs.size) {
      curveFreqs[i] = f
      curveDb[i] = resp(f)
      f *= 1.03; i++
    }
    pointCount = i
  }

  // АЧХ в дБ: ФНЧ до fc (дважды) с сабсоником, шельфом саба, гулом, смягчением и усилением,
  // плюс ФВЧ от fc (дважды); ветви складываются комплексно.
  // [skip] исключает блок по id: "ss", "boom", "sm" или усиление "g".
  fun resp(f: Double, skip: String = ""): Double {
    val w = 2 * PI * f / fs; val fc = b.fc.coerceIn(40.0, 250.0)
    fun tf(q: Biquad, w: Double): DoubleArray {
      // Evaluates the biquad at z⁻¹ = e^(−jw) = cos w − j·sin w. It returns the real and imaginary
      // parts of numerator/denominator, computed as numerator times the conjugate denominator over
      // |denominator|².
      val c = cos(w); val s = -sin(w); val c2 = cos(2 * w); val s2 = -sin(2 * w)
      val ns = q.b0 + q.b1 * c + q.b2 * c2; val ni = q.b1 * s + q.b2 * s2
      val ds = 1 + q.a1 * c + q.a2 * c2; val di = q.a1 * s + q.a2 * s2
      val dd = ds * ds + di * di
      return doubleArrayOf((ns * ds + ni * di) / dd, (ni * ds - ns * di) / dd)
    }
    fun mul(a: DoubleArray, b: DoubleArray) = doubleArrayOf(a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0])
    val pL = Biquad(); pL.pass(fs, fc, 0.7071, false)
    val pH = Biquad(); pH.pass(fs, fc, 0.7071, true)
    var r = mul(tf(pL, w), tf(pL, w))
    val hp = mul(tf(pH, w), tf(pH, w))
    // Сабсоник: ФВЧ второго порядка, дважды
    if (skip != "ss" && b.subsonic >= 10) {
      val hs = Biquad(); hs.pass(fs, b.subsonic.coerceIn(10.0, 45.0), 0.7071, true)
      r = mul(r, mul(tf(hs, w), tf(hs, w)))
    }
    val sh = Biquad(); sh.lowShelf(fs, 45.0, b.sub.coerceIn(0.0, 12.0)); r = mul(r, tf(sh, w))
    if (skip != "boom") { val bm = Biquad(); bm.peaking(fs, b.boomF.coerceIn(60.0, 250.0), b.boomQ.coerceIn(0.4, 4.0), b.boomCut.coerceIn(-15.0, 0.0)); r = mul(r, tf(bm, w)) }
    if (skip != "sm") { val sh2 = Biquad(); sh2.pass(fs, smoothFreq(), 0.6, false); r = mul(r, tf(sh2, w)) }
    // The boost scales only the low branch. Dragging limits it to −6…+12, while this line accepts
    // −12…+15.
    val g = if (skip == "g") 1.0 else 10.0.pow(b.boost.coerceIn(-12.0, 15.0) / 20)
    // Both branches are added as complex numbers, not as dB. Two cascaded Butterworth stages (Q
    // 0.7071) on each side form a 4th‑order crossover whose low and high outputs are in phase.
    // With gain 1 and no other blocks, the sum stays flat at 0 dB through fc.
    val re = r[0] * g + hp[0]
    val im = r[1] * g + hp[1]
    // The 1e-12 keeps log10 finite at a zero response, giving a floor of −120 dB.
    return 10 * log10(re * re + im * im + 1e-12)
  }

  /** Точки блоков на графике — (id, частота в Гц, уровень итоговой кривой в дБ). */
  private fun bandPoints(): List<Triple<String, Double, Double>> {
    // The gain handle sits at 0.55·fc, limited to 30–120 Hz; with fc = 80 it sits at 44 Hz.
    val f = (b.fc * 0.55).coerceIn(30.0, 120.0)
    return listOfNotNull(
      Triple("g", f, resp(f)),
      Triple("boom", b.boomF, resp(b.boomF)),
      Triple("sm", smoothFreq().coerceAtMost(390.0), resp(smoothFreq().coerceAtMost(390.0))),
      Triple("ss", if (b.subsonic >= 10) b.subsonic else 22.0, resp(if (b.subsonic >= 10) b.subsonic else 22.0))
    )
  }

  private val names = mapOf("g" to "объём", "boom" to "гул", "sm" to "мягкость", "ss" to "срез")

  // Смещение от пальца до центра захваченной точки
  private var offX = 0f
  private var offY = 0f

  // Вызывается при правке: false — во время перетаскивания, true — по отпусканию. null — точки не перетаскиваются
  var onEdit: ((Boolean) -> Unit)? = null
  // Захваченная точка и значения на момент захвата: правка идёт по смещению, а не по положению пальца
  private var grab = ""
  private var grabStartY = 0f
  private var boost0 = 0.0
  private var cutAtGrab = 0.0
  private var lastT = 0L
  // Затухающий максимум «сейчас снято» для компрессора/лимитера.
  private var sidechainDb = 0.0
  private val rtaLayer = RtaLayer(100, true)
  // RTA подключён этим видом
  private var rtaActive = false

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (live) { Rta.attach(); rtaActive = true }
    tick.start()
  }
  override fun onDetachedFromWindow() {
    // The flag makes detach pair with an earlier attach even if live changed meanwhile.
    if (rtaActive) { Rta.detach(); rtaActive = false }
    tick.stop()
    super.onDetachedFromWindow()
  }

  /** Периодическая перерисовка, пока вид в окне. */
  private val tick = LiveTick(this)

  override fun onDraw(c: Canvas) {
    paint.style = Paint.Style.FILL
    paint.color = if (Skin.glass) 0x33000000 else C.bg2
    c.drawRoundRect(l, t, r, bt, 10 * density, 10 * density, paint)
    paint.style = Paint.Style.STROKE; paint.strokeWidth = 1 * density; paint.color = C.line
    for (db in intArrayOf(-12, -6, 0, 6, 12)) {
      paint.pathEffect = if (db == 0) null else DashPathEffect(floatArrayOf(3 * density, 4 * density), 0f)
      c.drawLine(l, dbToY(db.toDouble()), r, dbToY(db.toDouble()), paint)
    }
    paint.pathEffect = null
    for (f in intArrayOf(30, 50, 100, 200)) c.drawLine(freqToX(f.toDouble()), t, freqToX(f.toDouble()), bt, paint)
    // RTA фоном: после сетки, до кривой и точек
    if (live) rtaLayer.draw(c, { i -> 20.0 * 20.0.pow(i / 99.0) }, { i -> freqToX(20.0 * 20.0.pow(i / 99.0)) }, t, bt, C.acc, density)

    curve()
    val path = Path()
    for (i in 0 until pointCount) {
      val y = dbToY(curveDb[i])
      if (i == 0) path.moveTo(freqToX(curveFreqs[i]), y) else path.lineTo(freqToX(curveFreqs[i]), y)
    }
    paint.style = Paint.Style.STROKE; paint.color = if (b.on) C.acc else C.mut; paint.strokeWidth = 3 * density
    c.drawPath(path, paint)

    // Снятие компрессора и лимитера: пунктир — кривая с учётом снятия, заливка — разница с кривой
    val now = System.nanoTime()
    // The first frame assumes 40 ms. dt is capped at 0.2 s, so one frame after a pause releases at
    // most 3 dB.
    val dt = if (lastT == 0L) 0.04 else ((now - lastT) / 1e9).coerceIn(0.0, 0.2)
    lastT = now
    // Снятие показываем только вживую при включённом блоке и liveSound(); иначе ноль
    val sidechainLive = live && b.on && liveSound()
    val raw = if (sidechainLive) (if (b.cOn) max(0.0, Procs.bassRed) else 0.0) + (if (b.limOn) max(0.0, Procs.bassCut) else 0.0) else 0.0
    // Attack is instant and release is 15 dB/s, never dropping below the current reduction.
    sidechainDb = if (raw >= sidechainDb) raw else max(raw, sidechainDb - dt * 15.0)    // спад ~15 дБ/с — отпускание
    val snap = sidechainDb
    if (snap > 0.05 && pointCount > 1) {
      val fc = b.fc.coerceIn(40.0, 250.0)
      val col = if (snap > 6.0) C.red else C.yel
      val steps = Path(); val area = Path()
      for (i in 0 until pointCount) {
        // Weight 1/(1+(f/fc)⁴) is about 0.94 at fc/2, 0.5 at fc and about 0.06 at 2·fc.
        val a = 1.0 / (1.0 + Math.pow(curveFreqs[i] / fc, 4.0))    // доля снятия спадает выше fc
        val ys = dbToY(curveDb[i] - snap * a)
        if (i == 0) { steps.moveTo(freqToX(curveFreqs[i]), ys); area.moveTo(freqToX(curveFreqs[i]), dbToY(curveDb[i])) }
        else steps.lineTo(freqToX(curveFreqs[i]), ys)
      }
      for (i in 1 until pointCount) area.lineTo(freqToX(curveFreqs[i]), dbToY(curveDb[i]))    // верх области — по самой кривой
      // The lower edge is walked backwards, so the top and bottom edges close into one polygon.
      for (i in pointCount - 1 downTo 0) { val a = 1.0 / (1.0 + Math.pow(curveFreqs[i] / fc, 4.0)); area.lineTo(freqToX(curveFreqs[i]), dbToY(curveDb[i] - snap * a)) }
      area.close()
      // Same hue at 0x40 alpha, about 25%.
      paint.style = Paint.Style.FILL; paint.color = (col and 0xFFFFFF) or 0x40000000
      c.drawPath(area, paint)
      paint.style = Paint.Style.STROKE; paint.color = col; paint.strokeWidth = 2 * density
      paint.pathEffect = DashPathEffect(floatArrayOf(5 * density, 4 * density), 0f)
      c.drawPath(steps, paint); paint.pathEffect = null
      paint.style = Paint.Style.FILL; paint.textSize = 11.5f * density; paint.typeface = Typeface.DEFAULT_BOLD
      val lab = L.t("сейчас") + String.format(" \u2212%.1f ", snap).replace('.', ',') + L.t("дБ")
      c.drawText(lab, r - paint.measureText(lab) - 8 * density, t + 16 * density, paint)
      paint.typeface = Typeface.DEFAULT
    }

    paint.style = Paint.Style.FILL; paint.textSize = 10.5f * density
    // Занятые подписями прямоугольники (до 4), чтобы подписи не перекрывались
    val labs = FloatArray(16)
    var n = 0
    fun isFree(x: Float, w: Float, y: Float): Boolean {
      for (j in 0 until n) if (x < labs[j * 4 + 2] && x + w > labs[j * 4] && y - 11 * density < labs[j * 4 + 3] && y > labs[j * 4 + 1]) return false
      return true
    }
    // Точки блоков; захваченная рисуется крупнее. Подпись — над точкой или под ней, где свободно,
    // иначе опускается ниже шагами
    if (b.on) bandPoints().forEach { (id, f, db) ->
      val px = freqToX(f); val py = dbToY(db)
      paint.color = (C.acc and 0xFFFFFF) or 0x40000000
      c.drawCircle(px, py, (if (grab == id) 18 else 12) * density, paint)
      paint.color = Color.WHITE; c.drawCircle(px, py, 5 * density, paint)
      paint.color = C.text
      val nm = L.t(names[id]!!)
      val w = paint.measureText(nm)
      val px0 = (px - w / 2).fitIn(l + 2 * density, r - w - 2 * density)
      val above = py - 16 * density
      var below = py + 26 * density
      var ly = if (above > t + 10 * density) above else below
      if (!isFree(px0, w, ly)) ly = if (ly == above) below else above
      if (!isFree(px0, w, ly) || ly < t + 10 * density) {
        // The search stops at bt, so a label can still overlap when there is no room.
        while (!isFree(px0, w, below) && below < bt) below += 13 * density
        ly = below
      }
      // Only the first four labels are recorded; bandPoints() returns exactly four.
      if (n < 4) { labs[n * 4] = px0; labs[n * 4 + 1] = ly - 11 * density; labs[n * 4 + 2] = px0 + w; labs[n * 4 + 3] = ly; n++ }
      c.drawText(nm, px0, ly, paint)
    }

    paint.color = C.mut
    for (f in intArrayOf(30, 50, 100, 200)) c.drawText("$f", freqToX(f.toDouble()) - 8 * density, height - 6 * density, paint)
    c.drawText(L.t("Гц"), r - 18 * density, height - 6 * density, paint)
    for ((db, y) in intArrayOf(-12, 0, 12).map { it to dbToY(it.toDouble()) }) {
      c.drawText((if (db > 0) "+" else "") + db, 4 * density, y + 4 * density, paint)
    }
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    // После захвата событие сдвигается к центру точки, чтобы она не прыгала под пальцем
    if (e.actionMasked != MotionEvent.ACTION_DOWN && grab.isNotEmpty()) { e.offsetLocation(offX, offY); try { return touch(e) } finally { e.offsetLocation(-offX, -offY) } }
    return touch(e)
  }

  private fun touch(e: MotionEvent): Boolean {
    // Returning false lets the parent handle the gesture when editing is off or the block is
    // disabled.
    if (onEdit == null || !b.on) return false
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Ближайшая к пальцу точка, если она не дальше 30 dp
        val point = bandPoints().minByOrNull { (_, f, db) -> hypot((e.x - freqToX(f)).toDouble(), (e.y - dbToY(db)).toDouble()).toFloat() } ?: return false
        val dist = hypot((e.x - freqToX(point.second)).toDouble(), (e.y - dbToY(point.third)).toDouble()).toFloat()
        if (dist > 30 * density) return false
        grab = point.first; offX = freqToX(point.second) - e.x; offY = dbToY(point.third) - e.y
        // The grabbed point's y. Vertical edits are measured from it, and later events are shifted
        // by the same offY.
        grabStartY = e.y + offY
        boost0 = b.boost; cutAtGrab = b.boomCut
        // Keeps a scrolling parent from taking over the drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        invalidate()
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        val f = xToFreq(e.x.fitIn(l, r))
        val d = yToDb(e.y)
        when (grab) {
          "g" -> { b.boost = (Math.round((boost0 + (grabStartY - e.y) / (bt - t) * 33.0) * 2) / 2.0).coerceIn(-6.0, 12.0) }
          "boom" -> {
            // 5 Hz steps within 70–220 Hz.
            b.boomF = (Math.round(f / 5) * 5.0).coerceIn(70.0, 220.0)
            // 0.5 dB steps. Dragging the full plot height changes the level by 33 dB.
            b.boomCut = (Math.round((cutAtGrab + (grabStartY - e.y) / (bt - t) * 33.0) * 2) / 2.0).coerceIn(-12.0, 0.0)
          }
          "sm" -> {
            val g = max(60.0, b.fc.coerceIn(40.0, 250.0) * 1.15)
            // This is the inverse of smoothFreq(), snapped to 5% steps. With fc = 80 (g = 92), f =
            // 196 gives 104/208·20 = 10, so smooth = 50.
            b.smooth = (Math.round((300.0 - f.coerceIn(g, 300.0)) / (300.0 - g) * 20) * 5.0).coerceIn(0.0, 100.0)
          }
          "ss" -> { b.subsonic = if (e.x <= l) 0.0 else Math.round(f).toDouble().coerceIn(10.0, 45.0) }
        }
        // Any manual drag clears the preset name.
        b.preset = ""
        onEdit?.invoke(false)
        invalidate()
        return true
      }
      // The grab is cleared before the final callback, so the next draw shows the normal‑size
      // point.
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { grab = ""; invalidate(); onEdit?.invoke(true); return true }
    }
    return true   // прочие действия — тоже true
  }
}
