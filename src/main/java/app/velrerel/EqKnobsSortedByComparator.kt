/*
 * Orders pairs by their Double first element only, ignoring the second.
 */
package app.velrerel

class EqKnobsSortedByComparator<T> : Comparator<Pair<Double, T>> {
  override fun compare(a: Pair<Double, T>, b: Pair<Double, T>): Int {
    return compareValues(a.first, b.first)
  }
}
