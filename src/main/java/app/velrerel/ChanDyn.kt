package app.velrerel

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Компрессор + лимитер канала.
 */
class ChanDyn(private val fs: Double) {
    // Компрессор
    private var compOn = false; private var thr = -18.0; private var rat = 2.0
    private var attackCoef = 0.0; private var releaseCoef = 0.0
    private var env = 0.0; private var gainDb = 0.0
    /**
     * One-pole step with a time constant of about 2 ms. At 48 kHz this is 1 - exp(-1/96) ≈ 0.0103
     * per sample.
     */
    private val gainSmooth = 1 - exp(-1.0 / (fs * 0.002))
    /** Пиковое снижение усиления компрессором, дБ. */
    @Volatile var red = 0.0
    /** Пиковое ослабление лимитером, дБ. */
    @Volatile var lCut = 0.0
    /** Пауза восстановления: при включённом компрессоре огибающая не спадает. */
    @Volatile var pause = false
    private var wasOn = false

    // Лимитер (выключен по умолчанию)
    private var limitOn = false; private var ceil = 0.89
    private var limitGain = 1.0; private val holdN = (0.012 * fs).toInt(); private var hold = 0
    private var limitRelease = 0.0

    // Усиление после компрессора (0…+12 дБ, только при включённом компрессоре),
    // применяется до лимитера.
    private var post = 1.0

    // Сглаженное значение post.
    private var postS = 1.0

    fun set(c: Corner) {
        compOn = c.cOn
        thr = c.cThr
        rat = max(1.0, c.cRat)
        attackCoef = exp(-1.0 / (max(0.5, c.cAtt) * 0.001 * fs))
        releaseCoef = exp(-1.0 / (max(5.0, c.cRel) * 0.001 * fs))
        limitOn = c.lOn
        // dB to linear: -1 dB gives about 0.891.
        ceil = 10.0.pow(c.lCeil.coerceIn(-24.0, 0.0) / 20.0)
        limitRelease = exp(-1.0 / (c.lRel.coerceIn(10.0, 500.0) * 0.001 * fs))
        post = if (c.cOn) 10.0.pow(c.cPost.coerceIn(0.0, 12.0) / 20.0) else 1.0
    }

    /** Есть ли обработка: что-то включено или усиление ещё не вернулось к единице. */
    val active: Boolean
        get() = compOn || limitOn || gainDb < -0.0001 || limitGain < 0.9999 || kotlin.math.abs(postS - 1.0) > 0.0001

    fun process(input: Double): Double {
        var x = input
        // Компрессор считается, пока он включён или его усиление ещё не вернулось к 0 дБ.
        if (compOn || gainDb < -0.0001) {
            val a = kotlin.math.abs(x)
            // При включении огибающая начинается с текущего уровня.
            if (compOn && !wasOn) env = a
            env = if (a > env) attackCoef * env + (1 - attackCoef) * a
                  else if (pause && compOn) env      // пауза: огибающая держится
                  else releaseCoef * env + (1 - releaseCoef) * a
            var gt = 0.0                    // целевое усиление, дБ (≤ 0)
            if (compOn) {
                val lvl = if (env < 1e-9) -180.0 else 20 * log10(env)
                val over = lvl - thr
                // Мягкое колено 6 дБ вокруг порога.
                if (over <= -3.0) gt = 0.0
                else gt = if (over >= 3.0) -over * (1 - 1.0 / rat)
                          else -(1 - 1.0 / rat) * (over + 3.0) * (over + 3.0) / (4 * 3.0)
            }
            gainDb += (gt - gainDb) * gainSmooth
            // Peak values only grow here.
            if (-gainDb > red) red = -gainDb
            x *= 10.0.pow(gainDb / 20.0)
        }
        if (post != 1.0 || postS != 1.0) {
            postS += (post - postS) * gainSmooth
            // Snaps to the target so the branch stops running once postS reaches 1.
            if (kotlin.math.abs(postS - post) < 1e-5) postS = post
            x *= postS
        }
        wasOn = compOn
        if (!limitOn && !(limitGain < 0.9999)) return x
        val target = if (limitOn && kotlin.math.abs(x) > ceil) ceil / kotlin.math.abs(x) else 1.0
        // Instant attack down to the needed gain, then a hold of holdN samples (576 at 48 kHz),
        // then release toward 1.
        if (target < limitGain) { limitGain = target; hold = holdN }
        else if (hold > 0) hold-- else limitGain = limitGain * limitRelease + (1 - limitRelease)
        if (limitGain > 1) limitGain = 1.0
        var out = x * limitGain
        if (limitOn) out = if (out > ceil) ceil else if (out < -ceil) -ceil else out
        // Учитываем пиковое ослабление лимитером.
        if (limitGain < 0.999) { val cut = -20 * log10(limitGain); if (cut > lCut) lCut = cut }
        return out
    }
}
