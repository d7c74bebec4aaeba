package app.velrerel

import android.view.View

internal class UiLearnKtLearnTools24(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // learnBg receives the status text and the step that finishes learning.
        learnBg(activity, "Фотографирую настройки системы…", UiLearnKtLearnTools24Run(activity))
    }
}
