package app.velrerel

class LearnTools20Task(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The summary from extract is shown in a dialog on the UI thread.
        val s = DspLearn.extract(activity)
        activity.runOnUiThread(LearnTools20TaskRun(activity, s))
    }
}
