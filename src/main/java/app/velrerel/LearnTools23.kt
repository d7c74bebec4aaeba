package app.velrerel

import android.view.View

class LearnTools23(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // Shares straight away without packing a new archive first, unlike LearnTools22.
        activity.shareZip()
    }
}
