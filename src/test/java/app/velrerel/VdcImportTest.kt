package app.velrerel

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VdcImportTest {
    /** A .vdc file (one section: gain 0.5) is imported, and after a restart the processor plays it 6 dB down. */
    @Test fun vdcReachesProcessorAfterRestart() {
        val app = RuntimeEnvironment.getApplication()
        Engine.init(app)
        Engine.p.autoGain = false; Engine.changed()   // auto-gain would level the correction out
        val before = toneDb(Engine.newProcessor(48000.0, true), 1)
        val msg = Import.add(app, "car.vdc", "SR_44100:0.5,0,0,0,0\nSR_48000:0.5,0,0,0,0\n".toByteArray(), Engine.p)
        assertTrue(msg, msg.endsWith(L.t("коррекция DDC включена")))
        Engine.changed()
        // a new process: the import's context and cache are gone, the engine starts again
        Import::class.java.getDeclaredField("appCtx").apply { isAccessible = true }.set(null, null)
        Import.clearCache()
        Engine.init(object : ContextWrapper(app) { override fun getApplicationContext() = this })
        assertEquals("car.vdc", Engine.p.ddc)
        assertEquals(-6.0, toneDb(Engine.newProcessor(48000.0, true), 1) - before, 0.5)
    }
}
