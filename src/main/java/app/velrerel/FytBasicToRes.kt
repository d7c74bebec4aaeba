/*
 * Wraps fytBasicToRes with the activity as a (Boolean) -> Unit callback.
 */
package app.velrerel

class FytBasicToRes(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        fytBasicToRes(activity, v)
    }
}
