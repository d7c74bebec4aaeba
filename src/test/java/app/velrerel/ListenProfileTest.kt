/*
 * Checks that Params keeps separate car and headphone settings. setListen returns true only when
 * the mode actually changes; asking for the current mode again returns false. Each switch brings
 * back what that side last held: band 5 at 3.0 with compression on for the car, and -2.0 with
 * compression off for headphones.
 */
package app.velrerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenProfileTest {
    /** Car → headphones → car → headphones: each side gets back the settings it had. */
    @Test fun switchingKeepsBothProfiles() {
        val p = Params()
        p.userN[5] = 3.0; p.comp.on = true
        assertTrue(p.setListen("hp")); assertTrue(p.hp())
        assertFalse(p.setListen("hp"))
        p.userN[5] = -2.0; p.comp.on = false
        assertTrue(p.setListen("car")); assertFalse(p.hp())
        assertEquals(3.0, p.userN[5], 1e-9); assertTrue(p.comp.on)
        assertTrue(p.setListen("hp"))
        assertEquals(-2.0, p.userN[5], 1e-9); assertFalse(p.comp.on)
    }
}
