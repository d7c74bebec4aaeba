/*
 * On click, runs PackChipReportTask through learnBg, showing the same ZIP-packing message as the
 * archive button.
 */
package app.velrerel

import android.view.View

class SendChipReportClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        learnBg(activity, "Пакую в ZIP…", PackChipReportTask(activity))
    }
}
