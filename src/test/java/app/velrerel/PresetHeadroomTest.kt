package app.velrerel

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetHeadroomTest {
    /** «Несколько сразу»: two master presets together still leave 3.5 dB below the ceiling. */
    @Test fun combinedPresetsKeepMargin() {
        val ctx = RuntimeEnvironment.getApplication()
        val p = Params()
        MasterPresets.setCombine(ctx, true)
        MasterPresets.tap(ctx, p, "rock")
        MasterPresets.tap(ctx, p, "bass")
        assertEquals("rock+bass", p.masterP)
        assertTrue(p.lim.on)
        assertTrue(p.lim.ceil <= MasterPresets.HEADROOM_CEIL)
    }
}
