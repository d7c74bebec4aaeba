package app.velrerel

import android.app.Dialog
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

// Вкладка «Онлайн»: навигация по стеку, ленивая подгрузка полок, поиск,
// вход в YouTube, импорт из Spotify и мини-плеер.

private var curOnlineY = 0

/**
 * Wraps text as a SpannableString; item titles and subtitles pass through it before they are set
 * on a TextView.
 */
fun sp(s: String): CharSequence = SpannableString(s)

/**
 * Formats milliseconds as minutes:seconds with two-digit seconds, for example 125000 ms gives 2:05
 * and 3725000 ms gives 62:05. Zero or negative durations give an empty string, so row() leaves
 * that part out of the subtitle.
 */
private fun mmss(ms: Long): String {
    if (ms <= 0) return ""
    return "${ms / 60000}:" + String.format("%02d", ms / 1000 % 60)
}

/**
 * Returns false when only the root view remains, so the caller can handle back itself. Otherwise
 * it drops the top view and redraws, and the revealed view scrolls back to the scrollY it stored
 * when it was left.
 */
fun MainActivity.onlineBack(): Boolean {
    if (On.stack.size <= 1) return false
    On.stack.removeAt(On.stack.size - 1)
    show()
    return true
}

/**
 * Stores the current scroll offset in the view being left before pushing, so onlineBack returns to
 * the same place; curOnlineY is kept current by the scroll listener in onlinePage.
 */
fun MainActivity.onPush(v: On.V) {
    On.top().scrollY = curOnlineY
    On.stack.add(v)
    show()
}

// Грузит данные вью асинхронно и перерисовывает экран, когда готово.
fun MainActivity.onLoad(v: On.V, f: () -> Any) {
    // onlinePage calls onLoad on every render while v.data is null, so this flag stops a second
    // fetch for the same view while one is in flight.
    if (v.loading) return
    v.loading = true
    v.err = null
    // f runs off the main thread; any exception is caught into the Result instead of ending the
    // thread.
    Thread {
        val r = runCatching { f() }
        // Called after every fetch, whether it succeeded or failed.
        Online.keep()
        YtAuth.persist(this)
        runOnUiThread {
            v.loading = false
            // On failure the previous v.data is left as it was and only the error text is set; an
            // exception with no message falls back to its class name.
            if (r.isSuccess) v.data = r.getOrNull()
            r.exceptionOrNull()?.let { v.err = it.message ?: it.javaClass.simpleName }
            // Redraws only when the player page shows the online tab and v is still the same
            // object on top of the stack; otherwise the result waits in v until that view is shown
            // again.
            if (page == "player" && PlUi.tab == "online" && On.stack.lastOrNull() === v) show()
        }
    }.start()
}

// Главная лента: без чипа сначала свои полки (история, радио, избранное, коллекции),
// потом полки YouTube Music и чарты.
private fun homeData(params: String): On.Home {
    // Collects shelves in display order: the on-device shelves first, then the network feed, then
    // charts.
    val pre = ArrayList<Ytm.Shelf>()
    var chips: List<Pair<String, String>> = emptyList()

    // The on-device shelves appear only on the unfiltered feed, that is, when no chip's params are
    // set.
    if (params.isEmpty()) {
        val hist = Online.history()
        if (hist.isNotEmpty()) {
            pre.add(Ytm.Shelf(L.t("Недавно слушали"), hist.take(16), false))
            // «Радио для вас» — по одной станции на исполнителя из истории.
            val radioTitle = L.t("Радио для вас")
            // One station per artist. Tracks with an empty artist fall back to their id, so they
            // are not merged together, and the list is capped at ten. The station id is "RDAMVM"
            // plus the track id, and openItem strips that prefix again to get the seed track.
            val radio = hist.distinctBy { it.artist.ifEmpty { it.id } }.take(10).map {
                Ytm.Item(
                    "radio", "RDAMVM${it.id}", "${L.t("")} ${it.title}",
                    it.artist, it.thumb, "RDAMVM${it.id}",
                )
            }
            pre.add(Ytm.Shelf(radioTitle, radio, false))
        }
        // Likes shelf: the first five items in list layout, with a more-item of kind "likes" that
        // openItem turns into the full likes view.
        Online.likes().takeIf { it.isNotEmpty() }?.let {
            pre.add(Ytm.Shelf("${L.t("")}", it.take(5), true, Ytm.Item("likes", "likes", L.t(""))))
        }
        (Online.locals().map { it.card } + Online.saved()).takeIf { it.isNotEmpty() }?.let {
            pre.add(Ytm.Shelf(L.t(""), it, false))
        }
    }

    // Remembers a failure so that a result with no shelves at all can report why.
    var err: Throwable? = null
    runCatching {
        val feed = Ytm.home(params)
        chips = feed.chips
        pre.addAll(feed.shelves)
        var next = feed.cont
        var more = 0
        // more++ < 4 tests before it increments, so at most four continuation pages are fetched:
        // the checks on 0, 1, 2 and 3 pass and the check on 4 stops.
        while (next != null && more++ < 4) {
            val m = Ytm.homeMore(next)
            pre.addAll(m.shelves)
            next = m.cont
        }
    }.onFailure { err = it }
    // Charts are fetched only on the unfiltered feed; their error is kept only if the feed itself
    // did not already fail.
    if (params.isEmpty()) runCatching { pre.addAll(Ytm.charts()) }.onFailure { if (err == null) err = it }
    // Throws only when nothing at all was gathered. A failed network fetch still returns the
    // on-device shelves, so history and likes show without a connection.
    if (pre.isEmpty()) throw IOException(
        L.t("Нет связи с YouTube Music") + (err?.message?.let { " ($it)" } ?: ""),
    )
    return On.Home(chips, pre)
}

// Открыть сущность: трек/серия (с очередью), подборка (в стек), поиск, радио.
fun MainActivity.openItem(
    i: Ytm.Item,
    ctx: List<Ytm.Item>? = null,
    name: String = "",
) {
    when (i.kind) {
        "song", "episode", "video" -> {
            // Without a context list the track plays alone. If the item is not in ctx, indexOf
            // gives -1, which is coerced to start at 0.
            val list = ctx ?: listOf(i)
            val pos = list.indexOf(i).coerceAtLeast(0)
            Online.play(list, pos, name.ifEmpty { i.title })
        }
        "radio" -> {
            // For ids built as "RDAMVM" plus a track id, the track id is passed as the seed; the
            // playlist id falls back to the item id. The prefix that homeData put before the title
            // is removed again.
            Online.playRadio(
                if (i.id.startsWith("RDAMVM")) i.id.removePrefix("RDAMVM") else "",
                i.playlistId.ifEmpty { i.id },
                null,
                i.title.removePrefix("${L.t("")} "),
            )
            Tip.show(this, L.t("Радио загружается…"))
        }
        "likes" -> onPush(On.V("likes", "${L.t("")}"))
        "local" -> onPush(On.V("local", i.title, i.id))
        "search" -> {
            // The search query is kept for the search field, and the item's params become the
            // view's filter.
            On.query = i.id
            onPush(On.V("search", i.id, i.id, i.params).also { it.filter = i.params })
        }
        "artist", "album", "playlist" -> onPush(On.V("page", i.title, i.id, i.params, i))
        "more" -> {
            // "more" links with ids starting with VL or MPRE open as a full page; all others open
            // a "more" view, which loads through Ytm.library with the same id and params. Kinds
            // not listed here are ignored.
            if (i.id.startsWith("VL") || i.id.startsWith("MPRE")) {
                onPush(On.V("page", name, i.id, i.params, i))
            } else {
                onPush(On.V("more", name, i.id, i.params))
            }
        }
    }
}

