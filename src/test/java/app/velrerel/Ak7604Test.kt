/*
 * Drives Ak7604 against a CarService object that is handed in as its binder. Before active() is
 * asserted, each test installs the package Ak7604.PKG and sets the "ak7604ok" flag in the "learn"
 * preferences. The first test pushes Params and reads every channel back from the chip. The second
 * test changes the parameters through the engine, then restores the stock values from the learning
 * card. All of this state is static, so the @After method clears it between tests.
 */
package app.velrerel

import android.app.Application
import android.content.pm.PackageInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CarService

@RunWith(RobolectricTestRunner::class)
class Ak7604Test {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Clears the binder and the two cached fields, switches the chip mode off and calls resend(),
     * so the static state from one test does not leak into the next.
     */
    @After fun off() { Ak7604.testBinder = null; Ak7604.presentC = null; Ak7604.familyC = null; Ak7604.on = false; Ak7604.resend() }

    /** In chip mode the AK7604 push sets each corner's delay, level and phase in the car service,
     *  and reading the chip back gives the same values. */
    @Test fun pushWritesDelaysAndLevelsThatReadBack() {
        val car = CarService()
        Ak7604.testBinder = car; Ak7604.presentC = null; Ak7604.familyC = null
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Ak7604.PKG })
        app.getSharedPreferences("learn", 0).edit().putBoolean("ak7604ok", true).apply()
        assertTrue(Ak7604.active(app))

        val p = Params().apply {
            huDelay = true
            corners[0].ms = 1.25; corners[2].ms = 3.5
            corners[1].db = -4.0; corners[3].inv = true
        }
        // lastPush is emptied before the push, so waitUntil can tell when this push has reported
        // its result.
        Ak7604.lastPush = ""
        Ak7604.push(app, p)
        assertTrue(waitUntil { Ak7604.lastPush.isNotEmpty() })
        // Passing lastPush as the message makes a failure show the text of the push result.
        assertTrue(Ak7604.lastPush, Ak7604.lastPush.startsWith("✔"))

        val ms = p.finalMs6()
        val chs = (0..3).map { Ak7604.readCh(it)!! }
        // Each delay register holds the corner's final delay in hundredths of a millisecond,
        // rounded. For example, a final delay of 1.25 ms is read back as 125. Only the first four
        // channels of finalMs6() are checked.
        assertEquals((0..3).map { Math.round(ms[it] * 100).toInt() }, chs.map { it.delay })
        // The level goes through in whole dB: corner 1 at -4.0 dB reads back as gain -4, and the
        // other corners stay at 0.
        assertEquals(listOf(0, -4, 0, 0), chs.map { it.gain })
        // Only corner 3 has inv set, so only channel 3 reads back an invert of 1.
        assertEquals(listOf(0, 0, 0, 1), chs.map { it.invert })
        assertTrue(chs[0].delay > 0)
        assertEquals(0, Ak7604.verify())
    }

    /** «↩ Как было (заводские)» on the learning card: the chip gets its own delays, levels and crossovers back,
     *  and the engine's next change, now out of chip mode, leaves them there. */
    @Test fun restoreButtonReturnsStockChannelsAndCrossovers() {
        val car = CarService()
        (car.data["data.set.dsp.gain_front_left_vol"] as android.os.Bundle).apply { putInt("delay", 37); putInt("gain", -2) }
        Ak7604.testBinder = car; Ak7604.presentC = null; Ak7604.familyC = null
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Ak7604.PKG })
        app.getSharedPreferences("learn", 0).edit().putBoolean("ak7604ok", true).apply()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Ak7604.active(app))
        a.p.apply { huDelay = true; corners[0].ms = 2.0; corners[0].db = -4.0; corners[0].hp = 80.0; corners[1].hp = 80.0 }
        Ak7604.lastPush = ""
        Engine.changed()
        assertTrue(waitUntil { Ak7604.lastPush.isNotEmpty() })
        // The 80 Hz high-pass set on both front corners reaches the chip as slope 12 on the front
        // HPF bundle.
        assertEquals(12, Ak7604.getBundle("data.set.dsp.xover_front_hpf")!!.getInt("slope"))

        a.learnCard().withText("↩ Как было (заводские)")!!.performClick()
        // First waits until the restore removes "akStock". Then it watches for 1.5 s to confirm
        // the key is not saved again, which would happen if a later push went back into chip mode.
        assertTrue(waitUntil { !app.getSharedPreferences("learn", 0).contains("akStock") })
        assertFalse(waitUntil(1500) { app.getSharedPreferences("learn", 0).contains("akStock") })
        val ch = Ak7604.readCh(0)!!
        assertEquals(37 to -2, ch.delay to ch.gain)
        val x = Ak7604.getBundle("data.set.dsp.xover_front_hpf")!!
        // After the restore, the crossover reads slope 0 and 20 Hz, not the 80 Hz high-pass pushed
        // earlier.
        assertEquals(0 to 20, x.getInt("slope") to x.getInt("frequency"))
    }
}
