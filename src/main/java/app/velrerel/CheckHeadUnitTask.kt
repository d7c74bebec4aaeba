/*
 * Runs the head-unit check by passing the activity to DspLearn.detect when invoked.
 */
package app.velrerel

class CheckHeadUnitTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        DspLearn.detect(activity)
    }
}
