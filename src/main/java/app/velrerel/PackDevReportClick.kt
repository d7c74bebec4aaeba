/*
 * On click, hands PackDevReportTask to learnBg with a "collecting report" progress message.
 */
package app.velrerel

import android.view.View

class PackDevReportClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        learnBg(activity, "Собираю отчёт…", PackDevReportTask(activity))
    }
}
