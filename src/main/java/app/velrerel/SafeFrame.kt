/*
 * A FrameLayout that wraps measuring, layout, drawing and touch dispatch in try/catch. Any
 * Throwable except OutOfMemoryError is passed to NoCrash.soft with a label naming the stage and
 * then dropped, while OutOfMemoryError is rethrown.
 */
package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.FrameLayout

/** Слой шторки: ошибка в измерении, раскладке, отрисовке или касании шторки уходит в отчёт, окно живёт. */
class SafeFrame(ctx: Context) : FrameLayout(ctx) {
    override fun onMeasure(ws: Int, hs: Int) {
        // After a failure a measured size still has to be set, so the spec sizes are used as they
        // are.
        try { super.onMeasure(ws, hs) } catch (e: Throwable) { if (e is OutOfMemoryError) throw e
            NoCrash.soft("шторка: размер", e); setMeasuredDimension(MeasureSpec.getSize(ws), MeasureSpec.getSize(hs)) }
    }
    override fun onLayout(c: Boolean, l: Int, t: Int, r: Int, b: Int) {
        try { super.onLayout(c, l, t, r, b) } catch (e: Throwable) { if (e is OutOfMemoryError) throw e; NoCrash.soft("шторка: раскладка", e) }
    }
    override fun dispatchDraw(c: Canvas) {
        try { super.dispatchDraw(c) } catch (e: Throwable) { if (e is OutOfMemoryError) throw e; NoCrash.soft("шторка: отрисовка", e) }
    }
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        try { super.dispatchTouchEvent(ev) } catch (e: Throwable) { if (e is OutOfMemoryError) throw e; NoCrash.soft("шторка: касание", e); true }
}
