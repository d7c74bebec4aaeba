/*
 * Plays a queue of audio tracks on one background thread at a time: files and network streams are
 * decoded with MediaExtractor and MediaCodec, built-in test signals are generated, and all audio
 * goes through a processor to an AudioTrack. The `order` array gives the next/prev sequence of
 * queue indices, taken either from the active flat list or from a sort of the library files. When
 * shuffle is on, `shuf` holds a permutation of `order` and `shufPos` is the cursor into it. `play`
 * stops the old thread, bumps `playGen` and starts `runTrack`, which on a natural end posts back
 * to the main handler to choose the next index. Settings, the last track and position, and the
 * flat list persist in SharedPreferences, and every state change is reported through `changed()`.
 */
package app.velrerel

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public volatile fields are written by the playback thread and read by callers on other threads.
 * Queue and order edits and the auto-advance run through the main handler.
 */
class Player(private val ctx: Context) {
    /**
     * The three entries carry only a test key, which selects a generator in runTest. They have no
     * uri, so neither branch of resort ever puts them into `order`.
     */
    val queue = arrayListOf<Track>(
        Track(null, "Тест: розовый шум (замер)", "pink"),
        Track(null, "Тест: развёртка 20–200 Гц (низ, призвуки)", "sweep"),
        Track(null, "Тест: голос по центру (1 кГц пачки)", "center")
    )
    /**
     * Index into `queue` of the current track. `play` clamps it to 0..size-1, and `current()`
     * returns null if it is out of range.
     */
    @Volatile var index = 0
    @Volatile var playing = false
    /**
     * Written by the playback thread from the decoder's presentation time or from the count of
     * generated frames. It is reset to 0 by every `play`.
     */
    @Volatile var posMs = 0L
    @Volatile var durMs = 0L
    @Volatile var status = ""

    /**
     * A pending seek in ms, or -1 for none. `seek()` only stores it. The decode loop in runFile
     * applies it and clears it, and runTest never reads it.
     */
    @Volatile private var seekTo = -1L
    /**
     * Set by pause and by the first-launch restore. `resume` consumes it and resets it to -1.
     */
    @Volatile private var resumeAt = -1L   // куда вернуть позицию после паузы
    @Volatile private var stopFlag = false
    /**
     * Counts consecutive file tracks that threw or produced no position. A successful track resets
     * it to 0.
     */
    @Volatile private var fails = 0
    private var thread: Thread? = null
    /**
     * Incremented by each `play`. A running runTrack/runFile keeps the value it started with and
     * quits touching shared state once the two differ.
     */
    @Volatile private var playGen = 0      // поколение треков: новый play() рвёт старый поток навсегда
    @Volatile private var ytSrc: YtSource? = null  // текущая стриминговая загрузка — её можно отменить
    /**
     * The device last passed to setPreferredDevice, so pinNow calls it only when `Out.pinned`
     * changes. It is reset to null whenever a new AudioTrack is opened.
     */
    private var lastPin: AudioDeviceInfo? = null
    /**
     * The sleep timer and the auto-advance after a track ends both run on the main looper through
     * this handler.
     */
    private val handler = Handler(ctx.mainLooper)
    var onAhead: ((Track) -> Unit)? = null   // звать предзагрузку следующего сетевого трека

    /**
     * Lets the auto-resume block in loadLibrary run on the first call only.
     */
    @Volatile var libLoaded = false   // библиотека уже загружена (не путать с пустым списком)

    /** Добавить в очередь все найденные медиа-файлы телефона; сохраняет текущий играющий трек. */
    fun loadLibrary(list: List<Track>) {
        // тестовые и треки не из media-индекса оставляем; треки из media-индекса заменяем свежим списком
        val kept = queue.filter { it.test != null || it.uri?.authority != "media" }
        // The current track is captured before the queue is rebuilt, so the index can be mapped
        // back to the same entry afterwards.
        val cur = current()
        queue.clear()
        queue.addAll(kept)
        // A library track is added only if no kept entry has the same uri, so a track kept from
        // the list is not added twice.
        list.forEach { t -> if (kept.none { it.uri == t.uri }) queue.add(t) }
        // The index is re-found by matching both uri and test key. If the track is gone, the old
        // index is clamped instead, e.g. index 7 in a 5-entry queue becomes 4.
        index = if (cur != null) queue.indexOfFirst { it.uri == cur.uri && it.test == cur.test }.let { if (it >= 0) it else index.coerceIn(0, maxOf(0, queue.size-1)) } else index.coerceIn(0, maxOf(0, queue.size-1))
        // первый запуск: вернуть последний проигрывавшийся трек и его позицию (авто-резюм после рестарта)
        if (!libLoaded && !playing && cur?.test != null && posMs == 0L) {
            // Runs only on the first load, while idle on a test entry at position 0. It jumps to
            // the saved "last" uri, and reuses the saved position only above 3000 ms, so a track
            // saved at 2 s resumes from the start.
            prefs.getString("last", null)?.let { la -> val i = queue.indexOfFirst { it.uri?.toString() == la }; if (i >= 0) { index = i; val lp = prefs.getLong("lastPos", 0L); resumeAt = if (lp > 3000) lp else -1L } }
        }
        libLoaded = true
        // Queue indices have shifted, so `order` must be rebuilt before listeners read it.
        resort()
        changed()
    }

    /**
     * Every public mutation ends here, so both listeners always see the same state.
     */
    private fun changed() { onChange?.invoke(); onMedia?.invoke() }

