/*
 * Builds the library's tab strip, the banner for the active list and the folder browser, and
 * imports music from a folder tree the user picks. libFolders groups local queue tracks by folder.
 * folderBox shows either that folder list or one folder's tracks, depending on PlUi.folder. Taps
 * update PlUi state and call show to rebuild the screen. addDialog and pickTree open the system
 * pickers with request codes 12 and 22. addTree reads a granted tree on a worker thread through
 * walkTree, then starts playback on the UI thread.
 */
package app.velrerel

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.DocumentsContract
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * Extensions accepted as audio when the provider's MIME type does not start with "audio/";
 * walkTree compares them in lowercase.
 */
private val AUDIO_EXT = setOf("mp3","flac","m4a","aac","ogg","opus","wav","wma","ape","alac","aiff","aif","mka","webm","3gp","amr","mp4","dsf","wv")

fun MainActivity.plTabs(): View {
    val pl = u.row(6); pl.setPadding(0, 0, 0, u.dp(2))
    listOf("lib" to "🎵 Музыка", "folders" to "📂 Папки", "online" to "🌐 Онлайн").forEach { (id, nm) ->
        pl.addView(u.chip(nm, PlUi.tab == id) {
            // Tapping the tab that is already active does nothing; switching tabs resets the saved
            // scroll position (plFirst, plTop) to 0 before rebuilding.
            if (PlUi.tab != id) { PlUi.tab = id; plFirst = 0; plTop = 0; show(this) }
        })
    }
    // The horizontal scroller lets the chips overflow a narrow screen without showing a scrollbar.
    return HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(pl) }
}

/**
 * Returns null when no named list is active, so the caller can skip the banner; otherwise it shows
 * the list name and order size, plus a button that clears the list.
 */
