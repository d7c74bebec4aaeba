/*
 * Sorts indexed changes by a score, highest first, because b's score is passed to compareValues
 * before a's.
 */
package app.velrerel

class RankCompareByDescendingComparator(
    private val regex: Regex
) : Comparator<IndexedValue<DspLearn.Change>> {
  /**
   * Score: 4 if guessCh finds something, 2 if the regex matches the key, 1 if old and new both
   * pass rank$num, plus rank$how; regex match with numeric values gives 3 plus rank$how.
   */
  override fun compare(
      a: IndexedValue<DspLearn.Change>,
      b: IndexedValue<DspLearn.Change>
  ) = compareValues(
      (if (DspLearn.guessCh(b.value) != null) 4 else 0) +
          (if (regex.containsMatchIn(b.value.key)) 2 else 0) +
          (if (DspLearn.`rank$num`(b.value.old) && DspLearn.`rank$num`(b.value.new)) 1 else 0) +
          DspLearn.`rank$how`(b.value.key),
      (if (DspLearn.guessCh(a.value) != null) 4 else 0) +
          (if (regex.containsMatchIn(a.value.key)) 2 else 0) +
          (if (DspLearn.`rank$num`(a.value.old) && DspLearn.`rank$num`(a.value.new)) 1 else 0) +
          DspLearn.`rank$how`(a.value.key))
}
