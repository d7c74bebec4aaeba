package app.velrerel

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FytToolkit

@RunWith(RobolectricTestRunner::class)
class FytDspTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After fun off() { HeadUnit.Fyt.disconnect(app); HeadUnit.Fyt.use(false) }

    /** Connecting to the FYT service calibrates its controls; a channel level set in the app is
     *  echoed by the chip and the check finds nothing to resend. */
    @Test fun connectCalibratesAndLevelIsEchoedAndVerified() {
        val fyt = FytToolkit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.syu.ms" })
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("com.syu.ms", "app.ToolkitService"), fyt)
        app.getSharedPreferences("hudsp", 0).edit().putBoolean("want", true).apply()

        HeadUnit.Fyt.connect(app)
        assertTrue(HeadUnit.Fyt.state.status, waitUntil(30_000) { HeadUnit.Fyt.calibrated && !HeadUnit.Fyt.calibrating })
        assertTrue(HeadUnit.Fyt.active)
        val bal = HeadUnit.Fyt.ctls.first { it.key == "bal" }
        assertTrue(bal.ok)
        assertEquals(0 to 14, bal.min to bal.max)

        FytDsp.setOn(app, true); FytDsp.setLvl(app, true)
        val p = Params().apply { huDelay = true; corners[1].db = -3.0 }
        FytDsp.pushNow(app, p)
        assertTrue(FytDsp.lastPush, FytDsp.lastPush.startsWith("✔"))
        assertEquals(listOf(8, 7, 8, 8), FytDsp.CHC.map { fyt.level[it] })
        assertEquals(listOf(8, 7, 8, 8), FytDsp.CHC.map { FytDsp.gain[it] })
        assertEquals(0, FytDsp.verify(app, p))

        // The service drops out: a level that can't be sent waits for it, and the feature stays on.
        FytDsp.tx = { code, _ -> code != FytDsp.C_GAIN }
        try { FytDsp.pushNow(app, Params().apply { huDelay = true; corners[1].db = -6.0 }) } finally { FytDsp.tx = null }
        assertTrue(FytDsp.pending); assertTrue(FytDsp.on(app)); assertEquals(null, FytDsp.badWhy(app))
    }
}