// Играть коллекцию целиком, не открывая её страницу.
fun MainActivity.playCollection(i: Ytm.Item) {
    // Radio items need no page fetch, so openItem handles them.
    if (i.kind == "radio") {
        openItem(i)
        return
    }
    // локальный плейлист уже лежит у нас — в очередь сразу
    if (i.kind == "local") {
        // Local playlists are already stored, so they start from their first track; an unknown id
        // does nothing.
        Online.local(i.id)?.let { Online.play(it.items, 0, "${it.name}") }
        return
    }
    Tip.show(this, L.t(""))
    // Loads the page and then up to 300 tracks through Ytm.allTracks off the main thread, and
    // returns both as a pair.
    Thread {
        val r = runCatching {
            val pg = Ytm.page(i.id, i.kind, i.params)
            pg to Ytm.allTracks(pg, 300)
        }
        runOnUiThread {
            r.onSuccess { (pg, tracks) ->
                if (tracks.isEmpty()) {
                    // треков нет — играем станцию страницы, если она есть
                    if (pg.shuffleId.isNotEmpty() || pg.radioId.isNotEmpty()) {
                        // A page without tracks plays its shuffle station if it has one, otherwise
                        // its radio id.
                        Online.playRadio("", pg.shuffleId.ifEmpty { pg.radioId }, null, i.title)
                    } else {
                        Tip.show(this, L.t("Здесь нечего играть"))
                    }
                } else Online.play(tracks, 0, i.title)
            }
            // Any failure gives the same short tip; the exception text is not shown.
            r.exceptionOrNull()?.let {
                Tip.show(this, L.t("Нет связи с YouTube Music"))
            }
        }
    }.start()
}

// Меню действий для одного трека.
fun MainActivity.trackMenu(
    i: Ytm.Item,
    ctx: List<Ytm.Item>?,
    name: String,
) {
    // Without a player the menu does nothing at all.
    val pl = Engine.player ?: return
    // Each label is paired with its action; setItems shows them in the order added, and the tapped
    // index selects the action from this same list.
    val actions = ArrayList<Pair<String, () -> Unit>>()
    actions.add(L.t("▶ Играть") to { openItem(i, ctx, name) })
    actions.add(L.t("⏭ Играть следующим") to {
        // The item is converted by Online.track before it goes into the queue.
        pl.playNext(Online.track(i))
        Tip.show(this, L.t("Будет следующим"))
    })
    actions.add(L.t("➕ В конец очереди") to {
        pl.enqueue(Online.track(i))
        Tip.show(this, L.t("Добавлено в очередь"))
    })
    // Radio seeded by this track, with an empty playlist id.
    actions.add(L.t("📻 Радио по треку") to { Online.playRadio(i.id, "", i) })
    // Both branches run the same Online.like call; only the label depends on the current liked
    // state, and the tip is chosen from what Online.like returns.
    if (Online.liked(i.id))
        actions.add(L.t("💔 Убрать из избранного") to {
            Tip.show(this, L.t(if (Online.like(i)) "В избранном" else "Убрано из избранного"))
        })
    else
        actions.add(L.t("♥ В избранное") to {
            Tip.show(this, L.t(if (Online.like(i)) "В избранном" else "Убрано из избранного"))
        })
    // Only the first name before a comma is used for the label, the page title and the artist
    // item.
    if (i.artistId.isNotEmpty()) actions.add(
        "${L.t("👤 Исполнитель:")} ${i.artist.substringBefore(',')}" to {
            onPush(On.V("page", i.artist.substringBefore(','), i.artistId, "",
                Ytm.Item("artist", i.artistId, i.artist.substringBefore(','))))
        },
    )
    if (i.albumId.isNotEmpty()) actions.add(
        "${L.t("💿 Альбом:")} ${i.album}" to {
            onPush(On.V("page", i.album, i.albumId, "",
                Ytm.Item("album", i.albumId, i.album)))
        },
    )
    AppAlert(this).setTitle(sp(i.title))
        .setItems(actions.map { sp(it.first) }.toTypedArray()) { _, w -> actions[w].second() }
        .show()
}

// Обложка с закруглением; пока картинка не загрузилась, видна подложка.
fun MainActivity.netCover(sizeDp: Int, url: String, round: Boolean, px: Int = u.dp(sizeDp)): FrameLayout {
    val box = FrameLayout(this)
    // Round covers use half the side, which gives a circle. Square covers get 12 dp corners above
    // 80 dp and 6 dp otherwise, so a 48 dp row cover gets 6 dp and a 170 dp header gets 12 dp.
    val radius = if (round) u.dp(sizeDp) / 2f else u.dp(if (sizeDp > 80) 12 else 6).toFloat()
    box.background = GradientDrawable().apply { setColor(C.card2); cornerRadius = radius }
    // A third of the cover size, clamped to 12–40: a 48 dp cover gives 16, and 140 dp or 170 dp
    // covers reach the cap of 40.
    val initials = u.text("", (sizeDp / 3).coerceIn(12, 40), C.mut)
    initials.gravity = Gravity.CENTER
    box.addView(initials, FrameLayout.LayoutParams(-1, -1))
    val img = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // Clips the image to the same rounded outline as the background, so the loaded picture
        // keeps the corners.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) =
                o.setRoundRect(0, 0, v.width, v.height, radius)
        }
    }
    box.addView(img, FrameLayout.LayoutParams(-1, -1))
    if (url.isNotEmpty()) {
        // The requested image size is at least 120 px even for small covers; pageView passes a
        // larger px for sharper headers.
        Img.into(img, Ytm.sized(url, px.coerceAtLeast(120)), px)
    }
    // The box gets LinearLayout params, so it must be added to a LinearLayout; pageView casts them
    // back to LinearLayout.LayoutParams.
    box.layoutParams = LinearLayout.LayoutParams(u.dp(sizeDp), u.dp(sizeDp))
    return box
}

// Карточка для горизонтальной полки — обложка + подпись под ней.
private fun MainActivity.card(i: Ytm.Item, ctx: List<Ytm.Item>?, name: String, w: Int): View {
    val box = u.col(0, 3)
    box.layoutParams = LinearLayout.LayoutParams(u.dp(w), -2)
    val cover = netCover(w, i.thumb, i.round)
    // у коллекций и треков — кнопка «играть» поверх обложки
    if (i.kind == "album" || i.kind == "playlist" || i.kind == "radio" || i.kind == "local" || i.playable) {
        val play = u.text("▶", 15, -1)
        play.gravity = Gravity.CENTER
        play.includeFontPadding = false
        play.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(-0x34000000); setStroke(u.dp(1), 0x55FFFFFF)
        }
        play.setOnClickListener {
            // Playable items and radios go through openItem; collections start playing through
            // playCollection without opening their page.
            if (i.playable || i.kind == "radio") openItem(i, ctx, name) else playCollection(i)
        }
        cover.addView(play, FrameLayout.LayoutParams(u.dp(38), u.dp(38), Gravity.END or Gravity.BOTTOM).apply {
            setMargins(0, 0, u.dp(7), u.dp(7))
        })
    }
    box.addView(cover)
    val title = u.text(sp(i.title), 14, C.text, true)
    title.maxLines = 2
    title.ellipsize = TextUtils.TruncateAt.END
    if (i.round) title.gravity = Gravity.CENTER_HORIZONTAL
    box.addView(title)
    if (i.sub.isNotEmpty()) {
        val sub = u.text(sp(i.sub), 12, C.mut)
        sub.maxLines = 1
        sub.ellipsize = TextUtils.TruncateAt.END
        if (i.round) sub.gravity = Gravity.CENTER_HORIZONTAL
        box.addView(sub)
    }
    box.isClickable = true
    box.setOnClickListener { openItem(i, ctx, name) }
    box.setOnLongClickListener {
        // The long press is always consumed, but the menu opens only for playable items.
        if (i.playable) trackMenu(i, ctx, name); true
    }
    return box
}

