/*
 * Checks that Engine.changed carries a new output gain into a processor that was created earlier:
 * the processor takes the new version, and its measured level drops by about 12 dB.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineChangedTest {
    @Test fun changedSettingReachesRunningProcessor() {
        Engine.init(RuntimeEnvironment.getApplication())
        val pr = Engine.newProcessor(48000.0, true)
        val before = toneDb(pr, 2)
        Engine.p.outGainDb -= 12.0
        Engine.changed(false)
        val after = toneDb(pr, 2)
        // The processor's version matches Engine.ver once the change has reached it.
        assertEquals(Engine.ver, pr.ver)
        // Lowering outGainDb by 12 dB drops the measured level by 12 dB, within a 1 dB tolerance.
        assertEquals(-12.0, after - before, 1.0)
    }
}
