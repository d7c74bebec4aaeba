/*
 * Tests AutoEqDb in two stages: a search in the bundled database, then a search in an online
 * index. For the online stage, the raw and opra URLs point at PackHost, so fetchIndex and download
 * read the files it serves. Both calls report through a callback, so each is awaited with a
 * CountDownLatch. The @After method stops the host and puts the default URLs back.
 */
package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AutoEqDbTest {
    /**
     * Restores RAW and OPRA, so later tests do not use URLs of a host that has stopped.
     */
    @After fun down() { PackHost.stop(); AutoEqDb.raw = AutoEqDb.RAW; AutoEqDb.opra = AutoEqDb.OPRA }

    /** The bundled database finds profiles; the online list adds models whose profile downloads into a curve. */
    @Test fun searchFetchAndDownload() {
        val c = RuntimeEnvironment.getApplication()
        AutoEqDb.load(c)
        // 'o' filters the search by type. The first hit must give a curve with at least one band
        // that is not 0 dB.
        assertTrue(AutoEqDb.search("sample over", 'o').first().curve()!!.any { it != 0.0 })
        AutoEqDb.raw = PackHost.start().url("results/"); AutoEqDb.opra = PackHost.url("opra.jsonl")
        // The callback result is written from another thread, so the latch is the only thing that
        // orders that write before the assertion. The await is bounded at 20 s.
        val l1 = CountDownLatch(1); var n: Int? = null
        AutoEqDb.fetchIndex(c) { n = it; l1.countDown() }
        assertTrue(l1.await(20, TimeUnit.SECONDS)); assertEquals(2, n)
        val e = AutoEqDb.search("test phone").single()
        assertTrue(e.online); assertEquals('o', e.type)
        val l2 = CountDownLatch(1); var got: AutoEqDb.E? = null
        AutoEqDb.download(c, e) { got = it; l2.countDown() }
        assertTrue(l2.await(20, TimeUnit.SECONDS))
        // The preamp of -6.2 dB and the three filters come from the profile file that the host
        // serves for this model.
        assertNotNull(got); assertEquals(-6.2, got!!.pre, 1e-9); assertEquals(3, got!!.filters.size)
    }
}
