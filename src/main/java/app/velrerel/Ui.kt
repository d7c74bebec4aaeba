package app.velrerel

import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.math.abs

val DSP_MED: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

/**
 * Weak keys let a View be collected while it still has an entry.
 */
val cardColor = WeakHashMap<View, Int>()

/** Подгоняет кегль текста под ширину, не ниже [minSp]. */
fun TextView.fitWidth(minSp: Float = 7f) {
    // base is captured once, so each layout starts from the original size and text can grow back.
    val base = textSize
    addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
        val tv = v as TextView
        val w = r - l - tv.totalPaddingLeft - tv.totalPaddingRight
        if (w > 0) {
            // Measures what is actually drawn when all caps is on.
            val s = if (tv.isAllCaps) tv.text.toString().uppercase() else tv.text.toString()
            // A copy, so measuring never changes the TextView's own paint.
            val p = Paint(tv.paint)
            var sp = base
            // нижняя граница не растёт от увеличенного системного шрифта
            val density = tv.resources.displayMetrics.density
            // For minSp 7, density 2 and scaledDensity 2.6 the floor is 14 px.
            val floor = minSp * minOf(tv.resources.displayMetrics.scaledDensity, density)
            // 4% запаса на погрешность измерения, шаг 0.5 px
            while (true) {
                p.textSize = sp
                // Stops at the floor even if the text still overflows. It may end up to 0.5 px
                // under it.
                if (!(p.measureText(s) * 1.04f > w && sp > floor)) break
                sp -= 0.5f
            }
            // менять кегль, только если разница заметна: каждый setTextSize вызывает новый layout
            if (abs(sp - tv.textSize) > 0.25f) tv.post { tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp) }
        }
    }
}
