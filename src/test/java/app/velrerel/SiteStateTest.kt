/*
 * Feeds a fixed JSON snapshot of the site page to Params.applySite. It checks the per-corner
 * delays in ms, the site EQ gains in siteDsp, the rear-right speaker's position and the car name.
 */
package app.velrerel

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The site page's state (what BRIDGE_JS pushes from assets/site/index.html, here with a bass boost set on the site)
 *  sets the car's delays, EQ and speakers. */
@RunWith(RobolectricTestRunner::class)
class SiteStateTest {
    private val iso = ISO31.joinToString(",")
    /**
     * These are 31 gains for the ISO31 bands: 6, 6, 5, 4, 3, 2 and 1 on the first seven bands,
     * then 24 zeros. The test therefore expects 6 at index 0, 1 at index 6 and 0 at index 20.
     */
    private val g = "6,6,5,4,3,2,1" + ",0".repeat(24)
    private val page = """{"eq":{"f":[$iso],"g":[$g],"bg":0,"name":"","hu":[$g]},"styles":[],"style":"","comp":null,"lim":null,
        "pv":[],"pvName":"","delays":{"FL":2.125865033009392,"FR":0.5881806078120533,"RL":1.257817982272823,"RR":0},"trim":{},"flt":{},"my":{"vmax":30,"clipU":30},
        "spk":[{"ch":"FL","type":"mid","size":16.5,"x":-0.8,"y":0.5,"z":0.9,"id":"fl","coax":false},
               {"ch":"FR","type":"mid","size":16.5,"x":0.8,"y":0.5,"z":0.9,"id":"fr","coax":false},
               {"ch":"RL","type":"mid","size":16.5,"x":-0.8,"y":0.5,"z":2.4,"id":"rl","coax":false},
               {"ch":"RR","type":"mid","size":16.5,"x":0.8,"y":0.5,"z":2.4,"id":"rr","coax":false}],
        "lis":{"x":-0.37,"y":1,"z":1.45,"preset":"driver"},"temp":20,"dims":{"L":4.5,"W":1.8},"car":"Седан","chp":null,"chpList":[]}"""

    @Test fun pageStateSetsDelaysEqAndSpeakers() {
        val p = Params()
        p.applySite(JSONObject(page))
        // Delays are compared to within 1e-3, so 2.125865… passes as 2.126, and RR's 0 stays 0.
        assertArrayEquals(doubleArrayOf(2.126, 0.588, 1.258, 0.0), DoubleArray(4) { p.corners[it].ms }, 1e-3)
        assertEquals(6.0, p.siteDsp[0], 1e-9); assertEquals(1.0, p.siteDsp[6], 1e-9); assertEquals(0.0, p.siteDsp[20], 1e-9)
        // spk[3] is the fourth speaker in the page, RR, at x 0.8, y 0.5 and z 2.4.
        assertArrayEquals(doubleArrayOf(0.8, 0.5, 2.4), p.spk[3], 1e-9)
        assertEquals("Седан", p.carName)
    }
}
