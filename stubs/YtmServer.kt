// Stand-in for the online music service (YouTube Music's web-music InnerTube calls, its media and image hosts, and
// Spotify's embed page): an in-process HTTP server on 127.0.0.1 with its own small catalogue. It answers browse,
// search, music/get_search_suggestions, next, player and account/account_menu in the response shapes the client
// reads; searches filter the catalogue, pages list their tracks, long lists page through continuations, player gives
// URLs of generated WAV files served here with Range support, account_menu answers for a known signed-in cookie.
// Use: val s = YtmServer(); Ytm.base = s.base; SpotifyImport.fakePage = s::spotifyPage.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class YtmServer {
    class Artist(val id: String, val name: String)
    class Album(val id: String, val title: String, val artist: Artist, val year: Int)
    class Song(val id: String, val title: String, val artist: Artist, val album: Album, val sec: Int, val hz: Double)
    class Playlist(val id: String, val title: String, val songs: List<Song>)

    val artists = listOf(Artist("UCnord0000000000000000a1", "Северный Ветер"), Artist("UClumen000000000000000a2", "Lumen Drive"),
        Artist("UCmarta000000000000000a3", "Marta Vale"))
    val albums = listOf(Album("MPREb_nord01", "Дальние огни", artists[0], 2019), Album("MPREb_lumen1", "Night Roads", artists[1], 2021),
        Album("MPREb_marta1", "Paper Boats", artists[2], 2023))
    val songs: List<Song> = listOf(
        "Дальние огни" to 0, "Ночной поезд" to 0, "Полоса" to 0, "Северный свет" to 0,
        "Night Roads" to 1, "Neon Rain" to 1, "Highway Lights" to 1, "Slow Motion" to 1,
        "Paper Boats" to 2, "Morning Tea" to 2, "Blue Windows" to 2, "Rain on the Roof" to 2,
    ).mapIndexed { i, (t, a) -> Song("vid%08d".format(i + 1), t, artists[a], albums[a], 2 + i % 3, 220.0 + 40 * i) }
    val playlists = listOf(Playlist("PLroad", "В дорогу", (0 until 40).map { songs[(it * 5) % songs.size] }),
        Playlist("PLcalm", "Спокойное", songs.filter { it.artist == artists[2] }))
    // Spotify's own data: title, artist, duration (ms); the last one has no counterpart here
    val spotify = mapOf("37i9dQZF1DXstub01" to ("Дорога домой" to listOf(Triple("Ночной поезд", "Северный Ветер", 3000L),
        Triple("Neon Rain", "Lumen Drive", 4000L), Triple("Blue Windows (Remastered 2023)", "Marta Vale", 3000L),
        Triple("Совсем другая песня", "Никто", 200_000L))))
    val accounts = mapOf("SAPISID-stub-1" to "Тестовый Слушатель")
    /** Ranges served, "id a-b", in order. */
    val ranges = CopyOnWriteArrayList<String>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Plain HTTP on a random loopback port, where the real API, media and image hosts are HTTPS on
     * their own domains.
     */
    val base = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace(); runCatching { send(ex, 500, "text/plain", it.toString().toByteArray()) } } }
        http.executor = java.util.concurrent.Executors.newFixedThreadPool(6) { r -> Thread(r, "ytm-stub").apply { isDaemon = true } }
        http.start()
    }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.startsWith("/youtubei/v1/") -> {
                val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val user = user(ex)
                val r = when (path.removePrefix("/youtubei/v1/")) {
                    "browse" -> browse(body, user)
                    "search" -> search(body)
                    "music/get_search_suggestions" -> suggest(body.optString("input"))
                    "next" -> next(body)
                    "player" -> player(body.optString("videoId"))
                    "account/account_menu" -> o("actions" to a(o("openPopupAction" to o("popup" to o("multiPageMenuRenderer" to
                        o("header" to user?.let { o("activeAccountHeaderRenderer" to o("accountName" to runs(it),
                            "accountPhoto" to o("thumbnails" to a(o("url" to "$base/img/$it.png")))) ) }))))))
                    else -> null
                } ?: return send(ex, 404, "application/json", """{"error":{"code":404}}""".toByteArray())
                if (r.has("error")) return send(ex, 401, "application/json", r.toString().toByteArray())
                // Every response carries the same visitorData, whereas the real service issues one
                // per visitor.
                r.put("responseContext", o("visitorData" to "CgtzdHViVmlzaXRvcg%3D%3D"))
                send(ex, 200, "application/json", r.toString().toByteArray())
            }
            path.startsWith("/media/") -> media(ex, path.removePrefix("/media/"))
            path.startsWith("/img/") -> send(ex, 200, "image/png", png(path))
            path.startsWith("/embed/") -> send(ex, 200, "text/html", spotifyPage(base + path).toByteArray())
            else -> send(ex, 404, "text/plain", ByteArray(0))
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, b: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    // signed in when the Cookie's SAPISID is known and the SAPISIDHASH over "ts sapisid origin" matches
    private fun user(ex: HttpExchange): String? {
        val ck = ex.requestHeaders.getFirst("Cookie") ?: return null
        val sid = ck.split(';').map { it.trim() }.firstOrNull { it.startsWith("SAPISID=") || it.startsWith("__Secure-3PAPISID=") }
            ?.substringAfter('=') ?: return null
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("SAPISIDHASH ") ?: return null
        val ts = auth.substringBefore('_')
        val want = MessageDigest.getInstance("SHA-1").digest("$ts $sid ${ex.requestHeaders.getFirst("X-Origin")}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return if (auth.substringAfter('_') == want) accounts[sid] else null
    }

    // ============ JSON ============
    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } }
    private fun a(vararg x: Any?) = JSONArray().apply { x.forEach { if (it != null) put(it) } }
    private fun arr(l: List<Any>) = JSONArray().apply { l.forEach { put(it) } }
    private fun runs(vararg t: Any) = o("runs" to arr(t.map { if (it is JSONObject) it else o("text" to it) }))
    private fun link(text: String, id: String, type: String? = null) = o("text" to text, "navigationEndpoint" to o("browseEndpoint" to
        o("browseId" to id, "browseEndpointContextSupportedConfigs" to type?.let { o("browseEndpointContextMusicConfig" to o("pageType" to it)) })))
    private fun thumbs(key: String) = o("thumbnails" to a(o("url" to "$base/img/$key.png", "width" to 120, "height" to 120)))
    private fun mmss(s: Int) = "%d:%02d".format(s / 60, s % 60)
    private fun cont(tok: String?) = tok?.let { a(o("nextContinuationData" to o("continuation" to it))) }

    private fun songRow(s: Song, pl: String? = null) = o("musicResponsiveListItemRenderer" to o(
        "thumbnail" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(s.album.id))),
        "flexColumns" to a(col(runs(o("text" to s.title, "navigationEndpoint" to watch(s, pl)))),
            col(runs(link(s.artist.name, s.artist.id, "MUSIC_PAGE_TYPE_ARTIST"), " • ", link(s.album.title, s.album.id, "MUSIC_PAGE_TYPE_ALBUM")))),
        "fixedColumns" to a(o("musicResponsiveListItemFixedColumnRenderer" to o("text" to runs(mmss(s.sec))))),
        "playlistItemData" to o("videoId" to s.id)))
    private fun col(t: JSONObject) = o("musicResponsiveListItemFlexColumnRenderer" to o("text" to t))
    private fun watch(s: Song, pl: String?) = o("watchEndpoint" to o("videoId" to s.id, "playlistId" to pl,
        "watchEndpointMusicSupportedConfigs" to o("watchEndpointMusicConfig" to o("musicVideoType" to "MUSIC_VIDEO_TYPE_ATV"))))
    private fun card(title: String, sub: JSONObject, key: String, nav: JSONObject) = o("musicTwoRowItemRenderer" to o(
        "thumbnailRenderer" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(key))), "title" to runs(title), "subtitle" to sub, "navigationEndpoint" to nav))
    private fun albumCard(al: Album) = card(al.title, runs("Альбом", " • ", link(al.artist.name, al.artist.id), " • ", "${al.year}"), al.id,
        link("", al.id, "MUSIC_PAGE_TYPE_ALBUM").getJSONObject("navigationEndpoint"))
    private fun artistCard(ar: Artist) = card(ar.name, runs("Исполнитель"), ar.id, link("", ar.id, "MUSIC_PAGE_TYPE_ARTIST").getJSONObject("navigationEndpoint"))
    private fun playlistCard(p: Playlist) = card(p.title, runs("Плейлист", " • ", "${p.songs.size} треков"), p.id,
        link("", "VL${p.id}", "MUSIC_PAGE_TYPE_PLAYLIST").getJSONObject("navigationEndpoint"))
    private fun carousel(title: String, items: List<JSONObject>, more: String? = null) = o("musicCarouselShelfRenderer" to o(
        "header" to o("musicCarouselShelfBasicHeaderRenderer" to o("title" to runs(title),
            "moreContentButton" to more?.let { o("buttonRenderer" to o("navigationEndpoint" to o("browseEndpoint" to o("browseId" to it)))) })),
        "contents" to arr(items)))
    private fun shelf(title: String, rows: List<JSONObject>, tok: String? = null, bottom: JSONObject? = null, key: String = "musicShelfRenderer") =
        o(key to o("title" to runs(title), "contents" to arr(rows), "continuations" to cont(tok), "bottomEndpoint" to bottom))
    private fun sections(vararg s: JSONObject, tok: String? = null, header: JSONObject? = null) = o("contents" to o("singleColumnBrowseResultsRenderer" to
        o("tabs" to a(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to arr(s.toList()), "continuations" to cont(tok), "header" to header))))))))
    private fun chips(l: List<Pair<String, JSONObject>>) = o("chipCloudRenderer" to o("chips" to arr(l.map { (t, ep) ->
        o("chipCloudChipRenderer" to o("text" to runs(t), "navigationEndpoint" to ep)) })))

    // ============ browse ============
    private fun page(list: List<Song>, off: Int, n: Int) = list.drop(off).take(n)

    private fun browse(b: JSONObject, user: String?): JSONObject? {
        // Continuation tokens here are readable strings such as home:1 or pl:<id>:<offset> that
        // browseMore splits at colons; the real service hands out opaque encoded tokens.
        b.optString("continuation").takeIf { it.isNotEmpty() }?.let { return browseMore(it) }
        val id = b.optString("browseId"); val params = b.optString("params")
        val hist = songs.take(3)
        val homeChips = chips(artists.map { it.name to o("browseEndpoint" to o("browseId" to "FEmusic_home", "params" to "ar:${it.id}")) })
        return when {
            id == "FEmusic_home" && params.isEmpty() -> sections(
                shelf("Быстрый выбор", songs.take(8).map { songRow(it) }),
                carousel("Новые альбомы", albums.map { albumCard(it) }, "FEmusic_new_releases_albums"),
                tok = "home:1", header = homeChips)
            id == "FEmusic_home" -> artists.firstOrNull { "ar:${it.id}" == params }?.let { ar ->
                sections(shelf(ar.name, songs.filter { it.artist == ar }.map { songRow(it) }), header = homeChips) }
            // Chart order comes from hz % 7 over the fixed catalogue, not from play counts as on
            // the real charts.
            id == "FEmusic_charts" -> sections(carousel("Топ треков", songs.sortedBy { it.hz % 7 }.take(10).map { s ->
                card(s.title, runs(link(s.artist.name, s.artist.id)), s.album.id, watch(s, null)) }), carousel("Топ исполнителей", artists.map { artistCard(it) }))
            id == "FEmusic_new_releases_albums" -> o("contents" to o("gridRenderer" to o("items" to arr(albums.sortedByDescending { it.year }.map { albumCard(it) }))))
            id.startsWith("VL") -> playlists.firstOrNull { "VL${it.id}" == id }?.let { p ->
                o("header" to o("musicResponsiveHeaderRenderer" to o("title" to runs(p.title), "subtitle" to runs("Плейлист", " • ", "${p.songs.size} треков"),
                    "description" to o("musicDescriptionShelfRenderer" to o("description" to runs("${p.title}: подборка для машины."))),
                    "thumbnail" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(p.id))),
                    "buttons" to a(o("musicPlayButtonRenderer" to o("playNavigationEndpoint" to o("watchEndpoint" to o("videoId" to p.songs[0].id, "playlistId" to p.id))))))))
                    .put("contents", sections(shelf("", page(p.songs, 0, 15).map { songRow(it, p.id) }, if (p.songs.size > 15) "pl:${p.id}:15" else null,
                        key = "musicPlaylistShelfRenderer")).getJSONObject("contents")) }
            id.startsWith("MPRE") -> albums.firstOrNull { it.id == id }?.let { al ->
                val l = songs.filter { it.album == al }
                sections(shelf("", l.map { songRow(it, "OLAK_${al.id}") })).put("header", o("musicDetailHeaderRenderer" to o("title" to runs(al.title),
                    "subtitle" to runs("Альбом", " • ", link(al.artist.name, al.artist.id), " • ", "${al.year}"), "secondSubtitle" to runs("${l.size} трека"),
                    "description" to runs("${al.title} — альбом исполнителя ${al.artist.name}, ${al.year}."),
                    "thumbnail" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(al.id))),
                    "menu" to o("menuRenderer" to o("items" to a(
                        o("menuNavigationItemRenderer" to o("text" to runs("Перемешать"), "icon" to o("iconType" to "MUSIC_SHUFFLE"),
                            "navigationEndpoint" to o("watchPlaylistEndpoint" to o("playlistId" to "OLAK_${al.id}", "params" to "shuffle")))),
                        o("menuNavigationItemRenderer" to o("text" to runs("Радио"), "icon" to o("iconType" to "MIX"),
                            "navigationEndpoint" to o("watchPlaylistEndpoint" to o("playlistId" to "RDAMPLOLAK_${al.id}"))))))))))
            }
            id.startsWith("UC") -> artists.firstOrNull { it.id == id }?.let { ar ->
                sections(shelf("Песни", songs.filter { it.artist == ar }.map { songRow(it) }), carousel("Альбомы", albums.filter { it.artist == ar }.map { albumCard(it) }))
                    .put("header", o("musicImmersiveHeaderRenderer" to o("title" to runs(ar.name), "description" to runs("${ar.name}: исполнитель."),
                        "thumbnail" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(ar.id))),
                        "startRadioButton" to o("buttonRenderer" to o("navigationEndpoint" to o("watchPlaylistEndpoint" to o("playlistId" to "RDEM${ar.id}")))))))
            }
            id == "FEmusic_liked_playlists" || id == "FEmusic_liked_albums" || id == "FEmusic_history" -> if (user == null) o("error" to "login") else when (id) {
                "FEmusic_liked_playlists" -> o("contents" to o("gridRenderer" to o("items" to arr(playlists.map { playlistCard(it) }))))
                "FEmusic_liked_albums" -> o("contents" to o("gridRenderer" to o("items" to arr(albums.map { albumCard(it) }))))
                else -> sections(shelf("Сегодня", hist.map { songRow(it) }))
            }
            else -> null
        }
    }

    private fun browseMore(tok: String): JSONObject? {
        val p = tok.split(':')
        return when (p[0]) {
            "home" -> o("continuationContents" to o("sectionListContinuation" to o("contents" to a(
                carousel("Исполнители", artists.map { artistCard(it) }), carousel("Плейлисты", playlists.map { playlistCard(it) })))))
            "pl" -> playlists.firstOrNull { it.id == p[1] }?.let { pl ->
                val off = p[2].toInt()
                o("continuationContents" to o("musicPlaylistShelfContinuation" to o("contents" to arr(page(pl.songs, off, 15).map { songRow(it, pl.id) }),
                    "continuations" to cont(if (off + 15 < pl.songs.size) "pl:${pl.id}:${off + 15}" else null))))
            }
            else -> null
        }
    }

    // ============ search ============
    private val FILTERS = listOf("Песни" to "F:songs", "Альбомы" to "F:albums", "Исполнители" to "F:artists")
    // a hit has at least half of the query's words (and one at least); more words first
    private fun words(q: String) = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    private fun score(q: String, vararg s: String): Int {
        val hay = s.joinToString(" ").lowercase(); val w = words(q)
        val n = w.count { it in hay }
        // Ranking is plain substring overlap of query words with the given names; the real service
        // ranks its own way and also returns videos, playlists and episodes.
        return if (n > 0 && n * 2 >= w.size) n else 0
    }
    private fun <T> hits(q: String, l: List<T>, f: (T) -> Array<String>) = l.map { it to score(q, *f(it)) }.filter { it.second > 0 }
        .sortedByDescending { it.second }.map { it.first }

    private fun search(b: JSONObject): JSONObject {
        b.optString("continuation").takeIf { it.isNotEmpty() }?.let { t ->
            val (q, off) = t.removePrefix("s:").let { it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() }
            val l = hits(q, songs) { arrayOf(it.title, it.artist.name, it.album.title) }
            return o("continuationContents" to o("musicShelfContinuation" to o("contents" to arr(page(l, off, 5).map { songRow(it) }),
                "continuations" to cont(if (off + 5 < l.size) "s:$q:${off + 5}" else null))))
        }
        // Filters are the plain markers F:songs, F:albums and F:artists, where real search uses
        // opaque encoded params strings.
        val q = b.optString("query"); val f = b.optString("params")
        val ss = hits(q, songs) { arrayOf(it.title, it.artist.name, it.album.title) }
        val al = hits(q, albums) { arrayOf(it.title, it.artist.name) }
        val ar = hits(q, artists) { arrayOf(it.name) }
        val out = ArrayList<JSONObject>()
        if ((f.isEmpty() || f == "F:songs") && ss.isNotEmpty()) out += shelf("Песни", page(ss, 0, 5).map { songRow(it) },
            if (f.isNotEmpty() && ss.size > 5) "s:$q:5" else null, if (f.isEmpty() && ss.size > 5) o("searchEndpoint" to o("query" to q, "params" to "F:songs")) else null)
        if ((f.isEmpty() || f == "F:albums") && al.isNotEmpty()) out += shelf("Альбомы", al.map { a -> o("musicResponsiveListItemRenderer" to o(
            "flexColumns" to a(col(runs(a.title)), col(runs("Альбом", " • ", link(a.artist.name, a.artist.id)))),
            "thumbnail" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(a.id))),
            "navigationEndpoint" to link("", a.id, "MUSIC_PAGE_TYPE_ALBUM").getJSONObject("navigationEndpoint"))) })
        if ((f.isEmpty() || f == "F:artists") && ar.isNotEmpty()) out += shelf("Исполнители", ar.map { a -> o("musicResponsiveListItemRenderer" to o(
            "flexColumns" to a(col(runs(a.name)), col(runs("Исполнитель"))), "thumbnail" to o("musicThumbnailRenderer" to o("thumbnail" to thumbs(a.id))),
            "navigationEndpoint" to link("", a.id, "MUSIC_PAGE_TYPE_ARTIST").getJSONObject("navigationEndpoint"))) })
        return o("contents" to o("tabbedSearchResultsRenderer" to o("tabs" to a(o("tabRenderer" to o("content" to o("sectionListRenderer" to o(
            "header" to chips(FILTERS.map { (t, p) -> t to o("searchEndpoint" to o("query" to q, "params" to p)) }), "contents" to arr(out)))))))))
    }

    /**
     * Suggestions are only catalogue names containing the input, prefix matches first; the real
     * service suggests search queries not tied to any fixed list.
     */
    private fun suggest(input: String): JSONObject {
        val l = (songs.map { it.title } + artists.map { it.name } + albums.map { it.title }).distinct()
            .filter { it.lowercase().contains(input.lowercase().trim()) }.sortedBy { !it.lowercase().startsWith(input.lowercase().trim()) }
        return o("contents" to a(o("searchSuggestionsSectionRenderer" to o("contents" to arr(l.map { s ->
            o("searchSuggestionRenderer" to o("suggestion" to runs(s), "navigationEndpoint" to o("searchEndpoint" to o("query" to s))))
        })))))
    }

    // ============ next (queue / radio) ============
    private fun queueOf(pl: String, vid: String): List<Song> {
        playlists.firstOrNull { it.id == pl || "RDAMPL${it.id}" == pl }?.let { return it.songs }
        albums.firstOrNull { "OLAK_${it.id}" == pl || "RDAMPLOLAK_${it.id}" == pl }?.let { al -> return songs.filter { it.album == al } }
        artists.firstOrNull { "RDEM${it.id}" == pl }?.let { ar -> return songs.sortedBy { it.artist != ar } }
        // радио от трека: сам трек, его исполнитель, потом остальные
        val seed = songs.firstOrNull { it.id == vid || "RDAMVM${it.id}" == pl } ?: return emptyList()
        return listOf(seed) + songs.filter { it != seed }.sortedBy { it.artist != seed.artist }
    }

    private fun next(b: JSONObject): JSONObject {
        val pl = b.optString("playlistId"); val tok = b.optString("continuation")
        val off = if (tok.isEmpty()) 0 else tok.substringAfterLast(':').toInt()
        val l = queueOf(pl, b.optString("videoId"))
        val rows = page(l, off, 5).map { s -> o("playlistPanelVideoRenderer" to o("title" to runs(s.title),
            "longBylineText" to runs(link(s.artist.name, s.artist.id), " • ", link(s.album.title, s.album.id), " • ", "${s.album.year}"),
            "thumbnail" to thumbs(s.album.id), "lengthText" to runs(mmss(s.sec)), "videoId" to s.id,
            "navigationEndpoint" to watch(s, pl))) }
        val more = if (off + 5 < l.size) a(o("nextRadioContinuationData" to o("continuation" to "n:$pl:${off + 5}"))) else null
        val panel = o("contents" to arr(rows), "continuations" to more)
        // Only the queue tab is returned; the real watch-next response also has Lyrics and Related
        // tabs.
        return if (tok.isNotEmpty()) o("continuationContents" to o("playlistPanelContinuation" to panel))
        else o("contents" to o("singleColumnMusicWatchNextResultsRenderer" to o("tabbedRenderer" to o("watchNextTabbedResultsRenderer" to o(
            "tabs" to a(o("tabRenderer" to o("content" to o("musicQueueRenderer" to o("content" to o("playlistPanelRenderer" to panel)))))))))))
    }

    // ============ player and media ============
    private val RATE = 44100
    private fun amp(s: Song) = 0.1 + 0.05 * (songs.indexOf(s) % 4)

    /** The song's audio: a WAV of a sine at its pitch, 16-bit stereo. */
    fun wav(s: Song): ByteArray {
        val n = RATE * s.sec
        val out = java.nio.ByteBuffer.allocate(44 + n * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + n * 4).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2)
            .putInt(RATE).putInt(RATE * 4).putShort(4).putShort(16).put("data".toByteArray()).putInt(n * 4)
        for (i in 0 until n) { val v = (amp(s) * 32767 * sin(2 * PI * s.hz * i / RATE)).toInt().toShort(); out.putShort(v).putShort(v) }
        return out.array()
    }

    private fun player(id: String): JSONObject {
        val s = songs.firstOrNull { it.id == id } ?: return o("playabilityStatus" to o("status" to "ERROR", "reason" to "Видео недоступно"))
        val size = 44L + RATE * s.sec * 4
        // sine: RMS is amp/√2, per channel; loudnessDb is relative to −14 LUFS
        val lufs = 10 * log10(amp(s) * amp(s) / 2 * 2) - 0.69
        return o("playabilityStatus" to o("status" to "OK"),
            "streamingData" to o("adaptiveFormats" to a(o("itag" to 1, "url" to "$base/media/${s.id}", "mimeType" to "audio/wav",
                "bitrate" to RATE * 32, "contentLength" to "$size", "audioSampleRate" to "$RATE", "audioChannels" to 2))),
            "playerConfig" to o("audioConfig" to o("loudnessDb" to lufs + 14)), "videoDetails" to o("videoId" to s.id, "title" to s.title))
    }

    private fun media(ex: HttpExchange, id: String) {
        val s = songs.firstOrNull { it.id == id } ?: return send(ex, 404, "text/plain", ByteArray(0))
        val d = wav(s)
        val r = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=") ?: return send(ex, 200, "audio/wav", d)
        // Only bytes=a- and bytes=a-b are read; multiple ranges and the suffix form bytes=-n,
        // which HTTP defines, are not handled.
        val a = r.substringBefore('-').toLong()
        val b = (r.substringAfter('-').toLongOrNull() ?: (d.size - 1L)).coerceAtMost(d.size - 1L)
        if (a >= d.size) { ex.responseHeaders.add("Content-Range", "bytes */${d.size}"); return send(ex, 416, "text/plain", ByteArray(0)) }
        ranges += "$id $a-$b"
        ex.responseHeaders.add("Content-Range", "bytes $a-$b/${d.size}")
        send(ex, 206, "audio/wav", d.copyOfRange(a.toInt(), b.toInt() + 1))
    }

    // a plain square in a colour from the key
    private fun png(path: String): ByteArray {
        // Real thumbnails are artwork images; every /img/ path, known or not, gets one 120×120
        // square of a single colour here.
        val img = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color(path.hashCode() and 0xFFFFFF); g.fillRect(0, 0, 120, 120); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ============ Spotify embed page ============
    /** open.spotify.com/embed/<kind>/<id> → HTML with the __NEXT_DATA__ script. */
    fun spotifyPage(url: String): String {
        val kind = url.substringAfter("/embed/").substringBefore('/'); val id = url.substringAfterLast('/')
        val (name, list) = spotify[id] ?: ("" to emptyList())
        val entity = if (kind == "track") list.firstOrNull()?.let { (t, ar, d) -> o("name" to t, "artists" to a(o("name" to ar)), "duration" to d) } ?: o()
            else o("name" to name, "subtitle" to "Spotify", "trackList" to arr(list.map { (t, ar, d) -> o("title" to t, "subtitle" to ar, "duration" to d) }))
        val data = o("props" to o("pageProps" to o("state" to o("data" to o("entity" to entity)))))
        // The page holds nothing but the __NEXT_DATA__ script with the entity; the real embed page
        // also carries its player markup and scripts.
        return "<html><head></head><body><div id=\"root\"></div><script id=\"__NEXT_DATA__\" type=\"application/json\">$data</script></body></html>"
    }
}