    /** Добавить в очередь треки, не дублируя уже лежащие. */
    fun add(list: List<Track>) {
        // Duplicates are detected by uri alone. An incoming entry with a null uri is therefore
        // skipped whenever any queued entry also has a null uri, such as a test entry.
        for (t in list) if (queue.none { it.uri == t.uri }) queue.add(t)
        // Without this the new indices would be missing from `order`, and next/prev would never
        // reach them.
        resort()   // новые попадают уже в текущем порядке вида, а не в хвост файлового
        changed()
    }

    /**
     * Returns null when the queue is empty or the index is out of range.
     */
    fun current() = queue.getOrNull(index)

    // --- настройки воспроизведения: помнятся между запусками ---
    private val prefs = ctx.getSharedPreferences("player", Context.MODE_PRIVATE)
    /**
     * Read once at construction. Any value that resort does not recognise sorts by title.
     */
    @Volatile var sortBy = prefs.getString("sort", "title") ?: "title"    // title|artist|dur|added|file
        private set
    @Volatile var sortAsc = prefs.getBoolean("asc", true)
        private set
    @Volatile var shuffle = prefs.getBoolean("shuffle", false)
        private set
    /**
     * cycleRepeat steps this through 0→1→2→0. It is stored as an int in the same prefs.
     */
    @Volatile var repeat = prefs.getInt("repeat", 1)   // 0=очередь не зацикл., 1=очередь по кругу, 2=повтор трека
        private set
    /**
     * Always replaced as a whole array, never edited in place, so a reader on another thread sees
     * either the old order or the new one.
     */
    @Volatile var order = IntArray(0)    // порядок кнопок next/prev: индексы queue по виду/перемешке
        private set
    /**
     * A permutation of `order`. It is rebuilt by reshuffle, and also extended by appendList and
     * playNext.
     */
    @Volatile private var shuf = IntArray(0)   // тираж перемешки, идём с shufPos
    private var shufPos = 0

    fun setSort(by: String, asc: Boolean) {
        sortBy = by; sortAsc = asc
        prefs.edit().putString("sort", by).putBoolean("asc", asc).apply()
        resort(); changed()
    }
    /**
     * Turning shuffle on puts the current library track first in the new pass. Turning it off
     * leaves `shuf` untouched, and pickNext ignores it while shuffle is false.
     */
    fun setShuffle(on: Boolean) {
        shuffle = on; prefs.edit().putBoolean("shuffle", on).apply()
        if (on) reshuffle(if (current()?.test == null) index else -1); changed()
    }
    /**
     * Persisted at once, so the mode survives a restart.
     */
    fun cycleRepeat() { repeat = (repeat + 1) % 3; prefs.edit().putInt("repeat", repeat).apply(); changed() }

    /** Пересобрать порядок кнопок. По умолчанию: по имени. */
    fun resort() {
        // In list mode `order` follows listUris exactly. A uri with no queue entry maps to -1 and
        // is dropped, e.g. list [a,b,c] with b missing gives the indices of [a,c].
        listUris?.let { u ->   // пока активен список — порядок строго по нему
            val by = HashMap<String, Int>()
            queue.forEachIndexed { i, t -> t.uri?.let { by[it.toString()] = i } }
            order = IntArray(u.size) { by[u[it]] ?: -1 }.filter { it >= 0 }.toIntArray()
            if (shuffle) reshuffle(if (current()?.test == null) index else -1)
            return
        }
        // Outside list mode only local library files are ordered. Test entries and network tracks
        // are left out.
        val idx = queue.indices.filter { queue[it].test == null && queue[it].yt == null }   // только файлы своей библиотеки
        // prep fills kT, kA and kF, which the comparators below dereference with !!, so it must
        // run before sorting.
        TrackSort.prep(idx.map { queue[it] })   // ключи сортировки готовим заранее
        val byTitle = Comparator<Int> { a, b -> queue[a].kT!!.compareTo(queue[b].kT!!) }
        val byArtist = Comparator<Int> { a, b -> queue[a].kA!!.compareTo(queue[b].kA!!) }
        // Every mode except "file" breaks ties by ascending title, and title breaks its own ties
        // by artist. For example, with duration descending, two 180 s tracks still come out A
        // before B. "file" has no tie-break and is reversed as a whole.
        val c: Comparator<Int> = when (sortBy) {
            "artist" -> (if (sortAsc) byArtist else byArtist.reversed()).then(byTitle)
            "dur"    -> (if (sortAsc) compareBy<Int> { queue[it].dur } else compareByDescending<Int> { queue[it].dur }).then(byTitle)
            "file"   -> Comparator<Int> { a, b -> queue[a].kF!!.compareTo(queue[b].kF!!) }.let { if (sortAsc) it else it.reversed() }
            "added"  -> (if (sortAsc) compareBy<Int> { queue[it].added } else compareByDescending<Int> { queue[it].added }).then(byTitle)
            else     -> (if (sortAsc) byTitle else byTitle.reversed()).then(byArtist)
        }
        // Shuffle is rebuilt after sorting so that `shuf` has the same members and size as the new
        // order.
        order = idx.sortedWith(c).toIntArray()
        if (shuffle) reshuffle(if (current()?.test == null) index else -1)
    }

    /**
     * Produces a new random pass over `order`. `first`, if found, is moved to the front. Otherwise
     * a leading `avoid` is moved to the back, e.g. shuffled [5,8,3] with avoid 5 becomes [8,3,5],
     * so a wrap never replays the track just heard.
     */
    private fun reshuffle(first: Int, avoid: Int = -1) {
        val l = order.toMutableList(); l.shuffle()
        if (first >= 0 && l.remove(first)) l.add(0, first)                    // текущий играет первым и не повторится
        else if (avoid >= 0 && l.size > 1 && l[0] == avoid) { l.removeAt(0); l.add(avoid) }  // новый тираж не с прежнего трека
        // The cursor points at the head, which is the track that is playing or about to play.
        shuf = l.toIntArray(); shufPos = 0
    }

