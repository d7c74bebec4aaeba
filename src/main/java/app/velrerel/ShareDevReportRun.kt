/*
 * Runs on the UI thread after dev-report packing. A null uri shows a failure tip. Otherwise it
 * confirms the save folder and calls shareZip, which is not given the uri.
 */
package app.velrerel

import android.net.Uri

class ShareDevReportRun(private val uri: Uri?, private val activity: MainActivity) : Runnable {
    override fun run() {
        if (uri == null) {
            Tip.show(
                activity,
                L.t("ZIP не получился")
            )
            return
        }
        Tip.show(
            activity,
            L.t("Сохранено: Download/VelreRel_DSP")
        )
        activity.shareZip()
    }
}
