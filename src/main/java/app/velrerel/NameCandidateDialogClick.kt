/*
 * Maps the picked dialog index to its untranslated KNOB_NAMES entry, which lines up because the
 * dialog lists them in order, then calls learnKnob.
 */
package app.velrerel

import android.content.DialogInterface

internal class NameCandidateDialogClick(
    private val activity: MainActivity,
    private val ch: DspLearn.Change,
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        val key = activity.KNOB_NAMES[w]
        activity.learnKnob(key, ch)
    }
}
