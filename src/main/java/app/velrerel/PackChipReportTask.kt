package app.velrerel

class PackChipReportTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // packReport may return null; ShareChipReportRun reports that case as a failure.
        val uri = Ak7604.packReport(activity)
        activity.runOnUiThread(ShareChipReportRun(uri, activity))
    }
}
