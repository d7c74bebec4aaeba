/*
 * Lists the queue entries named by shown, whose element maps each list position to a queue index
 * and is read on every call; LinearLayout rows are reused, others come from trackRow, and fillRow
 * fills each one.
 */
package app.velrerel

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PlayerPageAdapter(
    private val shown: Ref.ObjectRef<List<Int>>,
    private val pl: Player,
    private val activity: MainActivity,
) : BaseAdapter() {
    override fun getCount(): Int = shown.element.size
    override fun getItem(i: Int): Track = pl.queue[shown.element[i]]
    /**
     * Item ids are queue indices, not list positions.
     */
    override fun getItemId(i: Int): Long = shown.element[i].toLong()

    override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
        val row = cv as? LinearLayout ?: trackRow(activity, 40).apply {
            setPadding(
                activity.u.dp(14),
                activity.u.dp(7),
                activity.u.dp(14),
                activity.u.dp(7)
            )
        }
        fillRow(activity, row, pl, shown.element[i], 40, false)
        return row
    }
}
