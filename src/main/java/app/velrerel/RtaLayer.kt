package app.velrerel

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock

/**
 * Слой РТА под кривой: n точек, уровень из Rta, быстрый подъём и медленный спад,
 * полупрозрачная заливка от низа. Без живого звука не рисует ничего.
 */
class RtaLayer(private val n: Int, private val bass: Boolean = false) {
    private val lv = DoubleArray(n) { -120.0 }
    private var at = 0L
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val topDb = -10.0; private val spanDb = 70.0   // шкала: верх и охват в дБ

    fun draw(c: Canvas, freqAt: (Int) -> Double, xAt: (Int) -> Float, top: Float, bottom: Float, color: Int, d: Float) {
        if (!Rta.live()) { lv.fill(-120.0); return }
        val now = SystemClock.uptimeMillis()
        // Спад 20 дБ/с, подъём почти сразу.
        val fall = if (at == 0L) 120.0 else ((now - at) / 1000.0 * 20.0).coerceIn(0.0, 120.0)
        at = now
        path.rewind(); path.moveTo(xAt(0), bottom)
        for (i in 0 until n) {
            val db = Rta.levelDb(freqAt(i), bass)
            lv[i] = if (db > lv[i]) lv[i] + (db - lv[i]) * 0.6 else maxOf(db, lv[i] - fall)
            val t = ((topDb - lv[i]) / spanDb).coerceIn(0.0, 1.0).toFloat()
            path.lineTo(xAt(i), top + (bottom - top) * t)
        }
        path.lineTo(xAt(n - 1), bottom); path.close()
        paint.style = Paint.Style.FILL; paint.color = (color and 0xFFFFFF) or 0x30000000
        c.drawPath(path, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = d; paint.color = (color and 0xFFFFFF) or 0x80000000.toInt()
        c.drawPath(path, paint)
    }
}
