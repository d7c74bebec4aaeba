package app.velrerel

/**
 * Same adapter as HeadUnitSignTranslator: wraps L.t so it can be passed as a function value.
 */
object NotHeadUnitSignTranslator : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence {
        return L.t(s)
    }
}
