package app.velrerel

import android.view.View

// кнопка «сравнить»
internal class UiLearnKtLearnTools25(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        // Same finish step as UiLearnKtLearnTools24, only the status text differs.
        learnBg(activity, "Сравниваю до и после…", UiLearnKtLearnTools25Run(activity))
    }
}
