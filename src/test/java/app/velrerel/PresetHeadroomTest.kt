/*
 * Opens the presets page, turns on combining and applies "rock", then "bass", confirming each
 * dialog. The combined name must be "rock+bass" with the limiter on. The limiter ceiling must not
 * go above MasterPresets.HEADROOM_CEIL.
 */
package app.velrerel

import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PresetHeadroomTest {
    /** «Несколько сразу», two master presets applied: the sound still keeps 3.5 dB below the ceiling. */
    @Test fun combinedPresetsKeepMargin() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.navGo("presets")
        // Combining is switched on before the taps, so the second preset joins the first instead
        // of replacing it.
        MasterPresets.setCombine(a, true)
        for (id in listOf("rock", "bass")) {
            a.tapMaster(id)
            // tapMaster opens a confirmation dialog, and the positive button applies the preset.
            // Idling the main looper afterwards runs the work that was posted.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("rock+bass", a.p.masterP)
        assertTrue(a.p.lim.on)
        // The ceiling may be below HEADROOM_CEIL but never above it.
        assertTrue(a.p.lim.ceil <= MasterPresets.HEADROOM_CEIL)
    }
}
