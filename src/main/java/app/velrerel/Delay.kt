/*
 * A ring buffer delay line whose read offset can change while it runs. A new offset is crossfaded
 * from the old tap over 960 pushes. Changes that arrive during a fade are held in pending, and
 * only the newest is kept until the fade ends.
 */
package app.velrerel

import kotlin.math.abs
import kotlin.math.min

class Delay(maxSamples: Int) {
    private val buf = FloatArray(maxSamples + 4)
    private var w = 0
    private var cur = 0.0; private var old = 0.0
    private var fade = 1f; private val fadeStep = 1f / 960f  // шаг кроссфейда на сэмпл
    private var newSet = false
    private var pending = Double.NaN
    var samples: Double
        get() = cur
        set(v) {
            // The first assignment jumps straight to the value without a fade.
            if (!newSet) { cur = v; old = v; newSet = true; fade = 1f; return }
            if (fade < 1f) { pending = v; return }  // отложить до конца текущего кроссфейда
            if (abs(v - cur) < 1e-6) return
            old = cur; cur = v; fade = 0f
        }
    fun clear() { buf.fill(0f); pending = Double.NaN; fade = 1f; old = cur }
    private fun tap(s: Double): Float {
        val iv = s.coerceIn(0.0, (buf.size - 3).toDouble())
        // Wraps behind the write position: size 100, w 3, delay 10 gives index 93. A delay of 0
        // returns the sample just written.
        return buf[(w - Math.round(iv).toInt() + buf.size) % buf.size]
    }
    fun push(x: Float): Float {
        buf[w] = x
        val f = fade
        // f rises by 1/960 per push, so the old tap fades out over 960 samples.
        val y = if (f >= 1f) tap(cur) else { fade = min(1f, fadeStep + f); tap(old) * (1f - f) + tap(cur) * f }
        if (fade >= 1f && !pending.isNaN()) {
            val next = pending
            pending = Double.NaN
            if (abs(next - cur) > 1e-6) { old = cur; cur = next; fade = 0f }
        }
        w = (w + 1) % buf.size
        return y
    }
}
