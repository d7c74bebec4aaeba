package app.velrerel

import android.content.Intent
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// ---------- плеер: библиотека и куски страницы ----------

@Volatile private var scanning = false

/** Медиатека телефона → очередь плеера. Скан в фоне; без force — только если ещё не загружена. */
fun scanLibrary(a: MainActivity, force: Boolean) {
    val pl = Engine.player ?: return
    if (scanning || (pl.libLoaded && !force)) return
    scanning = true
    Thread({
        val list = try { Library.scan(a) } finally { scanning = false }
        // очередь меняется только в главном потоке
        a.runOnUiThread { pl.loadLibrary(list); if (!a.isFinishing && a.page == "player") a.show() }
    }, "cs-scan").start()
}

/** Файлы из проводника (запрос 12) или открытые извне: в очередь и сразу играть первый. */
fun addFiles(a: MainActivity, uris: List<Uri>) {
    val pl = Engine.player ?: return
    if (uris.isEmpty()) return
    // грант на чтение переживает перезапуск, если проводник его дал
    for (u in uris) try { a.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Throwable) {}
    val tracks = uris.map { Library.one(a, it, a.fileName(it)) }
    TrackName.release()
    try { TrackSort.prep(tracks) } catch (_: Throwable) {}
    pl.add(tracks)
    val i = pl.queue.indexOfFirst { it.uri == tracks[0].uri }
    if (i >= 0) pl.pick(i)
    PlUi.tab = "lib"
}

/** Порядок списка; повторный выбор того же поля меняет направление. */
fun MainActivity.sortDialog(pl: Player) {
    val keys = listOf("title" to "По названию", "artist" to "По исполнителю", "dur" to "По длительности",
        "added" to "По дате добавления", "file" to "По имени файла")
    AppAlert(this).setTitle(L.t("Сортировка"))
        .setItems(keys.map { (k, n) -> L.t(n) + if (pl.sortBy == k) (if (pl.sortAsc) " ↑" else " ↓") else "" }.toTypedArray<CharSequence>()) { _, i ->
            val k = keys[i].first
            pl.setSort(k, pl.sortBy != k || !pl.sortAsc); show()
        }.show()
}

/** Таймер сна: через N минут или в конце текущего трека; «Выключить» снимает его. */
fun MainActivity.sleepDialog(pl: Player) {
    val mins = listOf(15, 30, 45, 60, 90, -1, 0)
    AppAlert(this).setTitle(L.t("Таймер сна"))
        .setItems(mins.map { when (it) { -1 -> L.t("До конца трека"); 0 -> L.t("Выключить"); else -> "$it " + L.t("мин") } }.toTypedArray<CharSequence>()) { _, i ->
            pl.sleep(mins[i]); show()
        }.show()
}

/** Обложка: подложка с нотой, поверх — картинка со скруглёнными углами (её ставит showCover). */
fun MainActivity.coverView(dp: Int): FrameLayout {
    val box = FrameLayout(this)
    val radius = u.dp(if (dp > 80) 12 else 6).toFloat()
    box.background = GradientDrawable().apply { setColor(C.card2); cornerRadius = radius }
    box.addView(u.text("♪", (dp / 2).coerceIn(12, 40), C.mut).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
    box.addView(ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) = o.setRoundRect(0, 0, v.width, v.height, radius)
        }
    }, FrameLayout.LayoutParams(-1, -1))
    box.layoutParams = LinearLayout.LayoutParams(u.dp(dp), u.dp(dp))
    return box
}

/** Обложка трека в [coverView]: из памяти сразу, иначе после загрузки Art (файлы) или Img (сеть). */
fun MainActivity.showCover(box: View, t: Track?, dp: Int) {
    val img = (box as ViewGroup).getChildAt(1) as ImageView
    // строка могла уйти под другой трек, пока обложка грузилась
    img.tag = t
    img.setImageBitmap(Art.get(this, t, u.dp(dp)) { b -> if (img.tag === t) img.setImageBitmap(b) })
}

/** Строка трека для списков плеера: обложка hDp, название и подпись, справа длительность. */
fun trackRow(a: MainActivity, hDp: Int): LinearLayout {
    val u = a.u
    val row = u.row(10)
    row.addView(a.coverView(hDp))
    val txt = u.col(0, 1)
    txt.addView(u.text("", 14.5, C.text).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    txt.addView(u.text("", 12, C.mut).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    row.addView(txt, u.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(u.text("", 12, C.mut))
    return row
}

/** Заполняет строку [trackRow] треком queue[i]; текущий выделен (в modern фон строки ставит адаптер). */
fun fillRow(a: MainActivity, row: LinearLayout, pl: Player, i: Int, hDp: Int, modern: Boolean) {
    val t = pl.queue.getOrNull(i) ?: return
    val cur = i == pl.index
    a.showCover(row.getChildAt(0), t, hDp)
    val txt = row.getChildAt(1) as LinearLayout
    (txt.getChildAt(0) as TextView).apply {
        text = if (t.test == null) sp(t.title) else L.t(t.title)
        setTextColor(if (cur && !modern) C.acc else C.text)
        setTypeface(null, if (cur) Typeface.BOLD else Typeface.NORMAL)
    }
    (txt.getChildAt(1) as TextView).text = sp(listOf(t.sub, t.album).filter { it.isNotEmpty() }.joinToString(" · "))
    (row.getChildAt(2) as TextView).text =
        if (cur && pl.playing) "▶" else if (t.dur > 0) "%d:%02d".format(t.dur / 60000, t.dur / 1000 % 60) else ""
}

/** Шапка страницы в классическом виде: название на полосе. */
fun MainActivity.topBar(title: String): View {
    val bar = u.row(8)
    bar.background = u.barBg()
    bar.setPadding(u.dp(16), u.dp(10), u.dp(14), u.dp(10))
    bar.addView(u.text(L.t(title), 18, C.text, true), u.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    return bar
}

/** Шапка современных обложек: полоса логотипа (compact — ниже, для низкого экрана) и название. */
fun MainActivity.modernTop(title: String, compact: Boolean): View {
    val col = u.col(0, 2)
    col.setPadding(u.dp(14), u.dp(6), u.dp(14), u.dp(4))
    col.addView(ShadeLogo(this, u.d, true).apply { hMax = if (compact) 70f else 120f }, u.lp(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
    if (title.isNotEmpty()) col.addView(u.h(L.t(title)))
    return col
}
