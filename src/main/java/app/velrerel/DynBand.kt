/*
 * Immutable holder of one band's settings; the detector fields have defaults, so callers may omit
 * them.
 */
package app.velrerel

class DynBand(
    val f: Double,
    val q: Double,
    val det: Int,
    val thr: Double,
    val ratio: Double,
    val range: Double,
    val atk: Double,
    val rel: Double,
    val detF: Double = 0.0,
    val detQ: Double = 0.8,
    val curve: Boolean = false
) {
  /**
   * Codes 0, 1 and 2 for det.
   */
  companion object {
    const val REL = 0
    const val ABS = 1
    const val WIDE = 2
  }
}