// Подсветка строки текущего трека.
private fun MainActivity.markRow(r: View, t: TextView, on: Boolean) {
    // The highlight keeps the accent's RGB and replaces its alpha with a fixed low value, so the
    // row shows a faint tint of the accent colour.
    r.background = if (on) GradientDrawable().apply {
        setColor(C.acc and 0xFFFFFF or 0x33000000); cornerRadius = u.dp(10).toFloat()
    } else {
        null
    }
    t.setTextColor(if (on) C.acc else C.text)
    t.typeface = if (on) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}

// Перекрасить уже нарисованные строки под текущий трек, без перерисовки экрана.
fun MainActivity.markRows() {
    // Compares the current track's yt id with each stored row id. On.rows holds rows only from the
    // latest render, and rows no longer on screen are skipped.
    val cur = Engine.player?.current()?.yt
    for (x in On.rows) if (x.r.isAttachedToWindow) markRow(x.r, x.t, x.id == cur)
}

// Строка трека в списке: номер или обложка, название, подпись, меню.
private fun MainActivity.row(
    i: Ytm.Item,
    ctx: List<Ytm.Item>?,
    name: String,
    num: Int = 0,
): View {
    val cur = Engine.player?.current()?.yt
    // The highlight is computed once when the row is built; markRows updates it later without a
    // rebuild.
    val on = cur == i.id
    val r = u.row(10)
    r.setPadding(u.dp(6), u.dp(5), u.dp(2), u.dp(5))
    // A positive number replaces the cover with a track number; pageView does this for albums.
    if (num > 0) {
        val n = u.text(num.toString(), 13, C.mut)
        n.gravity = Gravity.CENTER
        n.minWidth = u.dp(22)
        r.addView(n)
    } else r.addView(netCover(48, i.thumb, i.round))
    val txt = u.col(0, 1)
    val ti = u.text(sp(i.title), 14.5, C.text)
    ti.maxLines = 2
    ti.ellipsize = TextUtils.TruncateAt.END
    txt.addView(ti)
    markRow(r, ti, on)
    // Only playable rows are registered, so only they change highlight when the track changes.
    if (i.playable) On.rows.add(On.RowRef(i.id, r, ti))
    // Joins the subtitle and duration with " · " and drops empty parts, for example "Artist ·
    // 3:07"; when both are empty no subtitle line is added.
    listOf(i.sub, mmss(i.durMs)).filter { it.isNotEmpty() }.joinToString(" · ")
        .takeIf { it.isNotEmpty() }?.let {
            val sub = u.text(sp(it), 12, C.mut)
            sub.maxLines = 1
            sub.ellipsize = TextUtils.TruncateAt.END
            txt.addView(sub)
        }
    r.addView(txt, u.lp(0, -2, 1f))
    // Uses the liked-id set captured at the start of onlinePage, not a fresh lookup per row.
    if (On.likedIds.contains(i.id)) r.addView(u.text("", 13, C.acc))
    if (i.playable) {
        val menu = u.text("⋮", 20, C.mut)
        menu.gravity = Gravity.CENTER
        menu.setPadding(u.dp(12), u.dp(6), u.dp(10), u.dp(6))
        menu.setOnClickListener { trackMenu(i, ctx, name) }
        r.addView(menu)
    }
    r.isClickable = true
    r.setOnClickListener { openItem(i, ctx, name) }
    r.setOnLongClickListener { if (i.playable) trackMenu(i, ctx, name); true }
    return r
}

// Полка: заголовок с «ещё», затем карточки в ряд или строки списком
// (свёрнутый список показывает первые пять).
private fun MainActivity.shelf(s: Ytm.Shelf, n: Int, v: On.V, into: LinearLayout) {
    // An empty shelf draws nothing, not even its header.
    if (s.items.isEmpty()) return
    val head = u.row(8)
    head.setPadding(u.dp(2), u.dp(10), 0, u.dp(2))
    if (s.title.isNotEmpty()) {
        val t = u.text(sp(s.title), 18, C.text, true)
        t.maxLines = 2
        head.addView(t, u.lp(0, -2, 1f))
    } else {
        // A weightless spacer keeps the "Все" link at the right edge when there is no title.
        head.addView(View(this), u.lp(0, 1, 1f))
    }
    s.more?.let { more ->
        val all = u.text(L.t("Все"), 13, C.acc)
        all.setPadding(u.dp(10), u.dp(6), u.dp(4), u.dp(6))
        all.setOnClickListener { openItem(more, null, s.title) }
        head.addView(all)
    }
    if (s.title.isNotEmpty() || s.more != null) into.addView(head)
    if (!s.list) {
        val scroll = HorizontalScrollView(this)
        scroll.isHorizontalScrollBarEnabled = false
        val strip = u.row(12, false)
        // на широком экране карточки крупнее
        val cardW = if (resources.configuration.screenWidthDp / Ui.k > 700f) 168 else 144
        s.items.forEach { strip.addView(card(it, s.items, s.title, cardW)) }
        scroll.addView(strip)
        into.addView(scroll)
    } else {
        // n is the shelf's key in v.open. Callers pass base plus index, libView uses 900 and 901,
        // and page shelves start at 100, so these keys stay apart from each other and from the -1
        // and -2 that pageView uses. Filtered search, likes and local views always show every row.
        val expanded = (n in v.open) || (v.kind == "search" && v.filter.isNotEmpty()) ||
            v.kind == "likes" || v.kind == "local"
        (if (expanded) s.items else s.items.take(5)).forEach { into.addView(row(it, s.items, s.title)) }
        if (!expanded && s.items.size > 5) {
            val showAll = u.text("${L.t("Показать все")} (${s.items.size})", 13, C.acc)
            showAll.setPadding(u.dp(8), u.dp(8), u.dp(8), u.dp(8))
            // The key stays in v.open while the view is on the stack, so the shelf is still
            // expanded after later redraws.
            showAll.setOnClickListener { v.open.add(n); show() }
            into.addView(showAll)
        }
    }
}

