/*
 * Passes learnBg a starting message and a block that runs DspLearn.deep, sends each progress text
 * to DeepCheckStepListener, and then shows the result with ShowDeepCheckResultRun through runOnUiThread.
 */
package app.velrerel

class LearnDeepTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        learnBg(activity, "Глубокая проверка: запускаю…") {
            val s = DspLearn.deep(activity, DeepCheckStepListener(activity))
            activity.runOnUiThread(ShowDeepCheckResultRun(activity, s))
        }
    }
}
