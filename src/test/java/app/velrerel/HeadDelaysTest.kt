package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadDelaysTest {
    /** From the driver's seat the far rear-right speaker plays first, the near front-left one waits; the site hook is asked too. */
    @Test fun fartherCornerGetsSmallerDelay() {
        val p = Params()
        val pos = arrayOf(doubleArrayOf(-0.7, 0.5, 0.0), doubleArrayOf(0.7, 0.5, 0.0),
            doubleArrayOf(-0.7, 0.5, 2.0), doubleArrayOf(0.7, 0.5, 2.0))
        for (i in 0 until 4) pos[i].copyInto(p.spk[i])
        p.head[0] = -0.35; p.head[1] = 0.5; p.head[2] = 0.6
        var asked: Params? = null
        p.onHead = { asked = it }
        p.headDelays()
        val ms = DoubleArray(4) { p.corners[it].ms }
        assertEquals(0.0, ms[3], 1e-9)
        assertTrue(ms[0] > ms[1] && ms[1] > ms[2] && ms[2] > ms[3])
        assertEquals((p.dist(3) - p.dist(0)) / p.sound() * 1000.0, ms[0], 1e-9)
        assertSame(p, asked)
    }
}
