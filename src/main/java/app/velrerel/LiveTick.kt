package app.velrerel

import android.graphics.Rect
import android.view.View

// Ticker vizual: invalidează view-ul la fiecare `ms` cât timp e atașat și vizibil
class LiveTick(private val v: View, private val ms: Long = 40) : Runnable {
    private val r = Rect()
    override fun run() {
        if (!v.isAttachedToWindow) return   // se oprește singur la dismiss
        // The loop keeps rescheduling while hidden but only redraws when visible.
        if (v.windowVisibility == View.VISIBLE && v.getLocalVisibleRect(r)) v.invalidate()
        v.postDelayed(this, ms)
    }
    /**
     * Clearing first keeps a second start from running two chains.
     */
    fun start() { v.removeCallbacks(this); v.postDelayed(this, ms) }
    fun stop() { v.removeCallbacks(this) }
}
