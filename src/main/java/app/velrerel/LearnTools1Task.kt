package app.velrerel

class LearnTools1Task(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The Uri may be null; LearnTools1TaskRun handles that on the UI thread.
        val uri = DevReport.pack(activity)
        activity.runOnUiThread(LearnTools1TaskRun(uri, activity))
    }
}
