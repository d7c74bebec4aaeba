package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sin

class BiquadTest {
    /** A peaking filter lifts a sine at its centre by its gain, in the samples it puts out. */
    @Test fun peakingGainAtCentre() {
        val fs = 48000.0; val f = 1000.0
        val b = Biquad().apply { peaking(fs, f, 1.0, 6.0) }
        var peak = 0.0
        for (n in 0 until 48000) {
            val y = b.process(sin(2 * PI * f * n / fs))
            if (n > 24000) peak = max(peak, abs(y))
        }
        assertEquals(6.0, 20 * log10(peak), 0.05)
        assertEquals(6.0, b.magDb(fs, f), 0.01)
        assertEquals(0.0, b.magDb(fs, 50.0), 0.2)
    }
}
