// Stand-in for the device's audio output under Robolectric: Robolectric's ShadowAudioTrack takes byte
// and ByteBuffer writes but not float ones, which Out uses. This shadow takes float writes, counts
// them as played and keeps the most recent samples, so a run can see what reached the speaker.
package app.velrerel

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class FloatTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_float(data: FloatArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
        synchronized(heard) {
            for (i in off until off + size) { heard.addLast(data[i]); if (heard.size > KEEP) heard.removeFirst() }
            floats += size
        }
        return size
    }

    companion object {
        const val KEEP = 48000 * 2
        /** The newest samples written to any track, interleaved as written. */
        val heard = ArrayDeque<Float>()
        @Volatile var floats = 0L
        fun reset() = synchronized(heard) { heard.clear(); floats = 0L }
        fun snapshot(): FloatArray = synchronized(heard) { heard.toFloatArray() }
    }
}
