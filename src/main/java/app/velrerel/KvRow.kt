/*
 * Lays out a label/value pair of child views either side by side or stacked, choosing anew on
 * every measure pass. onMeasure estimates the value width and the label width, compares their sum
 * plus the gap with the available width, then rewrites orientation, child layout params and value
 * gravity before calling LinearLayout's own measuring. Without exactly two children, the first
 * being a TextView, it measures as a plain LinearLayout.
 */
package app.velrerel

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.ceil

/**
 * Строка «название — значение». Если лейбл, отступ и значение не помещаются
 * в ширину, строка переходит в вертикальную раскладку; выбор делается в onMeasure.
 * labMin — минимальная ширина лейбла в пикселях (0 — по ширине текста).
 */
class KvRow(ctx: Context, private val gap: Int) : LinearLayout(ctx) {
    var labMin: Int = 0

    override fun onMeasure(w: Int, h: Int) {
        val k = (getChildAt(0) as? TextView) ?: run { super.onMeasure(w, h); return }
        val v = getChildAt(1)
        if (childCount != 2 || v == null) { super.onMeasure(w, h); return }
        val klp = k.layoutParams as LayoutParams
        val vlp = v.layoutParams as LayoutParams

        val vText = v as? TextView
        val vAlive = vText != null
        val vWLP = if (vAlive) {
            val s = vText!!.text.toString()
            var ldIdx = -1
            var idx = s.length - 1
            // Finds the last digit so its trailing unit is kept, e.g. "12,5 kg" gives " kg".
            while (idx >= 0) { if (s[idx].isDigit()) { ldIdx = idx; break }; idx-- }
            // минимальная ширина — под число вида «-00,00» с тем же хвостом после последней цифры
            val num = if (ldIdx >= 0) ceil(vText.paint.measureText("-00,00" + s.substring(ldIdx + 1))).toInt() +
                vText.paddingLeft + vText.paddingRight else 0
            // minWidth persists into super.onMeasure, so short values still reserve the numeric
            // width.
            vText.minWidth = num
            maxOf(vText.minWidth, ceil(vText.paint.measureText(s)).toInt() + vText.paddingLeft + vText.paddingRight)
        } else {
            // A non-text value is measured unconstrained to get its natural width.
            v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            v.measuredWidth
        }
        val labW = if (labMin > 0) labMin else ceil(k.paint.measureText(k.text.toString())).toInt() + k.paddingLeft + k.paddingRight
        val avail = MeasureSpec.getSize(w) - paddingLeft - paddingRight
        // An UNSPECIFIED width never stacks; label 100 + gap 16 + value 90 in 200 available gives
        // 206, so it stacks.
        val wrap = MeasureSpec.getMode(w) != MeasureSpec.UNSPECIFIED && labW + gap + vWLP > avail
        if (wrap) {
            orientation = VERTICAL
            klp.width = LayoutParams.MATCH_PARENT; klp.weight = 0f
            vlp.width = LayoutParams.MATCH_PARENT; vlp.weight = 0f; vlp.leftMargin = 0; vlp.topMargin = gap / 3
            vText?.gravity = Gravity.START
        } else {
            orientation = HORIZONTAL
            // The label takes the leftover width through weight 1 and the value sits at the end.
            klp.width = 0; klp.weight = 1f
            vlp.width = LayoutParams.WRAP_CONTENT; vlp.weight = 0f; vlp.leftMargin = gap; vlp.topMargin = 0
            vText?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        // Runs last, so this same pass uses the params just set.
        super.onMeasure(w, h)
    }
}
