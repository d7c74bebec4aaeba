/*
 * Passes learnBg a starting message and a block that runs DspLearn.deep, sends each progress text
 * to learnProgress, and then shows the result with learnResult through runOnUiThread.
 */
package app.velrerel

class LearnDeepTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        learnBg(activity, "Глубокая проверка: запускаю…") {
            val s = DspLearn.deep(activity) { t -> learnProgress(activity, t) }
            activity.runOnUiThread {
                learnResult(activity, s)
            }
        }
    }
}
