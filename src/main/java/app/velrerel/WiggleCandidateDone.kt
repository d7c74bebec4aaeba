/*
 * Completion callback for a candidate wiggle that shows a tip asking to confirm.
 */
package app.velrerel

internal class WiggleCandidateDone(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        Tip.show(activity, L.t("Звук менялся? Тогда подтверди"))
    }
}
