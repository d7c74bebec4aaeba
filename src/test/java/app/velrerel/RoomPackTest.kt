/*
 * Checks the room-pack flow against a local PackHost. RoomLib.host points at the host, refresh
 * reads its index, download installs the testhalls pack, and kernelFor then yields a two-channel
 * kernel. After each test the host is stopped and RoomLib.host is set back to its fixed address.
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
class RoomPackTest {
    @After fun down() { PackHost.stop(); RoomLib.host = "https://ir-packs.example/" }

    /**
     * Turns a callback call into a blocking one. The latch opens when the callback runs, and the
     * test fails if that takes over 20 s.
     */
    private fun <T> wait(start: ((T?) -> Unit) -> Unit): T? {
        val l = CountDownLatch(1); var r: T? = null
        start { r = it; l.countDown() }
        assertTrue(l.await(20, TimeUnit.SECONDS)); return r
    }

    /** The index lists the host's packs; a pack downloads into rooms/<pack> and its kernel loads. */
    @Test fun packDownloadsAndKernelLoads() {
        val c = RuntimeEnvironment.getApplication()
        RoomLib.host = PackHost.start().url("")
        RoomLib.load(c)
        assertTrue(wait<Int> { RoomLib.refresh(c, it) }!! >= 1)
        val pk = RoomLib.packs.first { it.id == "testhalls" }
        assertEquals(2, wait<Int> { RoomLib.download(c, pk, {}, it) })
        assertTrue(RoomLib.installed("testhalls"))
        val key = RoomLib.rooms.first { it.pack == "testhalls" }.key
        var k = RoomLib.kernelFor(key, 48000.0)
        val until = System.currentTimeMillis() + 20000
        // kernelFor is retried every 50 ms for up to 20 s while it gives null. RoomLib.error is
        // the failure message if it never gives a kernel.
        while (k == null && System.currentTimeMillis() < until) { Thread.sleep(50); k = RoomLib.kernelFor(key, 48000.0) }
        assertNotNull(RoomLib.error, k)
        assertEquals(2, k!!.ch)
    }
}
