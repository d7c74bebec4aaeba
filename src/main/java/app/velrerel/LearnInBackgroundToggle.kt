/*
 * Boolean callback that stores the flag through DspLearn.setBg, then calls show(activity).
 */
package app.velrerel

internal class LearnInBackgroundToggle(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        DspLearn.setBg(activity, b); show(activity)
    }
}
