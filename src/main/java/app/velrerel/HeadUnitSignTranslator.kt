/*
 * Stateless function object that translates a string by passing it to L.t.
 */
package app.velrerel

object HeadUnitSignTranslator : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence {
        return L.t(s)
    }
}
