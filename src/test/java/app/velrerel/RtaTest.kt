package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RtaTest {
    /** A tone that plays shows in the live spectrum at its own frequency and level, and nowhere else. */
    @Test fun toneShowsAtItsFrequency() {
        val b = FloatArray(8192 * 2)
        for (i in 0 until 8192) { val s = (0.5 * sin(2 * PI * 1000 * i / 48000)).toFloat(); b[i * 2] = s; b[i * 2 + 1] = s }
        Rta.attach()
        Rta.push(b, 8192)
        assertTrue(Rta.live())
        assertEquals(-6.0, Rta.levelDb(1000.0), 0.5)
        assertTrue(Rta.levelDb(4000.0) < -60)
        Rta.detach()
    }
}
