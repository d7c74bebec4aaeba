package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class EngineChangedTest {
    private var ph = 0.0

    /** Runs 2 s of a 1 kHz tone at -30 dBFS through the processor, refreshed per block like the audio threads do; level of the last block in dB. */
    private fun run(pr: Processor): Double {
        val n = 512; val b = FloatArray(n * 2); var e = 0.0
        repeat(48000 * 2 / n) {
            Engine.refreshProcessor(pr, true)
            for (i in 0 until n) { val s = (0.0316 * sin(ph)).toFloat(); ph += 2 * PI * 1000 / 48000; b[i * 2] = s; b[i * 2 + 1] = s }
            pr.process(b, n)
            e = 0.0; for (v in b) e += v * v
        }
        return 10 * log10(e / (n * 2))
    }

    @Test fun changedSettingReachesRunningProcessor() {
        Engine.init(RuntimeEnvironment.getApplication())
        val pr = Engine.newProcessor(48000.0, true)
        val before = run(pr)
        Engine.p.outGainDb -= 12.0
        Engine.changed(false)
        val after = run(pr)
        assertEquals(Engine.ver, pr.ver)
        assertEquals(-12.0, after - before, 1.0)
    }
}