    // страховка от рассинхрона: тираж пересобираем при смене размера и встаём на текущий трек
    private fun ensureShuf() {
        // A size mismatch means order changed since the last shuffle, so the pass is rebuilt. The
        // cursor then snaps to the current index if that index is in the pass, and is left as it
        // was if not.
        if (shuf.size != order.size) reshuffle(if (current()?.test == null) index else -1)
        shuf.indexOf(index).let { if (it >= 0) shufPos = it }
    }

    /**
     * Returns a queue index, or -1 to stop. A manual next always wraps. An automatic advance
     * returns -1 at the end only when repeat is 0.
     */
    private fun pickNext(manual: Boolean): Int {
        if (order.isEmpty()) return -1
        if (shuffle) {
            ensureShuf()
            val p = shufPos + 1
            // At the end of a pass a fresh pass starts from cursor 0, with the current track
            // pushed away from its head.
            if (p >= shuf.size) { if (!manual && repeat == 0) return -1; reshuffle(-1, avoid = index) } else shufPos = p
            return shuf[shufPos]
        }
        // If the current track is not in `order`, for instance a test entry, the next track is the
        // first one.
        val p = order.indexOf(index).let { if (it < 0) 0 else it + 1 }
        // Example: order [4,2,9] with index 9 gives p=3, which wraps to 4. An automatic advance
        // with repeat 0 returns -1 instead.
        if (p >= order.size) return if (!manual && repeat == 0) -1 else order[0]
        return order[p]
    }

    /**
     * The shuffle pass is rebuilt with the chosen track at its head, so every other track follows
     * before any repeat.
     */
    fun pick(i: Int) {
        // перемешка начинается с выбранного трека
        if (shuffle && queue.getOrNull(i)?.test == null) reshuffle(i)
        play(i)
    }

    // --- плоские списки ---
    // пока активен список, он и только он задаёт next/prev; остальная библиотека на это время молчит
    @Volatile private var listUris: List<String>? = null   // исходный порядок плейлиста — перемешка строится на нём
    @Volatile var listName = ""; private set

    val listOn get() = listUris != null

    /**
     * Runs after queue, prefs, listUris and listName are initialised, because Kotlin runs
     * initialisers in textual order. Moving this block above them would use uninitialised fields.
     */
    init { restoreList() }

    /**
     * Maps a uri string to its queue index. If the same uri is queued twice, the later index wins.
     */
    private fun indexMap() = HashMap<String, Int>().also { m -> queue.forEachIndexed { i, t -> t.uri?.let { m[it.toString()] = i } } }

    /** Стартовать список с конкретного трека. shuffleIt=false — прыжок на произвольный в последовательном порядке.
     *  autoplay=false — только запомнить список и индекс, не жмя play. */
    fun playList(list: List<Track>, start: Int, name: String, shuffleIt: Boolean = false, autoplay: Boolean = true) {
        if (list.isEmpty()) return
        val byUri = indexMap()
        // Entries without a uri are ignored. New uris are appended to the queue and added to the
        // map, so the lookup below can find them.
        for (t in list) { val u = t.uri ?: continue; if (byUri.containsKey(u.toString())) continue; queue.add(t); byUri[u.toString()] = queue.size - 1 }
        // Failures in prep are ignored, so a bad key does not cancel starting the list.
        try { TrackSort.prep(list) } catch (_: Throwable) {}
        listUris = list.mapNotNull { it.uri?.toString() }.distinct()
        listName = name
        saveList()
        // shuffleIt can switch shuffle on and persist it, but never switches it off.
        if (shuffleIt && !shuffle) { shuffle = true; prefs.edit().putBoolean("shuffle", true).apply() }
        resort()
        if (order.isNotEmpty()) {
            // The start track is taken from the list. If `start` is out of range or its uri has no
            // queue entry, the first track of the order is used.
            val want = list.getOrNull(start)?.uri?.toString()?.let { byUri[it] } ?: order[0]
            // Without autoplay the list and index are set and listeners are told, but no thread
            // starts.
            if (!autoplay) { index = want; if (shuffleIt) reshuffle(want); changed(); return }
            // For a shuffled start the pass is random and play takes its head. `want` is used only
            // if the pass is empty.
            if (shuffleIt) { reshuffle(-1); play(shuf.firstOrNull() ?: want) }   // тираж стартует с чего угодно
            else pick(want)   // выйти на нужную позицию последовательно — дальше по списку
        }
    }

    /** Подгрузить следующие треки в уже идущий список. */
    fun appendList(list: List<Track>) {
        // Does nothing unless a list is active.
        val lu = listUris ?: return
        val byUri = indexMap()
        val add = ArrayList<String>()
        for (t in list) {
            val u = t.uri?.toString() ?: continue
            // Skips uris already in the list or earlier in this batch, so repeated pages do not
            // duplicate tracks.
            if (u in lu || u in add) continue
            if (!byUri.containsKey(u)) { queue.add(t); byUri[u] = queue.size - 1 }
            add.add(u)
        }
        if (add.isEmpty()) return
        try { TrackSort.prep(list) } catch (_: Throwable) {}
        listUris = lu + add
        saveList()
        // New uris are turned into queue indices so they can extend the order in place.
        val ai = add.mapNotNull { byUri[it] }
        order = order + ai.toIntArray()
        // New tracks go to the tail of the current pass in random order, leaving the cursor and
        // the upcoming tracks unchanged. An empty `shuf` is rebuilt later by ensureShuf.
        if (shuffle && shuf.isNotEmpty()) shuf = shuf + ai.shuffled().toIntArray()
        changed()
    }

