/*
 * Click handler that clears DspLearn's candidates first and then calls show, so the screen is
 * redrawn from the cleared state.
 */
package app.velrerel

import android.view.View

class ClearCandidatesClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        DspLearn.clearCand(activity)
        show(activity)
    }
}
