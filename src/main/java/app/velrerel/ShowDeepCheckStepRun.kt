/*
 * Replaces activity.learnBusy with state and calls show(activity), but only if learnBusy is
 * non-empty and differs from state.
 */
package app.velrerel

internal class ShowDeepCheckStepRun(
    private val activity: MainActivity,
    private val state: String,
) : Runnable {
    override fun run() {
        if (activity.learnBusy.isNotEmpty() && activity.learnBusy != state) {
            activity.learnBusy = state
            show(activity)
        }
    }
}
