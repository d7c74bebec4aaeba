/*
 * Drops the candidate keyed by ch.key through DspLearn.dropCand, then calls show(activity).
 */
package app.velrerel

import android.view.View

internal class DropCandidateClick(private val activity: MainActivity, private val ch: DspLearn.Change) : (View) -> Unit {
    override fun invoke(v: View) {
        DspLearn.dropCand(activity, ch.key); show(activity)
    }
}
