/*
 * Checks that applying an AI preset from the presets page and then resetting all presets brings
 * the parameters back to their state before the preset. A snapshot taken after some user edits is
 * the baseline, and PresetDiff compares it with the live parameters after each step. Each step
 * opens a confirmation dialog, and apply() accepts it.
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
class AiPresetUndoTest {
    /**
     * Accepts the newest AlertDialog with its positive button. It then idles the main looper, so
     * the work that the click posts has finished before the test makes its assertions.
     */
    private fun apply() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presets page: tap an AI preset, «Применить», then «✖ Сбросить все пресеты» → «Применить»: the sound is as before. */
    @Test fun applyThenUndoRestores() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.navGo("presets")
        // Non-default values are set first, so the reset has to restore these user edits and not
        // only the defaults.
        a.p.userN[3] = 2.5; a.p.toneOn = true; a.p.tone[0] = 1.0
        val was = fullCopy(a.p)
        a.tapAi("ai_maxrock"); apply()
        assertEquals("ai_maxrock", a.p.masterP)
        // Proves that the preset really changed something; without this, the checks after the
        // reset would pass even if the preset did nothing.
        assertTrue(PresetDiff.rows(was, a.p).any { it.changed })
        a.askUndo(); apply()
        assertEquals("", a.p.masterP)
        assertTrue(PresetDiff.rows(was, a.p).none { it.changed })
        assertEquals(0, PresetDiff.otherChanges(was, a.p))
        // The arrays are turned into lists because assertEquals compares arrays by identity, not
        // by content.
        assertEquals(was.userN.toList(), a.p.userN.toList())
    }
}
