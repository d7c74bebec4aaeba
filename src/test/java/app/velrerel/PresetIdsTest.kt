package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetIdsTest {
    /** Every preset the «Звук плоский» genre chips and the Bluetooth headphone card tap is built. */
    @Test fun tappedIdsBuildPresets() {
        for (id in FlatFix.GENRES.map { it.second } + "hp_bt") {
            val g = AiPresets.build(Params(), id, null)
            assertNotNull(id, g)
            assertEquals(id, g!!.masterP)
        }
    }

    /** The library ids the AI presets pass are found: the bass, limiter and dynamic-EQ blocks take them. */
    @Test fun libraryIdsResolve() {
        val g = AiPresets.build(Params(), "bg_pop", null)!!
        assertTrue(g.bass.on && g.bass.cOn && g.bass.limOn)
        assertEquals("kick", BassPresets.byId("kick")?.id)
        assertEquals("balance", BassSoftPresets.match(g.bass, g))
        assertEquals("mids", BassCompPresets.match(g.bass))
        assertEquals("smooth", g.bass.limP)
        assertEquals("warm", DynEqPresets.resolve(g.dynEqP)?.id)
        assertEquals("hp2", g.lim.preset)
    }
}
