package app.velrerel

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.min

/**
 * Своя всплывающая подсказка поверх содержимого Activity: полупрозрачная плашка,
 * которая держится несколько секунд и исчезает сама (тап — мгновенно).
 *
 * Всё выполняется в главном потоке; если нарисовать подсказку не удаётся,
 * показывается штатный Toast.
 */
object Tip {
    /**
     * Bound to the main looper, so every posted and delayed call runs on the UI thread.
     */
    private val h = Handler(Looper.getMainLooper())
    private var cur: View? = null
    private var hide: Runnable? = null

    /** Показать подсказку. [long] — держать дольше. */
    @JvmStatic
    @JvmOverloads
    fun show(ctx: Context, text: CharSequence, long: Boolean = false) {
        // Views may only be touched on the main thread, so calls from other threads are re-posted
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) { h.post { show(ctx, text, long) }; return }
        // рисуем в content именно этого Activity, иначе — штатный тост
        val act = ctx as? Activity
        // A finishing, destroyed or unfocused activity yields null and falls back to a Toast.
        val root = act?.takeIf { !it.isFinishing && !it.isDestroyed && it.hasWindowFocus() }?.findViewById<ViewGroup>(android.R.id.content)
        if (act == null || root == null || root.width <= 0) {
            // нет Activity или корень ещё не измерен — показываем штатный тост
            runCatching { Toast.makeText(ctx.applicationContext, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
            return
        }
        // Only one tip is shown at a time. The previous one and its pending hide are removed
        // first.
        drop()
        val dpb = act.resources.displayMetrics.density
        val s = Ui.k
        // Scales by density and Ui.k and rounds. With density 2 and k 1, dp(16) is 32 px.
        fun dp(n: Int) = (n * dpb * s + 0.5f).toInt()
        val land = root.width > root.height
        val tv = TextView(act).apply {
            this.text = text
            textSize = (14f * s).coerceAtLeast(12.5f)
            setTextColor(0xFFF2F4F8.toInt())
            setLineSpacing(0f, 1.15f)
            setPadding(dp(16), dp(11), dp(16), dp(11))
            background = GradientDrawable().apply {
                setColor(0xF2171A23.toInt())                                  // лёгкая «стеклянная» плашка
                cornerRadius = dp(16).toFloat()
                setStroke(dp(1).coerceAtLeast(1), 0x40FFFFFF.toInt())
            }
            elevation = 40f * dpb; translationZ = 40f * dpb                   // поверх остального содержимого
            // Leaves 14 dp on each side, capped at 560 dp unscaled by Ui.k.
            maxWidth = min(root.width - dp(28), (560 * dpb).toInt())
            isClickable = true                                                // тап убирает сразу
            setOnClickListener { drop() }
            // The tip starts invisible and fades in once added.
            alpha = 0f
        }
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = if (land) dp(18) else dp(104)
            leftMargin = dp(14); rightMargin = dp(14)
        }
        runCatching { root.addView(tv, lp) }.onSuccess {
            cur = tv
            tv.animate().alpha(1f).setDuration(140).start()
            runCatching { tv.announceForAccessibility(text) }   // озвучка для экранного диктора
            // The stay is 1500 ms plus 55 ms per character, clamped to between 2500 (3500 if long)
            // and 12000. For example, 40 characters gives 3700 ms.
            val stay = (1500L + text.length * 55L).coerceIn(if (long) 3500L else 2500L, 12000L)
            // The runnable is kept so drop can cancel it.
            val r = Runnable { fade(tv) }; h.postDelayed(r, stay); hide = r
        }.onFailure {
            // не удалось добавить плашку — показываем штатным тостом
            runCatching { Toast.makeText(act.applicationContext, text, Toast.LENGTH_LONG).show() }
        }
    }

    /** Убрать текущую подсказку немедленно (напр. при тапе). */
    @JvmStatic
    fun drop() {
        hide?.let { h.removeCallbacks(it) }; hide = null
        cur?.let { (it.parent as? ViewGroup)?.removeView(it) }; cur = null
    }

    private fun fade(v: View) {
        // State is cleared only if v is still current, so a newer tip keeps its own references.
        if (cur == v) { cur = null; hide = null }
        runCatching {
            v.animate().alpha(0f).setDuration(220).withEndAction {
                (v.parent as? ViewGroup)?.removeView(v)
            }.start()
        }.onFailure { (v.parent as? ViewGroup)?.removeView(v) }
    }
}
