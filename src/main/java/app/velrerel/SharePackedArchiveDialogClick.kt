/*
 * Dialog button listener that calls activity.shareZip, whichever dialog or button fired it.
 */
package app.velrerel

import android.content.DialogInterface

class SharePackedArchiveDialogClick(private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, i: Int) {
        activity.shareZip()
    }
}
