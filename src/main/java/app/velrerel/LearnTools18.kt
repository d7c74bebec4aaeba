package app.velrerel

/**
 * Same adapter as LearnTools17: wraps L.t so it can be passed as a function value.
 */
object LearnTools18 : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence {
        return L.t(s)
    }
}
