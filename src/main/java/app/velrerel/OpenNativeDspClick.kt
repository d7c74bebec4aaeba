/*
 * On click, starts the given Intent from the activity. runCatching swallows any launch failure,
 * such as no app handling the intent.
 */
package app.velrerel

import android.content.Intent
import android.view.View

class OpenNativeDspClick(
    private val activity: MainActivity,
    private val launch: Intent
) : (View) -> Unit {
    override fun invoke(it: View) {
        runCatching { activity.startActivity(launch) }
    }
}
