package app.velrerel

/** Сортировка пар PV по частоте (первый элемент) по возрастанию. */
class ParamsPvFromTextComparator : Comparator<DoubleArray> {
    /**
     * Only element 0 is compared, so each array needs at least one element. Equal frequencies
     * count as equal.
     */
    override fun compare(a: DoubleArray, b: DoubleArray): Int = a[0].compareTo(b[0])
}
