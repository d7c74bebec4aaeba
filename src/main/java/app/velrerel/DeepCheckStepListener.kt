package app.velrerel

// передаёт статус глубокой проверки в UI-поток
class DeepCheckStepListener(private val activity: MainActivity) : (String) -> Unit {
    /**
     * learnBusy and the redraw are only touched on the UI thread.
     */
    override fun invoke(s: String) { activity.runOnUiThread(ShowDeepCheckStepRun(activity, s)) }
}
