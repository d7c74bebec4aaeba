/*
 * Lists the queue entries named by shown, whose element maps each list position to a queue index
 * and is read on every call, and gives the row at pl.index a rounded, tinted background.
 */
package app.velrerel

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PlayerModernAdapter(
    private val shown: Ref.ObjectRef<List<Int>>,
    private val pl: Player,
    private val activity: MainActivity,
) : BaseAdapter() {
    override fun getCount(): Int = shown.element.size
    override fun getItem(i: Int): Track = pl.queue[shown.element[i]]
    override fun getItemId(i: Int): Long = shown.element[i].toLong()

    override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
        val row = cv as? LinearLayout ?: trackRow(activity, 44).apply {
            setPadding(
                activity.u.dp(10),
                activity.u.dp(7),
                activity.u.dp(12),
                activity.u.dp(7)
            )
        }
        val qi = shown.element[i]
        // highlight the currently playing track
        row.background = if (qi == pl.index) GradientDrawable().apply {
            // Keeps the low 24 bits of C.acc and sets alpha to 0x33, so 0xFF1E88E5 becomes
            // 0x331E88E5.
            setColor((C.acc and 0xFFFFFF) or 0x33000000)
            cornerRadius = activity.u.dp(if (Skin.glass) 14 else 8).toFloat()
        } else null
        fillRow(activity, row, pl, qi, 44, true)
        return row
    }
}
