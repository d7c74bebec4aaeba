/*
 * Click handler that passes its stored knob name and change to activity.learnKnob.
 */
package app.velrerel

import android.view.View

internal class ConfirmChangeClick(
    private val activity: MainActivity,
    private val knobName: String,
    private val ch: DspLearn.Change,
) : (View) -> Unit {
    override fun invoke(v: View) { activity.learnKnob(knobName, ch) }
}
