package app.velrerel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShizukuShadow::class, PipeShadow::class, LoopbackPolicyShadow::class, FloatTrackShadow::class])
class ShellLoopTest {
    @After fun release() = ShizukuBridge.release()

    @Test fun rootFoundOnlyWithSu() {
        val paths = Root.PATHS
        try {
            Root.PATHS = listOf("/nonexistent/su")
            assertFalse(Root.available(true))
            Root.PATHS = listOf(File("stubs/su").absolutePath)
            assertTrue(Root.available(true))
            assertEquals("hi", Root.exec("echo hi")?.trim())
            assertEquals("hi", Root.exec("printf hi"))   // output with no newline at its end
        } finally { Root.PATHS = paths; Root.known = null }
    }

    /** Shizuku running and granting: «Весь звук через Shizuku» starts the loop in the app's ShellService,
     *  and other apps' tone is heard through the processor. */
    @Test fun shizukuModeLoopsAllSoundThroughProcessor() {
        ShizukuShadow.start()
        val a = startApp()
        Engine.p.autoGain = false
        feedTone()
        a.choose(Mode.SHIZUKU)
        assertTrue(waitUntil { ShizukuBridge.looping })
        assertEquals("служба", ShizukuBridge.path)
        val ref = heardDb()
        Engine.p.outGainDb -= 12.0; Engine.changed(false)
        assertEquals(-12.0, heardDb() - ref, 1.0)
    }

    /** Shizuku installed but not started: the page says so. */
    @Test fun shizukuNotRunningIsShown() {
        ShizukuShadow.start(running = false)
        val a = startApp()
        a.choose(Mode.SHIZUKU)
        assertTrue(shownTexts(a.content).contains(L.t("Shizuku не запущен")))
    }
}
