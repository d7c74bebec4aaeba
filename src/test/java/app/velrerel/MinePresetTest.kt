/*
 * Applies "rock", sets band 5 and saves the result as the first user preset, keeping its JSON. It
 * then changes to "night" with another gain for band 5, which makes isMine false. applyMine at
 * index 0 must bring back every MINE_KEYS value and make isMine true.
 */
package app.velrerel

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MinePresetTest {
    /** «💾 Сохранить как свой», change the sound, tap «⭐ Мой»: the saved sound is back. */
    @Test fun savedPresetAppliesItsSettings() {
        val ctx = RuntimeEnvironment.getApplication()
        val p = Params()
        MasterPresets.apply(p, "rock")
        p.userN[5] = 3.0
        MasterPresets.saveMine(ctx, p, "Мой 1")
        val saved = p.toJson()
        MasterPresets.apply(p, "night"); p.userN[5] = -2.0
        assertFalse(MasterPresets.isMine(ctx, p, 0))
        MasterPresets.applyMine(ctx, p, 0)
        assertTrue(MasterPresets.isMine(ctx, p, 0))
        val now = p.toJson()
        // Values are compared as strings, and only for MINE_KEYS; other keys of the JSON are not
        // compared.
        for (k in MasterPresets.MINE_KEYS) assertEquals(k, saved.opt(k)?.toString(), now.opt(k)?.toString())
        assertEquals("Мой 1", MasterPresets.mine(ctx).getJSONObject(0).getString("name"))
    }
}
