/*
 * Tests YtStream against a local YtmServer, with the cache in the app's cacheDir under "ytm".
 * While a stream is not yet cached, source gives a Chunked reader that fetches ranges. Once the
 * stream is whole, source gives the cached File instead. trim deletes cache files beyond limitMb,
 * oldest first. off restores the origin and the 600 MB limit.
 */
package app.velrerel

import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.YtmServer

@RunWith(RobolectricTestRunner::class)
class OnlineStreamCacheTest {
    private val yt = YtmServer()
    @Before fun at() {
        Ytm.base = yt.base
        YtStream.dir = File(RuntimeEnvironment.getApplication().cacheDir, "ytm").apply { mkdirs() }
    }
    @After fun off() { Ytm.base = Ytm.ORIGIN; YtStream.limitMb = 600; yt.stop() }

    /**
     * Reads from offset 0 in 70,000-byte steps and stops when readAt returns a negative count. The
     * trailing lambda always answers false.
     */
    private fun readAll(c: YtStream.Chunked): ByteArray {
        val out = ByteArrayOutputStream(); val b = ByteArray(70_000); var p = 0L
        while (true) { val n = c.readAt(p, b, 0, b.size) { false }; if (n < 0) break; out.write(b, 0, n); p += n }
        return out.toByteArray()
    }

    /** A stream is read in ranges while it loads; once whole, the next play takes it from the cache. */
    @Test fun streamLoadsInRangesThenPlaysFromCache() {
        val s = yt.songs[4]
        val c = YtStream.source(s.id) as YtStream.Chunked
        assertArrayEquals(yt.wav(s), readAll(c))
        c.release()
        // More than one range request shows the stream was fetched in parts rather than in one
        // request.
        assertTrue(yt.ranges.size > 1)
        val f = YtStream.source(s.id)
        assertTrue(f is File)
        assertArrayEquals(yt.wav(s), (f as File).readBytes())
    }

    /** The cache is trimmed to its limit, the least recently played first. */
    @Test fun trimDropsOldest() {
        val d = YtStream.dir!!
        // "old" is 1 MiB with a modification time of 1000 ms after the epoch, and "new" is 1 MiB
        // with the current time. That makes 2 MiB against a 1 MB limit, so trim drops "old" first,
        // and that is enough.
        File(d, "old").apply { writeBytes(ByteArray(1 shl 20)); setLastModified(1000) }
        File(d, "new").apply { writeBytes(ByteArray(1 shl 20)) }
        YtStream.limitMb = 1
        YtStream.trim()
        assertEquals(listOf("new"), d.list()!!.toList())
    }
}
