/*
 * A pre-draw listener that keeps each draw pass going and counts the passes in the shared frames
 * counter. It waits for at least two passes, for the vertical scroll to reach y, and for the
 * horizontal scrollers to reach xs. It then removes itself and posts swapOutFin. Once the shared
 * done flag is set, it finishes on the next pass.
 */
package app.velrerel

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class SwapOutPreDraw(private val frames: Ref.IntRef, private val sc: ScrollView?, private val y: Int, private val activity: MainActivity, private val v: View, private val xs: List<Int>, private val done: Ref.BooleanRef, private val my: Int, private val old: View) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        frames.element++
        val scrolling = sc != null && Math.abs(sc.scrollY - y) > 2
        val list = hsList(activity, v)
        // This is checked only when hsList returns exactly one view per target in xs. A target of
        // 0 is never waited for, and neither is one beyond the scroll range: content 900 px wide
        // in a 600 px view can reach at most 300, so a target of 400 is skipped.
        val moving = list.size == xs.size && list.indices.any { i ->
            xs[i] > 0 && Math.abs(list[i].scrollX - xs[i]) > 2 &&
                (list[i].getChildAt(0)?.let { it.width - list[i].width >= xs[i] } ?: false)   // ждём, только если до xs можно докрутить
        }
        if (done.element || (frames.element >= 2 && !scrolling && !moving)) {
            try { v.viewTreeObserver.removeOnPreDrawListener(this) } catch (_: Throwable) {}
            v.post { swapOutFin(done, my, old, v) }               // ДВА кадра отрисовки: холст ГОТОВ
        }
        return true
    }
}
