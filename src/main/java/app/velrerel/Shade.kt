/*
 * Keeps the panel's position as one fraction p, where 0 is stowed with only its bottom peek pixels
 * showing and 1 is open. The put method turns p into the panel's translationY, the scrim's alpha
 * and visibility, and the card's elevation. settle animates p to an end state, while touches go
 * through onInterceptTouchEvent to dragBegin, dragMove and dragEnd, and dragEnd hands off to
 * settle. The open flag and onState change only inside settle and setOpenNow.
 */
package app.velrerel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

// Pull-down sheet: the panel slides down from the top over a dimming scrim;
// a drag up or a tap on the scrim stows it again.
class Shade(ctx: Context, private val d: Float, val peek: Int, val panel: View, private val card: View) :
    FrameLayout(ctx) {
    /**
     * Fired only by settle, and only when the open state actually changes.
     */
    var onState: ((Boolean) -> Unit)? = null

    var open = false
        private set
    /**
     * Card elevation at full open; it scales linearly with p.
     */
    private val elev = 8 * d
    private val slop = 12 * d
    private val scrim = View(ctx).apply {
        setBackgroundColor(0xFF000000.toInt()); alpha = 0f; visibility = GONE; isClickable = true
        // Ignored during a drag so a drag that ends over the scrim does not also close the sheet.
        setOnClickListener { if (!dragging) settle(false) }
    }
    private var anim: ValueAnimator? = null

    private var dragging = false
    /**
     * True when the touch-down landed where a drag may start.
     */
    private var cand = false
    private var x0 = 0f
    private var y0 = 0f
    /**
     * Position and raw y at drag start; dragMove measures from these.
     */
    private var p0 = 0f
    private var yd = 0f
    private var lastY = 0f
    private var lastT = 0L
    private var vy = 0f

    init {
        addView(scrim, LayoutParams(-1, -1))
        addView(panel, LayoutParams(-1, -2, Gravity.TOP))
    }

    override fun onMeasure(ws: Int, hs: Int) {
        super.onMeasure(ws, hs)
        // The panel is remeasured at full width and at most 92% of the height, e.g. 1840px in a
        // 2000px container.
        if (measuredHeight > 0)
            panel.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((measuredHeight * 0.92f).toInt(), MeasureSpec.AT_MOST)
            )
    }

    override fun onLayout(c: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(c, l, t, r, b)
        // Re-applies the resting position because travel depends on the new panel height; skipped
        // while dragging or animating to avoid a jump.
        if (!dragging && anim == null) put(if (open) 1f else 0f)
    }

    /**
     * For a panel height of 800 and a peek of 120, travel is 680; the floor of 1 avoids dividing
     * by zero before layout.
     */
    private fun travel() = (panel.height - peek).coerceAtLeast(1)

    // 1f = fully open, 0f = stowed.
    fun pos() = (1f + panel.translationY / travel()).coerceIn(0f, 1f)

    private fun put(p: Float) {
        panel.translationY = -(1f - p) * travel()
        scrim.alpha = 0.45f * p
        // The scrim is hidden when nearly stowed, so it stops catching taps.
        scrim.visibility = if (p > 0.002f) VISIBLE else GONE
        card.elevation = elev * p
    }

    fun setOpenNow(o: Boolean) {
        // Jumps straight to the state without animating or calling onState.
        anim?.cancel(); open = o; put(if (o) 1f else 0f)
    }

    fun settle(o: Boolean) {
        anim?.cancel()
        if (open != o) {
            open = o; onState?.invoke(o)
        }
        val p = pos()
        val target = if (o) 1f else 0f
        // Snaps instead of animating when not laid out, under Robolectric, or already within 0.002
        // of the target.
        if (!isLaidOut || Build.FINGERPRINT == "robolectric" || kotlin.math.abs(target - p) < 0.002f) {
            put(target); return
        }
        panel.setLayerType(LAYER_TYPE_HARDWARE, null)
        val a = ValueAnimator.ofFloat(p, target).apply {
            // A full swing takes 300ms; a quarter would take 75ms but is clamped to 140ms.
            duration = (300 * kotlin.math.abs(target - p)).toLong().coerceIn(140, 300)
            interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
            addUpdateListener { put(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(x: Animator) {
                    // Only the current animator clears anim and drops the hardware layer.
                    if (anim == this@apply) {
                        anim = null; panel.setLayerType(LAYER_TYPE_NONE, null)
                    }
                }
            })
        }
        anim = a; a.start()
    }

    fun dragBegin(rawY: Float, t: Long) {
        anim?.cancel(); anim = null; dragging = true
        p0 = pos(); yd = rawY; lastY = rawY; lastT = t; vy = 0f
        panel.setLayerType(LAYER_TYPE_HARDWARE, null)
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    fun dragMove(rawY: Float, t: Long) {
        if (!dragging) return
        // With p0 0 and travel 680, a finger 340px lower gives p 0.5.
        put((p0 + (rawY - yd) / travel()).coerceIn(0f, 1f))
        val dt = (t - lastT).coerceAtLeast(1)
        // Velocity in px/s: 60% new sample, 40% previous, so 20px in 16ms adds 750.
        vy = vy * 0.4f + (rawY - lastY) * 1000f / dt * 0.6f
        lastY = rawY; lastT = t
    }

    fun dragEnd() {
        if (!dragging) return
        dragging = false; panel.setLayerType(LAYER_TYPE_NONE, null)
        val fast = 500 * d
        val p = pos()
        // A fling faster than 500*d px/s opens (down) or closes (up); otherwise the sheet goes to
        // the nearer end.
        settle(if (vy > fast) true else if (vy < -fast) false else p > 0.5f)
    }

    // True if y lies above the panel's currently visible bottom edge.
    private fun inPanel(y: Float) = y < panel.bottom + panel.translationY

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // When open, a drag may start anywhere; when stowed, only on the visible panel.
                x0 = e.x; y0 = e.y; cand = open || inPanel(e.y)
                // grabbing mid-animation = stop it and follow the finger
                if (anim != null && inPanel(e.y)) {
                    dragBegin(e.rawY, e.eventTime); return true
                }
            }

            MotionEvent.ACTION_MOVE -> if (cand && !dragging) {
                val dy = e.y - y0
                val dx = e.x - x0
                // Needs a mostly vertical move beyond slop. When open, only an upward move counts,
                // and inside the panel only once the card cannot scroll further down.
                if (abs(dy) > slop && abs(dy) > abs(dx) * 1.5f &&
                    (if (open)
                        dy < 0 && (!inPanel(y0) || !card.canScrollVertically(1))
                    else dy > 0)
                ) {
                    cand = false
                    dragBegin(e.rawY, e.eventTime)
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cand = false
        }
        // Once dragging, the touch stream is taken from the children and goes to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> dragMove(e.rawY, e.eventTime)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragEnd()
        }
        return true
    }
}
