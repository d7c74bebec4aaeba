/*
 * Click handler that ignores the clicked view and passes learnBg a status text and a new
 * CheckHeadUnitTask for the activity.
 */
package app.velrerel

import android.view.View

class CheckHeadUnitClick(private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        learnBg(activity, "Проверяю чипы, DSP-приложения, микшер и права…", CheckHeadUnitTask(activity))
    }
}