    /** «Следующим» — трек встаёт сразу за текущим, не дожидаясь конца списка. */
    fun playNext(t: Track) {
        // A track without a uri cannot be put into the list and is ignored.
        val u = t.uri?.toString() ?: return
        val byUri = indexMap()
        if (!byUri.containsKey(u)) { queue.add(t); byUri[u] = queue.size - 1; try { TrackSort.prep(listOf(t)) } catch (_: Throwable) {} }
        val curU = current()?.takeIf { it.test == null }?.uri?.toString()   // тестовые треки не попадают в список
        // With no active list, a new one is started from the current library track, or from
        // nothing if a test entry is playing.
        val base = listUris ?: listOfNotNull(curU)                   // активный список уважаем, иначе начинаем новый
        val lu = base.filter { it != u }.toMutableList()
        // Inserts right after the current track, or at the front if the current track is not in
        // the list. Example: [a,b,c] with b playing becomes [a,b,u,c].
        lu.add(curU?.let { lu.indexOf(it) }?.let { if (it >= 0) it + 1 else 0 } ?: 0, u)
        if (listUris == null) listName = L.t("Очередь")
        listUris = lu; saveList()
        // The map always holds `u` here, because it was inserted above if it was missing.
        val ai = byUri[u]!!
        order = lu.mapNotNull { byUri[it] }.toIntArray()
        if (shuffle) {
            val tier = shuf.filter { it != ai }.toMutableList()
            // The same insertion is made in the shuffle pass, right after the current index, so
            // `u` is the next track in both modes.
            tier.add(index.let { tier.indexOf(it) }.let { if (it >= 0) it + 1 else 0 }, ai)
            // Realigns the cursor with the current track. Falls back to 0 if the current track is
            // not in the pass.
            shuf = tier.toIntArray(); shufPos = shuf.indexOf(index).coerceAtLeast(0)
        }
        changed()
    }

    /** «В конец списка» — трек встаёт последним. */
    fun enqueue(t: Track) {
        // With no active list, one is started that contains just the current library track, so
        // appendList has a list to extend.
        if (listUris == null) { val curU = current()?.takeIf { it.test == null }?.uri?.toString(); listUris = listOfNotNull(curU); listName = L.t("Очередь"); resort() }
        appendList(listOf(t))
    }

    /**
     * Returns order to the sorted library and drops the stored list.
     */
    fun clearList() {
        if (listUris == null) return
        listUris = null; listName = ""; saveList(); resort(); changed()
    }

    // список переживает рестарт: хранится в настройках (до 1000 адресов)
    private fun saveList() {
        // With no list, the stored entry is removed so restoreList finds nothing on the next
        // start.
        val lu = listUris ?: run { prefs.edit().remove("list").apply(); return }
        val by = indexMap()
        val own = JSONArray()
        // At most 1000 uris are stored. A uri with no queue entry gets no metadata.
        for (u in lu.take(1000)) { val t = queue.getOrNull(by[u] ?: -1) ?: continue
            // метаданные треков из media-индекса не сохраняем
            if (t.uri?.authority != "media") own.put(JSONObject().put("u", u).put("t", t.title).put("a", t.artist).put("d", t.dur).put("al", t.album).put("f", t.file).put("fo", t.folder).put("art", t.art)) }
        // The stored JSON has "n" for the name, "u" for the full uri array and "own" for the
        // metadata records.
        prefs.edit().putString("list", JSONObject().put("n", listName).put("u", JSONArray(lu.take(1000))).put("own", own).toString()).apply()
    }
    /**
     * Any missing key or parse error abandons the rest of the restore silently. Records already
     * added stay in the queue.
     */
    private fun restoreList() { try { val o = JSONObject(prefs.getString("list", null) ?: return)
        val own = o.getJSONArray("own"); for (i in 0 until own.length()) { val t = own.getJSONObject(i)
            queue.add(Track(Uri.parse(t.getString("u")), t.optString("t"), null, t.optString("a"), t.optLong("d"), t.optString("al"), 0L, t.optString("f"), t.optString("fo"), t.optString("art"))) }
        // listUris is set last, so a failure above leaves list mode off.
        val a = o.getJSONArray("u"); listUris = List(a.length()) { a.getString(it) }; listName = o.optString("n")
    } catch (_: Throwable) {} }

    // --- таймер сна ---
    @Volatile var sleepAt = 0L; private set       // elapsedRealtime, до которого звук ещё живёт
    /**
     * Checked by runTrack's end handler, which stops there instead of advancing and clears the
     * flag.
     */
    @Volatile var sleepEnd = false; private set   // «до конца трека»: остановить в конце трека, а не по часам
    /**
     * Runs on the main handler when the timer fires. It clears the deadline and pauses if playing,
     * otherwise it only notifies.
     */
    private val sleepR = Runnable { sleepAt = 0L; if (playing) pause() else changed() }

