/*
 * Shows a tip that the value will toggle back and forth twice, then runs DspLearn.wiggle with
 * WiggleChangeDone as its callback.
 */
package app.velrerel

import android.view.View

// потрясти кандидат
internal class WiggleChangeClick(private val activity: MainActivity, private val ch: DspLearn.Change) : (View) -> Unit {
    override fun invoke(v: View) {
        Tip.show(activity, L.t("Слушай: значение 2 раза переключится туда-обратно"))
        DspLearn.wiggle(activity, ch, WiggleChangeDone(activity))
    }
}
