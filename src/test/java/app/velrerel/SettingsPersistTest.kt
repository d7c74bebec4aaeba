/*
 * Sets at least one field in each settings block on a fresh Params and saves it through the
 * application context. It then loads a new Params and checks every changed field. Fields left at
 * their defaults are not checked, so the test only proves that changed values survive the round
 * trip.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsPersistTest {
    /** A value changed in each block of the settings is there again after Params.save and Params.load. */
    @Test fun changedSettingsSurviveSaveAndLoad() {
        val ctx = RuntimeEnvironment.getApplication()
        val p = Params()
        p.mode = Mode.ROOT; p.outCh = 4                               // routing
        p.usePv = true; p.userN[7] = 2.5; p.sitePv[3] = -4.0          // EQ
        p.comp.on = true; p.comp.thr = -24.0; p.lim.ceil = -2.0; p.bbOn = true; p.bbHz = 70.0   // dynamics, bass
        p.toneOn = true; p.tone[0] = 3.0
        // The reverb is set from a preset and read back with revMatch. The check is therefore that
        // the loaded reverb still matches preset list[2] by id.
        p.space.applyRev(RevPresets.list[2]); p.space.dlOn = true; p.hfrOn = true; p.normTarget = -18.0   // extras
        p.hpFront = 40.0; p.hpDist[2] = 1.3; p.hpCorners[1].db = -2.0  // headphones
        p.corners[1].ms = 1.25; p.sceneOff[0] = 2; p.sideRef = "rear"; p.sceneShift = 0.4   // scene
        // Spk takes its arguments by position. The checks below read id 3, coax true and z 0.6
        // back from them, and single() fails unless load gives back exactly one speaker.
        p.allSpk.add(Params.Spk("FL", "tw", "25", 0.4, 0.9, 0.6, 3, true)); p.spk[2][1] = 0.7   // speakers
        p.siteMs[2] = 3.0; p.carName = "Lada"                          // site data
        Params.save(ctx, p)

        // q is a separate object from p, so each assertion below reads what load produced rather
        // than the object that was saved.
        val q = Params.load(ctx)
        assertEquals(Mode.ROOT, q.mode); assertEquals(4, q.outCh)
        assertTrue(q.usePv); assertEquals(2.5, q.userN[7], 1e-9); assertEquals(-4.0, q.sitePv[3], 1e-9)
        assertTrue(q.comp.on); assertEquals(-24.0, q.comp.thr, 1e-9); assertEquals(-2.0, q.lim.ceil, 1e-9)
        assertTrue(q.bbOn); assertEquals(70.0, q.bbHz, 1e-9); assertEquals(3.0, q.tone[0], 1e-9)
        assertEquals(RevPresets.list[2].id, q.space.revMatch()); assertTrue(q.space.dlOn)
        assertTrue(q.hfrOn); assertEquals(-18.0, q.normTarget, 1e-9)
        assertEquals(40.0, q.hpFront, 1e-9); assertEquals(1.3, q.hpDist[2], 1e-9); assertEquals(-2.0, q.hpCorners[1].db, 1e-9)
        assertEquals(1.25, q.corners[1].ms, 1e-9); assertEquals(2, q.sceneOff[0]); assertEquals("rear", q.sideRef); assertEquals(0.4, q.sceneShift, 1e-9)
        val s = q.allSpk.single(); assertEquals(3, s.id); assertTrue(s.coax); assertEquals(0.6, s.z, 1e-9)
        assertEquals(0.7, q.spk[2][1], 1e-9)
        assertEquals(3.0, q.siteMs[2], 1e-9); assertEquals("Lada", q.carName)
    }
}