    /** Через сколько минут остановить звук сам; 0 выключает, -1 — остановить в конце текущего трека. */
    fun sleep(min: Int) {
        // The old timer is always cancelled first, so setting a new time replaces the old one
        // instead of adding to it.
        handler.removeCallbacks(sleepR)
        sleepAt = 0L; sleepEnd = false
        // For example, 15 minutes sets a deadline of now plus 900000 ms and posts the stop for the
        // same delay.
        when { min > 0 -> { sleepAt = SystemClock.elapsedRealtime() + min * 60_000L
                            handler.postDelayed(sleepR, min * 60_000L) }
               // -1 sets end-of-track mode. 0 or any other negative value just leaves the timer
               // off.
               min == -1 -> sleepEnd = true }
        changed()
    }
    /**
     * Saves only tracks that have a uri, so a test entry never replaces the stored last track.
     */
    private fun save() { current()?.uri?.let { prefs.edit().putString("last", it.toString()).putLong("lastPos", posMs).apply() } }
    fun play(i: Int = index) {
        // With an empty queue nothing plays and only the state is reported.
        if (queue.isEmpty()) { playing = false; changed(); return }
        // держим сервис в foreground, чтобы система не выгрузила процесс при свёрнутом окне
        try { ctx.startForegroundService(Intent(ctx, EngineService::class.java).setAction("player")) } catch (_: Throwable) {}
        // The old thread must finish before shared fields are reset. stop waits up to 800 ms for
        // it.
        stop()
        // Clamps out-of-range requests, e.g. play(10) on a 4-entry queue plays index 3.
        index = i.coerceIn(0, maxOf(0, queue.size - 1))
        stopFlag = false; playing = true; posMs = 0; seekTo = -1
        // Bumped after stop, so an old thread that outlived the 800 ms join sees a stale
        // generation and quits.
        playGen++   // старый поток теперь «осиротел» и сам закроет свой AudioTrack, не тронув наш
        if (shuffle && queue[index].test == null) shuf.indexOf(index).let { if (it >= 0) shufPos = it }   // встать в тираже на текущий трек
        // разгоним поиск громкости для текущего трека и того, что сыграет следом
        // (перемешка бросает в любой индекс — идём по её фактическому тиражу)
        if (Engine.p.normOn) { LoudScan.want(ctx, current()?.uri); val n = peekNext(); if (n >= 0) LoudScan.want(ctx, queue[n].uri) }
        val t = Thread({ runTrack() }, "cs-player")
        t.start(); thread = t
        save()
        changed()
        // подходим к концу списка (идём строго по нему) — подгрузить следующую пачку
        listUris?.let { _ -> order.indexOf(index).let { if (it >= 0 && order.size - it <= 3) onNearEnd?.invoke() } }
        // следующий трек из сети — предзагрузить заранее
        peekNext().let { n -> queue.getOrNull(n)?.let { q -> (if (q.yt != null) q else null) }?.let { onAhead?.invoke(it) } }
    }

    var onNearEnd: (() -> Unit)? = null   // список на исходе — пора догружать дальше

    /**
     * In sequential mode this wraps to order[0] whatever the repeat mode. In shuffle it returns -1
     * at the end of a pass.
     */
    private fun peekNext(): Int {   // что сыграет следующим (без сдвига указателя)
        if (order.isEmpty()) return -1
        if (shuffle) return shuf.getOrNull(shufPos + 1) ?: -1
        val p = order.indexOf(index); val np = if (p < 0) 0 else p + 1
        return order.getOrNull(np) ?: order[0]
    }

    fun pause() {
        // пауза = запомнить позицию и освободить звук (наушники); play продолжит трек с этой точки
        if (playing) { resumeAt = if (current()?.uri != null) posMs else -1L; stop(); return }
        // When nothing is playing, for example after a restart, the button resumes the current
        // track at resumeAt.
        resume()   // со старта (оживание после рестарта) кнопка ▶ продолжает последний трек
    }

    /**
     * play resets posMs to 0, and the seek is stored afterwards for the new decode loop to apply.
     */
    fun resume() { val keep = resumeAt; play(index); if (keep > 0) seek(keep); resumeAt = -1 }

    /** Полная остановка: поток проигрывания завершается, звук освобождается. */
    fun stop() {
        // The position is saved before stopFlag tears the thread down, so a later restart resumes
        // close to here.
        if (playing && current()?.uri != null) save()
        // Cancelling the stream source stops a blocked download read. join gives up after 800 ms,
        // and playGen covers a thread that is still running.
        stopFlag = true; ytSrc?.cancel = true; thread?.join(800); thread = null
        playing = false; changed()
    }

    /**
     * A manual next wraps even with repeat 0. When order is empty it does nothing.
     */
    fun next() { pickNext(true).let { if (it >= 0) play(it) } }
    /**
     * Restarts a file track at its current position. A test entry restarts from the beginning.
     */
    fun restart() { val keep = if (current()?.uri != null) posMs else -1L; play(index); if (keep > 0) seek(keep) }   // перезапустить трек, не сбрасывая позицию
    fun prev() {
        // стандартная логика: если играем дольше 3 с — в начало трека, иначе на предыдущий по порядку
        val uri = current()?.test == null; if (uri && posMs > 3000) { if (playing) seek(0) else resumeAt = -1; posMs = 0; changed(); return }
        if (order.isEmpty()) return
        // Steps the cursor back within the pass. At the head of the pass it replays the first
        // entry.
        if (shuffle) { ensureShuf(); if (shufPos > 0) shufPos--; play(shuf[shufPos]) }
        else { val p = order.indexOf(index); play(order[if (p <= 0) order.size - 1 else p - 1]) }
    }
    /**
     * Applied only by runFile's loop, which clears it back to -1.
     */
    fun seek(ms: Long) { seekTo = ms }

