/*
 * Turns the chosen item index w into its untranslated KNOB_NAMES key, matched by list order, and
 * passes it with the change to learnKnob.
 */
package app.velrerel

import android.content.DialogInterface

internal class NameChangeDialogClick(
    private val activity: MainActivity,
    private val ch: DspLearn.Change,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        val key = activity.KNOB_NAMES[w]
        activity.learnKnob(key, ch)
    }
}
