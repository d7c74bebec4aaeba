/*
 * Turns equalizer text into 31 gains in dB, one for each ISO31 frequency, each clamped to ±24.
 * parse first looks for a GraphicEQ line of frequency/gain pairs and resamples it with
 * Params.interpLog. Failing that, it calls parametric to read a preamp and ON filter lines, then
 * curve sums each filter's biquad response on top of the preamp. F holds one filter, and pack and
 * unpack turn filter lists into and back from a compact semicolon-separated string.
 */
package app.velrerel

import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

object AutoEq {
    fun parse(text: String): DoubleArray? {
        // Decimal commas become dots so that "1,5" parses, but any comma used as a separator also
        // becomes a dot.
        val t = text.replace(',', '.')
        Regex("""GraphicEQ:\s*(.+)""", RegexOption.IGNORE_CASE).find(t)?.let {
            val pts = it.groupValues[1].split(';').mapNotNull { s ->
                val p = s.trim().split(Regex("\\s+"))
                if (p.size >= 2) {
                    val f = p[0].toDoubleOrNull() ?: return@mapNotNull null
                    val g = p[1].toDoubleOrNull() ?: return@mapNotNull null
                    Pair(f, g)
                } else null
            }.filter { p -> p.first > 0.0 }.sortedBy { p -> p.first }
            // A GraphicEQ line with fewer than two usable points returns null without trying the
            // parametric format.
            if (pts.size < 2) return null
            val fs = pts.map { p -> p.first }.toDoubleArray()
            val gs = pts.map { p -> p.second }.toDoubleArray()
            return DoubleArray(31) { i -> Params.interpLog(fs, gs, ISO31[i]).coerceIn(-24.0, 24.0) }
        }
        val pf = parametric(t) ?: return null
        return curve(pf.first, pf.second)
    }

    fun parametric(text: String): Pair<Double, List<F>>? {
        val t = text.replace(',', '.')
        // A missing or unreadable preamp counts as 0 dB.
        val pre = Regex("""Preamp:\s*(-?[0-9.]+)""", RegexOption.IGNORE_CASE).find(t)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
        val filts = Regex("""Filter\s*\d*:\s*ON\s+([A-Z]+)\s+Fc\s+([0-9.]+)\s*Hz\s+Gain\s+(-?[0-9.]+)\s*dB(?:\s+Q\s+([0-9.]+))?""", RegexOption.IGNORE_CASE)
            .findAll(t)
            .map { m ->
                val ty = m.groupValues[1].uppercase()
                // Types starting with LS map to 'L' and types starting with HS map to 'H'; all
                // others, such as PK, map to 'P'. A missing Q becomes 0.707, so "Filter 1: ON LSC
                // Fc 105 Hz Gain 6.2 dB" gives F('L', 105.0, 6.2, 0.707).
                F(
                    when {
                        ty.startsWith("LS") -> 'L'
                        ty.startsWith("HS") -> 'H'
                        else -> 'P'
                    },
                    m.groupValues[2].toDouble(),
                    m.groupValues[3].toDouble(),
                    m.groupValues[4].toDoubleOrNull() ?: 0.707
                )
            }
            .toList()
        // With no matching filter lines, parse also returns null.
        if (filts.isEmpty()) return null
        return Pair(pre, filts)
    }

    class F(val type: Char, val fc: Double, val g: Double, val q: Double)

    fun unpack(s: String): List<F> = s.split(';').mapNotNull { x ->
        if (x.length < 2) return@mapNotNull null
        /**
         * Each entry is one type character followed by fc:g:q, so "P1000.0:-3.0:1.41" gives F('P',
         * 1000.0, -3.0, 1.41); entries that are too short or not numeric are skipped.
         */
        val p = x.substring(1).split(':')
        if (p.size < 3) return@mapNotNull null
        runCatching { F(x[0], p[0].toDouble(), p[1].toDouble(), p[2].toDouble()) }.getOrNull()
    }

    fun pack(fl: List<F>): String = fl.joinToString(";") { "${it.type}${it.fc}:${it.g}:${it.q}" }

    // Sums the filter responses at the 31 ISO band centres on top of the preamp gain.
    fun curve(pre: Double, fl: List<F>, fs: Double = 48000.0): DoubleArray =
        DoubleArray(31) { i ->
            var d = pre
            fl.forEach { f ->
                d += biquadDb(
                    when (f.type) {
                        'H' -> "HSC"
                        'L' -> "LSC"
                        else -> "PK"
                    },
                    f.fc, f.g, f.q, ISO31[i], fs
                )
            }
            // Clamping happens after all filters are summed, so a single band can exceed ±24
            // before the clamp.
            d.coerceIn(-24.0, 24.0)
        }

    // Gain in dB of a shelf or peaking biquad, evaluated at frequency f.
    private fun biquadDb(type: String, f0: Double, g: Double, q: Double, f: Double, fs: Double): Double {
        // For g = 6 dB, a = 10^0.15 ≈ 1.41; at g = 0, a = 1 and the peaking numerator equals the
        // denominator, giving 0 dB.
        val a = Math.pow(10.0, g / 40)
        val w = 2 * Math.PI * f0 / fs
        val c = cos(w)
        val s = sin(w)
        val alpha = s / (2 * q)
        val b: DoubleArray; val ac: DoubleArray
        when (type) {
            "HSC", "HS" -> {
                b = doubleArrayOf(a * ((a + 1) + (a - 1) * c + 2 * sqrt(a) * alpha),
                    -2 * a * ((a - 1) + (a + 1) * c),
                    a * ((a + 1) + (a - 1) * c - 2 * sqrt(a) * alpha))
                ac = doubleArrayOf((a + 1) - (a - 1) * c + 2 * sqrt(a) * alpha,
                    2 * ((a - 1) - (a + 1) * c),
                    (a + 1) - (a - 1) * c - 2 * sqrt(a) * alpha)
            }
            "LSC", "LS" -> {
                b = doubleArrayOf(a * ((a + 1) - (a - 1) * c + 2 * sqrt(a) * alpha),
                    2 * a * ((a - 1) - (a + 1) * c),
                    a * ((a + 1) - (a - 1) * c - 2 * sqrt(a) * alpha))
                ac = doubleArrayOf((a + 1) + (a - 1) * c + 2 * sqrt(a) * alpha,
                    -2 * ((a - 1) + (a + 1) * c),
                    (a + 1) + (a - 1) * c - 2 * sqrt(a) * alpha)
            }
            else -> {
                b = doubleArrayOf(1 + alpha * a, -2 * c, 1 - alpha * a)
                ac = doubleArrayOf(1 + alpha / a, -2 * c, 1 - alpha / a)
            }
        }
        val w2 = 2 * Math.PI * f / fs
        // Returns the squared magnitude of cc[0] + cc[1]z⁻¹ + cc[2]z⁻² at z = e^(j·ww).
        fun mag2(ww: Double, cc: DoubleArray): Double {
            val re = cc[0] + cc[1] * cos(ww) + cc[2] * cos(2 * ww)
            val im = -cc[1] * sin(ww) - cc[2] * sin(2 * ww)
            return re * re + im * im
        }
        // Taking the ratio cancels the common a0 scale, so the coefficients never need
        // normalizing, and 10·log10 of a power ratio gives dB.
        return 10 * log10(mag2(w2, b) / mag2(w2, ac))
    }
}
