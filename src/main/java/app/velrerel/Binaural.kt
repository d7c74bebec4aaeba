package app.velrerel

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Бинауральный рендер четырёх источников в два уха.
 *   ITD   — задержка уха;
 *   ILD/тень— шелф по углу с разным наклоном L/R (затенение дальнего уха);
 * плюс ранние отражения (room).
 */
class Binaural(private val fs: Double) {
    /** 0 = сухо, 1 = максимум ранних отражений. */
    var room = 0.0
    private var roomS = 0.0
    private val A = 0.0875                      // радиус головы, м (эффективный)
    private val C = 343.0
    private val w0 = C / A                      // рад/с, для шелфа ILD
    // на источник: два уха (задержка + шелф тени) и общий гейн
    private inner class Ear {
        val dl = Delay(96); var a1 = 0.0; var b0 = 1.0; var b1 = 0.0 // задержка ITD + коэффициенты шелфа
        var x1 = 0.0; var y1 = 0.0
        fun shadow(thetaEar: Double) {       // угол от оси уха (0 ипси, 180 контр)
            // Scaling by 180/150 puts the cosine minimum at 150°. Gain g runs from 2.0 at 0° down
            // to 0.1 at 150°, then rises to about 0.28 at 180°.
            val k = 0.95 * cos(Math.toRadians(thetaEar.coerceIn(0.0, 180.0) / 150.0 * 180.0)); val g = 1.05 + k
            // Bilinear-transform coefficients. The corner is 2·w0, about 7840 rad/s.
            val wd = w0 * 2; val ks = 2 / wd * fs; val kd = g * ks
            val norm = 1 + ks; b0 = (1 + kd) / norm; b1 = (1 - kd) / norm; a1 = (1 - ks) / norm
        }
        fun run(x: Double): Double { // шелф первого порядка
            val d = dl.push(x.toFloat()).toDouble()
            val y = b0 * d + b1 * x1 - a1 * y1
            x1 = d; y1 = y; return y
        }
    }
    private inner class Src { val l = Ear(); val r = Ear(); var k = 0.0; var g = 1.0; var lp = 0.0 }
    private val src = Array(4) { Src() }
    val az = doubleArrayOf(30.0, -30.0, 120.0, -120.0)
    fun set(azDeg: DoubleArray) {
        for (i in 0 until 4) {
            val az = azDeg[i]; this.az[i] = az
            val th = Math.toRadians(az)
            // Folds rear angles onto the front, so 120° gives the same ITD as 60°.
            val asin = asin(sin(th))                                          // угол от фронта
            // At fs=48000 and 30° this is about 12.5 samples. The largest value, at 90°, is about
            // 31.5 samples.
            val tDir = A / C * (abs(asin) + abs(sin(asin))) * fs              // Woodworth, сэмплы
            if (asin >= 0) { src[i].l.dl.samples = 0.0; src[i].r.dl.samples = tDir }     // правое ухо запаздывает
            else { src[i].l.dl.samples = tDir; src[i].r.dl.samples = 0.0 }
            // тень считаем от угла уха к источнику
            src[i].l.shadow(setDiff(az - 90))
            src[i].r.shadow(setDiff(az + 90))
            // источники дальше 90° от фронта приглушаются до −4.5 дБ
            val r = (setDiff(az) - 90) / 90
            // r is 0 up to 90° and 1 at 180°. At 120°, r=1/3, giving −1.5 dB (×0.84).
            src[i].g = 10.0.pow(-4.5 * r.coerceIn(0.0, 1.0) / 20)
        }
    }
    init { set(az) }
    private fun setDiff(d: Double): Double { var x = abs(d) % 360; return if (x > 180) 360 - x else x }
    /** IN[0..3]=FL,FR,RL,RR; → OUT[0..1]=L,R. */
    fun process(x: DoubleArray, out: DoubleArray) {
        var L = 0.0; var R = 0.0
        for (i in 0 until 4) {
            val s = src[i]
            var v = x[i]
            // The lowpass state only advances for attenuated sources.
            if (s.g < 0.999) {
                s.lp = lpc * s.lp + (1 - lpc) * v
                // Lows pass unchanged, and the part above the lowpass is scaled by g.
                v = s.lp + s.g * (v - s.lp)   // приглушённым источникам ослабляем верха
            }
            L += s.l.run(v); R += s.r.run(v)
        }
        out[0] = L * g; out[1] = R * g
        applyRoom(out)
    }
    private val lpc = exp(-PI * 2 * 5000 / fs)   // однополюсный ФНЧ ~5 кГц
    private val g = 0.7071

    // ── Ранние отражения: 4 тапа на канал, чётные из своего канала, нечётные из соседнего.
    private val rbN = (fs * 0.025).toInt().let { nx -> max(64, nx + 2).takeHighestOneBit() shl 1 }
    private val rb = arrayOf(FloatArray(rbN), FloatArray(rbN)); private var rw = 0
    private val rlp = DoubleArray(2); private val rlc = exp(-PI * 2 * 6000 / fs)
    private val tapsL = intArrayOf((0.0073 * fs).toInt(), (0.0119 * fs).toInt(), (0.0171 * fs).toInt(), (0.0237 * fs).toInt())
    private val tapsR = intArrayOf((0.0081 * fs).toInt(), (0.0127 * fs).toInt(), (0.0163 * fs).toInt(), (0.0219 * fs).toInt())
    private val tg = doubleArrayOf(0.30, 0.22, 0.16, 0.12)
    fun applyRoom(o: DoubleArray) {
        var outL = o[0]; var outR = o[1]
        // Per-sample step of 0.001, about a 1000-sample time constant.
        roomS += (room - roomS) * 0.001   // сглаживание room
        // Below the threshold, the buffer writes and the write index are skipped as well.
        if (roomS > 1e-4) {
            val b0 = rb[0]; val b1 = rb[1]; val m = b0.size; b0[rw] = outL.toFloat(); b1[rw] = outR.toFloat()
            var wL = 0.0; var wR = 0.0
            for (i in 0 until 4) { val src = i % 2; val g = tg[i]
                wL += g * rb[src][(rw - tapsL[i] + m) % m]
                wR += g * rb[1 - src][(rw - tapsR[i] + m) % m]
            }
            rlp[0] = rlp[0] * rlc + wL * (1 - rlc); rlp[1] = rlp[1] * rlc + wR * (1 - rlc)
            rw = (rw + 1) % m
            // At room=1 the dry signal drops to 0.75, and reflections are added at 0.7.
            outL = outL * (1 - roomS * 0.25) + rlp[0] * roomS * 0.7
            outR = outR * (1 - roomS * 0.25) + rlp[1] * roomS * 0.7
        }
        o[0] = outL; o[1] = outR
    }
}