fun MainActivity.listBanner(pl: Player): View? {
    if (!pl.listOn) return null
    val bar = u.row(8); bar.setPadding(u.dp(10), u.dp(6), u.dp(6), u.dp(6))
    bar.background = u.plate(C.card2, 12, C.line)
    val t = u.text(SpannableString("▶ ${pl.listName} · ${pl.order.size}"), 13, C.acc, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    bar.addView(t, u.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    bar.addView(u.btn("✕ ${L.t("Вся музыка")}") { pl.clearList(); show(this) })
    return bar
}

// ───────── ПАПКИ ─────────

fun libFolders(pl: Player): List<Pair<String, List<Track>>> {
    // Tracks with a non-null test or yt value, or with an empty folder, are left out of every
    // group.
    val local = pl.queue.filter { it.test == null && it.yt == null && it.folder.isNotEmpty() }
    val groups = LinkedHashMap<String, MutableList<Track>>()
    for (t in local) groups.getOrPut(t.folder) { mutableListOf() }.add(t)
    val col = TrackSort.collator()
    return groups.toList()
        .sortedWith { a, b -> col.compare(a.first.substringAfterLast('/').lowercase(), b.first.substringAfterLast('/').lowercase()) }
        .map { (k, v) ->
            val fileCol = TrackSort.collator()
            // Inside each folder, tracks sort by lowercase file name with the collator.
            k to v.sortedWith { x, y -> fileCol.compare(x.file.lowercase(), y.file.lowercase()) }
        }
}

fun MainActivity.folderBox(pl: Player, modern: Boolean): View {
    val col = u.col(0, 6)

    val folders = libFolders(pl)
    // Non-null only when PlUi.folder names a folder that still exists; a stale value falls back to
    // the folder list.
    val current = folders.firstOrNull { it.first == PlUi.folder }

    val head = u.row(8)
    if (current == null) {
        head.addView(u.text("${L.t("Папок:")} ${folders.size}", 13, C.mut), u.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(u.btn("📂 ${L.t("Другая папка…")}") { pickTree() })
        col.addView(head)

        if (folders.isEmpty()) {
            // Before the library has loaded, an empty result means the search is still running,
            // not that there is no music.
            val msg = if (!pl.libLoaded) "Ищу музыку…"
            else "В памяти нет музыки по папкам. «📂 Другая папка…» — выбрать любую (флешка, карта памяти)."
            col.addView(u.mut(L.t(msg)), u.lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
            return col
        }

        val adapter = object : BaseAdapter() {
            override fun getCount() = folders.size
            override fun getItem(i: Int) = folders[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, cv: View?, p: ViewGroup): View {
                // A reused row keeps the fixed child order (icon, text column, arrow); the
                // getChildAt(1) and getChildAt(2) lookups below depend on it.
                val row = (cv as? LinearLayout) ?: LinearLayout(this@folderBox).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(u.dp(10), u.dp(8), u.dp(8), u.dp(8))
                    addView(u.text("📂", 22).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(u.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT))
                    val tw = u.col(0, 1)
                    tw.addView(u.text("", 15, C.text, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    tw.addView(u.text("", 12, C.mut).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE })
                    addView(tw, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = u.dp(8) })
                    addView(u.text("▶", 18, C.acc).apply { gravity = Gravity.CENTER; setPadding(u.dp(14), u.dp(8), u.dp(10), u.dp(8)) })
                }
                val (path, tr) = getItem(i)
                val toInner = row.getChildAt(1) as LinearLayout
                (toInner.getChildAt(0) as TextView).text = SpannableString(path.substringAfterLast('/'))
                (toInner.getChildAt(1) as TextView).text = SpannableString("${L.t("треков:")} ${tr.size} · $path")
                // The arrow plays the whole folder from its first track and switches to the lib
                // tab; tapping the rest of the row opens the folder instead.
                row.getChildAt(2).setOnClickListener {
                    pl.playList(tr, 0, "📂 ${path.substringAfterLast('/')}")
                    PlUi.tab = "lib"; show(this@folderBox)
                }
                return row
            }
        }
        val lv = ListView(this).apply {
            this.adapter = adapter
            divider = if (!modern) ColorDrawable(C.line) else null
            // The modern style has no divider drawable and uses a 2dp gap; otherwise a 1px line in
            // C.line is drawn.
            dividerHeight = if (modern) u.dp(2) else 1
            selector = ColorDrawable(Color.TRANSPARENT)
            setOnItemClickListener { _, _, i, _ -> PlUi.folder = folders[i].first; plFirst = 0; plTop = 0; show(this@folderBox) }
        }
        col.addView(lv, u.lp(-1, 0, 1f))
        return col
    }

    val (path, tr) = current
    // Clearing PlUi.folder makes the next show return to the folder list.
    head.addView(u.btn("←") { PlUi.folder = null; show(this@folderBox) })
    head.addView(u.text(SpannableString("📂 ${path.substringAfterLast('/')}"), 15, C.text, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, u.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    col.addView(head)
    val sub = u.row(8)
    sub.addView(u.btn("▶ ${L.t("Играть папку")}", true) { pl.playList(tr, 0, "📂 ${path.substringAfterLast('/')}"); show(this@folderBox) })
    // Same call as the play button, with true passed as the extra flag.
    sub.addView(u.btn("🔀 ${L.t("Перемешать")}") { pl.playList(tr, 0, "📂 ${path.substringAfterLast('/')}", true); show(this@folderBox) })
    col.addView(sub)

    val adapter = object : BaseAdapter() {
        override fun getCount() = tr.size
        override fun getItem(i: Int) = tr[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, cv: View?, p: ViewGroup): View {
            val row = (cv as? LinearLayout) ?: trackRow(this@folderBox, 40).apply { setPadding(u.dp(10), u.dp(6), u.dp(12), u.dp(6)) }
            val trk = getItem(i)
            // fillRow expects an index into the whole queue, so each track is found by indexOf; a
            // track that is not found leaves the row unfilled.
            val gi = pl.queue.indexOf(trk)
            if (gi >= 0) fillRow(this@folderBox, row, pl, gi, 40, modern)
            return row
        }
    }
    val lv = ListView(this).apply {
        this.adapter = adapter
        divider = if (!modern) ColorDrawable(C.line) else null
        dividerHeight = if (modern) u.dp(2) else 1
        selector = ColorDrawable(Color.TRANSPARENT)
        // Starts the folder at the tapped index and refreshes only the rows, without a full
        // rebuild.
        setOnItemClickListener { _, _, i, _ -> pl.playList(tr, i, "📂 ${path.substringAfterLast('/')}"); adapter.notifyDataSetChanged() }
    }
    // Replaces the shared refresh hook so outside updates redraw these rows, but only while this
    // list is attached.
    PlUi.refresh = { if (lv.isAttachedToWindow) adapter.notifyDataSetChanged() }
    col.addView(lv, u.lp(-1, 0, 1f))
    return col
}

// ───────── ДОБАВИТЬ ─────────

fun MainActivity.addDialog() {
    AppAlert(this)
        .setTitle(L.t("Добавить музыку"))
        .setItems(arrayOf<CharSequence>(L.t("🎵 Файлы…"), L.t("📂 Папку целиком…"))) { _, which ->
            if (which == 0) {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 12)
            } else pickTree()
        }.show()
}

fun MainActivity.pickTree() {
    // If no app handles tree picking, the launch throws; the error is caught and a tip is shown
    // instead.
    try { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 22) }
    catch (_: Throwable) { Tip.show(this, L.t("Проводник не открылся")) }
}

// папка целиком = дерево SAF: читаем детей через ContentResolver, грант persistable.
// Чтение — в треде
fun MainActivity.addTree(tree: Uri) {
    // Without a player the import does nothing.
    val pl = Engine.player ?: return
    // A persistable read grant keeps the document URIs usable later; if it fails, reading goes on
    // with the current grant.
    try { contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {}
    Tip.show(this, L.t("Читаю папку…"))
    Thread {
        val found = ArrayList<Triple<Uri, String, String>>()
        val rootId = try { DocumentsContract.getTreeDocumentId(tree) } catch (_: Throwable) { null }
        // A tree id such as "primary:Music/Rock" gives "Rock"; an id like "primary:" gives an
        // empty tail and falls back to "primary".
        val name = rootId?.let { it.substringAfterLast(':').substringAfterLast('/').ifEmpty { it.substringBefore(':') } } ?: "Папка"
        if (rootId != null) walkTree(this, tree, rootId, name, 0, found)
        // Track metadata is built here on the worker thread, one document at a time.
        val tracks = found.map { (uri, fname, folder) -> Library.one(this, uri, fname, folder) }
        TrackName.release()
        // Sorting prep errors are swallowed, so the import still plays.
        try { TrackSort.prep(tracks) } catch (_: Throwable) {}
        // Views, tips and playback start are updated back on the main thread.
        runOnUiThread {
            if (tracks.isEmpty()) { Tip.show(this, L.t("В папке нет музыки")); return@runOnUiThread }
            pl.playList(tracks, 0, "📂 $name"); PlUi.tab = "lib"
            Tip.show(this, "${L.t("Играет папка:")} $name · ${tracks.size}")
            show(this)
        }
    }.start()
}

private fun walkTree(a: MainActivity, tree: Uri, docId: String, path: String, depth: Int, out: ArrayList<Triple<Uri, String, String>>) {
    // Recursion stops below depth 6 or at 3000 files; the check runs only on entry, so one
    // directory's files can push the total past 3000.
    if (depth > 6 || out.size >= 3000) return
    val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
    val entries = ArrayList<Triple<String, String, String>>() // (docId, name, mime)
    try {
        a.contentResolver.query(kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)?.use { c ->
            while (c.moveToNext()) entries.add(Triple(c.getString(0) ?: "", c.getString(1) ?: "", c.getString(2) ?: ""))
        }
    } catch (_: Throwable) {}
    val col = TrackSort.collator()
    // Children are visited in name order; subfolders are walked depth-first at their sorted
    // position.
    for ((cid, cname, mime) in entries.sortedWith { x, y -> col.compare(x.second.lowercase(), y.second.lowercase()) }) {
        // path grows from the root name, for example "Rock/Live", and becomes the folder of each
        // track found below.
        if (mime == DocumentsContract.Document.MIME_TYPE_DIR) walkTree(a, tree, cid, "$path/$cname", depth + 1, out)
        else if (mime.startsWith("audio/") || cname.substringAfterLast('.', "").lowercase() in AUDIO_EXT)
            out.add(Triple(DocumentsContract.buildDocumentUriUsingTree(tree, cid), cname, path))
    }
}
