package app.velrerel

import android.view.View

class LearnTools13(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // Click handler that starts AK7604 report packing through learnBg with a progress message.
        learnBg(activity, "Пакую в ZIP…", LearnTools13Task(activity))
    }
}
