package app.velrerel

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Toast
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Связка YouTube Music с проигрывателем: элементы [Ytm.Item] кладём в очередь [Player] как
 * треки с uri `ytm:<id>`. Здесь также: история прослушанного, «Мне нравится», сохранённое,
 * локальные плейлисты и автоподборка (радио).
 */
object Online {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var app: Context? = null
    /**
     * Throws until init has set app. Callers that may run earlier check app first.
     */
    private val prefs get() = app!!.getSharedPreferences("ytm", Context.MODE_PRIVATE)

    /** Инициализация онлайн-стека (поток+данные YouTube Music): грузим изменяемое состояние. */
    fun init(c: Context) {
        // The application context is kept because this object outlives any Activity.
        val ctx = c.applicationContext
        app = ctx
        YtStream.dir = File(ctx.cacheDir, "ytm").apply { mkdirs() }
        Img.dir = File(ctx.cacheDir, "img").apply { mkdirs() }
        YtAuth.load(ctx)
        /** visitor и удачный адрес потока сохраняем между запусками. */
        val pf = prefs
        Ytm.visitor = pf.getString("vis", "") ?: ""
        YtStream.good = pf.getString("good", "") ?: ""
        YtStream.limitMb = pf.getInt("cacheMb", 600)
        /** Язык (hl) — по языку приложения, регион (gl) — по сети/SIM/локали устройства. */
        Ytm.hl = when (L.lang) { "uk" -> "uk"; "en" -> "en"; else -> "ru" }
        Ytm.gl = country(ctx)
        /** Режим сети; признак медленной сети — по региону или выученный ранее (netAuto). */
        YtNet.mode = pf.getInt("net", 0)
        // Slow mode applies if the region is listed or the flag was learned in an earlier run.
        // setNet(0) forgets the learned part.
        YtNet.auto = YtNet.SLOW.contains(Ytm.gl) ||
            pf.getBoolean("netAuto", false)
        YtNet.onAuto = { prefs.edit().putBoolean("netAuto", true).apply() }
        Engine.player?.run {
            /** Близко к концу радио-очереди — добираем продолжение. */
            onNearEnd = { moreRadio() }
            /** Заранее готовим следующий трек, пока играет текущий. */
            onAhead = { t -> t.yt?.let { YtStream.prefetch(it) } }
        }
    }

    /** Код страны для `gl`: 1) код сотовой сети, затем SIM, 2) регион системы, иначе "UA". */
    fun country(c: Context): String {
        val fromNet = runCatching {
            val tm = c.getSystemService(TelephonyManager::class.java)
            (tm?.networkCountryIso?.takeIf { it.length == 2 }
                ?: tm?.simCountryIso?.takeIf { it.length == 2 })?.uppercase()
        }.getOrNull()
        if (fromNet != null) return fromNet
        // The system locale may have no country, giving an empty string, which is skipped.
        Locale.getDefault().country.takeIf { it.length == 2 }?.let { return it }
        return "UA"
    }

    /** Сохраняем visitor и удачный адрес потока. */
    fun keep() {
        if (app == null) return
        prefs.edit()
            .putString("vis", Ytm.visitor)
            .putString("good", YtStream.good)
            .apply()
    }

    /** Режим сети. «Авто» (0) сбрасывает выученный признак медленной сети. */
    fun setNet(m: Int) {
        YtNet.mode = m
        if (m == 0) {
            YtNet.auto = YtNet.SLOW.contains(Ytm.gl)
            prefs.edit().remove("netAuto").apply()
        }
        prefs.edit().putInt("net", m).apply()
    }

    /** Максимум кэша, МБ: сохраняем и сразу ужимаем. */
    fun setCacheMb(mb: Int) {
        YtStream.limitMb = mb
        prefs.edit().putInt("cacheMb", mb).apply()
        // Trimming touches cache files, so it runs off the calling thread.
        Thread { YtStream.trim() }.start()
    }

    /** Один трек онлайн-сервиса → [Track] с uri `ytm:<id>`. */
    fun track(i: Ytm.Item) = Track(
        Uri.parse("ytm:${i.id}"), i.title, null, i.artist.ifEmpty { i.sub },
        i.durMs, i.album, System.currentTimeMillis() / 1000, "", "", i.thumb,
    )

    fun item(t: Track) = Ytm.Item(
        "song", t.yt ?: "", t.title, t.artist, t.art, durMs = t.dur, sub = t.artist, album = t.album,
    )

