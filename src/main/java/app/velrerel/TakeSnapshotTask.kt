/*
 * Calls DspLearn.start for the activity. Unlike the pack tasks, it posts nothing back to the UI
 * thread.
 */
package app.velrerel

class TakeSnapshotTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        DspLearn.start(activity)
    }
}
