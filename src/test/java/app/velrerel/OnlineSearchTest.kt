package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.YtmServer

@RunWith(RobolectricTestRunner::class)
class OnlineSearchTest {
    private val yt = YtmServer()
    @Before fun at() { Ytm.base = yt.base }
    @After fun off() { Ytm.base = Ytm.ORIGIN; yt.stop() }

    /** A search lists the service's tracks that match, and none of the others. */
    @Test fun searchGivesMatchingTracks() {
        val r = Ytm.search("lumen")
        val got = r.shelves.flatMap { it.items }.filter { it.playable }
        assertEquals(yt.songs.filter { it.artist.name == "Lumen Drive" }.map { it.id }.toSet(), got.map { it.id }.toSet())
        assertTrue(got.all { it.artist == "Lumen Drive" && it.durMs > 0 })
        assertTrue(r.filters.isNotEmpty())
    }

    /** A filtered search pages through its continuation, without repeats. */
    @Test fun searchMorePagesOn() {
        val q = "Lumen Drive, Marta Vale"
        val r = Ytm.search(q, Ytm.search(q).filters.first().second)
        val more = Ytm.searchMore(r.cont!!)
        val ids = (r.shelves + more.shelves).flatMap { it.items }.map { it.id }
        assertEquals(ids.distinct(), ids)
        assertEquals(8, ids.size)
    }

    /** Suggestions come from the service's titles for what was typed. */
    @Test fun suggestsTitles() {
        assertEquals(listOf("Night Roads", "Highway Lights"), Ytm.suggest("igh").take(2).sorted().reversed())
    }
}
