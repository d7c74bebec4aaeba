// Stand-in for the device's hidden loopback capture (AudioPolicy's record sink): Robolectric registers
// the policy but gives it no sink. This one hands back a plain AudioRecord in the mix's format, so
// what a run feeds through ShadowAudioRecord's source is what the loop captures.
package app.velrerel

import android.media.AudioRecord
import android.media.audiopolicy.AudioMix
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = AudioPolicy::class, isInAndroidSdk = false)
class LoopbackPolicyShadow {
    @Implementation
    fun createAudioRecordSink(mix: AudioMix): AudioRecord =
        AudioRecord.Builder().setAudioFormat(mix.format).setBufferSizeInBytes(1 shl 16).build()
}
