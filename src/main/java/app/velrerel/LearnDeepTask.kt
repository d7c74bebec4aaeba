/*
 * Passes learnBg a starting message and a block that runs DspLearn.deep, sends each progress text
 * to UiLearnKtLearnTools, and then shows the result with UiLearnKtLearnToolsDeepRun through runOnUiThread.
 */
package app.velrerel

class LearnDeepTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        learnBg(activity, "Глубокая проверка: запускаю…") {
            val s = DspLearn.deep(activity, UiLearnKtLearnTools(activity))
            activity.runOnUiThread(UiLearnKtLearnToolsDeepRun(activity, s))
        }
    }
}
