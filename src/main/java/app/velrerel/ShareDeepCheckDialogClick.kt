/*
 * Dialog button listener that ignores which button was pressed and calls activity.shareZip.
 */
package app.velrerel

import android.content.DialogInterface

internal class ShareDeepCheckDialogClick(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) { activity.shareZip() }
}
