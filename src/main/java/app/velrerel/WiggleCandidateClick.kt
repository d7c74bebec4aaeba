package app.velrerel

import android.view.View

internal class WiggleCandidateClick(
    private val activity: MainActivity,
    private val ch: DspLearn.Change,
) : (View) -> Unit {
    override fun invoke(w: View) {
        // Unlike WiggleChangeClick, no listening hint is shown before wiggling.
        DspLearn.wiggle(activity, ch, WiggleCandidateDone(activity))
    }
}
