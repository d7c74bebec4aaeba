/*
 * Formats a frequency in Hz as a short label: 2000 gives "2k", 1500 gives "1.5k" and 250.0 gives
 * "250".
 */
package app.velrerel

fun fmtF(f: Double) = when {
    f >= 1000 && f % 1000.0 == 0.0 -> "${(f / 1000).toInt()}k"
    f >= 1000 -> "%.2gk".format(java.util.Locale.US, f / 1000).replace(".0k", "k")
    f % 1.0 == 0.0 -> f.toInt().toString()
    else -> f.toString()
}
