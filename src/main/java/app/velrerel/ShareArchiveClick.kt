package app.velrerel

import android.view.View

class ShareArchiveClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // Shares straight away without packing a new archive first, unlike PackArchiveClick.
        activity.shareZip()
    }
}
