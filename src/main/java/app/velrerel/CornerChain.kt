/*
 * Runs one channel through a fixed cascade of 16 biquads built from a Corner: slots 0–1 high-pass,
 * 2–3 low-pass, 4–13 EQ peaks, 14 a low shelf and 15 a high shelf. set() recomputes all
 * coefficients and, if anything changed, moves the old cascade to a second bank and starts a
 * crossfade of about 15 ms. process() runs both banks and blends them until the fade ends.
 * Settings arriving mid-fade wait in pend and are applied afterwards, so only the last of them
 * takes effect.
 */
package app.velrerel

import kotlin.math.abs

// цепь из 16 биквадов: HP{2} LP{2} EQ{10} BassBoost Softshape → пересчёт только при изменении коэффициентов.

class CornerChain(private val fs: Double) {
    private val biquads = Array(16) { Biquad() }
    private val active = BooleanArray(16)
    private val oldBiquads = Array(16) { Biquad() }    // для кроссфейда пересчёта
    private val oldActive = BooleanArray(16)
    private var crossfade = 1f                          // 1 = кроссфейд выключен
    /**
     * At fs = 48000 the step is 1/720, so a fade lasts 720 samples.
     */
    private val xfStep = 1f / (fs.toFloat() * 0.015f)  // ~15 мс
    /**
     * The first set() applies its coefficients directly, without a crossfade and even when nothing
     * is active.
     */
    private var first = true
    private var pend: Corner? = null                    // отложенный пересчёт, пока идёт кроссфейд

    private fun idle(b: Biquad) { b.b0 = 1.0; b.b1 = 0.0; b.b2 = 0.0; b.a1 = 0.0; b.a2 = 0.0 }
    private fun setPass(i: Int, hz: Double, slope: Int, hp: Boolean, ns: Array<Biquad>, act: BooleanArray) {
        // A cutoff of 0 or below disables both stages of the pair.
        if (hz <= 0.0) { idle(ns[i]); idle(ns[i + 1]); act[i] = false; act[i + 1] = false; return }
        // Slope 25 cascades two identical Q 0.7071 stages; other slopes of 24 and up use Q 0.5412
        // and 1.3066, the fourth-order Butterworth pair; lower slopes use one stage.
        if (slope == 25) {
            ns[i].pass(fs, hz, 0.7071, hp); ns[i + 1].pass(fs, hz, 0.7071, hp)
            act[i] = true; act[i + 1] = true
        } else if (slope >= 24) {
            ns[i].pass(fs, hz, 0.5412, hp); ns[i + 1].pass(fs, hz, 1.3066, hp)
            act[i] = true; act[i + 1] = true
        } else {
            ns[i].pass(fs, hz, 0.7071, hp); idle(ns[i + 1]); act[i] = true; act[i + 1] = false
        }
    }

    fun set(c: Corner) {
        if (crossfade < 1f) {                       // идёт кроссфейд: сохранить последний пересчёт, применить по окончании
            // Keeps a snapshot, so later edits to c don't change it; each call replaces the
            // previous pending one.
            val k = Corner(); c.copyTo(k); pend = k; return
        }
        val newBiquads = Array(16) { Biquad() }; val newActive = BooleanArray(16)
        setPass(0, c.hp, c.hpSl, true, newBiquads, newActive)
        setPass(2, c.lp, c.lpSl, false, newBiquads, newActive)
        for (b in 0 until 10) {
            val bq = newBiquads[4 + b]
            // A band is used only if its gain exceeds 0.01 dB and its centre is below 0.45·fs.
            if (abs(c.eq[b]) > 0.01 && OCT10[b] < 0.45 * fs) {
                bq.peaking(fs, OCT10[b], 1.41, c.eq[b]); newActive[4 + b] = true
            } else { idle(bq); newActive[4 + b] = false }
        }
        if (abs(c.bb) > 0.01) {
            newBiquads[14].lowShelf(fs, c.bbHz.coerceIn(30.0, 200.0), c.bb.coerceIn(-12.0, 12.0))
            newActive[14] = true
        } else { idle(newBiquads[14]); newActive[14] = false }
        if (c.soft > 0.05) {
            // The shelf sits at 5000 Hz unless 0.4·fs is lower: at fs = 8000 it moves to 3200 Hz.
            newBiquads[15].highShelf(fs, 5000.0.coerceAtMost(0.4 * fs), -c.soft.coerceIn(0.0, 12.0))
            newActive[15] = true
        } else { idle(newBiquads[15]); newActive[15] = false }

        // Unchanged settings cause no crossfade and no filter-state change.
        var same = true
        for (i in 0 until 16) if (newActive[i] != active[i] ||
            (newActive[i] && !newBiquads[i].sameCoef(biquads[i]))) { same = false; break }
        if (same && !first) return

        if (!first) {                               // начать кроссфейд старых → новых
            // The old bank takes over the current coefficients so it can keep producing the
            // outgoing sound.
            for (i in 0 until 16) { oldBiquads[i].copyFrom(biquads[i]); oldActive[i] = active[i] }
            crossfade = 0f
        }
        first = false
        for (i in 0 until 16) {
            // Only newly enabled stages are reset; stages that stay active keep their history so
            // the signal stays continuous.
            if (newActive[i] && !active[i]) biquads[i].reset()
            biquads[i].coefFrom(newBiquads[i]); active[i] = newActive[i]
        }
    }

    // во время кроссфейда смешивает выход старой и новой цепи
    fun process(x: Double): Double {
        var y = x
        for (i in 0 until 16) if (active[i]) y = biquads[i].process(y)
        if (crossfade < 1f) {
            var ys = x
            for (i in 0 until 16) if (oldActive[i]) ys = oldBiquads[i].process(ys)
            val t = crossfade
            crossfade = minOf(1f, crossfade + xfStep)
            // Linear blend using the position before this step, so the first faded sample is
            // entirely the old chain.
            y = ys * (1 - t) + y * t
            // crossfade is 1 here, so the nested set() recalculates instead of deferring and may
            // start a new fade at once.
            if (crossfade >= 1f) pend?.let { pend = null; set(it) }   // запустить кроссфейд отложенного пересчёта
        }
        return y
    }
}
