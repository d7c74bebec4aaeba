package app.velrerel

import android.view.View

internal class UiLearnKtLearnTools3(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // learnBg receives a checking status and a step that runs detect.
        learnBg(activity, "Проверяю…", UiLearnKtLearnTools3Run(activity))
    }
}
