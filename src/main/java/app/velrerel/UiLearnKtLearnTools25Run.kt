package app.velrerel

internal class UiLearnKtLearnTools25Run(private val activity: MainActivity) : Function0<Unit> {
    /**
     * Same as UiLearnKtLearnTools24Run: finish first, then drop before.
     */
    override fun invoke() { DspLearn.finish(activity); DspLearn.before = null }
}
