/*
 * Shows search suggestions under an EditText: each edit waits 280 ms on activity.h, fetches
 * Ytm.suggest on a worker thread, then fills sugg with up to six rows on the UI thread, each
 * calling onlinePageGo with its text.
 */
package app.velrerel

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class OnlinePageTextWatcher(
    private val gen: Ref.IntRef,
    private val search: EditText,
    private val sugg: LinearLayout,
    private val activity: MainActivity,
    private val v: On.V,
) : TextWatcher {

    override fun afterTextChanged(e: Editable?) {
        val s2 = e?.toString()?.trim().orEmpty()
        // Each edit takes a new generation, and later checks compare it with the captured g, so
        // typing "ab" then "abc" within 280 ms drops the "ab" work.
        gen.element++
        val g = gen.element
        On.typed = if (search.hasFocus()) e?.toString() else null
        if (s2.length >= 2 && search.hasFocus()) {
            activity.h.postDelayed({
                if (g != gen.element) return@postDelayed
                Thread {
                    // A failed request gives an empty list, which only clears the rows.
                    val list = runCatching { Ytm.suggest(s2) }.getOrDefault(emptyList())
                    activity.runOnUiThread {
                        // Focus may have left the field while the request ran.
                        if (g != gen.element || !search.hasFocus()) return@runOnUiThread
                        sugg.removeAllViews()
                        for (s in list.take(6)) {
                            val tt = activity.u.text(sp("🔎  $s"), 14, C.text).apply {
                                setPadding(activity.u.dp(14), activity.u.dp(9), activity.u.dp(10), activity.u.dp(9))
                                setOnClickListener { onlinePageGo(activity, search, v, s) }
                            }
                            sugg.addView(tt)
                        }
                    }
                }.start()
            }, 280) // debounce: not one request per keystroke
        } else sugg.removeAllViews()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
