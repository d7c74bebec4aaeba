package app.velrerel

import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.exp

/** Сглаживание уровней для индикаторов: однополюсник по времени, attack/release в секундах. */
class SmoothLv(n: Int, private val attack: Double, private val release: Double) {
    val v = FloatArray(n)
    private var at = 0L

    /** Шаг к целям; true, пока хоть один канал ещё движется. */
    fun step(target: FloatArray): Boolean {
        val now = SystemClock.uptimeMillis()
        val dt = if (at == 0L) 1.0 / 60 else ((now - at) / 1000.0).coerceIn(0.0, 0.25)
        at = now
        var moving = false
        for (i in v.indices) {
            val t = target.getOrElse(i) { 0f }
            val k = 1.0 - exp(-dt / (if (t > v[i]) attack else release))
            v[i] += ((t - v[i]) * k).toFloat()
            if (abs(t - v[i]) > 0.002f) moving = true else v[i] = t
        }
        return moving
    }
}
