package app.velrerel

internal class CompareSnapshotTask(private val activity: MainActivity) : Function0<Unit> {
    /**
     * Same as FinishSnapshotTask: finish first, then drop before.
     */
    override fun invoke() { DspLearn.finish(activity); DspLearn.before = null }
}
