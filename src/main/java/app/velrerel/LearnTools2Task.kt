package app.velrerel

class LearnTools2Task(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Runs detection only. Nothing from this task is posted back to the UI thread.
        DspLearn.detect(activity)
    }
}
