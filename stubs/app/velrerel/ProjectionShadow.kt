// Stand-in for the system's screen-capture consent and its MediaProjection service: a granted
// result (RESULT_OK with the dialog's data) gives a projection that may capture audio, anything
// else none; the audio service accepts a playback-capture policy when its projection may capture
// audio. What is captured comes through LoopbackPolicyShadow's sink, so a run feeds it through
// ShadowAudioRecord's source.
package app.velrerel

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import java.lang.reflect.Proxy

@Implements(MediaProjectionManager::class)
class ProjectionShadow {
    @Implementation
    fun getMediaProjection(code: Int, data: Intent?): MediaProjection? {
        if (code != Activity.RESULT_OK || data == null) return null
        val token = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            if (m.name == "canProjectAudio") true else null
        } as IMediaProjection
        return MediaProjection(RuntimeEnvironment.getApplication(), token)
    }

    /** The audio service's side: a policy with a projection registers when that projection may capture audio. */
    @Implements(AudioManager::class)
    class Policies : ShadowAudioManager() {
        companion object {
            @Implementation @JvmStatic fun registerAudioPolicyStatic(p: AudioPolicy): Int {
                if (p.mediaProjection?.projection?.canProjectAudio() != true) return AudioManager.ERROR
                p.setRegistration("capture-${System.identityHashCode(p)}")
                return AudioManager.SUCCESS
            }
        }
    }
}