    private fun runTrack() {
        // Captured at start. Every write after a blocking step is checked against playGen so a
        // replaced thread does not clobber the new one.
        val gen = playGen   // поколение, с которым стартовали: устарело → молча уступаем звуковую карту новому поколению
        // Asks for a high scheduling priority so decoding keeps up. Failure is ignored.
        try { Process.setThreadPriority(-19) } catch (_: Throwable) {}
        val t = current() ?: run { playing = false; changed(); return }
        val test = t.test; val uri = t.uri
        val ok = try {
            // Entries without a test key always have a uri. This is assumed, and a null uri would
            // throw into the catch below.
            if (test != null) runTest(test) else runFile(uri!!, gen)
            true
        } catch (e: Throwable) {
            // An error message is shown only if this thread is still the current generation.
            if (gen == playGen) status = "Не смог проиграть: " + e.message
            false
        }
        // A newer play owns the player state now, so this thread exits without advancing.
        if (gen != playGen) return   // этот поток уже вытеснил следующий play()
        // неудача — трек с ошибкой или без единого кадра; считаем их подряд
        if (ok && posMs > 0) { fails = 0; status = "" } else if (test == null) fails++
        val end = stopFlag || fails > minOf(order.size, 30)   // слишком много неудач подряд — дальше по списку не идём
        playing = false; changed()
        // Advancing is posted to the main thread so the next play runs outside this thread, which
        // play would otherwise try to join.
        if (!end && test == null) handler.post {
            if (sleepEnd) { sleepEnd = false; resumeAt = -1; posMs = 0; save(); changed(); return@post }   // «до конца трека»: здесь и остановиться
            if (repeat == 2) { play(index); return@post }   // повтор трека
            val n = pickNext(false)
            // At the end of the queue the saved position is reset to 0, so ▶ starts the track from
            // the beginning.
            if (n >= 0) play(n) else { resumeAt = -1; posMs = 0; save(); changed() }   // конец очереди — на старт, ждём ▶
        }
    }

    /**
     * Applies the device preference only when it changes. Errors from setPreferredDevice are
     * ignored.
     */
    private fun pinNow(at: AudioTrack) {
        val d = Out.pinned
        if (d != lastPin) { lastPin = d; try { at.setPreferredDevice(d) } catch (_: Throwable) {} }
    }

    // Тестовые сигналы через тот же процессор — скажет и инструмент, и ухо.
    private fun runTest(kind: String) {
        // The test signal is fixed at 48 kHz and written in 512-frame stereo interleaved blocks.
        val rate = 48000
        val proc = Engine.newProcessor(rate.toDouble(), true); proc.allowTest = true
        // Declared var because a stale output device is replaced inside the loop.
        var at = Out.track(rate, 512); at.play()
        val buf = FloatArray(512 * 2)
        var n = 0L
        var ph = 0.0; var ph2 = 0.0
        // розовый шум — равномерен по логарифмическим полосам
        var b0=0.0;var b1=0.0;var b2=0.0;var b3=0.0;var b4=0.0;var b5=0.0;var b6=0.0
        // A display length only. The generators loop until stopped, and the sweep repeats every 20
        // s.
        durMs = if (kind == "sweep") 20000 else 60000
        while (!stopFlag) {
            Engine.refreshProcessor(proc, true)   // ползунки крутятся и на тестовых сигналах
            for (i in 0 until 512) {
                val s = when (kind) {
                    "pink" -> { val w = Random.nextDouble(-1.0, 1.0)
                        // Each state variable is a leaky running sum of the same white sample.
                        // Their sum, plus a share of the previous sample held in b6, shapes the
                        // spectrum.
                        b0=0.99886*b0+w*0.0555179;b1=0.99332*b1+w*0.0750759;b2=0.96900*b2+w*0.1538520
                        b3=0.86650*b3+w*0.3104856;b4=0.55000*b4+w*0.5329522;b5=-0.7616*b5-w*0.0168980
                        val p=b0+b1+b2+b3+b4+b5+b6+w*0.5362;b6=w*0.115926; p*0.06 }
                    "sweep" -> { // 20 с на весь диапазон
                        // The frequency rises exponentially over each 20 s cycle: 20 Hz at 0 s,
                        // about 63 Hz at 10 s, approaching 200 Hz at 20 s. Phase accumulates
                        // across samples, so the tone has no jumps.
                        val f = 20.0 * 10.0.pow((n % (rate*20L)) / rate.toDouble() / 20.0)  // показать призвуки-гармоники
                        ph += 2*Math.PI*f/rate; Math.sin(ph)*0.3 }
                    else -> { // пачки 1 кГц: 350 мс звук, 250 мс тишина
                        // At 48 kHz the period is 28800 samples, with 16800 of them on (350 ms).
                        val on = (n % (rate*600L/1000)) < (rate*350L/1000)
                        ph2 += 2*Math.PI*1000.0/rate; if (on) Math.sin(ph2)*0.25 else 0.0 }
                }
                // The same sample goes to both channels, so the signal sits in the centre.
                buf[i*2+1] = s.toFloat(); buf[i*2] = s.toFloat()
                n++
            }
            // The position comes from frames generated, e.g. 96000 frames gives 2000 ms.
            posMs = n * 1000 / rate
            // When the output device goes stale, the track is faded out and replaced, and the pin
            // cache is reset so the new track gets pinned.
            if (Out.stale(at)) { quietStop(at, false); at = Out.track(rate, 512); at.play(); lastPin = null }
            pinNow(at)
            Out.emit(at, proc, buf, 512)
        }
        quietStop(at, false)
    }

