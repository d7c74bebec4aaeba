package app.velrerel

import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sort, shuffle, repeat and the sleep timer decide which track the player takes next, if any. */
@RunWith(RobolectricTestRunner::class)
class PlayerOrderTest {
    private fun player(vararg t: Triple<String, String, Long>) = Player(RuntimeEnvironment.getApplication()).apply {
        loadLibrary(t.mapIndexed { i, (title, artist, dur) ->
            Track(Uri.parse("content://media/external/audio/media/${i + 1}"), title, null, artist, dur) })
    }
    /** Titles the player takes from the head of its order on, pressing next. */
    private fun Player.taken(n: Int): List<String> { pick(order[0]); return List(n) { current()!!.title.also { next() } }.also { stop() } }

    /** Plays queue[i] to its end (these files don't decode, which ends them at once); the player goes on. */
    private fun Player.playToEnd(i: Int): Player {
        play(i)
        val t0 = System.currentTimeMillis(); val main = shadowOf(Looper.getMainLooper())
        while ((playing || main.isIdle) && System.currentTimeMillis() - t0 < 5000) Thread.sleep(10)
        main.runOneTask()   // only what follows this track; the next one would end at once too
        return this
    }

    @Test fun sortSetsTheOrderOfNext() {
        val pl = player(Triple("Beta", "Zed", 200_000), Triple("alpha", "Bob", 300_000), Triple("Gamma", "Ann", 100_000))
        pl.setSort("title", true)
        assertEquals(listOf("alpha", "Beta", "Gamma"), pl.taken(3))
        pl.setSort("artist", true)
        assertEquals(listOf("Gamma", "alpha", "Beta"), pl.taken(3))
        pl.setSort("dur", false)
        assertEquals(listOf("alpha", "Beta", "Gamma"), pl.taken(3))
    }

    @Test fun shuffleTakesEveryTrackOnceInAnotherOrder() {
        val pl = player(*Array(10) { Triple("Song $it", "", 200_000L) })
        val sorted = pl.taken(10)
        pl.setShuffle(true)
        val mixed = pl.taken(10)
        assertEquals(sorted.toSet(), mixed.toSet())
        assertNotEquals(sorted, mixed)
        pl.setShuffle(false)
        assertEquals(sorted, pl.taken(10))
    }

    @Test fun repeatDecidesWhatFollowsATrack() {
        fun abc(repeat: Int) = player(Triple("A", "", 200_000), Triple("B", "", 200_000), Triple("C", "", 200_000))
            .apply { while (this.repeat != repeat) cycleRepeat() }
        abc(1).let { assertEquals("A", it.playToEnd(it.order[2]).current()!!.title); it.stop() }   // the queue wraps round
        abc(2).let { assertEquals("B", it.playToEnd(it.order[1]).current()!!.title); it.stop() }   // the same track again
        abc(0).let { assertEquals("C", it.playToEnd(it.order[2]).current()!!.title); it.stop() }   // stops at the end
    }

    /** A track queued while no list plays makes a queue of the current track and that one. */
    @Test fun enqueueWithNoListQueuesAfterTheCurrentTrack() {
        val pl = player(Triple("A", "", 200_000), Triple("B", "", 200_000), Triple("C", "", 200_000))
        pl.pick(pl.order[0]); pl.enqueue(pl.queue.first { it.title == "C" }); pl.stop()
        assertEquals(listOf("A", "C"), pl.order.map { pl.queue[it].title })
    }

    @Test fun sleepUntilTrackEndStopsThere() {
        val pl = player(Triple("A", "", 200_000), Triple("B", "", 200_000))
        pl.sleep(-1)
        assertEquals("A", pl.playToEnd(pl.order[0]).current()!!.title)
        assertFalse(pl.playing || pl.sleepEnd)
        assertEquals("B", pl.playToEnd(pl.order[0]).current()!!.title)   // the timer was spent
        pl.stop()
    }
}
