package app.velrerel

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiPresetUndoTest {
    /** «Применить» an AI preset, then «Вернуть, как было»: every setting is back. */
    @Test fun applyThenUndoRestores() {
        val ctx = RuntimeEnvironment.getApplication()
        val p = Params().also { it.fromJson(Params().toJson()) }   // as loaded from the saved settings
        p.userN[3] = 2.5; p.toneOn = true; p.tone[0] = 1.0
        val was = p.toJson().toString()
        val g = AiPresets.build(p, "ai_maxrock", null)!!
        MasterPresets.applyFull(ctx, p, g, "ai_maxrock")
        assertNotEquals(was, p.toJson().toString())
        assertEquals(listOf("ai_maxrock"), MasterPresets.selected(ctx, p))
        assertTrue(MasterPresets.undo(ctx, p))
        assertEquals(was, p.toJson().toString())
        assertTrue(MasterPresets.selected(ctx, p).isEmpty())
    }
}
