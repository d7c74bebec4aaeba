/*
 * Builds the archive with DspLearn.packZip. It then posts ShowPackedArchiveRun to the UI thread,
 * because dialogs must be shown there.
 */
package app.velrerel

class PackArchiveTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val s = DspLearn.packZip(activity)
        activity.runOnUiThread(ShowPackedArchiveRun(activity, s))
    }
}
