package app.velrerel

import android.view.View

internal class ConfirmCandidateClick(
    private val activity: MainActivity,
    private val knobName: String,
    private val ch: DspLearn.Change,
) : (View) -> Unit {
    /**
     * Same as ConfirmChangeClick: learns ch under the given name.
     */
    override fun invoke(v: View) { activity.learnKnob(knobName, ch) }
}