    /** Играет список онлайн-треков: все доступные в списке [items], старт с [start]-го.
     *  Один трек — играет как радио, много — как плейлист. */
    fun play(items: List<Ytm.Item>, start: Int, name: String, shuffle: Boolean = false) {
        val p = Engine.player ?: return
        val live = items.filter { it.playable }
        if (live.isEmpty()) return
        // Maps the start index from items to live, since unplayable entries are dropped. Example:
        // items [A, B(unplayable), C] with start 2 gives live [A, C] and s = 1. An unplayable or
        // out-of-range start falls back to 0.
        val s = items.getOrNull(start)?.let { live.indexOf(it).coerceAtLeast(0) } ?: 0
        /** Один трек — радио-сессия (продолжение догрузится в фоне). Много — плейлист
         *  без продолжения радио. */
        if (live.size == 1) { playRadio(live[0].id, "", live[0]) ; return }
        // Clearing radio makes moreRadio return early, so a plain playlist is never extended with
        // radio continuations.
        radio = null
        p.playList(live.map { track(it) }, s, name, shuffle)
        remember(live[s])
    }

    /** Радио от трека или плейлиста: [first] (если есть) играет сразу, очередь и её
     *  продолжение грузятся в фоне. Пустой [playlistId] — микс от трека [videoId]. */
    fun playRadio(videoId: String, playlistId: String, first: Ytm.Item? = null, title: String = "") {
        val p = Engine.player ?: return
        val t = title.ifEmpty { first?.title ?: L.t("Радио") }
        val label = "📻 $t"
        val pl = playlistId.ifEmpty { "RDAMVM$videoId" }
        // The continuation stays null until loadRadio stores one, so moreRadio fetches nothing
        // before the first queue arrives.
        radio = Triple(pl, null, label)
        if (first != null) {
            p.playList(listOf(track(first)), 0, label)
            remember(first)
        }
        /** Сеть — в фоновом потоке; на главный уходит только готовая очередь или тост. */
        Thread { loadRadio(first, pl, label, videoId, p) }.start()
    }

    /** Фоновая часть [playRadio]: грузит очередь радио для [videoId] и плейлиста [pl]. */
    private fun loadRadio(first: Ytm.Item?, pl: String, label: String,
                          videoId: String, p: Player) {
        var q: Ytm.Queue? = null
        // A thrown request leaves q null and is treated the same as an empty queue.
        runCatching { q = Ytm.next(videoId, pl) }
        keep()
        // Copies the captured var into a val so the null and empty checks can smart-cast it.
        val queue = q
        // A newer radio started meanwhile; this result belongs to an older session.
        val cur = radio
        if (cur == null || cur.first != pl || cur.third != label) return
        if (queue != null && queue.items.isNotEmpty()) {
            // The state is updated before posting, so the next near-end call already sees the new
            // continuation.
            radio = Triple(pl, queue.cont, label)
            main.post { showRadioQueue(first, p, queue, label) }
            return
        }
        // When the first track is already playing, a failed load stays silent.
        if (first != null) return   /** стартовый трек уже играет — без тоста. */
        toast(L.t("Радио не загрузилось — нет связи?"))
    }

    /** Главный поток: без стартового трека — играем очередь радио, иначе дописываем её,
     *  если в плеере всё ещё этот список (`listName == label`). */
    private fun showRadioQueue(first: Ytm.Item?, p: Player,
                               queue: Ytm.Queue, label: String) {
        if (first == null) {
            p.playList(queue.items.map { track(it) }, 0, label)
            // Index 0 is safe: loadRadio posts only non-empty queues.
            remember(queue.items[0])
        } else if (p.listName == label) p.appendList(queue.items.map { track(it) })
    }

    /** Догружаем продолжение радио и дописываем в очередь, пока в плеере наш список
     *  (`listName` совпал); одновременная догрузка защищена [radioBusy]. */
    private fun moreRadio() {
        val (pl, cont, label) = radio ?: return
        val p = Engine.player ?: return
        // Stops when the player left this radio list, a fetch is running, or no continuation is
        // known.
        if (p.listName != label || radioBusy || cont == null) return
        radioBusy = true
        Thread {
            try {
                val more = runCatching { Ytm.nextMore(cont, pl) }.getOrNull()
                if (more != null && radio?.first == pl && radio?.third == label) {
                    radio = Triple(pl, more.cont, label)
                    main.post { appendMore(p, more) }
                }
            } finally {
                // Clears the flag on every outcome. After a failed fetch the old continuation is
                // kept, so the next near-end call retries it.
                radioBusy = false
            }
        }.start()
    }

