package app.velrerel

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProjectionShadow::class, ProjectionShadow.Policies::class, LoopbackPolicyShadow::class, FloatTrackShadow::class])
class MatrixCaptureTest {
    @After fun stop() { Engine.projection = null; Engine.route() }

    /** «Матрица 4 угла» and a granted consent start the capture; other apps' tone is heard through the processor. */
    @Test fun grantedConsentCapturesThroughProcessor() {
        val a = startApp()
        Engine.p.autoGain = false
        feedTone()
        a.choose(Mode.MATRIX)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // the result goes to EngineService, as the last service started
        Robolectric.buildService(EngineService::class.java, generateSequence { shadowOf(a.application).nextStartedService }.last()).create().startCommand(0, 1)
        assertTrue(waitUntil { Engine.captureOn })
        val ref = heardDb()
        Engine.p.outGainDb -= 12.0; Engine.changed(false)
        assertEquals(-12.0, heardDb() - ref, 1.0)
    }
}
