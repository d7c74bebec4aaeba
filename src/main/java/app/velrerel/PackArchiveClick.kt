/*
 * On click, runs PackArchiveTask through learnBg with a "packing into ZIP" progress message.
 */
package app.velrerel

import android.view.View

class PackArchiveClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        learnBg(activity, "Пакую в ZIP…", PackArchiveTask(activity))
    }
}
