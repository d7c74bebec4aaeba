/*
 * Plays the pink-noise test track through the player with FloatTrackShadow capturing the output,
 * then measures the captured level. It measures once with the processor disabled, to show the
 * track is heard, and twice with it enabled and auto-gain off. Between those two runs it lowers
 * outGainDb by 12 dB. Engine.changed pushes each change before the next listen, and stop in the
 * After method ends playback.
 */
package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.math.log10

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FloatTrackShadow::class])
class PlayerDspTest {
    @After fun stop() { Engine.player?.stop() }

    /** Plays the pink-noise test track for a while; level in dB of what reached the output. */
    private fun listen(): Double {
        val pl = Engine.player!!
        FloatTrackShadow.reset()
        pl.play(pl.queue.indexOfFirst { it.test == "pink" })
        val t0 = System.currentTimeMillis()
        // 48000 × 2 × 4 = 384,000 floats, which is 4 s of stereo at 48 kHz, with 20 s as the most
        // the test waits.
        while (FloatTrackShadow.floats < 48000L * 2 * 4 && System.currentTimeMillis() - t0 < 20000) Thread.sleep(20)
        pl.stop()
        // Only the second half is measured, leaving out the start of playback.
        val s = FloatTrackShadow.snapshot().let { it.copyOfRange(it.size / 2, it.size) }
        var e = 0.0; for (v in s) e += v * v
        // Mean square in dB; the 1e-20 keeps log10 finite when the output is silent.
        return 10 * log10(e / s.size + 1e-20)
    }

    @Test fun pinkNoisePlaysThroughDspToOutput() {
        Engine.init(RuntimeEnvironment.getApplication())
        Engine.p.enabled = false
        val dry = listen()
        assertTrue("the test track is heard: $dry dB", dry > -40)
        // auto-gain would lift the quieter output back by up to 6 dB
        Engine.p.enabled = true; Engine.p.autoGain = false; Engine.changed(false)
        val ref = listen()
        Engine.p.outGainDb -= 12.0; Engine.changed(false)
        val wet = listen()
        // The measured drop must be 12 dB, give or take 1 dB.
        assertEquals(-12.0, wet - ref, 1.0)
    }
}
