package app.velrerel

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetHeadroomTest {
    /** «Несколько сразу»: two master presets together still leave 3.5 dB below the ceiling. */
    @Test fun combinedPresetsKeepMargin() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val p = Params()
        MasterPresets.setCombine(ctx, true)
        MasterPresets.tap(ctx, p, "rock")
        MasterPresets.tap(ctx, p, "bass")
        assertEquals("rock+bass", p.masterP)
        assertTrue(p.lim.on)
        assertTrue(p.lim.ceil <= MasterPresets.HEADROOM_CEIL)
    }
}
