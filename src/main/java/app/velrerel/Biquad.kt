/*
 * Designs second-order filters (peaking, low/high-pass, shelves) using RBJ formulas, stores the
 * coefficients divided by a0, and runs samples through transposed Direct Form II. Design methods
 * clamp their inputs and overwrite all five coefficients without touching z1/z2, so a redesign
 * mid-stream keeps the filter's history. mag2 and magDb evaluate the response from the same
 * coefficients.
 */
package app.velrerel

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ── Минимальный биквад в транспонированной Direct Form II (коэффициенты нормированы на a0) ──
class Biquad {
    // Коэффициенты фильтра — храним явно, по ним же считается АЧХ.
    var b0 = 1.0; var b1 = 0.0; var b2 = 0.0
    var a1 = 0.0; var a2 = 0.0
    private var z1 = 0.0; private var z2 = 0.0

    // Защита RBJ-расчётов: NaN/Infinity сводятся к безопасным дефолтам,
    // остальные значения ограничиваются допустимым диапазоном.
    private fun clampFreq(fs: Double, f: Double): Double =
        if (f.isInfinite() || f.isNaN()) 1000.0 else f.coerceIn(1.0, fs * 0.45)
    /**
     * Non-finite gain falls back to 0 dB, which gives A = 1 and so a flat peaking or shelf
     * response.
     */
    private fun clampDb(db: Double): Double =
        if (db.isInfinite() || db.isNaN()) 0.0 else db.coerceIn(-60.0, 40.0)
    /**
     * A lower bound above zero keeps alpha = sin(w)/(2q) finite.
     */
    private fun clampQ(q: Double): Double =
        if (q.isInfinite() || q.isNaN()) 0.707 else q.coerceIn(0.05, 40.0)

    /**
     * A = 10^(db/40), so the gain at f0 is A² = db: for db = 6, A ≈ 1.413 and the peak is about +6
     * dB.
     */
    fun peaking(fs: Double, f0: Double, q0: Double, db0: Double) {
        val f = clampFreq(fs, f0); val q = clampQ(q0); val db = clampDb(db0)
        val A = 10.0.pow(db / 40.0); val w = 2.0 * PI * min(f, fs * 0.45) / fs
        val alpha = sin(w) / (2.0 * q); val c = cos(w)
        val a0 = 1.0 + alpha / A
        b0 = (1.0 + alpha * A) / a0; b1 = -2.0 * c / a0; b2 = (1.0 - alpha * A) / a0
        a1 = -2.0 * c / a0; a2 = (1.0 - alpha / A) / a0
    }
    fun pass(fs: Double, f0: Double, q0: Double, high: Boolean) {
        val f = clampFreq(fs, f0); val q = clampQ(q0)
        val w = 2.0 * PI * min(f, fs * 0.45) / fs
        val alpha = sin(w) / (2.0 * q); val c = cos(w); val a0 = 1.0 + alpha
        // High-pass has b0+b1+b2 = 0, so there is no gain at DC; low-pass has b0−b1+b2 = 0, so
        // there is no gain at Nyquist.
        if (high) { b0 = (1.0 + c) / 2.0 / a0; b1 = -(1.0 + c) / a0; b2 = (1.0 + c) / 2.0 / a0 }
        else { b0 = (1.0 - c) / 2.0 / a0; b1 = (1.0 - c) / a0; b2 = (1.0 - c) / 2.0 / a0 }
        a1 = -2.0 * c / a0; a2 = (1.0 - alpha) / a0
    }
    fun lowShelf(fs: Double, f0: Double, db0: Double) {
        val f = clampFreq(fs, f0); val db = clampDb(db0)
        val A = 10.0.pow(db / 40.0); val w = 2.0 * PI * min(f, fs * 0.45) / fs
        // The fixed sqrt(2) factor stands in for a slope parameter, so shelf steepness cannot be
        // set by the caller.
        val c = cos(w); val s = sin(w); val alpha = s / 2.0 * sqrt(2.0); val b = 2.0 * sqrt(A) * alpha
        val a0 = (A + 1.0) + (A - 1.0) * c + b
        b0 = A * ((A + 1.0) - (A - 1.0) * c + b) / a0; b1 = 2.0 * A * ((A - 1.0) - (A + 1.0) * c) / a0
        b2 = A * ((A + 1.0) - (A - 1.0) * c - b) / a0
        a1 = -2.0 * ((A - 1.0) + (A + 1.0) * c) / a0; a2 = ((A + 1.0) + (A - 1.0) * c - b) / a0
    }
    /**
     * This mirrors lowShelf with the sign of the cos terms flipped, so the gain applies toward
     * Nyquist instead of DC.
     */
    fun highShelf(fs: Double, f0: Double, db0: Double) {
        val f = clampFreq(fs, f0); val db = clampDb(db0)
        val A = 10.0.pow(db / 40.0); val w = 2.0 * PI * min(f, fs * 0.45) / fs
        val c = cos(w); val s = sin(w); val alpha = s / 2.0 * sqrt(2.0); val b = 2.0 * sqrt(A) * alpha
        val a0 = (A + 1.0) - (A - 1.0) * c + b
        b0 = A * ((A + 1.0) + (A - 1.0) * c + b) / a0; b1 = -2.0 * A * ((A - 1.0) + (A + 1.0) * c) / a0
        b2 = A * ((A + 1.0) + (A - 1.0) * c - b) / a0
        a1 = 2.0 * ((A - 1.0) - (A + 1.0) * c) / a0; a2 = ((A + 1.0) - (A - 1.0) * c - b) / a0
    }
    /** Один отсчёт через фильтр (транспонированная Direct Form II). */
    fun process(x: Double): Double {
        // The output uses the previous z1, and then the state advances for the next sample.
        val y = b0 * x + z1
        // z1 must be computed before z2 is overwritten, because it needs the old z2.
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }
    fun reset() { z1 = 0.0; z2 = 0.0 }