// Страница альбома/исполнителя/плейлиста/подкаста.
private fun MainActivity.pageView(v: On.V, d: On.Page, into: LinearLayout) {
    val p = d.page
    val item = v.item
    // Falls back to the view's title and the opening item's thumbnail when the page lacks them.
    val name = p.title.ifEmpty { v.title }
    val thumb = p.thumb.ifEmpty { item?.thumb ?: "" }
    // Treated as an artist if either the page or the item that opened it says so; artists get a
    // smaller round cover.
    val artist = p.kind == "artist" || item?.kind == "artist"

    // Шапка: на широком экране обложка и подробности в две колонки.
    val head = if (isWide()) u.row(16, false)
    else u.col(0, 10)
    // The header image is requested at no less than 400 px.
    val cover = netCover(if (artist) 140 else 170, thumb, artist, u.dp(if (artist) 140 else 170).coerceAtLeast(400))
    // This cast depends on netCover having set LinearLayout params.
    if (!isWide()) (cover.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
    head.addView(cover)
    val txt = u.col(0, 4)
    val title = u.text(sp(name), 22, C.text, true)
    title.maxLines = 3
    if (!isWide()) title.gravity = Gravity.CENTER_HORIZONTAL
    txt.addView(title)
    listOf(p.sub, p.second).filter { it.isNotBlank() }.forEach {
        val line = u.text(sp(it), 13, C.mut)
        line.maxLines = 2
        if (!isWide()) line.gravity = Gravity.CENTER_HORIZONTAL
        txt.addView(line)
    }
    val btns = u.flow(8)
    val tracks = d.tracks
    val listName = (if (artist) "" else "") + name
    // With tracks there are play and shuffle buttons; without tracks there is only the shuffle
    // station, if the page has one.
    if (tracks.isNotEmpty()) {
        btns.addView(u.btn("${L.t("▶ Играть")}", true) { playAll(d, listName, false) })
        btns.addView(u.btn("${L.t("🔀 Перемешать")}") { playAll(d, listName, true) })
    } else if (p.shuffleId.isNotEmpty()) {
        btns.addView(u.btn("${L.t("🔀 Перемешать")}", true) { Online.playRadio("", p.shuffleId, null, name) })
    }
    // станция страницы, иначе — радио по плейлисту альбома
    p.radioId.ifEmpty { p.playId.takeIf { it.isNotEmpty() }?.let { "RDAMPL$it" } ?: "" }.takeIf { it.isNotEmpty() }?.let { rid ->
        btns.addView(u.btn("${L.t("📻 Радио")}") {
            Online.playRadio("", rid, null, name)
            Tip.show(this, L.t("Радио загружается…"))
        })
    }
    // сохранить в коллекцию можно всё, кроме исполнителя
    if (item != null && !artist) {
        val saved = Online.isSaved(item.id)
        // The label reflects the saved state at render time; show() after saving rebuilds the
        // button so it shows the new state.
        btns.addView(u.btn(if (saved) "✓ Сохранено" else "＋ Сохранить") {
            Online.save(
                Ytm.Item(
                    item.kind, item.id, name, p.sub,
                    thumb, item.playlistId,
                ),
            )
            show()
        })
    }
    txt.addView(btns)
    head.addView(txt, if (isWide()) u.lp(0, -2, 1f) else u.lp(-1, -2))
    into.addView(head)

    if (p.desc.isNotEmpty()) {
        // Key -1 in v.open marks the description as expanded, so the state survives redraws of
        // this view.
        val all = -1 in v.open
        val desc = u.text(sp(p.desc.trim()), 12.5, C.mut)
        desc.maxLines = if (all) Int.MAX_VALUE else 4
        desc.ellipsize = if (all) null else TextUtils.TruncateAt.END
        val toggle = u.text(L.t(if (all) "Свернуть ▴" else "Читать полностью ▾"), 12.5, C.acc)
        toggle.setPadding(0, u.dp(2), u.dp(12), u.dp(6))
        // раскрыть/свернуть описание на месте, без перерисовки экрана
        val flip = {
            val open = -1 in v.open
            if (!open) v.open.add(-1) else v.open.remove(-1)
            desc.maxLines = if (!open) Int.MAX_VALUE else 4
            desc.ellipsize = if (!open) null else TextUtils.TruncateAt.END
            toggle.text = L.t(if (!open) "Свернуть ▴" else "Читать полностью ▾")
        }
        desc.setOnClickListener { flip() }
        toggle.setOnClickListener { flip() }
        into.addView(desc)
        // короткое описание целиком влезает — кнопка не нужна
        desc.post {
            val lay = desc.layout
            if (lay != null && -1 !in v.open && lay.lineCount <= 4 &&
                lay.getEllipsisCount((lay.lineCount - 1).coerceAtLeast(0)) == 0
            ) toggle.visibility = View.GONE
        }
        into.addView(toggle)
    }

    // треки: первые сразу, остальное порциями в очередь отложенной отрисовки.
    val albumy = p.kind == "album" || item?.kind == "album"
    // Key -2 marks "show all tracks"; otherwise at most 100 rows are drawn.
    val cap = if ((-2) in v.open) tracks.size else tracks.size.coerceAtMost(100)
    val box = u.col(0, 0)
    into.addView(box)
    // The first 30 rows are built at once, and the rest go in batches of 20. For 100 tracks that
    // is 30 now, then 30–50, 50–70, 70–90 and 90–100.
    tracks.take(cap.coerceAtMost(30)).forEachIndexed { k, it -> box.addView(row(it, tracks, listName, if (albumy) k + 1 else 0)) }
    val batches = ArrayList<() -> Unit>()
    var from = 30
    while (from < cap) {
        val a = from; val b = (from + 20).coerceAtMost(cap); from = b
        batches.add {
            for (x in a until b) box.addView(row(tracks[x], tracks, listName, if (albumy) x + 1 else 0))
        }
    }
    // в начало очереди, сохраняя порядок порций
    for (job in batches.asReversed()) On.todo.addFirst(job)
    // Shown when the cap cut the list or the server has more pages.
    if (cap < tracks.size || d.cont != null) into.addView(
        u.btn(L.t("Показать ещё")) {
            // With a continuation the next page is fetched; otherwise setting -2 and redrawing
            // shows the rows beyond the cap.
            v.open.add(-2); if (d.cont != null) moreTracks(v, d) else show()
        },
    )
    // Page shelves use keys from 100 up, and first is 0, so they are all queued behind the tracks.
    shelvesLazy(p.shelves, 100, v, into, 0)
}

// «Показать ещё» по продолжению страницы.
private fun MainActivity.moreTracks(v: On.V, d: On.Page) {
    val tok = d.cont ?: return
    // The token is cleared before the request, so a second tap cannot start another request with
    // the same token while this one runs.
    d.cont = null
    Thread {
        val more = runCatching { Ytm.pageMore(tok) }.getOrNull()
        runOnUiThread {
            // Only playable items are appended, and the page's continuation is replaced with the
            // new one.
            more?.let { d.tracks.addAll(it.items.filter { t -> t.playable }); d.cont = it.cont }
            // Redraws only if this view is still on top.
            if (On.stack.lastOrNull() === v) show()
        }
    }.start()
}

private fun MainActivity.playAll(d: On.Page, name: String, shuffle: Boolean) {
    // Playback starts at once with the tracks already loaded; the rest of the page is fetched
    // afterwards.
    Online.play(d.tracks.toList(), 0, name, shuffle)
    val tok = d.cont ?: return
    // догружаем остаток страницы и дописываем в очередь, если она ещё та же
    Thread {
        val rest = ArrayList<Ytm.Item>()
        var token: String? = tok
        var n = 0
        // Fetches at most 15 continuation pages and stops starting new ones once 500 tracks are
        // collected.
        while (token != null && n++ < 15 && rest.size < 500) {
            val t: String = token
            // A failed page ends the loop and keeps what was gathered so far.
            val more = runCatching { Ytm.pageMore(t) }.getOrNull() ?: break
            rest.addAll(more.items.filter { it.playable })
            token = more.cont
        }
        runOnUiThread {
            // Appends only if the player's list name still matches, so tracks are not added after
            // another list has started.
            Engine.player?.takeIf { it.listName == name && rest.isNotEmpty() }
                ?.appendList(rest.map { Online.track(it) })
        }
    }.start()
}

// Библиотека: вход, импорт из Spotify, полки аккаунта, кэш и режим сети.
private fun MainActivity.libView(v: On.V, into: LinearLayout) {
    u.card().apply {
        if (!YtAuth.on) {
            addView(u.text(L.t("Вход через YouTube"), 17, C.text, true))
            addView(
                u.mut(L.t("Подтянутся ваши плейлисты, понравившиеся треки и личная главная YouTube Music. Пароль вводится на странице самого Google; приложению остаются только куки входа — на этом устройстве (не в резервной копии, не на пульте, не на сайте). «Выйти» их стирает."))
                    .apply { visibility = View.VISIBLE },
            )
            addView(u.btn("${L.t("Войти через YouTube")}", true) { ytLogin() })
        } else {
            val head = u.row(10)
            head.addView(netCover(44, YtAuth.photo, true))
            head.addView(
                u.text(
                    sp(YtAuth.name.ifEmpty { L.t("Вход выполнен") }),
                    16, C.text, true,
                ),
                u.lp(0, -2, 1f),
            )
            head.addView(u.btn(L.t("Выйти")) { ytLogout(); show() })
            addView(head)
        }
    }.let { into.addView(it) }
    u.card().apply {
        addView(u.text(L.t("Импорт из Spotify"), 16, C.text, true))
        addView(
            u.mut(L.t("Вставь ссылку на плейлист, альбом или трек Spotify (Поделиться → Копировать ссылку). Названия возьмутся из Spotify, звук — те же треки из YouTube Music. Можно вставить и в поиск."))
                .apply { visibility = View.VISIBLE },
        )
        val field = EditText(this@libView).apply {
            hint = "https://open.spotify.com/playlist/…"
            setHintTextColor(C.mut)
            setTextColor(C.text)
            textSize = Ui.k * 13f
            setSingleLine()
            background = u.plate(C.card2, 12, C.line)
            setPadding(u.dp(12), u.dp(8), u.dp(12), u.dp(8))
        }
        addView(u.row(8).apply {
            addView(field, u.lp(0, -2, 1f))
            addView(u.btn("📋") {
                val clip = getSystemService(ClipboardManager::class.java)
                // Pastes the text of the first clipboard item into the field; with an empty
                // clipboard nothing changes.
                clip?.primaryClip?.getItemAt(0)?.coerceToText(this@libView)?.toString()?.let { field.setText(it) }
            })
            addView(u.btn(L.t("Импорт"), true) { spotifyImport(field.text.toString()) })
        })
        Online.locals().takeIf { it.isNotEmpty() }?.let {
            addView(u.mut("${L.t("Уже импортировано:")} ${it.size}").apply { visibility = View.VISIBLE })
        }
    }.let { into.addView(it) }

    // The loading note appears only before any data exists. On error, retry clears data and error
    // so the lib branch of onlinePage starts a new load.
    if (v.loading && v.data == null) into.addView(u.mut(L.t("")))
    else if (v.err != null) {
        into.addView(u.note(L.t(v.err!!), 2))
        into.addView(u.btn(L.t("Повторить")) { v.err = null; v.data = null; show() })
    } else (v.data as? On.Lib)?.shelves?.let { shelvesLazy(it, 0, v, into, 2) }

    Online.likes().takeIf { it.isNotEmpty() }?.let {
        // Fixed keys 900 and 901 keep these shelves' expanded state apart from the account
        // shelves, which are keyed from 0.
        shelf(Ytm.Shelf("${L.t("Избранное (на устройстве)")}", it, true, Ytm.Item("likes", "likes", L.t(""))), 900, v, into)
    }
    (Online.locals().map { it.card } + Online.saved()).takeIf { it.isNotEmpty() }?.let {
        shelf(Ytm.Shelf(L.t(""), it, false), 901, v, into)
    }

    // кэш треков: занятое место, лимит и очистка
    u.card().apply {
        addView(u.text(L.t("Кэш треков (играют без сети)"), 15, C.text, true))
        addView(
            u.mut(
                "${L.t("Занято:")} ${YtStream.cacheMb()} ${L.t("МБ")} / ${YtStream.limitMb} ${L.t("МБ")}",
            ).apply { visibility = View.VISIBLE },
        )
        addView(u.flow(6).also { f ->
            listOf(300, 600, 1000, 2000, 4000).forEach { mb ->
                val t = if (mb >= 1000) "${mb / 1000} ${L.t("ГБ")}" else "$mb ${L.t("МБ")}"
                f.addView(u.chip(t, YtStream.limitMb == mb) { Online.setCacheMb(mb); show() })
            }
        })
        addView(u.btn("${L.t("Очистить кэш")}") {
            // Clearing runs on a worker thread; the tip and redraw come back on the UI thread.
            Thread {
                YtStream.clearCache(); Img.clear()
                runOnUiThread { Tip.show(this@libView, L.t("Кэш очищен")); show() }
            }.start()
        })
        addView(u.mut(L.t("Звук: Opus ~160 кбит/с, 48 кГц (лучшее, что отдаёт YouTube без Premium), иначе AAC 128. Идёт через весь движок DSP — эквалайзер, бас, сцена и задержки работают так же, как с файлами.")).apply { visibility = View.VISIBLE })
    }.let { into.addView(it) }

    // режим обхода замедления YouTube
    u.card().apply {
        addView(u.text(L.t("Связь с YouTube"), 15, C.text, true))
        addView(
            u.mut(
                L.t(
                    "Обход замедления: если провайдер тормозит YouTube, начало защищённого соединения отправляется по частям — звук и обложки грузятся нормально. Шифрование и проверка сайта — как обычно. «Авто» включает сам, если в твоей стране YouTube замедляют или связь с ним обрывалась.",
                ),
            ).apply { visibility = View.VISIBLE },
        )
        addView(u.flow(6).also { f ->
            listOf(0 to "Авто", 1 to "Вкл", 2 to "Выкл")
                .forEach { (mode, label) -> f.addView(u.chip(L.t(label), YtNet.mode == mode) { Online.setNet(mode); show() }) }
        })
        addView(
            u.mut(
                "${L.t("Сейчас:")} ${L.t(if (YtNet.on()) "обход включён" else "обычное соединение")}${if (YtNet.splits > 0) " · " + YtNet.splits else ""}",
            ).apply { visibility = View.VISIBLE },
        )
    }.let { into.addView(it) }
}

// Вход в Google во WebView: как только открылась music.youtube.com с годными
// куками, сохраняем их и закрываем диалог.
fun MainActivity.ytLogin() {
    val dlg = Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar)
    val root = u.col(0, 0)
    root.setBackgroundColor(C.bg)
    val bar = u.row(8)
    bar.setPadding(u.dp(10), u.dp(8), u.dp(10), u.dp(8))
    bar.addView(u.btn("✕") { dlg.dismiss() })
    bar.addView(u.text(L.t(""), 16, C.text, true), u.lp(0, -2, 1f))
    root.addView(bar)
    val web = WebView(this)
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // Turns on cookies, including third-party cookies for this WebView, so the sign-in pages can
    // set the cookies that are later read.
    cm.setAcceptThirdPartyCookies(web, true)
    web.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Removes the "; wv" marker and the Version token that mark an Android WebView in the user
        // agent.
        userAgentString = userAgentString
            .replace("; wv", "").replace(Regex("Version/[\\d.]+ "), "")
    }
    // onPageFinished can fire many times, including after the dialog closes; this flag makes the
    // save happen once.
    var done = false
    web.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            // Only pages on music.youtube.com are checked; sign-in pages on other hosts just keep
            // loading.
            if (done || url == null || !url.startsWith("https://music.youtube.com")) return
            val header = cm.getCookie("https://music.youtube.com")
            // While YtAuth.good rejects the cookie header, nothing happens and the next page load
            // is checked again.
            if (!YtAuth.good(header)) return
            done = true
            // Flushes the cookie store to disk before the cookie header is saved.
            cm.flush()
            YtAuth.save(this@ytLogin, header!!)
            dlg.dismiss()
            Tip.show(this@ytLogin, L.t("Вход выполнен"))
            // The account name and photo are fetched off the main thread. After that, data and
            // errors are cleared in every view on the stack, so each one reloads with the
            // signed-in session when it is shown.
            Thread {
                Ytm.account()?.let { (n, p) -> YtAuth.saveName(this@ytLogin, n, p) }
                runOnUiThread {
                    On.stack.forEach { it.data = null; it.err = null }
                    show()
                }
            }.start()
        }
    }
    root.addView(web, u.lp(-1, 0, 1f))
    dlg.setContentView(root)
    // Stops and destroys the WebView whenever the dialog closes, whether by ✕, back or a
    // successful sign-in.
    dlg.setOnDismissListener { runCatching { web.stopLoading(); web.destroy() } }
    dlg.show()
    // The size is set after show() so the dialog fills the screen.
    dlg.window?.setLayout(-1, -1)
    // The continue address is URL-encoded, so its own query string passes through as one
    // parameter.
    web.loadUrl(
        "https://accounts.google.com/ServiceLogin?ltmpl=music&service=youtube&passive=true&" +
            "continue=" + URLEncoder.encode(
                "https://www.youtube.com/signin?action_handle_signin=true&next=https%3A%2F%2Fmusic.youtube.com%2F",
                "UTF-8",
            ),
    )
}

