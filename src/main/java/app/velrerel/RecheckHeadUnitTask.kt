/*
 * Parameterless task that runs DspLearn.detect with the activity.
 */
package app.velrerel

internal class RecheckHeadUnitTask(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() { DspLearn.detect(activity) }
}
