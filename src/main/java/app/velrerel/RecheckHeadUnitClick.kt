package app.velrerel

import android.view.View

internal class RecheckHeadUnitClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // learnBg receives a checking status and a step that runs detect.
        learnBg(activity, "Проверяю…", RecheckHeadUnitTask(activity))
    }
}
