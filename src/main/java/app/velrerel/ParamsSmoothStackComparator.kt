package app.velrerel

/** Сортировка пар по второму значению по убыванию. */
class ParamsSmoothStackComparator : Comparator<Pair<*, Double>> {
    /**
     * b is compared with a, so larger second values come first.
     */
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int =
        b.second.compareTo(a.second)
}
