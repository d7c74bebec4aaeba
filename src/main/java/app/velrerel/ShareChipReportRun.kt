/*
 * Shares the packed chip report ZIP through the system chooser. If packing gave no URI, it instead
 * shows a tip naming where the plain text report lies.
 */
package app.velrerel

import android.content.Intent
import android.net.Uri

class ShareChipReportRun(private val uri: Uri?, private val activity: MainActivity) : Runnable {
    override fun run() {
        // A null uri means zipping failed, so the tip points to the text file path instead.
        if (uri == null) {
            Tip.show(
                activity,
                L.t("ZIP не получился:") + " Download/VelreRel_DSP/VelreRel_AK7604.txt"
            )
            return
        }
        // The read-permission flag lets the chosen app open the content URI. runCatching keeps a
        // failed launch from crashing the UI thread.
        runCatching {
            activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    L.t("Отправить отчёт")
                )
            )
        }
    }
}
