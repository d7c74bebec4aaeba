package app.velrerel

class LearnTools13Task(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // packReport may return null; LearnTools13TaskRun reports that case as a failure.
        val uri = Ak7604.packReport(activity)
        activity.runOnUiThread(LearnTools13TaskRun(uri, activity))
    }
}
