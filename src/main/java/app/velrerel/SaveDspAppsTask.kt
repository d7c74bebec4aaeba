/*
 * Runs DspLearn.extract and then posts its result text to the UI thread, where it is shown in a
 * dialog.
 */
package app.velrerel

class SaveDspAppsTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val s = DspLearn.extract(activity)
        activity.runOnUiThread(ShowSavedDspAppsRun(activity, s))
    }
}
