package app.velrerel

class PackDevReportTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The Uri may be null; ShareDevReportRun handles that on the UI thread.
        val uri = DevReport.pack(activity)
        activity.runOnUiThread(ShareDevReportRun(uri, activity))
    }
}