fun MainActivity.ytLogout() {
    // Clears the app's stored sign-in first; the WebView's cookies are erased separately below.
    YtAuth.clear(this)
    // стираем куки входа на всех доменах YouTube и Google
    val cm = CookieManager.getInstance()
    listOf("https://music.youtube.com", "https://www.youtube.com", "https://youtube.com",
        "https://accounts.google.com", "https://www.google.com", "https://google.com")
        .forEach { base ->
            val host = URL(base).host
            // Builds a dot-domain from the last two labels of the host: music.youtube.com becomes
            // .youtube.com and accounts.google.com becomes .google.com.
            val dot = "." + host.split('.').takeLast(2).joinToString(".")
            // Takes cookie names from the "a=1; b=2" header, which gives a and b, and skips blank
            // entries.
            cm.getCookie(base)?.split(';')?.map { it.substringBefore('=').trim() }?.filter { it.isNotEmpty() }
                ?.forEach { n ->
                    cm.setCookie(base, "$n=; Max-Age=0; Path=/")
                    cm.setCookie(base, "$n=; Max-Age=0; Path=/; Domain=$dot")
                }
        }
    cm.flush()
    // Clears every view's data but does not redraw; the logout button in libView calls show()
    // itself.
    On.stack.forEach { it.data = null; it.err = null }
    Tip.show(this, L.t("Вы вышли из YouTube"))
}