    // Останов с «выдохом» убирает щелчок от резкого обрыва волны.
    // drain=true: сигнал не обрываем — ждём до 400 мс, пока проиграется уже записанное,
    // и только потом закрываем устройство.
    private fun quietStop(at: AudioTrack, drain: Boolean) {
        try {
            if (drain) {
                // stop lets the data already written play out, and the head position then stops
                // advancing.
                at.stop()   // не пишем больше ни кадра — очередное выжидание гарантировано кончится
                val t0 = System.currentTimeMillis(); var last = -1
                while (System.currentTimeMillis() - t0 < 400) {
                    val h = at.playbackHeadPosition
                    // Two readings 40 ms apart with the same head position mean playback has
                    // finished. The loop gives up after 400 ms in any case.
                    if (h == last) break          // головка встала: хвост доиграл
                    last = h; Thread.sleep(40)
                }
            } else {
                // Six steps of 6 ms ramp the volume down to 0 before pause and flush, which drops
                // any unplayed data.
                for (i in 1..6) { at.setVolume(1f - i / 6f); Thread.sleep(6) }
                Thread.sleep(25); at.pause(); at.flush()
            }
        } catch (_: Throwable) {}
        // Runs even if the fade threw, so the AudioTrack is always handed back.
        Out.release(at)
    }

    // обработка включена, и это устройство не клиент удалённого управления
    private fun dspOn() = Engine.p.enabled && !Remote.isClient()

