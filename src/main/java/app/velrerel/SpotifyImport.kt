package app.velrerel

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.json.JSONObject

/**
 * Импорт плейлиста/альбома/трека Spotify в локальный плейлист.
 *
 * Открываешь /embed/<тип>/<id>, читаешь <script id="__NEXT_DATA__">,
 * а там список треков с названиями/артистами/длительностью.
 *
 * Дальше каждый трек уезжает на матчинг в YouTube Music:
 * поиск, оценка кандидатов за пересечение слов и разницу длительности,
 * штраф за кавер/лайв и т.п. Результат сохраняется с id "sp:<id>".
 */
object SpotifyImport {

    class Src(val kind: String, val id: String)

    private val LINK = Regex(
        "(?:open\\.spotify\\.com/(?:intl-[a-z]{2}/)?|spotify:)(playlist|album|track)[/:]([A-Za-z0-9]{10,40})"
    )

    // штрафы за слова в названии кандидата, которых нет в искомом названии
    private val BAD = listOf(
        "cover" to 0.8, "кавер" to 0.8, "karaoke" to 1.0, "караоке" to 1.0,
        "remix" to 0.6, "ремикс" to 0.6,
        "live" to 0.5, "концерт" to 0.5, "sped up" to 0.8, "speed up" to 0.8,
        "slowed" to 0.8, "nightcore" to 0.9, "8d" to 0.6, "instrumental" to 0.7,
        "минус" to 0.7, "lyrics" to 0.15, "текст" to 0.15, "letra" to 0.15
    )

    /** Понимает и полные https-ссылки, и spotify:playlist:<id>. Чужое — null. */
    fun parse(s: String): Src? = LINK.find(s)?.let { Src(it.groupValues[1], it.groupValues[2]) }
    fun isLink(s: String) = parse(s) != null

    // если задана, отдаёт готовую страницу вместо похода в сеть
    @Volatile var fakePage: ((String) -> String)? = null

    class List0(val name: String, val sub: String, val entries: List<Entry>)
    class Entry(val title: String, val artist: String, val durMs: Long)