// Первые полки рисуются сразу, остальные уходят в очередь отложенной отрисовки.
private fun MainActivity.shelvesLazy(
    list: List<Ytm.Shelf>,
    base: Int,
    v: On.V,
    into: LinearLayout,
    first: Int = 3,
) {
    // The wrapper is added now, so shelves drawn later still land at this spot in the layout.
    val wrap = u.col(0, 6)
    into.addView(wrap)
    list.forEachIndexed { n, s ->
        if (n < first) shelf(s, base + n, v, wrap)
        else On.todo.add { shelf(s, base + n, v, wrap) }
    }
}

// Выполняет отложенную отрисовку не дольше 10 мс за проход, остальное — следующим
// проходом; устаревшее поколение экрана отбрасывается.
private fun MainActivity.runTodo(gen: Int, onDone: () -> Unit) {
    // A different generation means onlinePage has rebuilt the screen since this was posted, so
    // queued work for the old views is dropped.
    if (gen != On.gen) return
    val t0 = SystemClock.uptimeMillis()
    // Each job runs inside runCatching, so a job that throws is skipped and the rest still run.
    while (On.todo.isNotEmpty() && SystemClock.uptimeMillis() - t0 < 10) {
        runCatching { On.todo.removeFirst().invoke() }
    }
    // The remaining work is re-posted through h; onDone runs only once, after the queue is empty.
    if (On.todo.isNotEmpty()) h.post { runTodo(gen, onDone) }
    else onDone()
}

// Шапка, которую можно спрятать: ручка снизу открывает и закрывает её.
private fun MainActivity.onlineShade(top: View): Shade {
    val col = u.col(0, 6)
    col.setPadding(0, u.dp(2), 0, u.dp(10))
    col.addView(top, LinearLayout.LayoutParams(-1, -2))
    val scroll = ScrollView(this).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        background = ShadeFace(resources, u.d, u.dp(22).toFloat())
        clipToOutline = true
        addView(col, FrameLayout.LayoutParams(-1, -2))
    }
    val grab = u.dp(18)
    val handle = View(this)
    // The handle takes the muted colour's RGB with a fixed alpha.
    handle.background = u.bgr((C.mut and 0xFFFFFF) or 0x99000000.toInt(), 99, 0, 0)
    val grabFrame = FrameLayout(this)
    grabFrame.isClickable = true
    grabFrame.contentDescription = L.t("Показать или спрятать кнопки сверху")
    grabFrame.addView(handle, FrameLayout.LayoutParams(u.dp(40), u.dp(4), Gravity.CENTER))
    val veil = FrameLayout(this)
    veil.clipChildren = false
    // The bottom margin leaves room for the grab strip below the scroll area.
    veil.addView(scroll, FrameLayout.LayoutParams(-1, -2).apply { bottomMargin = grab })
    veil.addView(grabFrame, FrameLayout.LayoutParams(-1, grab, Gravity.BOTTOM))
    val shade = Shade(this, u.d, grab, veil, scroll)
    grabFrame.setOnClickListener { shade.settle(!shade.open) }
    // Restores the last open state, stores each change back into On.shadeOpen, and publishes the
    // shade in On.shadeRef.
    shade.setOpenNow(On.shadeOpen)
    shade.onState = { open -> On.shadeOpen = open }
    On.shadeRef = shade
    return shade
}

