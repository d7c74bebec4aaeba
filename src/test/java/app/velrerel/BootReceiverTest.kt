/*
 * Sends the boot broadcast under each combination of the enabled and autoStart switches, and reads
 * which service, if any, the receiver started.
 */
package app.velrerel

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The boot broadcast with the given switches; returns the service it started, if any. */
    private fun boot(enabled: Boolean, autoStart: Boolean): Intent? {
        Engine.init(app)
        Engine.p.enabled = enabled; Engine.p.autoStart = autoStart
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling the main looper makes the receiver run before the started service is read.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService takes the intent out of Robolectric's queue, so each boot() call sees
        // only the start it caused.
        return shadowOf(app).nextStartedService
    }

    @Test fun startsEngineServiceOnlyWhenEnabledWithAutostart() {
        assertEquals(EngineService::class.java.name, boot(enabled = true, autoStart = true)?.component?.className)
        // The receiver starts EngineService only when both switches are on.
        assertNull(boot(enabled = true, autoStart = false))
        assertNull(boot(enabled = false, autoStart = true))
    }
}