    /** Копирует коэффициенты и delay-line из o. */
    fun copyFrom(o: Biquad) {
        b0=o.b0; b1=o.b1; b2=o.b2; a1=o.a1; a2=o.a2
        z1=o.z1; z2=o.z2
    }

    /** Копирует только коэффициенты (не трогая delay-line). */
    fun coefFrom(o: Biquad) {
        // Keeps this filter's own z1/z2, so it continues from its own history with the new
        // response.
        b0=o.b0; b1=o.b1; b2=o.b2; a1=o.a1; a2=o.a2
    }

    /** Возвращает true если коэффициенты совпадают с o. */
    fun sameCoef(o: Biquad): Boolean =
        b0 == o.b0 && b1 == o.b1 && b2 == o.b2 && a1 == o.a1 && a2 == o.a2

    /**
     * The caller passes cos/sin of w and 2w, so one trig evaluation can serve many filters at the
     * same frequency; the result is |B/A|² as a linear ratio.
     */
    fun mag2(c1: Double, s1: Double, c2: Double, s2: Double): Double {
        // |B/A|² via explicit complex arithmetic
        val nr = b0 + b1 * c1 + b2 * c2
        val ni = -(b1 * s1 + b2 * s2)
        val dr = 1.0 + a1 * c1 + a2 * c2
        val di = -(a1 * s1 + a2 * s2)
        val n2 = nr * nr + ni * ni; val d2 = dr * dr + di * di
        return n2 / d2.coerceAtLeast(1e-30)
    }
    /** Amplitude response in dB at frequency f (fs sample rate). */
    fun magDb(fs: Double, f: Double): Double {
        // Same evaluation as mag2, but it computes its own trig and returns decibels; f = fs/4
        // gives w = π/2. A zero numerator yields negative infinity.
        val w = 2.0 * PI * f / fs
        val c1 = cos(w); val s1 = sin(w); val c2 = cos(2.0 * w); val s2 = sin(2.0 * w)
        val nr = b0 + b1 * c1 + b2 * c2; val ni = -(b1 * s1 + b2 * s2)
        val dr = 1.0 + a1 * c1 + a2 * c2; val di = -(a1 * s1 + a2 * s2)
        return 10.0 * log10((nr * nr + ni * ni) / max(1e-18, dr * dr + di * di))
    }
}