    /**
     * Throws on open failures, which runTrack reports. An exit with no audio returns quietly and
     * leaves posMs at 0.
     */
    private fun runFile(uri: Uri, my: Int = playGen) {
        val ex = MediaExtractor()
        try {
            // Network tracks use this custom scheme, and the scheme-specific part is their id for
            // YtStream.
            if (uri.scheme == "ytm") {
                status = L.t("Загружаю…"); changed()
                // полный файл или чанки по требованию — решает YtStream; звук идёт пока качается, хвост — на лету
                when (val src = YtStream.source(uri.schemeSpecificPart)) {
                    is File -> ex.setDataSource(src.absolutePath)
                    is YtStream.Chunked -> { val ys = YtSource(src); ytSrc = ys; ex.setDataSource(ys) }
                }
                // If the download outlived this play, the extractor is released and no output is
                // opened.
                if (my != playGen) { ex.release(); return }   // пока качали — уже другой трек, звук не открываем
                status = ""; changed()
                // A known loudness from the stream is stored at once, so normalisation does not
                // wait for a scan.
                YtStream.loud[uri.schemeSpecificPart]?.let { LoudScan.put(ctx, uri, it) }   // нормализация не ждёт поиска
            } else ex.setDataSource(ctx, uri, null)
        } catch (e: Throwable) { try { ex.release() } catch (_: Throwable) {}; throw e }
        // Picks the first track whose MIME type starts with "audio/", or -1 if there is none.
        val ti = (0 until ex.trackCount)
            .firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true } ?: -1
        if (ti < 0) { status = "В файле нет звука"; ex.release(); return }
        ex.selectTrack(ti)
        val fmt = ex.getTrackFormat(ti)
        val mime = fmt.getString(MediaFormat.KEY_MIME)!!
        // The format's duration is in microseconds. It is 0 when missing.
        durMs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION)/1000 else 0

        // Each setup step releases what is already open before rethrowing, so a failure never
        // leaks the extractor or codec.
        var rate = try { fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) } catch (e: Throwable) { try { ex.release() } catch (_: Throwable) {}; throw e }
        var chans = try { fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) } catch (e: Throwable) { try { ex.release() } catch (_: Throwable) {}; throw e }
        val codec = try { MediaCodec.createDecoderByType(mime) } catch (e: Throwable) { try { ex.release() } catch (_: Throwable) {}; throw e }
        try { codec.configure(fmt, null, null, 0); codec.start() } catch (e: Throwable) { try { codec.release() } catch (_: Throwable) {}; try { ex.release() } catch (_: Throwable) {}; throw e }

        var proc: Processor? = null
        var normApplied = false
        val gate = DspGate()
        val info = MediaCodec.BufferInfo()
        var inEos = false
        var at: AudioTrack? = null
        // pcm starts at 2, the 16-bit encoding, until a format change reports otherwise. fade
        // counts buffers of the ramp after an open or seek.
        var fade = 0; var scratch = FloatArray(0); var chunk = FloatArray(512 * 2);var pcm = 2;var stall=0
        try {
            // The loop also ends when playGen moves on, so a thread outliving stop's join does not
            // keep writing audio.
            while (!stopFlag && my == playGen) {
                if (seekTo >= 0) {
                    // Before a seek the output is faded over 4 steps, paused, flushed and
                    // restarted, so the jump does not click. fade=0 then ramps the volume back up.
                    at?.let { a -> try { for (i in 1..4) { a.setVolume(1f - i/4f); Thread.sleep(5) }; Thread.sleep(20); a.pause(); a.flush(); a.play() } catch (_: Throwable) {} }
                    // The extractor lands on the nearest sync sample, so the actual position can
                    // differ a little from the request. The codec is flushed and input EOS is
                    // cleared.
                    ex.seekTo(seekTo * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC); codec.flush(); seekTo = -1; inEos = false; fade = 0   // со сглаженной паузой — резкий flush не щёлкает в наушниках
                }
                if (!inEos) {
                    // Each dequeue waits at most 5 ms, so the loop keeps checking stopFlag and
                    // seekTo.
                    val ii = codec.dequeueInputBuffer(5000)
                    if (ii >= 0) {
                        val b = codec.getInputBuffer(ii)!!
                        val sz = ex.readSampleData(b, 0)
                        if (sz >= 0) { codec.queueInputBuffer(ii, 0, sz, ex.sampleTime, 0); ex.advance() }
                        else { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 5000)
                // After input EOS, empty output polls are counted. About 600 polls of up to 5 ms
                // each, roughly 3 s, end the track instead of hanging.
                if(inEos&&oi<0&&oi!=-2){if(++stall>600)break}else stall=0   // стрим оборвался посреди трека — выходим, а не висим в ноль
                // -2 is the output-format-changed code. Rate, channel count and encoding are
                // reread, and the AudioTrack is dropped so it is reopened at the new format.
                if (oi == -2) { val of = codec.outputFormat; rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE); chans = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT); pcm = if(of.containsKey(MediaFormat.KEY_PCM_ENCODING)) of.getInteger(MediaFormat.KEY_PCM_ENCODING) else 2; Out.release(at); at = null ; continue }
                // Other negative codes, such as a timeout, carry no data.
                if (oi < 0) continue
                val out = codec.getOutputBuffer(oi)!!.order(ByteOrder.nativeOrder())

                // устройство вывода устарело (сменили наушники) — закрываем и открываем заново
                at?.let { if (Out.stale(it)) { quietStop(it, false); lastPin = null; at = null } }
                // A new output starts at volume 0 with a fresh processor and gate, and the fade
                // ramps it up.
                if (at == null) { val a2 = Out.track(rate, 1024); at = a2; try { a2.setVolume(0f) } catch (_: Throwable) {}; a2.play()
                    val p2 = Engine.newProcessor(rate.toDouble(), true)
                    p2.allowTest = true
                    proc = p2; normApplied = false; gate.reset(dspOn()); fade = 0 }
                val liveAt = at!!

                // нормализация громкости — только в первые секунды трека
                if (!normApplied && Engine.p.normOn && posMs < 2500) LoudScan.get(ctx, uri)?.let { proc!!.presetNorm(it, posMs < 300); normApplied = true }

                // Encoding 4 is float, 4 bytes per sample; anything else is read as 16-bit.
                // Example: 4096 bytes of 16-bit stereo gives 1024 frames.
                val frames = if (pcm == 4) info.size / (4 * chans) else info.size / (2 * chans)
                // PCM → стерео float; лишние каналы пропускаем
                if (scratch.size < frames * 2) scratch = FloatArray(frames * 2)
                out.position(info.offset)
                for (i in 0 until frames) {
                    // A mono source is copied to both sides.
                    val l = if (pcm==4) out.getFloat() else out.getShort() / 32768f
                    val r = if (chans > 1) (if (pcm==4) out.getFloat() else out.getShort() / 32768f) else l
                    // Channels beyond two are read and thrown away, so the buffer position stays
                    // on the frame boundary.
                    for (c in 2 until chans) if (pcm==4) out.getFloat() else out.getShort()
                    scratch[i * 2] = l; scratch[i * 2 + 1] = r
                }
                // The volume ramps up over the first 4 buffers after open or seek: 0.25, 0.5,
                // 0.75, 1.
                if (fade < 4) { fade++; try { liveAt.setVolume(fade / 4f) } catch (_: Throwable) {} }
                Engine.refreshProcessor(proc!!, true)   // ползунки крутятся во время музыки, без рестарта
                pinNow(liveAt)
                var off = 0
                // Audio is sent in blocks of at most 512 frames, e.g. 1152 frames go as 512, 512,
                // 128.
                while (off < frames) {
                    val n = minOf(512, frames - off)
                    // A buffer of 512 frames or fewer is sent directly. Otherwise each slice is
                    // copied into the reusable `chunk`.
                    val part = if (off == 0 && n == frames) scratch else { if (chunk.size < n*2) chunk = FloatArray(n*2); System.arraycopy(scratch, off*2, chunk, 0, n*2); chunk }
                    // The gate may switch to a new processor built by the lambda. It is compared
                    // below so the new one gets the same normalisation.
                    val np = gate.send(liveAt, proc!!, part, n, rate, dspOn()) { Engine.newProcessor(rate.toDouble(), true).also { it.allowTest = true } }
                    if (np !== proc) {
                        proc = np
                        if (Engine.p.normOn) LoudScan.get(ctx, uri)?.let { np.presetNorm(it, false) }  // новый процессор — та же нормализация
                        normApplied = true
                    }
                    // A poisoned processor is replaced by a fresh one, without a normalisation
                    // preset.
                    if(proc!!.poisoned) proc = Engine.newProcessor(rate.toDouble(), true).also { it.allowTest = true }  // испорченный процессор заменяем новым
                    off += n
                    // Stops sending as soon as a stop or seek is requested, instead of finishing
                    // the buffer.
                    if (stopFlag || seekTo >= 0) break
                }
                posMs = info.presentationTimeUs / 1000
                // The position is saved about every 10 s, and at once after a backward jump such
                // as a seek, so a resume after restart lands close.
                if (posMs - savedAt > 10000 || posMs < savedAt) { savedAt = posMs; save() }   // позиция раз в ~10 с — резюм после рестарта почти точный
                codec.releaseOutputBuffer(oi, false)
                // The decoder's end-of-stream flag ends the track naturally, so the finally block
                // drains the output.
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
            }
        } finally {
            try { codec.stop(); codec.release() } catch (_: Throwable) {}
            // The extractor is released even if the codec calls threw.
            ex.release()
            // на прерывании (новый трек/пауза/выход) — быстро и плавно; на естественном конце — доиграть хвост
            at?.let { quietStop(it, !stopFlag) }
        }
    }

    /**
     * The last position written by save during decoding.
     */
    private var savedAt = 0L

    /**
     * Called from both the main thread and the playback thread through changed().
     */
    var onChange: (() -> Unit)? = null
    var onMedia: (() -> Unit)? = null
}
