/*
 * Runs DspLearn.finish for the activity, and only afterwards clears DspLearn.before.
 */
package app.velrerel

internal class FinishSnapshotTask(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() { DspLearn.finish(activity); DspLearn.before = null }
}
