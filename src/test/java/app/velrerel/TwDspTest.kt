package app.velrerel

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TwUtil

@RunWith(RobolectricTestRunner::class)
class TwDspTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After fun off() { TwDsp.testTw = null }

    /** With «EQ чипом» on, the Topway push puts the curve fitted to 16 bands into the chip. */
    @Test fun chipEqPushWritesTheFittedBands() {
        val tw = TwUtil(TwDsp.AK7604)
        TwDsp.testTw = tw
        TwDsp.setOn(app, true); TwDsp.drain()    // the chip probe it starts ends first
        // +6 dB below 200 Hz, −4 dB above 5 kHz.
        val curve = DoubleArray(31) { if (ISO31[it] < 200) 6.0 else if (ISO31[it] > 5000) -4.0 else 0.0 }
        val p = Params().apply { huDelay = true; eqChip = true; chipCurve = curve }
        TwDsp.pushNow(app, p)

        val fit = TwDsp.fit(TwDsp.AK7604, 48000) { Ak7604.curveAt(curve, it) }
        for (b in 1..16) {
            assertEquals("band $b", TwDsp.gainReg(TwDsp.AK7604, fit[b - 1]), tw.regs[b].toInt() and 0xFF)
            assertEquals(TwDsp.Q10, tw.regs[b + 16].toInt())
            assertEquals(30, tw.coeffs[b]!!.size)
        }
        assertTrue((tw.regs[2].toInt() and 0xFF) > 120)    // 60 Hz lifted
        assertTrue((tw.regs[15].toInt() and 0xFF) < 120)   // 14 kHz cut
        assertTrue(TwDsp.engaged(app))
        assertEquals(false, TwDsp.differs())
    }
}
