/*
 * Click handler that forwards to the activity's akProbeAsk and ignores the clicked view.
 */
package app.velrerel

import android.view.View

class ProbeChipClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        activity.akProbeAsk()
    }
}
