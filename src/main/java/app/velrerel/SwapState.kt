/*
 * Holds shared mutable state: a generation counter and one optional View.
 */
package app.velrerel

import android.view.View

object SwapState {
    @JvmStatic var gen = 0
    @JvmStatic var top: View? = null
}
