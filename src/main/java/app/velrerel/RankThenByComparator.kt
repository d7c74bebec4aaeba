/*
 * Wraps a comparator and breaks its ties by each change's index, so equal-scoring changes keep
 * their incoming order.
 */
package app.velrerel

class RankThenByComparator(
    private val thisThenBy: Comparator<IndexedValue<DspLearn.Change>>
) : Comparator<IndexedValue<DspLearn.Change>> {
  override fun compare(
      a: IndexedValue<DspLearn.Change>,
      b: IndexedValue<DspLearn.Change>
  ): Int {
    val c = thisThenBy.compare(a, b)
    return if (c == 0) {
      // Stable sort (keeps original ranking order)
      compareValues(a.index, b.index)
    } else c
  }
}
