package app.velrerel

// Преобразователь Гильберта на двух цепочках из 4 all-pass секций каждая:
// выходы двух ветвей сдвинуты по фазе друг относительно друга примерно на 90°.
internal class Hilbert {
    /**
     * Coefficients are used squared.
     */
    private val ca = doubleArrayOf(0.6923878, 0.9360654322959, 0.9882295226860,
        0.9987488452737).map { it * it }
    private val cb = doubleArrayOf(0.4021921162426, 0.8561710882420,
        0.9722909545651, 0.9952884791278).map { it * it }
    private val xa = Array(4) { DoubleArray(2) }; private val ya = Array(4) { DoubleArray(2) }
    private val xb = Array(4) { DoubleArray(2) }; private val yb = Array(4) { DoubleArray(2) }
    private var aDelay = 0.0   // выход первой ветви, задержанный на один отсчёт
    private fun stage(c: List<Double>, xs: Array<DoubleArray>, ys: Array<DoubleArray>, s0: Double): Double {
        var x0 = s0; for (i in 0 until 4) {
            val x = xs[i]; val y = ys[i]
            // One all-pass section in z^-2: x[1] and y[1] hold values two samples back.
            val y0 = c[i] * (y[1] + x0) - x[1]
            x[1] = x[0]; x[0] = x0; y[1] = y[0]; y[0] = y0; x0 = y0
        }
        return x0
    }
    /**
     * Zeroes every section and the delay, so the next output starts from silence.
     */
    fun reset() { for (i in 0 until 4) { xa[i].fill(0.0); ya[i].fill(0.0); xb[i].fill(0.0); yb[i].fill(0.0) }; aDelay = 0.0 }
    // out[0] — первая ветвь с задержкой на один отсчёт, out[1] — вторая ветвь.
    fun process(x: Double, out: DoubleArray) {
        // The one-sample delay on the first branch is part of the 90° pairing.
        val v = stage(ca, xa, ya, x); out[0] = aDelay; aDelay = v
        out[1] = stage(cb, xb, yb, x)
    }
}
