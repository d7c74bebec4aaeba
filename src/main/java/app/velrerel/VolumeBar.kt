package app.velrerel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

// Полоса громкости: сегменты растут по высоте; зелёные до clip - 4, жёлтые до clip - 2, дальше красные.
// max — число сегментов (10..100).
class VolumeBar(ctx: Context) : View(ctx) {
    var max = 40
    var clip = 33
    var headroomDb = 0.0
    private val dp = resources.displayMetrics.density * Ui.k
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        val mx = max.coerceIn(10, 100)
        val w = width.toFloat()
        val bw = w / mx                       // один сегмент шкалы = 1 ед громкости
        val clip = clip
        val warn = clip - 2
        for (i in 1..mx) {
            // With clip 33 and max 40, segments 1..29 are green, 30..31 yellow and 32..40 red.
            paint.color = if (i <= clip - 4) C.grn else if (i <= warn) C.yel else C.red
            // Height grows linearly from just over a quarter to the full height on the last
            // segment. The bottom 18 dp is kept for labels.
            val h = (height - 18 * dp) * (0.25f + 0.75f * i / mx)
            c.drawRoundRect(1f + (i - 1) * bw, height - 18 * dp - h, i * bw - 1f,
                height - 18 * dp, 2 * dp, 2 * dp, paint)
        }
        paint.color = C.mut
        paint.textSize = 11 * dp
        // Общая базовая линия для всех подписей.
        val by = height - 4 * dp
        val rightLen = paint.measureText(mx.toString())
        val rightEdge = w - rightLen - 2 * dp
        val leftL = "1"; c.drawText(leftL, 0f, by, paint)
        c.drawText(mx.toString(), rightEdge, by, paint)
        // Подпись рабочего уровня: у сегмента clip - 3, зажата между «1» слева и max справа.
        val mid = L.t("$warn рабочая")
        val wMid = paint.measureText(mid)
        val cxRaw = (clip - 3) * bw
        // Keeps the label 8 dp left of the max number, then 8 dp right of the "1", so it shows
        // near its segment without overlapping either.
        val clipMid = min(cxRaw, rightEdge - 8 * dp - wMid)
        val cx = clipMid.coerceAtLeast(leftL.length.toFloat().let { paint.measureText("1") + 8 * dp })
        // Skipped when narrow bars leave no room after clamping.
        if (cx + wMid <= rightEdge - 4 * dp) c.drawText(mid, cx, by, paint)
    }
}
