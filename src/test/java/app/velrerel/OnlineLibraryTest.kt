package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.YtmServer

@RunWith(RobolectricTestRunner::class)
class OnlineLibraryTest {
    private val yt = YtmServer()
    @Before fun at() { Ytm.base = yt.base }
    @After fun off() { Ytm.base = Ytm.ORIGIN; yt.stop() }

    private fun Ytm.Item.seen() = listOf(kind, id, title, artist, thumb, durMs, sub, album, artistId, albumId)

    /** A playlist page shows its title and description, and pages through all its tracks. */
    @Test fun playlistPageShowsDescriptionAndAllTracks() {
        val pl = yt.playlists[0]
        val pg = Ytm.page(pl.id, "playlist", "")
        assertEquals(listOf("playlist", pl.title, "${pl.title}: подборка для машины."), listOf(pg.kind, pg.title, pg.desc))
        assertEquals(pl.songs.map { it.id }, Ytm.allTracks(pg, 100).map { it.id })
    }

    /** A liked track and a local playlist are there again after the app starts anew, with all they showed. */
    @Test fun likeAndLocalPlaylistSurviveRestart() {
        val app = RuntimeEnvironment.getApplication()
        Online.init(app)
        val songs = Ytm.search("Marta Vale").shelves.flatMap { it.items }.filter { it.playable }
        assertTrue(Online.like(songs[0]))
        Online.saveLocal(Online.Local("mine", "В машину", "Marta Vale · 2", songs[1].thumb, songs.take(2)))
        ShadowLooper.idleMainLooper()
        Online.init(app)   // как при новом запуске: Engine.init → Online.init
        assertEquals(listOf(songs[0].seen()), Online.likes().map { it.seen() })
        assertEquals(songs.take(2).map { it.seen() }, Online.local("mine")!!.items.map { it.seen() })
        assertTrue(Online.liked(songs[0].id))
    }
}
