package app.velrerel

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VdcImportTest {
    private var ph = 0.0

    /** 1 s of a 1 kHz tone at -30 dBFS through the processor; level of the last block in dB. */
    private fun run(pr: Processor): Double {
        val n = 512; val b = FloatArray(n * 2); var e = 0.0
        repeat(48000 / n) {
            Engine.refreshProcessor(pr, true)
            for (i in 0 until n) { val s = (0.0316 * sin(ph)).toFloat(); ph += 2 * PI * 1000 / 48000; b[i * 2] = s; b[i * 2 + 1] = s }
            pr.process(b, n)
            e = 0.0; for (v in b) e += v * v
        }
        return 10 * log10(e / (n * 2))
    }

    /** A .vdc file (one section: gain 0.5) is imported, and after a restart the processor plays it 6 dB down. */
    @Test fun vdcReachesProcessorAfterRestart() {
        val app = RuntimeEnvironment.getApplication()
        Engine.init(app)
        Engine.p.autoGain = false; Engine.changed()   // auto-gain would level the correction out
        val before = run(Engine.newProcessor(48000.0, true))
        val msg = Import.add(app, "car.vdc", "SR_44100:0.5,0,0,0,0\nSR_48000:0.5,0,0,0,0\n".toByteArray(), Engine.p)
        assertTrue(msg, msg.endsWith(L.t("коррекция DDC включена")))
        Engine.changed()
        // a new process: the import's context and cache are gone, the engine starts again
        Import::class.java.getDeclaredField("appCtx").apply { isAccessible = true }.set(null, null)
        Import.clearCache()
        Engine.init(object : ContextWrapper(app) { override fun getApplicationContext() = this })
        assertEquals("car.vdc", Engine.p.ddc)
        assertEquals(-6.0, run(Engine.newProcessor(48000.0, true)) - before, 0.5)
    }
}
