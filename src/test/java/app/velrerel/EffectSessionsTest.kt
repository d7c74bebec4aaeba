/*
 * Sends the audio-effect session open and close broadcasts, then checks what Engine and SessionFx
 * record. Engine.broadcastSessions maps each announced session id to its package, whatever the
 * settings are. SessionFx takes a session only when androidFx is on and Engine.route() has run. A
 * close removes the session from both, and announcements from the app's own package are ignored.
 */
package app.velrerel

import android.content.Intent
import android.media.audiofx.AudioEffect
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EffectSessionsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Announces a session with its id and package, then idles the main looper so the receiver has
     * handled it.
     */
    private fun announce(action: String, session: Int, pkg: String) {
        app.sendBroadcast(Intent(action).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session)
            .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, pkg))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Another app opens its session: the engine records it, and with Android effects on it gets the chain. */
    @Test fun otherAppsSessionGetsEffectsWhenAndroidFxIsOn() {
        Engine.init(app)
        Engine.p.enabled = true; Engine.p.mode = Mode.STEREO; Engine.p.androidFx = false
        announce(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 4321, "com.other.music")
        assertEquals("com.other.music", Engine.broadcastSessions[4321])
        // With androidFx off, the session is recorded but gets no effect chain.
        assertFalse(4321 in SessionFx.sessions())

        Engine.p.androidFx = true
        // Turning androidFx on does nothing by itself; route() has to run before SessionFx picks
        // up the recorded sessions.
        Engine.route()
        assertEquals("com.other.music", SessionFx.sessions()[4321])

        announce(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 4321, "com.other.music")
        assertFalse(4321 in Engine.broadcastSessions)
        // The close broadcast removes the session from both maps.
        assertFalse(4321 in SessionFx.sessions())
    }

    /** The app's own announcements (its player's tracks) are not taken for another app's session. */
    @Test fun ownSessionsAreSkipped() {
        Engine.init(app)
        announce(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 99, app.packageName)
        // A session announced under the app's own package name is never recorded.
        assertFalse(99 in Engine.broadcastSessions)
    }
}
