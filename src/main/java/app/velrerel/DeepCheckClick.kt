/*
 * Click handler that hands straight off to the supplied runDeep callback and ignores the view.
 */
package app.velrerel

import android.view.View

class DeepCheckClick(private val runDeep: () -> Unit) : (View) -> Unit {
    override fun invoke(it: View) {
        runDeep()
    }
}
