package app.velrerel

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PrivShell

@RunWith(RobolectricTestRunner::class)
class DspLearnTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val sh = PrivShell()

    @Before fun on() { DspLearn.testSh = sh; Ak7604.presentC = null; Ak7604.familyC = null }
    @After fun off() { DspLearn.testSh = null; DspLearn.before = null; DspLearn.last = null }

    /** «Запомнить» → the native DSP moves a setting → «Что изменилось»: the change is learned as
     *  the front-left delay, read back in ms, and survives a profile saved and loaded again. */
    @Test fun controlLearnedFromSnapshotIsRememberedAndProfileLoadsBack() {
        sh.settings["system"]!!["dsp_delay_fl"] = "0"
        sh.settings["system"]!!["screen_brightness"] = "100"
        DspLearn.start(app)
        sh.settings["system"]!!["dsp_delay_fl"] = "40"
        val r = DspLearn.finish(app)

        val ch = r.changes.single()
        assertEquals("settings/system/dsp_delay_fl", ch.key)
        assertEquals("0" to "40", ch.old to ch.new)
        assertEquals("Задержка ПЛ", DspLearn.guessCh(ch))
        // The native DSP shows 2 ms for the new value.
        DspLearn.remember(app, "Задержка ПЛ", ch, "ms", 2.0)
        assertNotNull(DspLearn.delayKnobs(app)[0])
        val p = Params()
        assertTrue(DspLearn.importTo(app, p).contains("задержки"))
        assertEquals(2.0, p.corners[0].ms, 1e-9)

        val json = DspLearn.profileJson(app, "1.0")
        DspLearn.forget(app)
        assertTrue(DspLearn.knobs(app).isEmpty())
        val prof = DspLearn.parseProfile(json)
        assertTrue(prof.sameUnit)
        assertEquals(1, DspLearn.applyProfile(app, prof))
        val k = DspLearn.knobs(app).single()
        assertEquals("Задержка ПЛ" to "settings/system/dsp_delay_fl", k.name to k.key)
        assertEquals(20.0, k.scale, 1e-9)
        assertEquals("0", k.stock)
    }

    /** In chip mode the learned delays follow the app's corner delays; a control the head unit
     *  refuses is named in the note, and the restore script keeps the stock value. */
    @Test fun chipModePushWritesLearnedKnobsAndNamesRefusals() {
        sh.settings["system"]!!["dsp_delay_fl"] = "0"
        DspLearn.remember(app, "Задержка ПЛ", DspLearn.Change("settings/system/dsp_delay_fl", "0", "40"), "ms", 2.0)
        DspLearn.remember(app, "Задержка ПП", DspLearn.Change("mix/DSP Delay FR", "0", "40"), "ms", 2.0)
        val p = Params().apply { huDelay = true; corners[0].ms = 3.0; corners[1].ms = 1.0 }
        DspLearn.push(app, p)
        DspLearn.drain(); DspLearn.drain()

        assertEquals(Math.round(p.finalMs4()[0] * 20).toString(), sh.settings["system"]!!["dsp_delay_fl"])
        assertEquals(2, DspLearn.pendingWhy)
        assertEquals("Задержка ПП", DspLearn.pendingNames)
        assertTrue(DspLearn.touched(app))
        assertTrue(sh.files[DspLearn.GUARD]!!.contains("settings put system 'dsp_delay_fl' '0'"))
    }

    /** A channel level whose register rises as its dB fall (a negative scale) is learned like any other. */
    @Test fun levelKnobWithFallingRegisterIsLearned() {
        DspLearn.remember(app, "Громкость канала ПЛ", DspLearn.Change("settings/system/dsp_vol_fl", "0", "6"), "db", -3.0)
        DspLearn.remember(app, "Громкость канала ПП", DspLearn.Change("settings/system/dsp_vol_fr", "0", "6"), "db", -3.0)
        assertTrue("lvl" in DspLearn.chipKinds(app))
    }

    /** «Родной DSP — ровно»: leaving chip mode puts the learned delay back to stock and the
     *  learned EQ band to 0 dB in one step. */
    @Test fun leavingChipModeWithFlatPutsStockDelayAndFlatEq() {
        sh.settings["system"]!!["dsp_delay_fl"] = "60"
        sh.settings["system"]!!["eq_125"] = "16"
        DspLearn.remember(app, "Задержка ПЛ", DspLearn.Change("settings/system/dsp_delay_fl", "0", "40"), "ms", 2.0)
        // The native DSP showed 0 dB at 10 and +6 dB at 16.
        assertTrue(DspLearn.remember2(app, "EQ 125 Гц", DspLearn.Change("settings/system/eq_125", "10", "16"), "db", 0.0, 6.0))
        DspLearn.setFlat(app, true)
        DspLearn.leaveToEngine(app, Params())
        DspLearn.drain(); DspLearn.drain()

        assertEquals("0", sh.settings["system"]!!["dsp_delay_fl"])
        assertEquals("10", sh.settings["system"]!!["eq_125"])
    }
}