// Экран «Онлайн»: шапка, строка поиска, содержимое верхнего вью стека и мини-плеер.
fun MainActivity.onlinePage(pl: Player): View {
    val root = u.col(0, 0)
    // Resets the row list and the deferred queue and bumps the generation, so a runTodo pass from
    // the previous render stops.
    On.rows.clear(); On.todo.clear(); On.gen++
    val gen = On.gen
    // A snapshot of liked ids taken once per render, for row() to check.
    On.likedIds = Online.likes().mapTo(HashSet()) { it.id }

    // низкий экран или альбомная ориентация — вкладки и поиск в один ряд
    val compact = resources.configuration.screenHeightDp / Ui.k < 520f ||
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    val shade = onlineShade(
        if (Skin.modern) modernTop("", resources.configuration.screenHeightDp / Ui.k < 600f)
        else topBar(""),
    )
    val lower = u.col(0, 0)
    // A spacer the height of shade.peek, so content starts below the collapsed shade that is laid
    // over it.
    lower.addView(View(this), u.lp(-1, shade.peek))

    val panel = u.col(0, 6)
    panel.setPadding(u.dp(14), u.dp(2), u.dp(14), u.dp(4))
    val rail = u.col(0, 6)
    panel.addView(rail)
    if (!compact) rail.addView(plTabs())

    val v = On.top()

    val searchRow = u.row(8)
    if (On.stack.size > 1) searchRow.addView(u.btn("←") { onlineBack() })
    val field = EditText(this).apply {
        hint = L.t("Поиск: трек, исполнитель, альбом")
        // Typed text that was not yet sent wins; otherwise a search view shows its query and other
        // views start empty.
        setText(On.typed ?: if (v.kind == "search") On.query else "")
        setHintTextColor(C.mut); setTextColor(C.text); textSize = Ui.k * 14f
        setSingleLine()
        background = u.plate(C.card2, 99, C.line)
        setPadding(u.dp(16), u.dp(9), u.dp(16), u.dp(9))
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    searchRow.addView(field, u.lp(0, -2, 1f))
    searchRow.addView(u.btn(if (YtAuth.on) "👤" else "📚") {
        // Pushes the library view unless it is already on top.
        if (v.kind != "lib") onPush(On.V("lib", L.t("")))
    })
    if (compact) {
        val line = u.row(10)
        line.addView(plTabs())
        line.addView(searchRow, u.lp(0, -2, 1f))
        rail.addView(line)
    } else {
        rail.addView(searchRow)
    }
    val slot = u.col(0, 0)
    panel.addView(slot)

    // подсказки поиска — под строкой поиска
    val sugg = u.col(0, 0)
    rail.addView(sugg)

    // When unsent text exists, focus and caret move back to the field so typing can go on after a
    // redraw.
    if (On.typed != null) field.post { field.requestFocus(); field.setSelection(field.text.length) }
    field.setOnEditorActionListener { _, a, _ ->
        if (a == EditorInfo.IME_ACTION_SEARCH || a == EditorInfo.IME_ACTION_DONE) {
            onlinePageGo(this, field, v, field.text.toString())
            true
        } else {
            false
        }
    }
    // набранный, но ещё не отправленный текст переживает перерисовку экрана
    field.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(e: Editable?) {
            On.typed = e?.toString().orEmpty()
        }
    })
    // A second watcher fills the suggestion box under the field.
    field.addTextChangedListener(OnlinePageTextWatcher(Ref.IntRef(), field, sugg, this, v))

    val rootScroll = PullScroll(this, u.d)
    rootScroll.isFillViewport = true
    rootScroll.isVerticalScrollBarEnabled = false
    rootScroll.shade = shade
    val body = u.col(0, 6)
    body.setPadding(0, u.dp(4), 0, u.dp(16))
    rootScroll.addView(body)
    rootScroll.setOnScrollChangeListener { _, _, y, _, _ ->
        curOnlineY = y; v.scrollY = y
    }

    when (v.kind) {
        "home" -> {
            val h = v.data as? On.Home
            // With no data yet, a load starts and the chips and shelves are drawn on the redraw
            // that follows.
            if (h == null) onLoad(v) { homeData(v.params) }
            if (h != null && h.chips.isNotEmpty()) {
                val f = u.row(6)
                f.addView(u.chip(L.t("Все"), v.params.isEmpty()) {
                    if (v.params.isNotEmpty()) {
                        // Replaces the top view rather than pushing, so back does not step through
                        // chips; the fresh view has no data and loads itself.
                        On.stack[On.stack.size - 1] = On.V("home", "", "")
                        show()
                    }
                })
                for ((t, p) in h.chips) {
                    f.addView(u.chip(t, v.params == p) {
                        On.stack[On.stack.size - 1] = On.V("home", t, "", p)
                        show()
                    })
                }
                val strip = HorizontalScrollView(this)
                strip.isHorizontalScrollBarEnabled = false
                strip.addView(f)
                body.addView(strip)
            }
            if (h != null) shelvesLazy(h.shelves, 0, v, body)
        }
        "search" -> {
            val sr = v.data as? Ytm.Search
            if (sr == null) onLoad(v) { Ytm.search(v.arg, v.filter) }
            if (sr != null) {
                val chips = u.row(6)
                chips.addView(u.chip(L.t("Все"), v.filter.isEmpty()) {
                    if (v.filter.isNotEmpty()) { v.filter = ""; v.data = null; show() }
                })
                // если ответ пришёл без фильтров — показываем последние известные
                val opts = sr.filters.ifEmpty { On.lastFilters }
                if (sr.filters.isNotEmpty()) On.lastFilters = sr.filters
                for ((t, p) in opts) {
                    chips.addView(u.chip(t, v.filter == p) {
                        // Picking a filter clears data and the expanded shelves, then reloads.
                        v.filter = p; v.data = null; v.open.clear(); show()
                    })
                }
                val strip = HorizontalScrollView(this)
                strip.isHorizontalScrollBarEnabled = false
                strip.addView(chips)
                body.addView(strip)
                if (sr.shelves.isEmpty()) body.addView(u.mut(L.t("Ничего не нашлось")))
                shelvesLazy(sr.shelves, 0, v, body)
                // следующие результаты дописываются в последнюю полку
                sr.cont?.let { tok ->
                    body.addView(u.btn(L.t("Показать ещё")) {
                        Thread {
                            val more = runCatching { Ytm.searchMore(tok) }.getOrNull()
                            runOnUiThread {
                                more?.let {
                                    // New results are flattened into the last shelf, which is
                                    // switched to list layout, and the continuation is replaced.
                                    // For example shelves A and B plus new items give A and
                                    // B-plus-new.
                                    val keep = sr.shelves.dropLast(1)
                                    val last = sr.shelves.lastOrNull()
                                    val merged = Ytm.Shelf(
                                        last?.title ?: "",
                                        (last?.items ?: emptyList()) +
                                            it.shelves.flatMap { s -> s.items },
                                        true,
                                    )
                                    v.data = Ytm.Search(keep + listOf(merged), sr.filters, it.cont)
                                }
                                // A failed fetch leaves the data as it was and only redraws.
                                show()
                            }
                        }.start()
                    })
                }
            }
        }
        "lib" -> {
            // Loads only when signed in and the view has neither data nor an error, so after a
            // failure it waits for retry.
            if (YtAuth.on && v.data == null && v.err == null) onLoad(v) {
                // Without account details the load fails with this message, and libView shows it.
                val (n, p) = Ytm.account()
                    ?: throw IOException("Вход устарел — войдите снова")
                YtAuth.saveName(this, n, p)
                val shelves = ArrayList<Ytm.Shelf>()
                shelves.add(
                    Ytm.Shelf(
                        L.t(""),
                        listOf(Ytm.Item("playlist", "LM", L.t(""), L.t("Ваши лайки в YouTube Music"))),
                        false,
                    ),
                )
                // Each library section is optional; a failed section is skipped and loading
                // continues.
                runCatching {
                    shelves.addAll(Ytm.library("FEmusic_liked_playlists")
                        .map { Ytm.Shelf(it.title.ifEmpty { L.t("") }, it.items.filter { t -> t.kind != "more" }, false) })
                }
                runCatching {
                    shelves.addAll(Ytm.library("FEmusic_liked_albums")
                        .map { Ytm.Shelf(it.title.ifEmpty { L.t("") }, it.items, false) })
                }
                // Only the first two history shelves are kept.
                runCatching { shelves.addAll(Ytm.library("FEmusic_history").take(2)) }
                On.Lib(n, p, shelves)
            }
            libView(v, body)
        }
        "more" -> {
            @Suppress("UNCHECKED_CAST")
            val list = v.data as? List<Ytm.Shelf>
            if (list == null) onLoad(v) { Ytm.library(v.arg, v.params) }
            body.addView(u.text(sp(v.title), 20, C.text, true))
            list?.let { shelvesLazy(it, 0, v, body) }
        }
        "page" -> {
            val pg = v.data as? On.Page
            if (pg == null) onLoad(v) {
                val page = Ytm.page(v.arg, v.item?.kind ?: "", v.params)
                // Keeps only playable tracks, in a mutable list that moreTracks can extend.
                On.Page(page, page.tracks.filter { it.playable }.toMutableList(), page.cont)
            }
            pg?.let { pageView(v, it, body) }
        }
        "likes" -> {
            body.addView(u.text(v.title, 20, C.text, true))
            // Likes are read fresh on every render, so the list stays current without a load.
            val tracks = Online.likes()
            if (tracks.isEmpty()) body.addView(u.mut(L.t("Пока пусто: ⋮ у трека → «♥ В избранное»")))
            else {
                val acts = u.row(8)
                acts.addView(u.btn("${L.t("▶ Играть")}", true) { Online.play(tracks, 0, v.title) })
                acts.addView(u.btn("${L.t("🔀 Перемешать")}") { Online.play(tracks, 0, v.title, true) })
                body.addView(acts)
                shelf(Ytm.Shelf("", tracks, true), 0, v, body)
            }
        }
        "local" -> {
            val ply = Online.local(v.arg)
            if (ply == null) body.addView(u.mut(L.t("Плейлист удалён")))
            else {
                val head = u.row(14)
                head.addView(netCover(110, ply.thumb, false, 400))
                val info = u.col(0, 4)
                val t = u.text(sp(ply.name), 20, C.text, true)
                t.maxLines = 3
                info.addView(t)
                info.addView(u.text(sp(ply.sub), 13, C.mut))
                val btns = u.flow(8)
                btns.addView(u.btn("${L.t("▶ Играть")}", true) { Online.play(ply.items, 0, "${ply.name}") })
                btns.addView(u.btn("${L.t("🔀 Перемешать")}") { Online.play(ply.items, 0, "${ply.name}", true) })
                btns.addView(u.btn("🗑") {
                    AppAlert(this).setMessage(L.t("Удалить плейлист из приложения?"))
                        .setPositiveButton(L.t("Удалить")) { _, _ -> Online.dropLocal(ply.id); onlineBack() }
                        .setNegativeButton(L.t("Отмена"), null).show()
                })
                info.addView(btns)
                head.addView(info, u.lp(0, -2, 1f))
                body.addView(head)
                shelf(Ytm.Shelf("", ply.items, true), 0, v, body)
            }
        }
    }

    // The library draws its own loading and error states, so it is left out here.
    if (v.loading && v.data == null && v.kind != "lib") {
        val wait = u.mut(L.t(""))
        wait.visibility = View.VISIBLE
        wait.gravity = Gravity.CENTER
        wait.setPadding(0, u.dp(30), 0, 0)
        body.addView(wait)
    }
    v.err?.let { err ->
        if (v.kind != "lib") {
            body.addView(
                u.note(L.t("Нет связи с YouTube Music") + "\n" + err, 2),
            )
            body.addView(u.btn(L.t("Повторить")) {
                v.err = null; v.data = null; show()
            })
        }
    }

    panel.addView(rootScroll, u.lp(-1, 0, 1f))
    // Restores the view's scroll after the first layout.
    rootScroll.post { rootScroll.scrollTo(0, v.scrollY) }
    // досрисовываем отложенное, затем возвращаемся к запомненной прокрутке
    if (On.todo.isNotEmpty()) {
        // Deferred rows and shelves are drawn after the first layout. When they are done, the view
        // scrolls again if its saved offset lies beyond where the shorter content could reach
        // before.
        rootScroll.post {
            runTodo(gen) {
                if (v.scrollY > rootScroll.scrollY) rootScroll.post { rootScroll.scrollTo(0, v.scrollY) }
            }
        }
    }
    lower.addView(panel, u.lp(-1, 0, 1f))
    val overall = FrameLayout(this)
    overall.addView(lower, FrameLayout.LayoutParams(-1, -1))
    // The shade is added last, so it lies over the content.
    overall.addView(shade, FrameLayout.LayoutParams(-1, -1))
    root.addView(overall, u.lp(-1, 0, 1f))
    root.addView(miniBar(pl))
    return root
}

