package app.velrerel

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

// 시트 본문 스크롤 + 시트 접기(끌어내리기)를 동시에 처리.
// · 손가락 끌어내리기: 본문 맨 위에서 아래로 당기면 자식에게 CANCEL을 보내고 시트 스프링(Shade)으로 드래그를 넘긴다.
// · 시트 접기/펼치기(스와이프): shade가 없으면 맨 위에서 세로로 크게 밀 때 onPull로 열기/닫기를 알린다.
// · 높이가 모자라면 fitViews를 앞에서부터 GONE으로 꺼서 맞춘다.
class PullScroll(ctx: Context, private val d: Float) : ScrollView(ctx) {
    var fitTarget: View? = null   // 맞춤 측정용 자식(null이면 첫 자식).
    var fitViews: List<View> = emptyList()   // 높이가 안 맞을 때 앞에서부터 GONE(높이 확보)으로 끌 뷰들.
    private val fitHid = HashSet<View>()
    fun fitNow() {
        if (fitViews.isEmpty() || height <= 0 || width <= 0) return
        val target = fitTarget ?: getChildAt(0) ?: return
        val content = height - paddingTop - paddingBottom
        val wSpec = MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY)
        // An UNSPECIFIED height gives the target's natural content height at the real width.
        fun h(): Int { target.measure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); return target.measuredHeight }
        var changed = false
        // Views hidden last time are shown again first, so the hiding is worked out from the full
        // set each time and views come back when the height grows.
        for (v in fitHid) { if (v.visibility == GONE) { v.visibility = View.VISIBLE; changed = true } }   // 이전 토글 되돌림
        fitHid.clear()
        var need = h()
        // Hides in list order, measuring again after each one, and stops as soon as the content
        // fits. Only VISIBLE views are hidden; INVISIBLE ones are left alone.
        for (v in fitViews) { if (need <= content) break; if (v.visibility == View.VISIBLE) { v.visibility = GONE; fitHid.add(v); need = h(); changed = true } }
        if (changed) { fitDirty = true; requestLayout() }   // 가시성 변화 → 다시 레이아웃. 다음 onPreDraw에서 이번 그리기를 취소
    }
    private var fitDirty = false
    private val fitPre = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself, so it runs once per size change.
            runCatching { viewTreeObserver.removeOnPreDrawListener(this) }
            val fl = getChildAt(0) as? FitFrame
            val sc0 = fl?.scale
            fitNow()                                 // 표시 수준 갱신(필요하면 뷰 가시성 변경 + requestLayout)
            if (fl != null) { fl.requestLayout(); fl.measure(MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)) }   // 맞춤 틀을 즉시 다시 측정해 비율 변화를 확인
            var cancel = fitDirty                    // 가시성을 바꿨거나 비율이 바뀌었으면 이번 그리기를 취소
            if (fl != null && fl.scale != sc0) cancel = true
            fitDirty = false
            // Returning false drops this frame, so the next draw uses the layout with the new
            // visibility or scale.
            return !cancel
        }
    }
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // It is removed before being added, so repeated size changes never register it twice.
        if (fitViews.isNotEmpty() || getChildAt(0) is FitFrame) { runCatching { viewTreeObserver.removeOnPreDrawListener(fitPre) }; viewTreeObserver.addOnPreDrawListener(fitPre) }
    }
    var onPull: ((Boolean) -> Unit)? = null   // true=열기, false=닫기
    var onScrolled: ((t: Int, ot: Int) -> Unit)? = null   // 스크롤 시 (새 세로 위치, 이전 세로 위치)
    var isOpen: () -> Boolean = { false }    // *지금* 열려 있나 — 스와이프 방향 판정에 씀
    var shade: Shade? = null    // 주면 끌어내리기로 시트를 움직임. null이면 접기 스와이프만.
    private var overSaved = -1  // 0 이상이면 잠시 끄기 전의 overScrollMode 저장값, -1이면 끄지 않은 상태.
    private fun overOff() { if (overSaved < 0) { overSaved = overScrollMode; overScrollMode = OVER_SCROLL_NEVER } }
    private fun overBack() { if (overSaved >= 0) { overScrollMode = overSaved; overSaved = -1 } }
    private var x0 = 0f; private var y0 = 0f
    private var fired = false       // 이번 접기 스와이프 1회만 확정(스크롤 중 연속 발화 방지)
    private var swallow = false     // 접기 제스처 후 손 뗄 때까지 모든 터치 삼킴(클릭도 못 뚫게)
    private var pulling = false     // 시트 끌어내리기 진행 중(손 뗄 때까지 이동을 shade로 보냄)
    private var claimed = false     // 자식이 제스처를 점함(멀티터치 등) → 당기기 시작 금지
    private var atTop = false       // 이 제스처가 맨 위에서 시작했나(끌어내리기 자격)

    override fun requestDisallowInterceptTouchEvent(dis: Boolean) {   // 자식이 제스처를 점하면 끌어내리기 금지
        // Once set, claimed stays true until the next DOWN.
        if (dis) claimed = true
        super.requestDisallowInterceptTouchEvent(dis)
    }

    override fun onScrollChanged(l: Int, t: Int, ol: Int, ot: Int) {   // 스크롤 시 새/이전 세로 위치를 알림
        super.onScrollChanged(l, t, ol, ot)
        onScrolled?.invoke(t, ot)
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        shade?.let { sh ->
            if (pulling) {
                when (e.actionMasked) {
                    MotionEvent.ACTION_MOVE -> sh.dragMove(e.rawY, e.eventTime)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { pulling = false; overBack(); sh.dragEnd() }
                }
                // While pulling, every event is consumed and goes only to the shade.
                return true
            }
            when (e.actionMasked) {
                // Overscroll is turned off only when the gesture starts at the top with the sheet
                // closed, so a pull-down shows no bounce. It is restored on UP or CANCEL.
                MotionEvent.ACTION_DOWN -> { x0 = e.rawX; y0 = e.rawY; claimed = false; atTop = scrollY == 0; overBack(); if (atTop && !sh.open) overOff() }   // 닫힌(맨위) 채 잡게 될 때만 되튐 막음
                MotionEvent.ACTION_POINTER_DOWN -> claimed = true
                MotionEvent.ACTION_MOVE -> {
                    // scrollY is checked again because the content may have scrolled since DOWN.
                    if (!claimed && !sh.open && atTop && scrollY == 0) {
                        val dy = e.rawY - y0; val dx = e.rawX - x0
                        // The pull must be mostly vertical: with d=3 it needs more than 48px down
                        // and more than 1.5 times the sideways distance.
                        if (dy > 16 * d && dy > 1.5f * kotlin.math.abs(dx)) {
                            // 당기기 시작 — 자식에게 CANCEL을 보내고 shade 드래그 시작
                            val c = MotionEvent.obtain(e); c.action = MotionEvent.ACTION_CANCEL; super.dispatchTouchEvent(c); c.recycle()
                            pulling = true; sh.dragBegin(e.rawY, e.eventTime); return true
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { val r = super.dispatchTouchEvent(e); overBack(); return r }
            }
            return super.dispatchTouchEvent(e)
        }
        if (swallow) {
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) swallow = false
            return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x0 = e.rawX; y0 = e.rawY; claimed = false; fired = false; atTop = scrollY == 0 }
            MotionEvent.ACTION_POINTER_DOWN -> claimed = true
            MotionEvent.ACTION_MOVE -> if (!claimed && !fired) {
                val dy = e.rawY - y0; val dx = e.rawX - x0
                // With d=2 the swipe needs more than 120px vertically and more than twice the
                // horizontal distance.
                if (kotlin.math.abs(dy) > 60 * d && kotlin.math.abs(dy) > 2 * kotlin.math.abs(dx)) {
                    // 아래로 → 닫혀 있을 때만 열기. 위로 → 열려 있을 때만 닫기. 둘 다 맨 위(스크롤0)에서.
                    val open: Boolean? = when {
                        dy > 0 && atTop && scrollY == 0 && !isOpen() -> true
                        dy < 0 && isOpen() && atTop && scrollY == 0 -> false
                        else -> null
                    }
                    if (open != null) {
                        fired = true
                        val c = MotionEvent.obtain(e); c.action = MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(c); c.recycle()
                        swallow = true
                        onPull?.invoke(open)
                        return true
                    }
                }
            }
        }
        return super.dispatchTouchEvent(e)
    }
}