    fun page(src: Src): String {
        /**
         * The fake page gets the same URL the network request would use.
         */
        fakePage?.let { return it("https://open.spotify.com/embed/${src.kind}/${src.id}") }
        val c = URL("https://open.spotify.com/embed/${src.kind}/${src.id}")
            .openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 12_000; c.readTimeout = 20_000
            c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
            c.setRequestProperty("Accept-Language", "ru,en;q=0.8")
            if (c.responseCode !in 200..299) throw IOException("Spotify: HTTP ${c.responseCode}")
            c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    fun parsePage(html: String, kind: String): List0 {
        val json = Regex(
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL
        ).find(html)?.groupValues?.get(1) ?: throw IOException("Spotify: страница не та")
        val data = JSONObject(json)
        val entity = (Ytm.obj(data, "props", "pageProps", "state", "data", "entity")
            ?: throw IOException("Spotify: нет списка"))

        val name = entity.optString("name").ifEmpty { entity.optString("title") }
        val sub = entity.optString("subtitle")
        val tl = entity.optJSONArray("trackList")
        val entries = if (tl != null) {
            Ytm.objs(tl).map {
                Entry(it.optString("title"), it.optString("subtitle"), it.optLong("duration"))
            }
        } else if (kind == "track") {
            // у одиночного трека нет trackList: данные лежат в самой сущности
            val artist = sub.ifEmpty {
                Ytm.objs(entity.optJSONArray("artists"))
                    .joinToString(", ") { it.optString("name") }
            }
            listOf(Entry(name, artist, entity.optLong("duration")))
        } else emptyList()

        // Entries with a blank title are dropped.
        return List0(name, sub, entries.filter { it.title.isNotBlank() })
    }

    // "свобода (feat. x) - ремикс 2024" -> "свобода ремикс"
    private fun norm(s: String): String =
        s.lowercase()
            .replace(Regex("[(\\[].*?[)\\]]"), " ")
            .replace(Regex("(?i)feat\\.?|ft\\.|remaster(ed)?|\\d{4}"), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * One-letter words are dropped, and a repeated word counts once.
     */
    private fun words(s: String) = norm(s).split(' ').filter { it.length > 1 }.toSet()

    /** Насколько кандидат YTM похож на искомый трек: больше — лучше. */
    fun score(e: Entry, i: Ytm.Item): Double {
        val want = words(e.title); val got = words(i.title)
        val titleHit = if (want.isEmpty()) 0.0 else want.count { it in got }.toDouble() / want.size
        // The artist can also show up in the candidate's subtitle or title, so those words count
        // too.
        val wantA = words(e.artist); val havA = words(i.artist + " " + i.sub + " " + i.title)
        // With no artist to compare, a neutral 0.5 is used rather than 0 or 1.
        val artistHit = if (wantA.isEmpty()) 0.5 else wantA.count { it in havA }.toDouble() / wantA.size
        val dur = if (e.durMs <= 0 || i.durMs <= 0) 0.5
            else 1.0 - minOf(1.0, abs(e.durMs - i.durMs) / 30_000.0) // расхождение от 30 секунд — ноль
        // A word only costs points when the candidate has it and the wanted title does not, so a
        // track that really is a remix is not penalised.
        val typePen = BAD.sumOf { (bad, w) -> if (bad in i.title.lowercase() && bad !in e.title.lowercase()) w else 0.0 }
        val kindBonus = if (i.kind == "song") 0.4 else 0.0

        // The best possible score is 2.0 + 1.5 + 0.7 + 0.4 = 4.6 before penalties. Penalties add
        // up, so several bad words can push a score below zero.
        return titleHit * 2.0 + artistHit * 1.5 + dur * 0.7 + kindBonus - typePen
    }

    fun match(e: Entry): Ytm.Item? {
        // Only the first artist before a comma goes into the query.
        val q = e.title + " " + e.artist.substringBefore(',')
        return Ytm.search(q).shelves
            .flatMap { it.items }
            .filter { it.playable }
            .take(10)
            .maxByOrNull { score(e, it) }
    }

    /**
     * Тащит список (не больше 200 треков), ищет каждый трек на YTM в четыре потока,
     * сохраняет через Online.saveLocal с id "sp:<id>". На выходе — созданный плейлист.
     * progress(done, total) дёргается по мере разбора.
     */
    fun import(link: String, progress: (Int, Int) -> Unit = { _, _ -> }): Online.Local {
        val src = parse(link) ?: throw IOException("Это не ссылка Spotify")
        val list = parsePage(page(src), src.kind)
        if (list.entries.isEmpty()) throw IOException("Spotify: список пуст")

        val total = list.entries.size.coerceAtMost(200)
        val entries = list.entries.take(total)
        // Results are stored by entry index, so the list keeps the Spotify order whatever order
        // the searches finish in.
        val results = arrayOfNulls<Ytm.Item>(entries.size)
        val done = AtomicInteger()
        val pool = Executors.newFixedThreadPool(4)
        try {
            entries.indices.map { i ->
                pool.submit {
                    // A failed search leaves null for this track instead of stopping the whole
                    // import.
                    results[i] = runCatching { match(entries[i]) }.getOrNull()
                    // This runs on pool threads, and calls from different tracks can interleave.
                    progress(done.incrementAndGet(), total)
                }
            }.forEach { runCatching { it.get() } }
        } finally { pool.shutdownNow() }

        // When several tracks match the same item, only the first is kept.
        val items = results.filterNotNull().distinctBy { it.id }
        if (items.isEmpty()) throw IOException("Ни один трек не нашёлся в YouTube Music")

        val lp = Online.Local(
            "sp:${src.id}",
            list.name.ifEmpty { "Spotify" },
            "${list.sub.ifEmpty { "Spotify" }} · ${items.size}/${entries.size}",
            items.first().thumb,
            items
        )
        Online.saveLocal(lp)
        return lp
    }
}
