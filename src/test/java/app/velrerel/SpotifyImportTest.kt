/*
 * Runs SpotifyImport against YtmServer: Ytm.base points at it and fakePage supplies the Spotify
 * page, so no outside host is contacted. After each test, Ytm.ORIGIN is restored, fakePage is
 * cleared and the server is stopped. The saved playlist is looked up under sp: plus the playlist
 * id from the link.
 */
package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.YtmServer

@RunWith(RobolectricTestRunner::class)
class SpotifyImportTest {
    private val yt = YtmServer()
    @Before fun at() {
        Ytm.base = yt.base; SpotifyImport.fakePage = yt::spotifyPage
        Online.init(RuntimeEnvironment.getApplication())
    }
    @After fun off() { Ytm.base = Ytm.ORIGIN; SpotifyImport.fakePage = null; yt.stop() }

    /** A Spotify playlist link becomes a local playlist of the tracks found, in Spotify's order; one not found is left out. */
    @Test fun playlistImportsAsLocalPlaylist() {
        val l = SpotifyImport.import("https://open.spotify.com/playlist/37i9dQZF1DXstub01?si=abc")
        val saved = Online.local("sp:37i9dQZF1DXstub01")!!
        assertEquals("Дорога домой", saved.name)
        assertEquals(listOf("Ночной поезд", "Neon Rain", "Blue Windows"), saved.items.map { it.title })
        assertEquals(listOf("Северный Ветер", "Lumen Drive", "Marta Vale"), saved.items.map { it.artist })
        // The returned list and the saved playlist must hold the same track ids in the same order.
        assertEquals(l.items.map { it.id }, saved.items.map { it.id })
    }
}
