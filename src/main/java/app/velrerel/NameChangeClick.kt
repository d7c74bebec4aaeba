/*
 * Opens the same naming dialog as NameCandidateClick, listing the L.t translations of KNOB_NAMES
 * in order, with NameChangeDialogClick handling the pick.
 */
package app.velrerel

import android.view.View

// выбрать правильную настройку
internal class NameChangeClick(private val activity: MainActivity, private val ch: DspLearn.Change) : (View) -> Unit {
    override fun invoke(v: View) {
        AppAlert(activity).setTitle(L.t("Что это за настройка?"))
            .setItems(activity.KNOB_NAMES.map { L.t(it) }.toTypedArray(), NameChangeDialogClick(activity, ch))
            .show()
    }
}