    private fun appendMore(p: Player, more: Ytm.Queue) {
        p.appendList(more.items.map { track(it) })
    }

    /** Тост на главном потоке через контекст приложения. */
    private fun toast(text: String) {
        val ctx = app ?: return
        main.post { runCatching { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() } }
    }

    /** Текущее состояние радио (см. [playRadio]/[moreRadio]): (playlistId, continuation, label). */
    @Volatile private var radio: Triple<String, String?, String>? = null
    @Volatile private var radioBusy = false

    // ============ История ============

    private fun list(k: String): MutableList<Ytm.Item> = runCatching {
        // Missing or corrupt JSON yields an empty list instead of an exception.
        val a = JSONArray(prefs.getString(k, "[]"))
        (0 until a.length()).map { Ytm.Item.of(a.getJSONObject(it)) }.toMutableList()
    }.getOrDefault(mutableListOf())

    private fun save(k: String, l: List<Ytm.Item>) = prefs.edit()
        .putString(k, JSONArray().also { a -> l.forEach { a.put(it.json()) } }.toString())
        .apply()

    fun history(): List<Ytm.Item> = if (app != null) list("hist") else emptyList()

    fun remember(i: Ytm.Item) {
        if (app == null || !i.playable) return
        val l = list("hist")
        // Deduplicates by id so a replayed track moves to the top.
        l.removeAll { it.id == i.id }   // наверх
        l.add(0, i)
        // Keeps only the 40 newest entries.
        save("hist", l.take(40))
    }

    // ============ «Мне нравится» ============

    fun likes(): List<Ytm.Item> = if (app != null) list("likes") else emptyList()
    fun liked(id: String) = likes().any { it.id == id }

    /** Переключает лайк трека, возвращает новое состояние. */
    fun like(i: Ytm.Item): Boolean {
        val l = list("likes")
        // removeAll reports whether the id was present, which makes this a toggle.
        val had = l.removeAll { it.id == i.id }
        if (!had) l.add(0, i)
        // Newest first, so the cap drops the oldest likes.
        save("likes", l.take(1000))
        return !had
    }

    // ============ Локальные плейлисты (только на устройстве) ============
    /** Плейлист, хранящийся только на устройстве. */
    class Local(
        val id: String, val name: String, val sub: String, val thumb: String,
        val items: List<Ytm.Item>,
    ) {
        fun json(): JSONObject = JSONObject().put("id", id).put("n", name).put("s", sub).put("th", thumb)
            .put("it", JSONArray().also { a -> items.forEach { a.put(it.json()) } })
        val card get() = Ytm.Item("local", id, name, sub, thumb)

        companion object {
            @Throws(JSONException::class)
            fun of(o: JSONObject) = Local(
                o.optString("id"), o.optString("n"), o.optString("s"), o.optString("th"),
                o.optJSONArray("it")?.let { a -> (0 until a.length()).map { Ytm.Item.of(a.getJSONObject(it)) } }.orEmpty(),
            )
        }
    }

    fun locals(): List<Local> = if (app != null) runCatching {
        val a = JSONArray(prefs.getString("loc", "[]"))
        (0 until a.length()).map { Local.of(a.getJSONObject(it)) }
    }.getOrDefault(emptyList()) else emptyList()

    fun local(id: String) = locals().firstOrNull { it.id == id }

    fun saveLocal(l: Local) {
        // Replaces any playlist with the same id and puts it first. Only 60 are stored.
        val a = locals().filterNot { it.id == l.id }.toMutableList()
        a.add(0, l)
        prefs.edit().putString("loc", JSONArray().also { arr -> a.take(60).forEach { arr.put(it.json()) } }.toString()).apply()
    }

    fun dropLocal(id: String) {
        prefs.edit().putString("loc", JSONArray().also { arr -> locals().filter { it.id != id }.forEach { arr.put(it.json()) } }.toString()).apply()
    }

    // ============ Сохранённое ============

    fun saved(): List<Ytm.Item> = if (app != null) list("saved") else emptyList()
    fun isSaved(id: String) = saved().any { it.id == id }

    fun save(i: Ytm.Item): Boolean {
        val l = list("saved")
        val had = l.removeAll { it.id == i.id }
        if (!had) l.add(0, i)
        save("saved", l.take(300))
        return !had
    }

}
