/*
 * Clears the stored DspLearn.before snapshot on click, then calls show(activity).
 */
package app.velrerel

import android.view.View

internal class CancelSnapshotClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) { DspLearn.before = null; show(activity) }
}
