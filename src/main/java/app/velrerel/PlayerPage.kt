/*
 * Builds the player page from Engine.player. Without a player it shows only a waiting note, and
 * the "online" and "folders" tabs return their own layouts early. Otherwise it stacks the header,
 * a now-playing block with seek bar and controls, and a ListView of queue indices taken from
 * pl.order, or the whole queue in order when order is empty. Scroll position goes into
 * plFirst/plTop on every scroll and is restored on the next build. Two callbacks keep the page
 * current: pl.onChange refreshes the text and the index list on the UI thread, and live refreshes
 * the text and seek progress.
 */
package app.velrerel

import android.text.TextUtils
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/**
 * Плеер: вкладки «Музыка / Папки / Онлайн», плашка списка, сейчас играет с перемоткой и кнопками,
 * список треков (позиция списка помнится в plFirst/plTop). «Папки» и «Онлайн» строят свои части.
 */
fun MainActivity.playerPage(): View {
    val pl = Engine.player ?: return page("Плеер", u.col(0, 10).apply { addView(u.mut(L.t("Плеер запустится вместе с движком"))) })
    scanLibrary(this, false)
    // The online tab returns before any header is built.
    if (PlUi.tab == "online") return onlinePage(pl)
    val modern = Skin.modern
    val col = u.col(0, 6)
    col.addView(if (modern) modernTop("Плеер", lowScreen()) else topBar("Плеер"))
    val head = u.col(0, 6).apply { setPadding(u.dp(12), u.dp(6), u.dp(12), 0) }
    head.addView(u.row(6).apply { addView(plTabs(), u.lp(0, -2, 1f)); addView(u.btn("➕") { addDialog() }) })
    listBanner(pl)?.let { head.addView(it) }
    col.addView(head)
    // The folders tab gets the folder box and a mini bar only, with no seek bar or track list.
    if (PlUi.tab == "folders") {
        col.addView(folderBox(pl, modern), u.lp(-1, 0, 1f))
        col.addView(miniBar(pl))
        return col
    }
    val now = u.text("", 15, C.text, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    val time = u.text("", 12, C.mut)
    // The range 0..1000 makes progress a per-mille of the duration; live sets it.
    val seek = SeekBar(this).apply { max = 1000
        setOnSeekBarChangeListener(if (modern) PlayerModernSeekListener(pl) else PlayerPageSeekListener(pl)) }
    val play = u.btn(if (pl.playing) "⏸" else "▶", true) { pl.pause() }
    val ctl = u.row(6).apply {
        addView(u.btn("⏮") { pl.prev() }); addView(play); addView(u.btn("⏭") { pl.next() })
        addView(u.chip("🔀", pl.shuffle) { pl.setShuffle(!pl.shuffle); show() })
        // Repeat 0 shows ➡ with the chip off, 2 shows 🔂, and any other value shows 🔁.
        addView(u.chip(when (pl.repeat) { 0 -> "➡"; 2 -> "🔂"; else -> "🔁" }, pl.repeat != 0) { pl.cycleRepeat(); show() })
        addView(u.btn("⇅") { sortDialog(pl) }); addView(u.chip("💤", pl.sleepAt > 0 || pl.sleepEnd) { sleepDialog(pl) })
    }
    col.addView(u.col(0, 4).apply { setPadding(u.dp(14), u.dp(4), u.dp(14), u.dp(4))
        addView(now); addView(seek, u.lp(-1, u.dp(32))); addView(u.row(8).apply { addView(time, u.lp(0, -2, 1f)); addView(ctl) }) })
    // The reference is shared by the adapter, the click handler and onChange, so replacing element
    // changes the list all three use.
    val shown = Ref.ObjectRef<List<Int>>()
    shown.element = if (pl.order.isNotEmpty()) pl.order.toList() else pl.queue.indices.toList()
    val ad = if (modern) PlayerModernAdapter(shown, pl, this) else PlayerPageAdapter(shown, pl, this)
    val lv = ListView(this).apply {
        // Fast scroll is chosen once at build time and turns on only above 60 rows.
        adapter = ad; divider = null; isFastScrollEnabled = shown.element.size > 60
        // The row position is mapped to a queue index through the shown list.
        setOnItemClickListener { _, _, i, _ -> NoCrash.act("трек") { pl.pick(shown.element[i]) } }
        // The saved position is restored before the scroll listener is attached.
        setSelectionFromTop(plFirst, plTop)
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(v: AbsListView, s: Int) { plFling = s == AbsListView.OnScrollListener.SCROLL_STATE_FLING }
            // The offset is the first visible child's top, or 0 when no row is laid out.
            override fun onScroll(v: AbsListView, first: Int, n: Int, total: Int) { plFirst = first; plTop = v.getChildAt(0)?.top ?: 0 }
        })
    }
    plList = lv
    col.addView(lv, u.lp(-1, 0, 1f))
    fun fill() {
        val t = pl.current()
        // Only tracks with a non-null test have their title passed through L.t.
        now.text = if (t == null) L.t("Ничего не играет") else if (t.test == null) t.title else L.t(t.title)
        play.text = if (pl.playing) "⏸" else "▶"
        // For example, 125000 ms gives 125000/60000 = 2 and 125 % 60 = 5, so "2:05".
        fun mmss(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
        time.text = (if (pl.status.isNotEmpty()) pl.status + " · " else "") + mmss(pl.posMs) + " / " + mmss(pl.durMs)
    }
    fill()
    // The update is posted through runOnUiThread; the index list is rebuilt before the adapter is
    // notified.
    pl.onChange = { runOnUiThread { fill(); shown.element = if (pl.order.isNotEmpty()) pl.order.toList() else pl.queue.indices.toList(); ad.notifyDataSetChanged() } }
    // For example, 30000 of 120000 ms gives 250. A zero duration is skipped so the division never
    // runs.
    live = { fill(); if (pl.durMs > 0) seek.progress = (pl.posMs * 1000 / pl.durMs).toInt().coerceIn(0, 1000) }
    return col
}
