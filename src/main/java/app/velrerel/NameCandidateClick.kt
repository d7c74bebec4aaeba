/*
 * Opens a dialog that lists the L.t translations of KNOB_NAMES, and NameCandidateDialogClick
 * handles the pick for this change.
 */
package app.velrerel

import android.view.View

internal class NameCandidateClick(private val activity: MainActivity, private val ch: DspLearn.Change) : (View) -> Unit {
    override fun invoke(v: View) {
        AppAlert(activity).setTitle(L.t("Что это за настройка?"))
            .setItems(activity.KNOB_NAMES.map { L.t(it) }.toTypedArray(), NameCandidateDialogClick(activity, ch))
            .show()
    }
}