// Запустить поиск по введённому тексту; ссылка Spotify уходит в импорт.
fun onlinePageGo(a: MainActivity, field: EditText, v: On.V, qq: String) {
    with(a) {
        val q0 = qq.trim()
        // Blank input is ignored and the field keeps its text.
        if (q0.isEmpty()) return
        // Clearing the typed text lets the field show the sent query on the next render.
        On.typed = null
        hideKeys(field)
        if (SpotifyImport.isLink(q0)) { spotifyImport(q0); return }
        On.query = q0
        // A new search replaces the current search view instead of stacking another one on top.
        if (v.kind == "search") {
            On.stack[On.stack.size - 1] = On.V("search", q0, q0); show()
        } else
            onPush(On.V("search", q0, q0))
    }
}

private fun MainActivity.hideKeys(e: EditText) {
    // The keyboard call is wrapped, so a failure there does not stop clearFocus.
    runCatching { getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(e.windowToken, 0) }
    e.clearFocus()
}

// Мини-плеер: обложка, название/статус, полоса прогресса, назад/пауза/вперёд.
// Нажатие на обложку или название открывает плеер.
fun MainActivity.miniBar(pl: Player): View {
    val box = u.row(10)
    box.setPadding(u.dp(12), u.dp(8), u.dp(10), u.dp(8))
    box.background = u.plate(C.card, 18, C.line)
    val cover = coverView(46)
    box.addView(cover)
    val txt = u.col(0, 1)
    val title = u.text("", 14, C.text, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    val sub = u.text("", 12, C.mut).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    txt.addView(title); txt.addView(sub)
    box.addView(txt, u.lp(0, -2, 1f))
    // Progress is kept in thousandths of the track.
    val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 1000; progressTintList = ColorStateList.valueOf(C.acc)
        progressBackgroundTintList = ColorStateList.valueOf(C.line)
    }
    txt.addView(bar, u.lp(-1, u.dp(3)))
    box.addView(u.btn("⏮") { pl.prev() })
    val play = u.btn(if (pl.playing) "⏸" else "▶", true) { pl.pause() }
    box.addView(play)
    box.addView(u.btn("⏭") { pl.next() })
    // Refreshes the bar from the player and also re-marks track rows in this tab and through
    // PlUi.refresh.
    fun fill() {
        val t = pl.current()
        showCover(cover, t, 46)
        markRows(); PlUi.refresh?.invoke()   // и строки открытой папки
        // Titles of tracks with a non-null test go through L.t; other titles are shown as they
        // are.
        title.text = if (t == null) "" else if (t.test == null) sp(t.title) else L.t(t.title)
        // The player status takes the place of the track subtitle while it is not empty, and the
        // list name follows after " · ".
        sub.text = sp(listOf(pl.status.ifEmpty { t?.sub ?: "" }, pl.listName).filter { it.isNotEmpty() }
            .joinToString(" · "))
        play.text = if (pl.playing) "⏸" else "▶"
    }
    fill()
    txt.isClickable = true
    txt.setOnClickListener { PlUi.tab = "lib"; show() }
    cover.setOnClickListener { PlUi.tab = "lib"; show() }
    // Replaces any earlier listener, so only the mini bar from the latest render is updated.
    pl.onChange = { runOnUiThread { fill() } }
    live = {
        if (pl.durMs > 0) bar.progress = (pl.posMs * 1000 / pl.durMs).toInt().coerceIn(0, 1000)
        if (pl.status.isNotEmpty()) fill()
    }
    val piece = LinearLayout(this)
    piece.orientation = LinearLayout.VERTICAL
    piece.setPadding(u.dp(10), u.dp(4), u.dp(10), u.dp(8))
    piece.addView(box)
    return piece
}

// Импорт плейлиста Spotify: ход поиска треков показывается подсказками
// не чаще раза в полторы секунды.
fun MainActivity.spotifyImport(link: String) {
    if (!SpotifyImport.isLink(link)) { Tip.show(this, L.t("Это не ссылка Spotify")); return }
    Tip.show(this, L.t("Импорт из Spotify…"))
    // Time of the last progress tip; it is read and written only inside the import callback.
    var last = 0L
    Thread {
        val r = runCatching {
            SpotifyImport.import(link) { done, total ->
                val now = System.currentTimeMillis()
                // At most one tip every 1.5 s, but the final count, when done equals total, is
                // always shown.
                if (now - last > 1500 || done == total) {
                    last = now
                    runOnUiThread { Tip.show(this, "${L.t("Ищу треки в YouTube Music:")} $done/$total") }
                }
            }
        }
        // Called whether the import succeeded or failed.
        Online.keep()
        runOnUiThread {
            r.onSuccess {
                Tip.show(this, "${L.t("Готово:")} ${it.name} · ${it.items.size}")
                PlUi.tab = "online"
                // Switches to the online tab and opens the new local playlist.
                onPush(On.V("local", it.name, it.id))
            }
            // The failure tip shows the exception's message, or nothing after the colon if there
            // is none.
            r.exceptionOrNull()?.let { Tip.show(this, "${L.t("Импорт не получился:")} ${it.message ?: ""}", true) }
        }
    }.start()
}
